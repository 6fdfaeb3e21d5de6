/*
 * Web view that adds its own thin progress bar and a full-size retry text as child views, and
 * tracks load failure across WebViewClient callbacks. loadPage and onPageStarted clear loadFailed,
 * onReceivedError sets it, and onPageFinished uses it to decide whether the retry view stays.
 * Tapping the retry view hides it and calls the Listener, which is expected to call loadPage
 * again. With setPlayVideo(true), page video can go full screen as a view added to the host
 * activity's window.
 */
package com.galtelio.edu.zxapp.android.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 带加载进度条的 WebView。加载出错时显示“点击重试”，点击后交给 Listener 重新加载。
 */
@SuppressWarnings("deprecation")
public class ProgressWebView extends WebView {

    private ProgressBar progressBar;
    private TextView retryView;
    private Listener listener;
    private boolean playVideo;
    /**
     * Set by onReceivedError and read in onPageFinished, which comes after the error and would
     * otherwise hide the retry view.
     */
    private boolean loadFailed;
    /** 全屏播放视频时盖在界面上的视图 */
    private View customView;
    /**
     * Non-null only while customView is shown; it must be told when the full-screen view goes
     * away.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    public ProgressWebView(Context context) {
        super(context);
        init(context);
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = getResources().getDisplayMetrics().density;

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        // The bar is 3 dp tall at the top-left corner; at a density of 2.0 that is 6 pixels.
        addView(progressBar, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (3 * density), 0, 0));

        retryView = new TextView(context);
        retryView.setText("网页加载失败，点击重试");
        retryView.setTextColor(Color.parseColor("#666666"));
        retryView.setGravity(Gravity.CENTER);
        retryView.setBackgroundColor(Color.WHITE);
        retryView.setVisibility(View.GONE);
        retryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                retryView.setVisibility(View.GONE);
                // Without a listener a tap only hides the text and nothing reloads.
                if (listener != null) {
                    listener.onReload();
                }
            }
        });
        // Added after the bar and at full size, so when visible it covers the page.
        addView(retryView, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 页面内的跳转留在本 WebView 中
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadFailed = false;
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadFailed = true;
                retryView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                retryView.setVisibility(loadFailed ? View.VISIBLE : View.GONE);
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // e.g. progress 40 shows the bar at 40 of 100, and 100 hides it.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // 页面里的视频要求全屏播放
                if (!playVideo || customView != null || !(getContext() instanceof Activity)) {
                    // onCustomViewHidden tells the page its full-screen request was refused: video
                    // is off, a view is already shown, or the context is not an Activity.
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                // The view goes onto the window's decor view so it covers the action bar as well
                // as the page.
                ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
                decor.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                // Ignores a hide that has no matching show.
                if (customView != null) {
                    ((ViewGroup) customView.getParent()).removeView(customView);
                    customView = null;
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
            }
        });
    }

    /**
     * 允许页面中的 HTML5 视频全屏播放
     */
    public void setPlayVideo(boolean playVideo) {
        this.playVideo = playVideo;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadPage(String url) {
        // Cleared here too, so each new load starts with the retry view hidden.
        loadFailed = false;
        retryView.setVisibility(View.GONE);
        loadUrl(url);
    }

    /**
     * 网页能后退就后退，否则关闭所在的页面
     */
    public void navigateBack() {
        // When the page cannot go back, the screen is finished only if the context is an Activity;
        // otherwise nothing happens.
        if (canGoBack()) {
            goBack();
        } else if (getContext() instanceof Activity) {
            ((Activity) getContext()).finish();
        }
    }

    public interface Listener {
        /** 加载失败后用户点了重试 */
        void onReload();
    }
}
