/*
 * Stand-in for the maker's analytics collector (not served): its constants.
 */
package com.melrolia.DataCollect;

public class DataConst {
    public enum SendStrategy {
        REALTIME, PERIOD
    }
}
