/*
 * Keeps the application Context in a static field and answers two network questions: which mobile
 * generation the active connection uses, and whether an exception chain comes from a failed
 * connection. init must be called before getNetworkType, which reads the stored Context.
 */
package com.galtelio.edu.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * 保存应用 Context，判断网络类型与网络异常
 */
public class AppInitializer {

    /**
     * Set by init; getNetworkType throws NullPointerException while this is still null.
     */
    private static Context context;

    public static void init(Context context) {
        AppInitializer.context = context;
    }

    /**
     * "2G", "3G", "4G", or "UNKNOWN" when there is no mobile network of a known kind.
     */
    public static String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // When there is no active network at all, the result is also UNKNOWN.
        if (info == null) {
            return "UNKNOWN";
        }
        // Subtypes not listed here, including newer mobile ones, give UNKNOWN.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * True when the exception or one of its causes is a connection failure: no connection, no
     * answer in time, or an unknown host.
     */
    public static boolean isNetworkError(Exception exception) {
        // Walks the whole cause chain, so a wrapper whose cause is a SocketTimeoutException still
        // counts. The loop stops when getCause returns null.
        for (Throwable t = exception; t != null; t = t.getCause()) {
            if (t instanceof NetworkError || t instanceof TimeoutError || t instanceof UnknownHostException
                    || t instanceof ConnectException || t instanceof SocketTimeoutException) {
                return true;
            }
        }
        return false;
    }
}
