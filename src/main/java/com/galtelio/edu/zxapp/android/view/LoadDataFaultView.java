/*
 * Overlay panel that shows either an empty-result message or a network-fault message with a retry
 * hint. Callers set the no-data flag and message, then call show(), which makes the view visible
 * and runs updateView() to pick one of the two inflated sub-layouts. Taps on the fault icon and
 * texts are passed to the listener given to setListener().
 */
package com.galtelio.edu.zxapp.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.util.NetworkUtils;

public class LoadDataFaultView extends RelativeLayout implements View.OnClickListener {

	private TextView noLinkText;
	private TextView noTipsText;
	private ImageView noWifiImage;
	private TextView noDataText;

	private OnClickListener listener;
	private String noDataMessage = "什么数据都没有发现";

	private boolean hasNoData;

	public LoadDataFaultView(Context context) {
		super(context);
		initViews();
	}

	public LoadDataFaultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public LoadDataFaultView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * The layout is inflated into this view itself, so the ids are found on it. Only the three
	 * fault-panel widgets get click handling, so taps on the no-data panel are not forwarded.
	 */
	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_load_data_fault, this);
		noWifiImage = (ImageView) findViewById(R.id.nowifi_btn);
		noLinkText = (TextView) findViewById(R.id.nolink_btn);//网络联接提示
		noTipsText = (TextView) findViewById(R.id.notips_btn);
		noDataText = (TextView) findViewById(R.id.no_data_txt);//无数据
		findViewById(R.id.nowifi_btn).setOnClickListener(this);
		findViewById(R.id.nolink_btn).setOnClickListener(this);
		findViewById(R.id.notips_btn).setOnClickListener(this);
	}

	public void show() {
		setVisibility(View.VISIBLE);
		updateView();
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * Exactly one of the two panels is left visible. The fault wording comes from the network
	 * state at call time, so a later change in connectivity shows only after this runs again.
	 */
	public void updateView() {
		if (hasNoData) {
			noDataText.setText(noDataMessage);
			findViewById(R.id.nodata_layout).setVisibility(VISIBLE);
			findViewById(R.id.fault_layout).setVisibility(GONE);
		} else {
			if (NetworkUtils.isNetworkUnavailable()) {
				noWifiImage.setImageResource(R.drawable.icon_nowifi);
				noLinkText.setText("无法连接到网络");
				noTipsText.setText("请检查您的网络后点击此区域重试");
			} else {
				noWifiImage.setImageResource(R.drawable.icon_noresponse);
				noLinkText.setText("网络异常");
				noTipsText.setText("请退出后重新登录!");
			}
			findViewById(R.id.nodata_layout).setVisibility(GONE);
			findViewById(R.id.fault_layout).setVisibility(VISIBLE);
		}
	}


	public void setListener(OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		// The clicked child, not this view, is handed on; with no listener set the tap is dropped.
		if (listener != null) {
			listener.onClick(view);
		}
	}

	/**
	 * Takes effect only on the next show() or updateView().
	 */
	public void setNoData(boolean hasNoData) {
		this.hasNoData = hasNoData;
	}

	public void setNoDataMessage(String message) {
		this.noDataMessage = message;
	}

}
