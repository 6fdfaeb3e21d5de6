/*
 * Each setter appends one text line to EVENTS; nothing is sent.
 */
package com.analytics.agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for an outside analytics agent (not served): it keeps each call in {@link #EVENTS}
 * and sends nothing.
 */
public class AnalyticsAgent {

    /** The calls made, oldest first, e.g. "setUserId: 42". */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static void setEnabled(boolean enabled) {
        EVENTS.add("setEnabled: " + enabled);
    }

    public static void setUserId(String userId) {
        EVENTS.add("setUserId: " + userId);
    }
}
