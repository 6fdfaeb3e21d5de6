/*
 * A list view that passes mode 3 to PullToRefreshListView and replaces the header's pull label
 * with its own.
 */
package com.galtelio.edu.zxapp.android.controls.resfresh;

import android.content.Context;
import android.util.AttributeSet;

public class PullUpDownToRefreshListView extends PullToRefreshListView {

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public PullUpDownToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs, 3);
		setPullLabel("拖动刷新");
	}

}
