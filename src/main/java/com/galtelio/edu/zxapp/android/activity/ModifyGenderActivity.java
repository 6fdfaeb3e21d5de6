/*
 * Lets the user pick a gender with two buttons and saves each pick to the server at once. A click
 * sets the field male, unchecks the other button, and runs UpdateGenderTask through the loading
 * dialog. The task reads male when it runs and sends it with the session's access token and
 * account id. On success the screen returns the choice as "男" or "女" in the result and closes; a
 * failure keeps it open.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.google.inject.Inject;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.controls.LoadingDialog;
import com.galtelio.edu.zxapp.api.AccountApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.ResultInfo;
import com.galtelio.edu.zxapp.model.UserGender;
import com.galtelio.edu.zxapp.util.UserSession;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ModifyGenderActivity extends RoboForActionBarActivity implements View.OnClickListener {

    @InjectView(R.id.man_btn)
    private RadioButton manButton;
    @InjectView(R.id.woman_btn)
    private RadioButton womanButton;
    /**
     * The starting selection, which each click then overwrites. The background task sends the
     * current value of this field.
     */
    @InjectExtra("gender")
    private boolean male = true;

    @Inject
    private AccountApi genderService;

    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_gender);

        setLeftText("返回");
        setTitle("选择性别");
        progressDialog = new LoadingDialog(this);

        if (male) {
            manButton.setChecked(true);
            womanButton.setChecked(false);
        } else {
            manButton.setChecked(false);
            womanButton.setChecked(true);
        }

        manButton.setOnClickListener(this);
        womanButton.setOnClickListener(this);
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Each button unchecks the other one itself. Every click submits, even a click on the
        // gender that is already checked.
        if (v == manButton) {
            womanButton.setChecked(false);
            male = true;
        } else if (v == womanButton) {
            manButton.setChecked(false);
            male = false;
        }
        submitGender();
    }

    private void submitGender() {
        progressDialog.executeTask(new UpdateGenderTask(), new String[0]);
    }

    class UpdateGenderTask extends HttpAsyncTask<String, Void, ResultInfo> {

        @Override
        protected ResultInfo runInBackground(String... params) throws Exception {
            LoginInfo loginInfo = UserSession.getLoginInfo();
            // male is read on the worker thread when the task runs, not when the click happens.
            UserGender gender = (male ? UserGender.Male : UserGender.Female);
            return genderService.updateGender(loginInfo.getAccess_token(), loginInfo.getAccountId(), gender);
        }

        @Override
        protected void onSuccess(ResultInfo result) {
            progressDialog.dismiss();
            // A reply the server marks as failed shows a toast and keeps the screen open. The
            // result is set only on success.
            if (!result.isSuccess()) {
                AlertHelper.showShortToast(ModifyGenderActivity.this, "修改性别失败");
                return;
            }
            Intent data = new Intent();
            data.putExtra("gender", (male ? "男" : "女"));
            setResult(RESULT_OK, data);
            finish();
        }

        @Override
        protected void onError(HttpResponse<ResultInfo> response, Exception e) {
            progressDialog.dismiss();
            AlertHelper.showError(ModifyGenderActivity.this, e);
        }
    }
}
