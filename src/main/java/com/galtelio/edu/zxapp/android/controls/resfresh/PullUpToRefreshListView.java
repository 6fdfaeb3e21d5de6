/*
 * A list view that passes mode 2 to PullToRefreshListView, the value PullUpDownToRefreshGridView's
 * isPullUp treats as pulling up.
 */
package com.galtelio.edu.zxapp.android.controls.resfresh;

import android.content.Context;
import android.util.AttributeSet;

public class PullUpToRefreshListView extends PullToRefreshListView {

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public PullUpToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs, 2);
	}
}
