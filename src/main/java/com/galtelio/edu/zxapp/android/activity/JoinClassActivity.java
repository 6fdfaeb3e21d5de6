/*
 * Lets a student enter a class code and join that class. A click checks the input, hides the
 * keyboard, shows a progress dialog and starts JoinClassTask. The task calls the join API in the
 * background with the logged-in student's token, id and name, and on success reloads the student
 * info. The result callbacks dismiss the dialog, show a toast or an error, and may close the
 * screen; onDestroy also dismisses the dialog if it is still showing.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.inject.Inject;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.commons.http.ErrorMessageResolver;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.ResultInfo;
import com.galtelio.edu.zxapp.model.StudentInfo;
import com.galtelio.edu.zxapp.util.KeyboardUtils;
import com.galtelio.edu.zxapp.util.UserSession;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * 输入班级码加入班级。resultType 为 2（注册之后）时，加入后进入主界面。
 */
public class JoinClassActivity extends RoboForActionBarActivity implements View.OnClickListener {

	@InjectView(R.id.class_code_txt)
	private EditText classCodeInput;
	@InjectView(R.id.join_btn)
	private Button joinButton;
	@Inject
	private ResultApi resultApi;
	private ProgressDialog progressDialog;
	private int resultType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_class);
		setTitle("加入班级");
		setLeftText("返回");
		// A missing extra gives 0, so after joining the screen simply closes.
		resultType = getIntent().getIntExtra("resultType", 0);
		progressDialog = new ProgressDialog(this);
		joinButton.setOnClickListener(this);
	}

	@Override
	public void onLeftClick() {
		finish();
	}

	@Override
	public void onClick(View v) {
		// The code is trimmed before the empty check and before it is sent.
		String classCode = classCodeInput.getText().toString().trim();
		if (Strings.isEmpty(classCode)) {
			classCodeInput.setError("请输入班级码");
			return;
		}
		KeyboardUtils.hideKeyboardFromFocus(this);
		// The dialog is shown before the task starts, and each result path dismisses it.
		progressDialog.show();
		new JoinClassTask().execute(classCode);
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps a dialog from outliving its activity when the screen is destroyed
		// while a request is still running.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	class JoinClassTask extends HttpAsyncTask<String, Void, ResultInfo> {

		@Override
		protected ResultInfo runInBackground(String... params) throws Exception {
			LoginInfo login = UserSession.getLoginInfo();
			StudentInfo student = UserSession.getStudentInfo();
			// Without student info, the login name is used. Otherwise the real name is used, or
			// the student's login name when the real name is empty.
			String studentName = student == null ? login.getLoginName()
					: (Strings.isEmpty(student.getReallyName()) ? student.getLoginName() : student.getReallyName());
			// login is used without a null check, so a logged-in session must exist.
			ResultInfo result = resultApi.joinClass(login.getAccess_token(), login.getStudentId(), params[0], login.getLoginName(), studentName);
			if (result.isSuccess()) {
				// The reload also runs in the background, so the student info is refreshed before
				// onSuccess closes the screen.
				MyClassActivity.reloadStudentInfo(resultApi);
			}
			return result;
		}

		@Override
		protected void onSuccess(ResultInfo result) {
			progressDialog.dismiss();
			if (!result.isSuccess()) {
				// A refusal message that ErrorMessageResolver knows is shown in its mapped form;
				// any other message gives a generic failure text.
				String refusal = result.getMessage();
				AlertHelper.showShortToast(JoinClassActivity.this, ErrorMessageResolver.getInstance().canResolve(refusal)
						? ErrorMessageResolver.getInstance().resolve(refusal) : "加入班级失败");
				return;
			}
			AlertHelper.showShortToast(JoinClassActivity.this, "加入班级成功");
			// resultType 2 opens the main screen first; in every success case this screen then
			// finishes.
			if (resultType == 2) {
				startActivity(new Intent(JoinClassActivity.this, AppMainActivity.class));
			}
			finish();
		}

		@Override
		protected void onError(HttpResponse<ResultInfo> response, Exception e) {
			// Errors thrown during the request are shown through AlertHelper, and the screen stays
			// open so the code can be retried.
			progressDialog.dismiss();
			AlertHelper.showError(JoinClassActivity.this, e);
		}
	}
}
