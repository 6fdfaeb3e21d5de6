/*
 * Collects a feedback text, validates it with Saripaar, and submits it with student details in a
 * background task. Both the right title button and onClick call validator.validate. On success
 * onValidationSucceeded reads the session and starts SubmitFeedbackTask; on failure each error is
 * shown on its field. The task shows a toast and finishes the screen when it succeeds, while
 * onError only shows a toast and leaves the text in place for another try.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.inject.Inject;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.api.AccountApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.StudentInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.UserSession;

import java.util.List;

import org.json.JSONException;

import roboguice.inject.InjectView;

public class FeedbackActivity extends RoboForActionBarActivity implements View.OnClickListener, Validator.ValidationListener {
	/**
	 * Saripaar enforces 1 to 400 characters on this field when validate runs.
	 */
	@Length(min=1, max=400, message="反馈内容至少输入1个字符，不超过400字符", sequence=2)
	@InjectView(R.id.feedback_txt)
	private EditText feedbackText;
	@Inject
	private AccountApi feedbackService;

	private Validator validator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		setTitle("意见反馈");
		setLeftText("返回");
		setRightText("发送");
		validator = new Validator(this);
		// Results of validate arrive through this activity's ValidationListener methods.
		validator.setValidationListener(this);
	}

	@Override
	public void onRightBtnClick() {
		validator.validate();
	}

	@Override
	public void onLeftClick() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_feedback, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		validator.validate();
	}

	@Override
	public void onValidationSucceeded() {
		LoginInfo loginInfo = UserSession.getLoginInfo();
		String token = loginInfo.getAccess_token();
		String studentId = loginInfo.getStudentId();
		String content = feedbackText.getText().toString();

		// Parameter order matters: runInBackground reads the token, content, student id and
		// platform label as params 0 to 3.
		new SubmitFeedbackTask().execute(token, content, studentId, "Android");
	}

	@Override
	public void onValidationFailed(List<ValidationError> errors) {
		for (ValidationError error : errors) {
			// The cast holds because feedbackText is the only annotated field.
			EditText editText = (EditText) error.getView();
			String message = error.getCollatedErrorMessage(FeedbackActivity.this);
			editText.setError(message);
		}
	}

	class SubmitFeedbackTask extends HttpAsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean runInBackground(String... params) throws Exception {
			try {
				StudentInfo student = UserSession.getStudentInfo();
				// Falls back to the login name when no real name is set; school and class ids
				// become empty strings when the student has no class info.
				String studentName = student.getReallyName() == null ? student.getLoginName() : student.getReallyName();
				String schoolId = student.getClassInfo() == null ? "" : student.getClassInfo().getSchoolId();
				String classId = student.getClassInfo() == null ? "" : student.getClassInfo().getClassId();

				return feedbackService.submitFeedback(params[0], params[1], params[2], params[3], studentName, schoolId, classId);

			} catch (RequestException e) {
				AppLogger.error("err", e);
				// Both catch blocks record the exception with setError and fall through to return
				// false instead of rethrowing.
				setError(0, e);
			} catch (JSONException e) {
				setError(0, e);
				AppLogger.error("err", e);
			}
			return false;
		}

		@Override
		protected void onSuccess(Boolean result) {
			if (result) {
				AlertHelper.showShortToast(FeedbackActivity.this, "提交成功.");
			} else {
				AlertHelper.showShortToast(FeedbackActivity.this, getString(R.string.server_error));
			}
			// The screen closes after either toast, so a false result also ends the screen.
			finish();
		}

		@Override
		protected void onError(HttpResponse<Boolean> resp, Exception ex) {
			// hasError selects the message: a recorded error shows the no-connection text,
			// otherwise the server-error text is shown.
			if (hasError()) {
				AlertHelper.showShortToast(FeedbackActivity.this, getString(R.string.no_connection));
			} else {
				AlertHelper.showShortToast(FeedbackActivity.this, getString(R.string.server_error));
			}
		}
	}
}
