/*
 * Puts a ListView inside PullToRefreshBase and decides whether a pull may start by looking at the
 * first or last visible child. The two static checks take any AbsListView and are shared with
 * PullToRefreshGridView.
 */
package com.galtelio.edu.zxapp.android.controls.resfresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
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

    @Override
    protected boolean isReadyForPullStart() {
        return isFirstItemShown(refreshableView);
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return isLastItemShown(refreshableView);
    }

    /**
     * 列表为空，或第一项完整地显示在顶部
     */
    static boolean isFirstItemShown(AbsListView list) {
        if (list.getCount() == 0) {
            return true;
        }
        if (list.getFirstVisiblePosition() == 0) {
            View first = list.getChildAt(0);
            // A first item partly scrolled above the padding has a top smaller than the top
            // padding, so the list can still scroll and pulling is refused. getChildAt gives null
            // when nothing is laid out yet, which also refuses.
            return first != null && first.getTop() >= list.getPaddingTop();
        }
        return false;
    }

    /**
     * 列表为空，或最后一项的底边已经露出
     */
    static boolean isLastItemShown(AbsListView list) {
        int count = list.getCount();
        if (count == 0) {
            return true;
        }
        if (list.getLastVisiblePosition() == count - 1) {
            // When the last visible position is count - 1, the last child is that item; its bottom
            // must lie inside the height minus the bottom padding.
            View last = list.getChildAt(list.getChildCount() - 1);
            return last != null && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
        }
        return false;
    }
}
