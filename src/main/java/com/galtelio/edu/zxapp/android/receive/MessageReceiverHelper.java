/*
 * Keeps one receiver per registered activity in a static map so unregister can find the same
 * instance later; each register needs a matching unregister. The receiver listens for the
 * app-level ACTION_NETWORK_CHANGE broadcast that NetworkStateRecevie sends and restarts the
 * network monitor on that activity.
 */
package com.galtelio.edu.zxapp.android.receive;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.view.NetworkMonitorView;

import java.util.HashMap;
import java.util.Map;

/**
 * 主界面存活期间接收 NetworkStateRecevie 转发的网络变化，交给主界面的网速监视。
 * 推送消息的角标由 AppMainBroadcasts 的 APP_MAIN_MESSAGE_CHANGE 处理。
 */
public class MessageReceiverHelper {

    private static Map<Context, BroadcastReceiver> receivers = new HashMap<Context, BroadcastReceiver>();

    public static void register(final Activity activity) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The view is looked up on each broadcast, so it need not exist when register is
                // called.
                NetworkMonitorView monitor = (NetworkMonitorView) activity.findViewById(R.id.view_monitor);
                // 只有界面在前台时监视才在运行，这时重新开始监视，马上按新的网络测一次
                if (monitor != null && monitor.isShown()) {
                    monitor.stopMonitoring();
                    monitor.startMonitoring();
                }
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(NetworkStateRecevie.ACTION_NETWORK_CHANGE));
        receivers.put(activity, receiver);
    }

    public static void unregister(Activity activity) {
        // remove returns null for an activity that was never registered, so a stray unregister
        // does nothing.
        BroadcastReceiver receiver = receivers.remove(activity);
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
        }
    }
}
