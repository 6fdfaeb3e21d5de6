/*
 * Every method only appends a line to EVENTS, which tests read in call order; nothing is reported.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Umeng analytics agent (not served): it keeps each call in {@link #EVENTS}
 * and sends nothing. The Context may be null.
 */
public class MobclickAgent {

    /** The calls made, oldest first, e.g. "reportError: text". */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static void onResume(Context context) {
        EVENTS.add("onResume");
    }

    public static void onPause(Context context) {
        EVENTS.add("onPause");
    }

    public static void reportError(Context context, String error) {
        EVENTS.add("reportError: " + error);
    }

    public static void reportError(Context context, Throwable error) {
        EVENTS.add("reportError: " + error);
    }

    /** The user's sign-off, at logout. */
    public static void onProfileSignOff() {
        EVENTS.add("onProfileSignOff");
    }
}
