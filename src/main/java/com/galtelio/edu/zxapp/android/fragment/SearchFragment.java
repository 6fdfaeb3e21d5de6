/*
 * Shows the pen-search screen inside BoundDeviceListActivity and, once that activity exists,
 * starts either a direct connection to a saved pen or Bluetooth discovery. The fragment works only
 * in that activity, because it casts getActivity() to it.
 */
package com.galtelio.edu.zxapp.android.fragment;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.BoundDeviceListActivity;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.SubjectChecker;

import roboguice.fragment.RoboFragment;

/**
 * 正在搜索智能笔
 */
public class SearchFragment extends RoboFragment {

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        return view;
    }

    /**
     * 已绑定笔的学生直接连接保存的笔，否则开始蓝牙搜索。搜索开始后 10 秒由
     * BoundDeviceListActivity 显示找到的笔或匹配失败页。
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done in onActivityCreated, where getActivity() is attached; the cast fails at once in
        // any other host.
        BoundDeviceListActivity activity = (BoundDeviceListActivity) getActivity();
        if (SubjectChecker.hasPenSerialNumbers()) {
            activity.connectSavedDevice();
        } else if (!BluetoothAdapter.getDefaultAdapter().startDiscovery()) {
            AppLogger.warn("蓝牙搜索没有启动");
            activity.showErrorFragment();
        }
    }

}
