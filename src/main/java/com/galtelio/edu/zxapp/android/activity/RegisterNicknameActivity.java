/*
 * Completes registration after the verification step: the extras from RegisterActivity plus a
 * nickname and a gender choice are sent as a student registration, and then the user is logged in
 * automatically. NicknameRegisterTask performs the registration and, when the result reports
 * success, starts AutoLoginTask with the MD5 of the password. On login success that task stores
 * the login; either way it opens RegisterSuccessActivity and sends a finish-all broadcast. The
 * progress dialog shown in submitNickname stays up across both tasks and is dismissed by whichever
 * callback ends the chain.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.inject.Inject;
import com.galtelio.edu.commons.digest.Md5Utils;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.segments.login.LoginHelper;
import com.galtelio.edu.zxapp.android.activity.segments.login.LoginTask;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.api.AccountApi;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.ResultInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.AsyncTaskUtils;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class RegisterNicknameActivity extends RoboForActionBarActivity implements View.OnClickListener {

	@InjectExtra("mobile")
	private String mobile;
	@InjectExtra("password")
	private String password;
	@InjectExtra("confirmPassword")
	private String confirmPassword;
	@InjectExtra("verifyCode")
	private String verifyCode;
	@Inject
	private ResultApi registrationApi;
	@Inject
	private AccountApi accountApi;
	@InjectView(R.id.new_nick_name_txt)
	private EditText nicknameInput;
	@InjectView(R.id.man_btn)
	private RadioButton manButton;
	@InjectView(R.id.woman_btn)
	private RadioButton womanButton;
	private ProgressDialog progressDialog;
	private NicknameRegisterTask nicknameTask;
	
	/**
	 * Gender sent with the registration; the man button counts as selected until the woman button
	 * is tapped.
	 */
	private boolean isMale = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_nickname);
		setLeftText("登录");
		setTitle("填写信息");
		setRightText("完成");
		progressDialog = new ProgressDialog(this);
		manButton.setOnClickListener(this);
		womanButton.setOnClickListener(this);
		// The nickname defaults to the mobile number, so the user can submit without typing one.
		nicknameInput.setText(mobile);
	}

	@Override
	public void onLeftClick() {
		finish();
	}

	@Override
	public void onRightBtnClick() {
		submitNickname() ;
	}

	
	private void submitNickname() {
		String nickname = nicknameInput.getText().toString();
		if (Strings.isEmpty(nickname)) {
			nicknameInput.setError("请输入昵称");
			return;
		}
		// A task that is still running blocks a second submission, so repeated taps on the done
		// button send only one request.
		if (nicknameTask == null || nicknameTask.isCancelled() || nicknameTask.isFinished()) {
			nicknameTask = new NicknameRegisterTask();
			progressDialog.show();
			nicknameTask.execute(nickname);
		}
	}

	private void loginAfterRegister() {
		 // The password is hashed with MD5 before login, the same way it was hashed in the
		 // registration request.
		 new AutoLoginTask(accountApi, registrationApi, this).execute(mobile, Md5Utils.md5(password));
	}

	private void goToSuccessPage() {
		startActivity(new Intent(this, RegisterSuccessActivity.class));
		// Runs after the success page has been started, so that screen is already launching when
		// the broadcast goes out.
		sendFinishAllBroadcast();
	}

	@Override
	protected void onDestroy() {
		// Cancels any registration still in flight; a dialog still showing is dismissed so it does
		// not outlive the activity's window.
		AsyncTaskUtils.cancelTask(nicknameTask);
		nicknameTask = null;
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Exclusivity is kept by hand: tapping one button unchecks the other and records the
		// choice in isMale.
		if (v == manButton) {
			womanButton.setChecked(false);
			isMale = true;
		}else if (v == womanButton) {
			manButton.setChecked(false);
			isMale = false;
		}
	}

	class NicknameRegisterTask extends HttpAsyncTask<String, Void, ResultInfo> {
		@Override
		protected ResultInfo runInBackground(String... params) throws Exception {
			String nickname = params[0];
			// Both password fields are hashed with MD5 here, and the gender goes as the string "男"
			// or "女" picked from isMale.
			return registrationApi.registerStudent(mobile, verifyCode, Md5Utils.md5(password), Md5Utils.md5(confirmPassword), null, nickname, null, (isMale ? "男" : "女"));
		}

		@Override
		protected void onSuccess(ResultInfo result) {
			// A failed result ends the flow here; on success the dialog is left showing for the
			// auto-login.
			if (!result.isSuccess()) {
				progressDialog.dismiss();
				AlertHelper.showShortToast(RegisterNicknameActivity.this, "注册失败");
				return;
			}
			loginAfterRegister();
		}
		
		@Override
		protected void onError(HttpResponse<ResultInfo> response, Exception e) {
			progressDialog.dismiss();
			AlertHelper.showError(RegisterNicknameActivity.this, e);
		}
	}

	class AutoLoginTask extends LoginTask {
		public AutoLoginTask(AccountApi loginApi, ResultApi studentApi, Context context) {
			super(loginApi, studentApi, context);
		}

		@Override
		protected void onSuccess(LoginInfo result) {
			AppLogger.info("注册成功后自动登录成功");
			// Stores the plain password from the extras together with the returned login info.
			LoginHelper.saveStudentLogin(mobile, password, result, RegisterNicknameActivity.this);
			progressDialog.dismiss();
			goToSuccessPage();
		}
		
		@Override
		protected void onError(HttpResponse<LoginInfo> response, Exception e) {
			AppLogger.info("注册成功后自动登录失败");
			progressDialog.dismiss(); 
			goToSuccessPage();
		}
	}

}
