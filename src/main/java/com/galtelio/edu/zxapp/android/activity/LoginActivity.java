/*
 * Signs a student in with an account name and password, and also opens registration or password
 * recovery. onCreate fills in the last saved account name and routes all three buttons to onClick.
 * login checks the inputs, shows a blocking progress dialog and starts StudentLoginTask with the
 * MD5 of the password. The task's callbacks always dismiss that dialog. On success they store the
 * login and open the main screen; on failure they show why. refusalOf pulls the server's refusal
 * message so ErrorMessageResolver can turn it into readable text.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.commons.digest.Md5Utils;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.segments.login.LoginHelper;
import com.galtelio.edu.zxapp.android.activity.segments.login.LoginTask;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.api.AccountApi;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.commons.http.ErrorMessageResolver;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.util.KeyboardUtils;
import com.galtelio.edu.zxapp.util.VersionUpdatePrefs;

import org.json.JSONObject;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * 登录：帐号和密码，只允许学生帐号；也是注册和找回密码的入口。
 */
public class LoginActivity extends RoboForActionBarActivity implements View.OnClickListener {

	@InjectView(R.id.login_name_txt)
	private EditText loginNameInput;
	@InjectView(R.id.login_pass_txt)
	private EditText passwordInput;
	@InjectView(R.id.login_btn)
	private Button loginButton;
	@InjectView(R.id.register_btn)
	private TextView registerButton;
	@InjectView(R.id.recover_pass_btn)
	private TextView recoverButton;
	@Inject
	private AccountApi accountApi;
	@Inject
	private ResultApi resultApi;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setTitle("登录");
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在登录…");
		// Not cancelable, so Back cannot hide it while the request runs, and the form stays
		// covered until a callback dismisses it.
		progressDialog.setCancelable(false);
		// 上次登录的帐号
		loginNameInput.setText(VersionUpdatePrefs.getStringOr(this, "loginName", ""));
		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		recoverButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == loginButton) {
			login();
		} else if (v == registerButton) {
			startActivity(new Intent(this, RegisterActivity.class));
		} else if (v == recoverButton) {
			startActivity(new Intent(this, RecoverPassWordActivity.class));
		}
	}

	private void login() {
		// Only the account name is trimmed, e.g. " s001 " becomes "s001"; the password is taken
		// exactly as typed, spaces included.
		String loginName = loginNameInput.getText().toString().trim();
		String password = passwordInput.getText().toString();
		if (Strings.isEmpty(loginName)) {
			loginNameInput.setError("请输入帐号");
			return;
		}
		if (Strings.isEmpty(password)) {
			passwordInput.setError("请输入密码");
			return;
		}
		KeyboardUtils.hideKeyboardFromFocus(this);
		progressDialog.show();
		// The execute arguments carry the MD5 hash, while the constructor keeps the raw password
		// for saveStudentLogin in onSuccess.
		new StudentLoginTask(loginName, password, this).execute(loginName, Md5Utils.md5(password));
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed first.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * 服务端拒绝时返回体里的 message，例如 "account password is wrong!"
	 */
	private static String refusalOf(Exception e) {
		// Any other failure, such as a network error with no response, gives null, and onError
		// then falls back to showError.
		if (!(e instanceof RequestException) || ((RequestException) e).getResponse() == null) {
			return null;
		}
		try {
			// A body that is not JSON throws and gives null; a JSON body without "message" also
			// gives null through the optString fallback.
			return new JSONObject(((RequestException) e).getResponse().getBody()).optString("message", null);
		} catch (Exception ex) {
			return null;
		}
	}

	class StudentLoginTask extends LoginTask {
		private String loginName;
		private String password;

		StudentLoginTask(String loginName, String password, Context context) {
			super(accountApi, resultApi, context);
			this.loginName = loginName;
			this.password = password;
		}

		@Override
		protected void onSuccess(LoginInfo result) {
			progressDialog.dismiss();
			// A false result means the account is not a student account; the user stays on this
			// screen with the form intact.
			if (LoginHelper.saveStudentLogin(loginName, password, result, LoginActivity.this)) {
				startActivity(new Intent(LoginActivity.this, AppMainActivity.class));
				finish();
			} else {
				AlertHelper.showAlert(LoginActivity.this, "只有学生帐号可以登录");
			}
		}

		@Override
		protected void onError(HttpResponse<LoginInfo> response, Exception e) {
			progressDialog.dismiss();
			String refusal = refusalOf(e);
			// Only refusals the resolver knows become a short toast; otherwise the exception
			// itself goes to showError.
			if (ErrorMessageResolver.getInstance().canResolve(refusal)) {
				AlertHelper.showShortToast(LoginActivity.this, ErrorMessageResolver.getInstance().resolve(refusal));
			} else {
				AlertHelper.showError(LoginActivity.this, e);
			}
		}
	}
}
