/*
 * Stand-in for the maker's analytics collector (not served): its settings, kept in memory.
 */
package com.melrolia.DataCollect;

import android.content.Context;

public class DataConfig {
    static DataConst.SendStrategy sendStrategy = DataConst.SendStrategy.REALTIME;
    static int sendPeriod;
    static int appKey;

    public static void setSendStrategy(DataConst.SendStrategy strategy, int period) {
        sendStrategy = strategy;
        sendPeriod = period;
    }

    public static void setAppKey(Context context, int key) {
        appKey = key;
    }
}
