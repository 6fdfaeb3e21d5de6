/*
 * Turns the system connectivity broadcast into the app's own ACTION_NETWORK_CHANGE broadcast with
 * a connected flag, which MessageReceiverHelper listens for. A single instance is kept in a static
 * field and registered on the application context.
 */
package com.galtelio.edu.zxapp.android.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.NetworkUtils;

/**
 * 接收系统的网络变化广播，转发成应用内的 NetworkStateRecevie.NetworkChange 广播
 */
public class NetworkStateRecevie extends BroadcastReceiver {

    public static final String ACTION_NETWORK_CHANGE = "NetworkStateRecevie.NetworkChange";

    private static NetworkStateRecevie instance;

    /**
     * 注册在 Application 上，启动页关闭后仍然有效；只注册一次
     */
    public static synchronized void register(Context context) {
        // The static instance makes later calls do nothing, and synchronized keeps two threads
        // from both registering.
        if (instance == null) {
            instance = new NetworkStateRecevie();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.getApplicationContext().registerReceiver(instance, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Connectivity is read fresh from NetworkUtils rather than from the extras of the system
        // intent.
        boolean connected = !NetworkUtils.isNetworkUnavailable();
        AppLogger.info("网络状态变化, connected=" + connected);
        Intent change = new Intent(ACTION_NETWORK_CHANGE);
        change.putExtra("connected", connected);
        context.sendBroadcast(change);
    }
}
