/*
 * Stand-in for the maker's analytics collector (not served): keeps and logs the events it is
 * given; sends nothing.
 */
package com.melrolia.DataCollect;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DataCollect {
    private static final String TAG = "DataCollect";
    /** The events given so far, as "category/event=value". */
    public static final List<String> EVENTS = new ArrayList<String>();

    public static void sendEvent(Context context, short category, short event, String value) {
        String entry = category + "/" + event + "=" + value;
        synchronized (EVENTS) {
            EVENTS.add(entry);
        }
        Log.d(TAG, "app " + DataConfig.appKey + " " + DataConfig.sendStrategy + ": " + entry);
    }
}
