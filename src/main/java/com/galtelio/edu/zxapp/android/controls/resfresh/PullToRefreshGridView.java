package com.galtelio.edu.zxapp.android.controls.resfresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.galtelio.edu.zxapp.R;

/**
 * 可下拉/上拉刷新的 GridView。布局里的属性（numColumns 等）交给内部的 GridView。
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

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

    /**
     * 表格为空，或第一行完整地显示在顶部
     */
    @Override
    protected boolean isReadyForPullStart() {
        if (refreshableView.getCount() == 0) {
            return true;
        }
        if (refreshableView.getFirstVisiblePosition() == 0) {
            View first = refreshableView.getChildAt(0);
            return first != null && first.getTop() >= refreshableView.getPaddingTop();
        }
        return false;
    }

    /**
     * 表格为空，或最后一项的底边已经露出
     */
    @Override
    protected boolean isReadyForPullEnd() {
        int count = refreshableView.getCount();
        if (count == 0) {
            return true;
        }
        if (refreshableView.getLastVisiblePosition() == count - 1) {
            View last = refreshableView.getChildAt(refreshableView.getChildCount() - 1);
            return last != null && last.getBottom() <= refreshableView.getHeight() - refreshableView.getPaddingBottom();
        }
        return false;
    }
}
