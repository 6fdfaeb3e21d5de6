/*
 * Unread-message screen whose bottom bar switches edit mode on and off. showBottomBar shows the
 * bar, gives the inner list 80 dp of bottom padding and sets the edit label to the cancel text.
 * hideBottomBar reverses all three. isBottomShown reads the state from the bar's visibility, and
 * the views are injected, so these calls need the view created.
 */
package com.galtelio.edu.zxapp.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.resfresh.PullDownToRefreshListView;
import com.galtelio.edu.zxapp.android.controls.resfresh.PullToRefreshScrollView;
import com.galtelio.edu.zxapp.android.view.LoadDataFaultView;
import com.galtelio.edu.zxapp.util.DisplayUtils;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * 未读消息
 */
public class UnreadListFragment extends RoboFragment {

    @InjectView(R.id.list_view)                             protected PullDownToRefreshListView listView;
    @InjectView(R.id.bottom_layout)                             protected LinearLayout bottomLayout;
    @InjectView(R.id.progress_view)                         protected LoadDataFaultView progressView;
    @InjectView(R.id.pull_layout)                           protected PullToRefreshScrollView pullLayout;

    /**
     * Starts with the same string hideBottomBar sets, so the label matches the bar-hidden state.
     */
    private String editLabel = "编辑";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unread_list, container, false);
        return view;
    }

    public boolean isBottomShown() {
        return bottomLayout.getVisibility() == View.VISIBLE;
    }

    public String getEditLabel() {
        return editLabel;
    }

    public void showBottomBar() {
        bottomLayout.setVisibility(View.VISIBLE);
        // The padding lets the last rows scroll clear of the bar; dp is converted to pixels for
        // the current screen.
        listView.getRefreshableView().setPadding(0, 0, 0, DisplayUtils.dpToPx(getActivity(), 80));
        editLabel = "取消";
    }

    public void hideBottomBar() {
        bottomLayout.setVisibility(View.GONE);
        listView.getRefreshableView().setPadding(0, 0, 0, 0);
        editLabel = "编辑";
    }

}
