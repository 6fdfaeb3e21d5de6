/*
 * Screen shown after pairing that names the paired device and then finishes the host activity,
 * either on the button or after a three-second countdown. The host must be
 * BoundDeviceListActivity, which supplies the selected device. The countdown runs through
 * countdownHandler, whose message code carries the seconds left. Both paths end in onClick, and
 * the exiting flag lets finish run at most once.
 */
package com.galtelio.edu.zxapp.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.BoundDeviceListActivity;
import com.galtelio.edu.zxapp.util.AppLogger;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * 已链接到智能笔
 */
public class ConnectionSuccessFragment extends RoboFragment implements View.OnClickListener {

    public static ConnectionSuccessFragment newInstance() {
        ConnectionSuccessFragment fragment = new ConnectionSuccessFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @InjectView(R.id.goto_btn)                          private Button gotoButton;
    @InjectView(R.id.message_txt)                       private TextView messageText;
    @InjectView(R.id.connection_txt)                    private TextView connectionText;

    private boolean exiting;
    /**
     * Each message with code n of 1 or more shows n seconds and posts n-1 one second later; code 0
     * calls onClick. Starting at 3 shows 3, 2, 1, then finishes about three seconds later.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what >= 1) {
                messageText.setText(msg.what + "s后自动进入示例应用...");
                countdownHandler.sendEmptyMessageDelayed(msg.what-1, 1000);
            } else {
                onClick(null);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connectioned_devices, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        gotoButton.setOnClickListener(this);

        // Fails with ClassCastException if the fragment is hosted by any other activity.
        BoundDeviceListActivity activity = (BoundDeviceListActivity) getActivity();
        String device[] = activity.getSelectedDevice();
        // Only the name in element 0 is shown, but at least two elements are required before the
        // text is replaced.
        if (device != null && device.length > 1) {
            connectionText.setText("已与" + device[0] + "智能笔配对成功!");
        }

        countdownHandler.sendEmptyMessage(3);
    }

    @Override
    public void onClick(View v) {
        // If the button finishes first, the countdown still reaches 0 and calls onClick again; the
        // flag makes that call do nothing. A null activity after detach throws inside the try and
        // is only logged.
        try {
            if (!exiting) {
                exiting = true;
                getActivity().finish();
            }
        } catch (Exception e) {
            AppLogger.warn("warning", e);
        }
    }

}
