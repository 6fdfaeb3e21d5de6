package com.galtelio.edu.zxapp.android.controls.resfresh;

import android.content.Context;
import android.util.AttributeSet;

public class PullUpDownToRefreshGridView extends PullToRefreshGridView {

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public PullUpDownToRefreshGridView(Context context) {
		// Every constructor here passes mode 3. isPullUp treats mode 2 as pulling up.
		this(context, 3);
		setPullLabel("拖动刷新");
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param mode
	 */
	public PullUpDownToRefreshGridView(Context context, int mode) {
		super(context, mode);
		setPullLabel("拖动刷新");
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public PullUpDownToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs, 3);
		setPullLabel("拖动刷新");
	}

	/**
	 * True only while the active mode is 2.
	 */
	public boolean isPullUp() {
		// mode 2: pulling up
		return getCurrentMode() == 2;
	}
}
