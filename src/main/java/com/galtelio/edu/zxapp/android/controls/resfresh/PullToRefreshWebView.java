package com.galtelio.edu.zxapp.android.controls.resfresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galtelio.edu.zxapp.R;

public class PullToRefreshWebView extends PullToRefreshBase {

	/**
	 * Pulling to refresh only reloads the page. The refresh indicator is cleared by chromeClient
	 * when loading reaches 100.
	 */
	private final OnRefreshListener refreshListener = new OnRefreshListener() {

		@Override
		public void onRefresh() {
			((WebView) refreshableView).reload();
		}

	};

	private final WebChromeClient chromeClient=new  WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// 100 is the fully loaded value of WebChromeClient progress, so the indicator is
			// cleared only then.
			if (newProgress == 100) {
				onRefreshComplete();
			}
		}
	};

	@Override
	protected View createView(Context context, AttributeSet attrs) {
		return createWebView(context, attrs);
	}

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		// The casts to WebView below need refreshableView to be the view that createView built
		// during super().
		super(context, attrs);
		setOnRefreshListener(refreshListener);
		((WebView) refreshableView).setWebChromeClient(chromeClient);
	}

	protected WebView createWebView(Context context, AttributeSet attrs) {
		WebView webView=new WebView(context, attrs);
		webView.setId(R.id.webview);
		return webView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return ((WebView) refreshableView).getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		// Ready at the end once the page is scrolled to its last screen. The content height is in
		// CSS pixels, so it is scaled to view pixels first. For example, content 1000 at scale 2
		// and height 800 are ready at scrollY 1200 or more.
		return ((WebView) refreshableView).getScrollY() >= (((WebView) refreshableView).getContentHeight() * ((WebView) refreshableView).getScale() - ((WebView) refreshableView).getHeight());
	}

}
