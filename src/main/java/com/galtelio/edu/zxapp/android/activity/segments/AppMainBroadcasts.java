/*
 * Links three app-defined broadcast actions to the main activity. The static senders fire intents
 * that carry only an action. The inner receiver maps each action to a call on the activity: clear
 * the loading state, refresh the message badge, or set the loading state. register also registers
 * MessageReceiverHelper, and unregister undoes both, so the two calls must come in pairs.
 */
package com.galtelio.edu.zxapp.android.activity.segments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galtelio.edu.zxapp.android.activity.AppMainActivity;
import com.galtelio.edu.zxapp.android.receive.MessageReceiverHelper;

/**
 * 
 * MainActivity广播处理类
 * 
 */
public class AppMainBroadcasts {

    /** 改变状态 */
    private static final String APP_MAIN_CHANGE_STATE = "APP_MAIN_CHANGE_STATE";

    /** 静默改变状态 */
    private static final String APP_MAIN_CHANGE_STATE_QUIET = "APP_MAIN_CHANGE_STATE_QUIET";

    private static final String APP_MAIN_MESSAGE_CHANGE = "APP_MAIN_MESSAGE_CHANGE";

    // 响应主界面状态及消息变更广播的接收
    private AppMainReceiver receiver;

    private AppMainActivity activity;

    public AppMainBroadcasts(AppMainActivity activity) {
        super();
        this.activity = activity;
        // One receiver object per instance, so unregister removes the same object that register
        // added.
        receiver = new AppMainReceiver();
    }

    /**
     * 注册广播接收器
     */
    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(APP_MAIN_CHANGE_STATE);
        filter.addAction(APP_MAIN_MESSAGE_CHANGE);
        filter.addAction(APP_MAIN_CHANGE_STATE_QUIET);
        // The receiver stays active on this activity until unregister is called.
        activity.registerReceiver(receiver, filter);
        MessageReceiverHelper.register(activity);
    }

    /**
     * 注销广播接收器
     */
    public void unregister() {
        // Android throws IllegalArgumentException for a receiver that is not registered, so this
        // must follow exactly one register.
        activity.unregisterReceiver(receiver);
        MessageReceiverHelper.unregister(activity);
    }

    /**
     * 发送切换相关状态的广播
     */
    public static void sendChangeState(Context activity) {
        Intent intent = new Intent(APP_MAIN_CHANGE_STATE);
        activity.sendBroadcast(intent);
    }

    /**
     * 发送静默切换状态的广播
     */
    public static void sendChangeStateQuiet(Context activity) {
        Intent intent = new Intent(APP_MAIN_CHANGE_STATE_QUIET);
        activity.sendBroadcast(intent);
    }

    /**
     * 发送消息变更的广播
     */
    public static void sendMessageChange(Context activity) {
        Intent intent = new Intent(APP_MAIN_MESSAGE_CHANGE);
        activity.sendBroadcast(intent);
    }

    class AppMainReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both state actions drive the loading state in opposite directions: CHANGE_STATE
            // clears it, and the quiet variant sets it to true.
            if (APP_MAIN_CHANGE_STATE.equals(intent.getAction())) {
                activity.clearLoadingState();
            } else if (APP_MAIN_MESSAGE_CHANGE.equals(intent.getAction())) {
                activity.updateMessageBadge();
            } else if (APP_MAIN_CHANGE_STATE_QUIET.equals(intent.getAction())) {
                activity.setLoadingState(true);
            }
        }
    }

}
