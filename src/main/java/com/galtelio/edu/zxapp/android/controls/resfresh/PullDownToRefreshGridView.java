/*
 * A GridView wrapper fixed to mode 1, so only a pull down from the top starts a refresh.
 */
package com.galtelio.edu.zxapp.android.controls.resfresh;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 只能下拉刷新的 GridView
 */
public class PullDownToRefreshGridView extends PullToRefreshGridView {

    public PullDownToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs, 1);
    }
}
