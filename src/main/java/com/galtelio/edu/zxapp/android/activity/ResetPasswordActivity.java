/*
 * Sets a new password for the account identified by the mobile and verifyCode extras. The done
 * button runs the Saripaar validator; when it passes, both entries are MD5-hashed and sent by
 * ResetPasswordTask through AccountApi.resetPassword. The result either shows a failure toast or
 * sends the user to a fresh login screen.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.google.inject.Inject;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.galtelio.edu.commons.digest.Md5Utils;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.api.AccountApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.ResultInfo;

import java.util.List;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ResetPasswordActivity extends RoboForActionBarActivity implements Validator.ValidationListener {

	@Inject
	private AccountApi accountApi;
	/**
	 * sequence keeps the empty check ahead of the length check, so an empty field reports only the
	 * empty message.
	 */
	@InjectView(R.id.password_input)
	@NotEmpty(message = "密码不能为空", trim = true, sequence = 1)
	@Password(min = 6, message = "密码最少6位，请重新输入", sequence = 2)
	private EditText passwordInput;
	/**
	 * ConfirmPassword matches this field against the field annotated with Password above.
	 */
	@InjectView(R.id.confirm_password_input)
	@NotEmpty(message = "确认密码不能为空", trim = true, sequence = 1)
	@ConfirmPassword(message = "两次密码不一致，请重新输入", sequence = 2)
	private EditText confirmPasswordInput;
	@InjectExtra("verifyCode")
	private String verifyCode;
	@InjectExtra("mobile")
	private String mobile;
	private Validator validator;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		// No validation mode is set, so the library default applies; neither field carries Order.
		validator = new Validator(this);
		validator.setValidationListener(this);
		progressDialog = new ProgressDialog(this);
		setLeftText("返回");
		setTitle("重置密码");
		setRightText("完成");
	}
	
	@Override
	public void onLeftClick() {
		finish();
	}
	@Override
	public void onRightBtnClick() {
		validator.validate();
	}
	
	@Override
	public void onValidationSucceeded() {
		progressDialog.show(); 
		// Both values are hashed before the request, so the server receives only MD5 digests.
		new ResetPasswordTask().execute(Md5Utils.md5(passwordInput.getText().toString()), Md5Utils.md5(confirmPasswordInput.getText().toString()));
	}

	@Override
	public void onValidationFailed(List<ValidationError> errors) {
		for (ValidationError error : errors) {
			EditText view = (EditText) error.getView();
			// Shows the first failing rule for each field.
			view.setError(error.getFailedRules().get(0).getMessage(this));
		}
	}

	class ResetPasswordTask extends HttpAsyncTask<String, Void, ResultInfo> {

		@Override
		protected ResultInfo runInBackground(String... params) throws Exception {
			String pwd = params[0];
			String pwdConfirm = params[1];
			return accountApi.resetPassword(mobile, pwd, pwdConfirm, verifyCode);
		}

		@Override
		protected void onSuccess(ResultInfo result) {
			progressDialog.dismiss();
			// The dialog is dismissed before the result is checked, so it closes on both outcomes.
			if (result.isSuccess()) {
				AlertHelper.showShortToast(ResetPasswordActivity.this, "密码已重置");
				goToLogin();
			} else {
				showResetFailed();
			}
		}
		
		@Override
		protected void onError(HttpResponse<ResultInfo> response, Exception e) {
			 progressDialog.dismiss();
			 AlertHelper.showError(ResetPasswordActivity.this, e);
		}

	}
	
	private void showResetFailed() {
		AlertHelper.showShortToast(this, "重置密码失败");
	}

	private void goToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TASK with NEW_TASK removes every activity in the task, this one included, so
		// pressing back on the login screen does not return to the reset flow.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	
}
