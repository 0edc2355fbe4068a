/*
 * Sends app log messages to android.util.Log, under the default tag NEAR or a tag the caller
 * gives.
 */
package com.melrolia.near.util;

import android.util.Log;

public class LogApp {
	public static final String	TAG		= "NEAR";
	/**
	 * Only the verbose and error methods check DEBUG; the info, warn and debug methods always log.
	 */
	private static final boolean DEBUG	= true;
	
	public static final void Logv(String s) { if (DEBUG) Log.v(TAG, s); }
	public static final void Logv(String TAG, String s) { if (DEBUG) Log.v(TAG, s); }
	public static final void Loge(String s) { if (DEBUG) Log.e(TAG, s); }
	public static final void Loge(String TAG, String s) { if (DEBUG) Log.e(TAG, s); }
	
	public static final void Logi(String s) { Logi(TAG, s);}
	public static final void Logi(String TAG, String s) { Log.i(TAG, s); }
	public static final void Logw(String s) { Logw(TAG, s); }
	public static final void Logw(String TAG, String s) { Log.w(TAG, s); }
	
	public static final void Logd(String s) { Logd(TAG, s); }
	public static final void Logd(String TAG, String s) { Log.d(TAG, s); }
	
	
}
