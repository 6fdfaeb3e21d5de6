/*
 * Puts a GridView inside PullToRefreshBase and builds it from the same layout attributes. The pull
 * checks reuse the PullToRefreshListView helpers, which accept any AbsListView.
 */
package com.galtelio.edu.zxapp.android.controls.resfresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.galtelio.edu.zxapp.R;

/**
 * 可下拉/上拉刷新的 GridView。布局里的属性（numColumns 等）交给内部的 GridView。
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    /**
     * mode takes the values 1, 2 or 3 as defined in PullToRefreshBase.
     */
    public PullToRefreshGridView(Context context, int mode) {
        super(context, mode);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs, int mode) {
        super(context, attrs, mode);
    }

    @Override
    protected GridView createView(Context context, AttributeSet attrs) {
        GridView gridView = new GridView(context, attrs);
        // 外层已用了布局里的 id
        gridView.setId(R.id.gridview);
        return gridView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        // For a grid, the helper checks the first cell of the first visible row against the top
        // padding.
        return PullToRefreshListView.isFirstItemShown(refreshableView);
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return PullToRefreshListView.isLastItemShown(refreshableView);
    }
}
