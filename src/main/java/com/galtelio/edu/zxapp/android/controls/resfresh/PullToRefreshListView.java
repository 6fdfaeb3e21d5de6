package com.galtelio.edu.zxapp.android.controls.resfresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉/上拉刷新的 ListView
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs, int mode) {
        super(context, attrs, mode);
    }

    @Override
    protected ListView createView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        // 外层已用了布局里的 id
        listView.setId(android.R.id.list);
        return listView;
    }

    /**
     * 列表为空，或第一项完整地显示在顶部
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
     * 列表为空，或最后一项的底边已经露出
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
