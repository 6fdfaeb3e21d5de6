/*
 * onEvent appends the event id and the attributes' text as one line.
 */
package com.tracking.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an outside analytics agent's event tracking (not served): it keeps each event in
 * {@link #EVENTS} and sends nothing.
 */
public class AnalyticsAgent {

    /** The events logged, oldest first, e.g. "NAME {key=value}". */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        EVENTS.add(eventId + " " + attributes);
    }
}
