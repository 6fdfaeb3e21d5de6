/*
 * Static checks of package info and of the active network. Network state is read through the
 * application instance, so callers need no Context. isNoticeDisabled and shouldSkipUpdateCheck
 * both return the same answer as isNetworkUnavailable.
 */
package com.galtelio.edu.zxapp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galtelio.edu.zxapp.android.ZxApplication;

public class NetworkUtils {

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is expected to succeed, so a failure is rethrown as
            // an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) ZxApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * 当前没有可用的网络连接
     */
    public static boolean isNetworkUnavailable() {
        NetworkInfo info = getActiveNetwork();
        return info == null || !info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        // Checks only the network type, not isConnected, so a Wi-Fi network that is still
        // connecting also counts.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 没有网络时网速、电量提示都不显示
     */
    public static boolean isNoticeDisabled() {
        return isNetworkUnavailable();
    }

    /**
     * 没有网络时无法检查更新，直接进入下一页
     */
    public static boolean shouldSkipUpdateCheck() {
        return isNetworkUnavailable();
    }
}
