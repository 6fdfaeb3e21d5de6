/*
 * Shows a connection-quality label and keeps the speedPoor flag that callers read through
 * getSpeedPoor. startMonitoring posts checkTask at once on the view's Handler. Each run calls
 * checkNetwork, which sets speedPoor, the text and the color from the active network, then reposts
 * itself every three seconds while monitoring stays true. stopMonitoring clears the flag and
 * removes any pending run, so a later startMonitoring begins a fresh loop.
 */
package com.galtelio.edu.zxapp.android.view;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 网速提示：监测期间每隔几秒看一次当前网络，没有网络或只有 2G 网络时算作网速差。
 */
public class NetworkMonitorView extends TextView {

    private static final long CHECK_INTERVAL = 3000;

    private final Handler handler = new Handler();
    private boolean speedPoor;
    private boolean monitoring;

    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            checkNetwork();
            // The flag is read after the check, so once stopMonitoring has cleared it no further
            // run is queued.
            if (monitoring) {
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        }
    };

    public NetworkMonitorView(Context context) {
        super(context);
    }

    public NetworkMonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getSpeedPoor() {
        return speedPoor;
    }

    public void startMonitoring() {
        // The guard keeps a second call from queuing a second loop, which would double the check
        // rate.
        if (!monitoring) {
            monitoring = true;
            handler.post(checkTask);
        }
    }

    public void stopMonitoring() {
        monitoring = false;
        handler.removeCallbacks(checkTask);
    }

    private void checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network and an active network that is not connected both count as poor speed.
        if (info == null || !info.isConnected()) {
            speedPoor = true;
            setText("网络未连接");
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE && is2G(info.getSubtype())) {
            speedPoor = true;
            setText("当前网速较慢");
        } else {
            speedPoor = false;
            setText("网络良好");
        }
        setTextColor(speedPoor ? Color.parseColor("#E53935") : Color.parseColor("#43A047"));
    }

    /**
     * Only these five mobile subtypes count as slow; any other mobile subtype, including an
     * unknown one, is treated as good.
     */
    private static boolean is2G(int subtype) {
        return subtype == TelephonyManager.NETWORK_TYPE_GPRS
                || subtype == TelephonyManager.NETWORK_TYPE_EDGE
                || subtype == TelephonyManager.NETWORK_TYPE_CDMA
                || subtype == TelephonyManager.NETWORK_TYPE_1xRTT
                || subtype == TelephonyManager.NETWORK_TYPE_IDEN;
    }
}
