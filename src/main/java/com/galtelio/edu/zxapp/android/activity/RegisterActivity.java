/*
 * Collects a phone number, an SMS verification code and a password entered twice, sends the code
 * and checks it before moving on to the nickname screen. The send button runs
 * validateMobileAndSend, which asks the shared TaskRunner for a code and, on onVerifySuccess,
 * locks the button behind a 60-second countdown. The "next" button runs the Saripaar validator,
 * and a passing form calls submitRegistration. The runner reports both requests back through the
 * Callback methods, and a successful upload forwards all four field values as extras to
 * RegisterNicknameActivity. The countdown timer and the runner are cancelled in onDestroy.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Pattern;
import com.galtelio.edu.util.AppInitializer;
import com.galtelio.edu.util.CountdownTimer;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.api.DeviceApi;
import com.galtelio.edu.zxapp.commons.TaskRunner;
import com.galtelio.edu.zxapp.commons.http.ErrorMessageResolver;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.NetworkUtils;
import com.galtelio.edu.zxapp.util.PhoneNumberValidator;

import java.util.List;
import java.util.concurrent.TimeUnit;

import roboguice.inject.InjectView;

public class RegisterActivity extends RightSlipRoboForActionBarActivity implements View.OnClickListener, Validator.ValidationListener, TaskRunner.Callback {
 
	@InjectView(R.id.send_validate_code_btn)
	private TextView sendCodeButton;
	@Inject
	private DeviceApi userApi;

	/**
	 * The sequence values make the empty check run before the 11-digit pattern, so an empty field
	 * reports only the empty message; Order sets the field order the immediate validation mode
	 * walks.
	 */
	@Order(1)
	@NotEmpty(message = "手机号不能为空", trim = true, sequence = 1)
	@Pattern(regex = "^\\d{11}$", message = "请输入正确手机号", sequence = 2)
	@InjectView(R.id.mobile_txt)
	private TextView mobileInput;

	@Order(2)
	@NotEmpty(message = "验证码不能为空", trim = true, sequence = 1)
	@InjectView(R.id.validate_code_txt)
	private TextView validateCodeInput;

	@Order(3)
	@NotEmpty(message = "密码不能为空", trim = true, sequence = 1)
	@Password(min = 6, message = "密码最少6位，请重新输入", sequence = 2)
	@InjectView(R.id.user_pass_txt)
	private TextView passwordInput;
	
	/**
	 * ConfirmPassword compares this field with the field annotated with Password, so passwordInput
	 * must keep that annotation.
	 */
	@Order(4)
	@NotEmpty(message = "确认密码不能为空", trim = true, sequence = 1)
	@ConfirmPassword(message = "两次密码不一致，请重新输入", sequence = 2)
	@InjectView(R.id.user_verify_pass_txt)
	private TextView confirmPasswordInput;

	private Validator validator;
	private ProgressDialog progressDialog;
	private TaskRunner verifyCodeSender;

	/**
	 * Null until the first code is sent; after that, a timer that is not finished blocks further
	 * code requests.
	 */
	private CountdownTimer countDownTimer;

	/**
	 * Length of the resend lockout, used both for the first button text and for the tick
	 * arithmetic.
	 */
	private final int countDownSeconds = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		progressDialog = new ProgressDialog(this);
		// One runner serves both the code request and the code check, and this activity receives
		// both sets of callbacks.
		verifyCodeSender = new TaskRunner(userApi);
		verifyCodeSender.setCallback(this);
		validator = new Validator(this);
		validator.setValidationListener(this);
		// In immediate mode validation stops at the first failing field in Order order, so
		// onValidationFailed gets one error at a time.
		validator.setValidationMode(Validator.Mode.IMMEDIATE);
		setTitle("注册帐号");
		setLeftText("登录");
		setRightText("下一步");
		sendCodeButton.setOnClickListener(this);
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
	public void onClick(View v) {
		validateMobileAndSend();
	}

	private void sendVerifyCode() {
		progressDialog.show();
		String mobile = mobileInput.getText().toString();
		// The same "register" purpose string is passed to upload in submitRegistration.
		verifyCodeSender.verify(mobile, "register");
	}
	
	private void submitRegistration() {
		progressDialog.show();
		String mobile = mobileInput.getText().toString();
		String verifyCode = validateCodeInput.getText().toString();
		// Only the mobile number and the code are checked here; the passwords are carried on to
		// the next screen.
		verifyCodeSender.upload(mobile, "register", verifyCode);
	}
	
	private void validateMobileAndSend() {
		// a new code may only be requested once the previous countdown has run out
		if (countDownTimer == null || countDownTimer.isFinished()) {
			// Checked apart from the validator so that only the phone number, not the whole form,
			// must be valid before a code is sent.
			if (PhoneNumberValidator.isValidPhoneNumber(mobileInput.getText().toString())) {
				sendVerifyCode();
			} else {
				mobileInput.setError("请输入正确手机号");
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (countDownTimer != null) {
			// Cancelling stops ticks that would otherwise post updates to this activity's views
			// after it is gone.
			countDownTimer.cancel();
			countDownTimer = null;
		}
		verifyCodeSender.cancel();
		super.onDestroy();
	}

	@Override
	public void onValidationSucceeded() {
		submitRegistration();
	}

	@Override
	public void onValidationFailed(List<ValidationError> errors) {
		for (ValidationError error : errors) {
			EditText view = (EditText) error.getView();
			// Only the first failed rule's message is shown per field, which with the sequence
			// values is the empty check when both rules fail.
			view.setError(error.getFailedRules().get(0).getMessage(this));
		}
	}

	@Override
	public void onVerifySuccess() {
		progressDialog.dismiss();
		AlertHelper.showShortToast(this, "验证码发送成功,请等待");
		// Disabled at once, so the button cannot be tapped again before the first tick arrives.
		sendCodeButton.setEnabled(false);
		sendCodeButton.setText(countDownSeconds + "秒后重新发送");
		sendCodeButton.setTextColor(getResources().getColor(R.color.content_font_color));

		countDownTimer = new CountdownTimer(countDownSeconds, TimeUnit.SECONDS, 1);
		countDownTimer.setListener(new CountdownTimer.CountdownListener() {
			@Override
			public void onTick(final int seconds) {
				// The view updates are posted with runOnUiThread, so they run on the main thread
				// whatever thread delivers the tick.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Remaining seconds shown on the button: with 60 seconds a tick of 0 shows
						// 59, and a tick of 59 gives 0, which restores the label, the colour and
						// clickability.
						int s = countDownSeconds - seconds - 1;
						if (s > 0) {
							sendCodeButton.setText(s + "秒后重新发送");
						} else {
							sendCodeButton.setText(getText(R.string.get_validate_code));
							sendCodeButton.setEnabled(true);
							sendCodeButton.setTextColor(getResources().getColor(R.color.bar_tint));
						}
					}
				});
			}
		});
		countDownTimer.start();

	}

	@Override
	public void onVerifyFailure(Exception error) {
		progressDialog.dismiss();
		AlertHelper.showError(this, error);
		AppLogger.error("发送验证码失败");
	}

	@Override
	public void onUploadSuccess() {
		progressDialog.dismiss();
		// Values are read again from the fields here, so whatever they hold when the check returns
		// is what gets forwarded.
		String mobile = mobileInput.getText().toString();
		String password = passwordInput.getText().toString();
		String confirmPassword = confirmPasswordInput.getText().toString();
		String verifyCode = validateCodeInput.getText().toString();
		Intent intent = new Intent(this, RegisterNicknameActivity.class);
		intent.putExtra("mobile", mobile);
		intent.putExtra("password", password);
		intent.putExtra("confirmPassword", confirmPassword);
		intent.putExtra("verifyCode", verifyCode);
		startActivity(intent);
	}

	@Override
	public void onUploadFailure(Exception error) {
		progressDialog.dismiss();
		String message = error.getMessage();
		// Failures are sorted in order: a message the resolver recognises is shown as resolved
		// text, then a missing network or a network error gets the no-connection string, and
		// anything else is treated as a wrong verification code and marked on the code field.
		if (ErrorMessageResolver.getInstance().canResolve(message)) {
			AlertHelper.showShortToast(this, ErrorMessageResolver.getInstance().resolve(error.getMessage()));
		} else if (NetworkUtils.isNetworkUnavailable() || AppInitializer.isNetworkError(error)) {
			AlertHelper.showShortToast(this, getString(R.string.no_connection));
		} else {
			validateCodeInput.setError("验证码输入错误，请重新输入");
			AlertHelper.showShortToast(this, "验证码输入错误，请重新输入");
		} 
	}

}
