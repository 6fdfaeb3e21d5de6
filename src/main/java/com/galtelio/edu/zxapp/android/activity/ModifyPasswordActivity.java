/*
 * Lets the signed-in user change their password. Saripaar annotations on the three fields define
 * the checks, and both the right action-bar button and onClick call validator.validate(), which
 * then calls back onValidationSucceeded or onValidationFailed. On success the entered passwords
 * are MD5-hashed, the inputs are locked, and ModifyPasswordTask sends the digests with the session
 * token and account id. Both task callbacks unlock the inputs and then report the result as a
 * dialog or a toast.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.inject.Inject;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.commons.digest.Md5Utils;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.api.ApiException;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.commons.http.ErrorMessageResolver;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.KeyboardUtils;
import com.galtelio.edu.zxapp.util.UserSession;

import java.util.List;

import org.json.JSONException;

import roboguice.inject.InjectView;

public class ModifyPasswordActivity extends RightSlipRoboForActionBarActivity implements View.OnClickListener,Validator.ValidationListener{

    /**
     * trim=true makes a field that holds only spaces count as empty.
     */
    @NotEmpty(messageResId=R.string.not_empty,trim=true)
    @InjectView(R.id.old_pass_txt)
    private EditText oldPasswordTxt;

    @NotEmpty(messageResId=R.string.not_empty,trim=true)
    @Password(message="密码至少输入6位")
    @InjectView(R.id.user_pass_txt)
    private EditText newPasswordTxt;

    @ConfirmPassword(message="请输入和新密码相同的密码")
    @NotEmpty(messageResId=R.string.not_empty,trim=true)
    @InjectView(R.id.user_verify_pass_txt)
    private EditText confirmPasswordTxt;

    @Inject
    private ResultApi passwordService;
    private Validator validator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        setTitle("修改密码");
        setLeftText("返回");
        setRightText("完成");
        // The validator works from this activity's annotated fields and routes its outcome to
        // onValidationSucceeded or onValidationFailed.
        validator = new Validator(this);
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
        getMenuInflater().inflate(R.menu.menu_modify_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onValidationSucceeded() {
        LoginInfo loginInfo = UserSession.getLoginInfo();
        String access_token = loginInfo.getAccess_token();
        String userName = loginInfo.getAccountId();

        // Only MD5 digests are passed to the task. The text is hashed as typed, without trimming,
        // so leading or trailing spaces change the digest.
        String oldPMd5 = Md5Utils.md5(oldPasswordTxt.getText().toString());
        String newPMd5 = Md5Utils.md5(newPasswordTxt.getText().toString());
        String confirmPMd5 = Md5Utils.md5(confirmPasswordTxt.getText().toString());
        KeyboardUtils.hideKeyboardFromFocus(this);
        // Cursor and focus are turned off on all three fields while the request runs. enableInputs
        // reverses exactly these nine settings.
        oldPasswordTxt.setCursorVisible(false);
        oldPasswordTxt.setFocusable(false);
        oldPasswordTxt.setFocusableInTouchMode(false);
        newPasswordTxt.setCursorVisible(false);
        newPasswordTxt.setFocusable(false);
        newPasswordTxt.setFocusableInTouchMode(false);
        confirmPasswordTxt.setCursorVisible(false);
        confirmPasswordTxt.setFocusable(false);
        confirmPasswordTxt.setFocusableInTouchMode(false);
        // The parameter order is access token, account id, then the old, new and confirm digests.
        // runInBackground reads them by index.
        new ModifyPasswordTask().execute(access_token, userName, oldPMd5, newPMd5, confirmPMd5);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Every annotated view is an EditText, so the cast holds. Each failed field shows the
        // collated messages of all its failed rules.
        for (ValidationError e: errors) {
            ((EditText)e.getView()).setError(e.getCollatedErrorMessage(this));

        }
    }

    @Override
    public void onClick(View v) {
            validator.validate();
    }

    /**
     * Called from both task callbacks after the finishing check, so the fields become editable
     * again whatever the outcome.
     */
    private void enableInputs(){
        oldPasswordTxt.setCursorVisible(true);
        oldPasswordTxt.setFocusable(true);
        oldPasswordTxt.setFocusableInTouchMode(true);
        newPasswordTxt.setCursorVisible(true);
        newPasswordTxt.setFocusable(true);
        newPasswordTxt.setFocusableInTouchMode(true);
        confirmPasswordTxt.setCursorVisible(true);
        confirmPasswordTxt.setFocusable(true);
        confirmPasswordTxt.setFocusableInTouchMode(true);
    }

    class ModifyPasswordTask extends HttpAsyncTask<String, Void, Boolean>{

        @Override
        protected Boolean runInBackground(String... params) throws Exception {
            // Passes the token, account id, old digest and new digest. Request, JSON and API
            // exceptions are logged, recorded through setError with code 0, and turned into a
            // false result.
            try{
                return passwordService.updatePassword(params[0], params[1], params[2], params[3]);
            }catch(RequestException e){
                AppLogger.error("err", e);
                setError(0, e.getResponse().getBody(), e);
            }catch(JSONException e){
                AppLogger.error("err", e);
                setError(0, e.getMessage(), e);
            } catch (ApiException e) {
                AppLogger.error("err", e);
                setError(0, e.getMessage(), e);
            }
            return false;
        }

        @Override
        protected void onSuccess(Boolean result) {
            // If the activity is already finishing, the inputs stay locked and nothing is shown.
            if(ModifyPasswordActivity.this.isFinishing()) return;
            enableInputs();
            if(result){
                AlertHelper.showPositiveAlert(ModifyPasswordActivity.this, "修改成功",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            } else{
                AlertHelper.showShortToast(ModifyPasswordActivity.this, "修改密码失败");
            }
        }

        @Override
        protected void onError(HttpResponse<Boolean> errorResponse, Exception e) {
            if(ModifyPasswordActivity.this.isFinishing()) return;
            enableInputs();
            // The checks run in order. hasError comes first and shows the no-connection message.
            // Next, the recorded error message is searched for two exact English server texts,
            // each resolved through ErrorMessageResolver; for example, a body containing "account
            // doesn't exist!" gets the resolver's text for that phrase. After that comes a
            // response's inform code, and last a generic server error.
            if(hasError()){
                AlertHelper.showShortToast(ModifyPasswordActivity.this, getString(R.string.no_connection));
            }else if(this.getErrorMessage() != null && this.getErrorMessage().contains("account original password is wrong!")){
                AlertHelper.showShortToast(ModifyPasswordActivity.this, ErrorMessageResolver.getInstance().resolve("account original password is wrong!"));
            }else if(this.getErrorMessage() != null && this.getErrorMessage().contains("account doesn't exist!")){
                AlertHelper.showShortToast(ModifyPasswordActivity.this, ErrorMessageResolver.getInstance().resolve("account doesn't exist!"));
            }else if (errorResponse != null) {
                AlertHelper.showShortToast(ModifyPasswordActivity.this, ErrorMessageResolver.getInstance().resolve(errorResponse.getInform()));
            }else{
                AlertHelper.showShortToast(ModifyPasswordActivity.this, getString(R.string.server_error));
            }
        }
    }

}
