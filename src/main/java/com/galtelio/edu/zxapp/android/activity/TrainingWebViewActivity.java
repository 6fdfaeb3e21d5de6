package com.galtelio.edu.zxapp.android.activity;

import android.os.Bundle;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.ProgressWebView;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.UserSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import roboguice.inject.InjectView;

/**
 * 专项训练h5页面
 */
public class TrainingWebViewActivity extends RoboForActionBarActivity {
    @InjectView(R.id.progress_webview)
    private ProgressWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);
        setTitle("专项训练");
        setLeftText("返回");
        setSecondLeftText("关闭");

        webView.setPlayVideo(true);
        webView.setListener(new ProgressWebView.Listener() {
            @Override
            public void onReload() {
                loadPage();
            }
        });
        loadPage();
    }

    private void loadPage() {
        LoginInfo loginInfo = UserSession.getLoginInfo();
        String url = "http://test.www.learning.example/phone.html#/training/stu/:studentId".replace(":studentId", loginInfo.getStudentId());
        try {
            webView.loadPage(url + "?access_token=" + URLEncoder.encode(loginInfo.getAccess_token(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            AppLogger.error("err", e);
        }
    }

    @Override
    public void onLeftClick() {
        webView.navigateBack();
    }

    @Override
    public void onSecondLeftClick() {
        finish();
    }
}
