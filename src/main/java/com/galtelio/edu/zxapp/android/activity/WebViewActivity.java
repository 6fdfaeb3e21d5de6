/*
 * Shows a web page in a ProgressWebView with the session's access token appended. The optional url
 * and title extras are read only through getPageUrl and getPageTitle, so a subclass can override
 * those instead of passing extras. "返回" steps back in the page history, and "关闭" closes the
 * screen.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.os.Bundle;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.ProgressWebView;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.UserSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * 打开一个h5页面
 * 参数说明: url 页面地址（不带access_token）
 * 参数说明: title 顶部显示的标题
 */
public class WebViewActivity extends RoboForActionBarActivity {
    @InjectView(R.id.progress_webview)
    private ProgressWebView webView;

    @InjectExtra(value = "url", optional = true)
    private String url;

    @InjectExtra(value = "title", optional = true)
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);
        setTitle(getPageTitle());
        setLeftText("返回");
        setSecondLeftText("关闭");

        webView.setPlayVideo(true);
        webView.setListener(new ProgressWebView.Listener() {
            @Override
            public void onReload() {
                // A retry rebuilds the URL, so it uses whatever token is in the session at that
                // moment.
                loadPage();
            }
        });
        loadPage();
    }

    private void loadPage() {
        // Like the other h5 pages, the page gets the login token after its hash route.
        try {
            webView.loadPage(getPageUrl() + "?access_token=" + URLEncoder.encode(UserSession.getLoginInfo().getAccess_token(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // On this failure the error is only logged and nothing is loaded.
            AppLogger.error("err", e);
        }
    }

    protected String getPageUrl() {
        return url;
    }

    protected String getPageTitle() {
        return title;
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
