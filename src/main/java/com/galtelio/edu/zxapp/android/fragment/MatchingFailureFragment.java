/*
 * Failure screen with one button that asks the host BoundDeviceListActivity to show its search
 * fragment again. The injected button is wired in onActivityCreated, after the view exists.
 */
package com.galtelio.edu.zxapp.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.BoundDeviceListActivity;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * 匹配失败
 */
public class MatchingFailureFragment extends RoboFragment implements View.OnClickListener {

    public static MatchingFailureFragment newInstance() {
        MatchingFailureFragment fragment = new MatchingFailureFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @InjectView(R.id.goto_btn)                          private Button retryButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_matching_failure, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        retryButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Fails with ClassCastException unless the host is BoundDeviceListActivity.
        BoundDeviceListActivity activity = (BoundDeviceListActivity) getActivity();
        activity.showSearchFragment();
    }

}
