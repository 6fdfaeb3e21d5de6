/*
 * Lists the classes the signed-in student belongs to and lets the student leave one after
 * re-entering the login password. onResume runs LoadClassesTask every time, so the list also
 * refreshes after returning from JoinClassActivity. Results go into the classes list that
 * ClassAdapter reads. Each row's exit button opens confirmExit. Its ExitClassTask calls the server
 * with the MD5 of the password and, on success, refreshes the session's student info through
 * reloadStudentInfo before reloading the list. Every request takes the token and student id from
 * UserSession.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.commons.digest.Md5Utils;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.commons.http.ErrorMessageResolver;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.ResultInfo;
import com.galtelio.edu.zxapp.model.StudentClassInfo;
import com.galtelio.edu.zxapp.model.StudentInfo;
import com.galtelio.edu.zxapp.util.UserSession;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * 我的年级班级：学生所在的班级，可以退出班级（需输入登录密码），也可以去加入班级。
 */
public class MyClassActivity extends RoboForActionBarActivity {

	@InjectView(R.id.list_view)
	private ListView listView;
	@InjectView(R.id.empty_txt)
	private TextView emptyText;
	@Inject
	private ResultApi resultApi;
	private ProgressDialog progressDialog;
	/**
	 * Filled only by LoadClassesTask.onSuccess and read by ClassAdapter; the adapter must be
	 * notified after each change.
	 */
	private List<StudentClassInfo> classes = new ArrayList<StudentClassInfo>();
	private ClassAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_class);
		setTitle("我的班级");
		setLeftText("返回");
		setRightText("加入班级");
		progressDialog = new ProgressDialog(this);
		adapter = new ClassAdapter();
		listView.setAdapter(adapter);
		// The empty text shows whenever classes is empty, including before the first load
		// finishes.
		listView.setEmptyView(emptyText);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从加入班级回来时也刷新
		new LoadClassesTask().execute();
	}

	@Override
	public void onLeftClick() {
		finish();
	}

	@Override
	public void onRightBtnClick() {
		startActivity(new Intent(this, JoinClassActivity.class));
	}

	@Override
	protected void onDestroy() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * 班级变了之后重新取学生详情，更新会话里的学生信息和 classId。在后台线程调用。
	 */
	static void reloadStudentInfo(ResultApi resultApi) throws RequestException {
		LoginInfo login = UserSession.getLoginInfo();
		// A null answer leaves the session as it was. Otherwise the login info's classId follows
		// the new class info, and becomes null when the student has no class left, e.g. after
		// leaving the only one.
		StudentInfo studentInfo = resultApi.getStudentInfo(login.getAccess_token(), login.getStudentId());
		if (studentInfo != null) {
			UserSession.setStudentInfo(studentInfo);
			login.setClassId(studentInfo.getClassInfo() == null ? null : studentInfo.getClassInfo().getClassId());
			UserSession.setLoginInfo(login);
		}
	}

	private void confirmExit(final StudentClassInfo classInfo) {
		final EditText passwordInput = new EditText(this);
		// The password variation masks the typed characters.
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordInput.setHint("请输入登录密码");
		new AlertDialog.Builder(this)
				.setTitle("退出" + classInfo.getClassName())
				.setView(passwordInput)
				.setPositiveButton("退出班级", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String password = passwordInput.getText().toString();
						// AlertDialog closes on either button, so after this toast the user must
						// open the dialog again from the row.
						if (Strings.isEmpty(password)) {
							AlertHelper.showShortToast(MyClassActivity.this, "请输入登录密码");
							return;
						}
						progressDialog.show();
						// The class id and the password hash reach ExitClassTask as params[0] and
						// params[1].
						new ExitClassTask().execute(classInfo.getClassId(), Md5Utils.md5(password));
					}
				})
				.setNegativeButton(R.string.alert_neutral, null)
				.show();
	}

	class LoadClassesTask extends HttpAsyncTask<Void, Void, List<StudentClassInfo>> {

		@Override
		protected List<StudentClassInfo> runInBackground(Void... params) throws Exception {
			LoginInfo login = UserSession.getLoginInfo();
			return resultApi.getStudentClasses(login.getAccess_token(), login.getStudentId());
		}

		@Override
		protected void onSuccess(List<StudentClassInfo> result) {
			// A null result counts as no classes, so the list empties instead of keeping stale
			// rows.
			classes.clear();
			if (result != null) {
				classes.addAll(result);
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onError(HttpResponse<List<StudentClassInfo>> response, Exception e) {
			AlertHelper.showError(MyClassActivity.this, e);
		}
	}

	class ExitClassTask extends HttpAsyncTask<String, Void, ResultInfo> {

		@Override
		protected ResultInfo runInBackground(String... params) throws Exception {
			LoginInfo login = UserSession.getLoginInfo();
			// Arguments go in this order: token, student id, class id, account id, password hash.
			ResultInfo result = resultApi.exitClass(login.getAccess_token(), login.getStudentId(), params[0], login.getAccountId(), params[1]);
			// The session is refreshed in the same background run, before onSuccess, so the new
			// classId is already in UserSession when the list reloads.
			if (result.isSuccess()) {
				reloadStudentInfo(resultApi);
			}
			return result;
		}

		@Override
		protected void onSuccess(ResultInfo result) {
			progressDialog.dismiss();
			if (result.isSuccess()) {
				AlertHelper.showShortToast(MyClassActivity.this, "已退出班级");
				// Reloads the list so the class just left disappears; this load shows no progress
				// dialog.
				new LoadClassesTask().execute();
			} else {
				// A refusal from the server is shown translated when the resolver knows it, and as
				// a fixed failure text otherwise.
				String refusal = result.getMessage();
				AlertHelper.showShortToast(MyClassActivity.this, ErrorMessageResolver.getInstance().canResolve(refusal)
						? ErrorMessageResolver.getInstance().resolve(refusal) : "退出班级失败");
			}
		}

		@Override
		protected void onError(HttpResponse<ResultInfo> response, Exception e) {
			progressDialog.dismiss();
			AlertHelper.showError(MyClassActivity.this, e);
		}
	}

	class ClassAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return classes.size();
		}

		@Override
		public StudentClassInfo getItem(int position) {
			return classes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids; rows have no stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listview_my_class_item, parent, false);
			}
			final StudentClassInfo classInfo = getItem(position);
			((TextView) convertView.findViewById(R.id.class_name_txt)).setText(classInfo.getClassName());
			((TextView) convertView.findViewById(R.id.school_name_txt)).setText(classInfo.getSchoolName());
			// The listener is set on every call because a recycled row would otherwise still exit
			// the class it showed before.
			convertView.findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmExit(classInfo);
				}
			});
			return convertView;
		}
	}
}
