/*
 * Lets the signed-in student edit a nickname and submit it to the account API. onCreate prefills
 * the field from the session's student info, the right action-bar button checks the text and
 * starts ModifyNicknameTask with the session access token, and the task callbacks report the
 * outcome. The submitted text is kept in the nickName field, so once the success dialog is
 * confirmed it can be returned to the caller as the "nickName" result extra.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.google.inject.Inject;
import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.api.AccountApi;
import com.galtelio.edu.zxapp.commons.http.ErrorMessageResolver;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.StudentInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.KeyboardUtils;
import com.galtelio.edu.zxapp.util.UserSession;

import org.json.JSONException;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class ModifyNicknameActivity extends RoboForActionBarActivity{

    @Inject
    private AccountApi userService;

    @InjectView(R.id.new_nick_name_txt)
    private EditText nickNameEdit;

    /**
     * Written on each submit attempt and read later by the success dialog, so it holds the text
     * that was actually sent.
     */
    private String nickName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_nickname);
        setTitle("修改昵称");
        setLeftText("返回");
        // With no student info in the session the field stays empty and the right button label is
        // never set.
        StudentInfo s = UserSession.getStudentInfo();
        if(s != null){
            nickNameEdit.setText(s.getUserName());
            Editable editable = nickNameEdit.getText();
            // Moves the cursor after the prefilled name, so typing appends to it.
            Selection.setSelection(editable, editable.length());
            setRightText("完成");
        }
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    public void onRightBtnClick() {
        // Length is checked on the trimmed text, but the untrimmed text is sent; for example "
        // Tom  " counts as 3 characters and is submitted with its spaces.
        nickName = nickNameEdit.getText().toString();
        if(Strings.isEmpty(nickName)){
            nickNameEdit.setError("昵称不能为空");
        }else if(nickName.trim().length() > 16){
            nickNameEdit.setError("昵称不能超过16个字符");
        }else{
            LoginInfo loginInfo = UserSession.getLoginInfo();
            KeyboardUtils.hideKeyboardFromFocus(this);
            new ModifyNicknameTask().execute(loginInfo.getAccess_token(), nickName);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_modify_nickname, menu);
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

    class ModifyNicknameTask extends HttpAsyncTask<String, Void, Boolean>{

        @Override
        protected Boolean runInBackground(String... params) throws Exception {
            // Request and JSON failures are logged, recorded with setError (code 0 plus the
            // response body or message) and turned into a false result instead of propagating.
            try{
                return userService.updateNickname(params[0], params[1]);
            }catch(RequestException e){
                AppLogger.error("err", e);
                setError(0, e.getResponse().getBody(), e);
            }catch(JSONException e){
                AppLogger.error("err", e);
                setError(0, e.getMessage(), e);
            }
            return false;
        }

        @Override
        protected void onSuccess(Boolean result) {
            // The result arrives asynchronously, so nothing is shown once the activity is already
            // finishing.
            if(ModifyNicknameActivity.this.isFinishing()) return;
            if(result){
                AlertHelper.showPositiveAlert(ModifyNicknameActivity.this, "修改成功",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // RESULT_OK and the new nickname are set only when the user confirms the
                        // dialog, and then the screen closes.
                        Intent data=new Intent();
                        data.putExtra("nickName", nickName);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            } else{
                AlertHelper.showShortToast(ModifyNicknameActivity.this, "修改失败");
            }
        }

        @Override
        protected void onError(HttpResponse<Boolean> errorResponse, Exception e) {
            if(ModifyNicknameActivity.this.isFinishing()) return;
            // A recorded error from hasError takes precedence and shows the no-connection message.
            // Otherwise a response's inform code is mapped through ErrorMessageResolver, and
            // without a response a generic server error is shown.
            if(hasError()){
                AlertHelper.showShortToast(ModifyNicknameActivity.this, getString(R.string.no_connection));
            }else if (errorResponse != null) {
                AlertHelper.showShortToast(ModifyNicknameActivity.this, ErrorMessageResolver.getInstance().resolve(errorResponse.getInform()));
            }else{
                AlertHelper.showShortToast(ModifyNicknameActivity.this, getString(R.string.server_error));
            }
        }
    }
}
