/*
 * Runs the verification step of password recovery. Tapping the send button checks the phone number
 * and asks the TaskRunner to send a code for the "passwdRetrieve" purpose, and success starts a
 * 60-second lockout on that button. The right bar button runs annotation validation on both
 * fields, then uploads the number and code through the same TaskRunner. The runner reports each
 * outcome back through the Callback methods here. A successful upload hands the number and code to
 * ResetPasswordActivity as extras.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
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

public class RecoverPassWordActivity extends RightSlipRoboForActionBarActivity implements View.OnClickListener,
        Validator.ValidationListener, TaskRunner.Callback {
    /**
     * Null until the first code is sent; while it runs, sendCodeIfValid ignores taps, so a new
     * code can only be requested after it finishes.
     */
    private CountdownTimer countdownTimer;
    @InjectView(R.id.send_validate_code_btn)
    private TextView sendCodeButton;
    /**
     * Within this field the sequence values run the non-empty check before the 11-digit pattern,
     * so a blank entry shows the empty message rather than the format one; Order ranks this field
     * ahead of the code field.
     */
    @NotEmpty(message = "手机号不能为空", trim = true, sequence = 1)
    @Pattern(message = "请输入正确手机号", regex = "^\\d{11}$", sequence = 2)
    @Order(1)
    @InjectView(R.id.mobile_txt)
    private TextView mobileInput;
    @NotEmpty(message = "验证码不能为空", trim = true, sequence = 1)
    @Order(2)
    @InjectView(R.id.validate_code_txt)
    private TextView validateCodeInput;
    private ProgressDialog progressDialog;
    private Validator validator;
    @Inject
    private DeviceApi accountService;
    private TaskRunner verificationService;
    private final int countdownSeconds = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_pass_word);
        this.setLeftText("登录");
        this.setTitle("忘记密码");
        this.setRightText("下一步");
        progressDialog = new ProgressDialog(this);
        // The runner wraps the injected DeviceApi, which RoboGuice fills during super.onCreate, so
        // it must be built after that call; registering this activity as callback routes all
        // results back here.
        verificationService = new TaskRunner(accountService);
        verificationService.setCallback(this);
        validator = new Validator(this);
        validator.setValidationListener(this);
        // IMMEDIATE mode stops validating at the first failing rule instead of collecting every
        // error.
        validator.setValidationMode(Validator.Mode.IMMEDIATE);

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
        sendCodeIfValid();
    }

    @Override
    public void onValidationSucceeded() {
        submitVerifyCode();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            // The cast requires both validated views to be EditText in the layout; the first
            // failed rule of each view supplies the message shown on it.
            EditText textView = (EditText) error.getView();
            textView.setError(error.getFailedRules().get(0).getMessage(this));
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer and the runner keeps ticks and late callbacks from touching this
        // activity after it is destroyed.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        verificationService.cancel();
        super.onDestroy();
    }

    private void sendVerifyCode() {
        progressDialog.show();
        String mobile = mobileInput.getText().toString();
        verificationService.verify(mobile, "passwdRetrieve");
    }

    private void submitVerifyCode() {
        progressDialog.show();
        String mobile = mobileInput.getText().toString();
        String verifyCode = validateCodeInput.getText().toString();
        verificationService.upload(mobile, "passwdRetrieve", verifyCode);

    }

    private void sendCodeIfValid() {
        // The phone check here uses PhoneNumberValidator rather than the annotations, because
        // validate() would also demand a non-empty code.
        if (countdownTimer == null || countdownTimer.isFinished()) {
            if (PhoneNumberValidator.isValidPhoneNumber(mobileInput.getText().toString())) {
                sendVerifyCode();
            } else {
                mobileInput.setError("请输入正确手机号");
            }
        }
    }

    @Override
    public void onVerifySuccess() {
        progressDialog.dismiss();
        AlertHelper.showShortToast(this, "验证码发送成功,请等待");
        sendCodeButton.setEnabled(false);
        sendCodeButton.setText("60秒后重新发送");
        sendCodeButton.setTextColor(getResources().getColor(R.color.content_font_color));
        countdownTimer = new CountdownTimer(countdownSeconds, TimeUnit.SECONDS, 1);
        countdownTimer.setListener(new CountdownTimer.CountdownListener() {
            @Override
            public void onTick(final int elapsed) {
                // Button changes are posted to the UI thread because the listener is not assumed
                // to be called there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Remaining seconds: with 60, elapsed 0 shows 59, elapsed 58 shows 1, and
                        // elapsed 59 gives 0, which restores the label, color and enabled state.
                        int t = countdownSeconds - elapsed - 1;
                        if (t > 0) {
                            sendCodeButton.setText(t + "秒后重新发送");
                        } else {
                            sendCodeButton.setText(getText(R.string.get_validate_code));
                            sendCodeButton.setEnabled(true);
                            sendCodeButton.setTextColor(getResources().getColor(R.color.bar_tint));
                        }
                    }
                });
            }
        });
        countdownTimer.start();
    }

    @Override
    public void onVerifyFailure(Exception e) {
        progressDialog.dismiss();
        AlertHelper.showError(this, e);
        AppLogger.error("发送验证码失败");
    }

    @Override
    public void onUploadSuccess() {
        progressDialog.dismiss();
        String mobile = mobileInput.getText().toString();
        String verifyCode = validateCodeInput.getText().toString();
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        intent.putExtra("mobile", mobile);
        intent.putExtra("verifyCode", verifyCode);
        // The activity is not finished, so leaving the reset screen returns here with both fields
        // still filled.
        startActivity(intent);
    }

    @Override
    public void onUploadFailure(Exception e) {
        progressDialog.dismiss();
        String errMsg = e.getMessage();
        // Checks run in order: a known server message wins, then an unavailable or failed network,
        // and only otherwise is the code treated as wrong.
        if (ErrorMessageResolver.getInstance().canResolve(errMsg)) {
            AlertHelper.showShortToast(this, ErrorMessageResolver.getInstance().resolve(e.getMessage()));
        } else if (NetworkUtils.isNetworkUnavailable() || AppInitializer.isNetworkError(e)) {
            AlertHelper.showShortToast(this, getString(R.string.no_connection));
        } else {
            validateCodeInput.setError("验证码输入错误，请重新输入");
            AlertHelper.showShortToast(this, "验证码输入错误，请重新输入");
        }
    }
}
