/*
 * Puts a ScrollView inside PullToRefreshBase with the default mode 1, so only pulling down
 * refreshes. Children added from the layout are sent on to the inner ScrollView through addView.
 */
package com.galtelio.edu.zxapp.android.controls.resfresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.galtelio.edu.zxapp.R;

/**
 * 可下拉刷新的 ScrollView。布局里写在它下面的子视图（ScrollView 只容一个）放进内部的 ScrollView。
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createView(Context context, AttributeSet attrs) {
        ScrollView scrollView = new ScrollView(context, attrs);
        // 外层已用了布局里的 id
        scrollView.setId(R.id.scrollview);
        return scrollView;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // PullToRefreshBase adds its own views through super.addView, so only outside callers
        // reach this redirect.
        refreshableView.addView(child, index, params);
    }

    @Override
    protected boolean isReadyForPullStart() {
        return refreshableView.getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        View child = refreshableView.getChildAt(0);
        // The bottom is reached when scrollY covers the child's overflow. Example: a 1500 px child
        // in a 1000 px ScrollView is ready at scrollY 500. With no child there is nothing to
        // scroll, so pulling up is allowed.
        return child == null || refreshableView.getScrollY() >= child.getHeight() - refreshableView.getHeight();
    }
}
