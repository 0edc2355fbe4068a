package com.melrolia.near.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melrolia.near.R;
import com.melrolia.near.activity.HomeActivity;
import com.melrolia.near.activity.PairActivity;

import java.io.File;
import java.util.Locale;

/**
 * Shared helpers: the app's default shared preferences, files, notifications, level bounds and
 * the Bluetooth and pairing requests.
 */
public class Utility {
	private static final String TAG = "Utility";

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getSharedPreferenceValue(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	public static boolean getSharedPreferenceValue(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static int getSharedPreferenceValue(Context context, String key, int defValue) {
		return getPreferences(context).getInt(key, defValue);
	}

	public static void setSharedPreferenceValue(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static void setSharedPreferenceValue(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void setSharedPreferenceValue(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static boolean isSharedPreferenceContainKey(Context context, String key) {
		return getPreferences(context).contains(key);
	}

	public static void clearSharedPreferenceValue(Context context) {
		getPreferences(context).edit().clear().commit();
	}

	/**
	 * Deletes everything below path, the folder itself included.
	 */
	public static void delAllFile(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delAllFile(child.getAbsolutePath());
			}
		}
		file.delete();
	}

	/**
	 * Posts text under tag and id, so a newer warning of the same kind replaces the older one.
	 * Nothing is posted while the notification switch of Settings (key_enable_notify) is off.
	 */
	public static void showNotification(Context context, String text, String tag, int id) {
		if (!getSharedPreferenceValue(context, "key_enable_notify", true)) {
			Log.d(TAG, "notification off: " + text);
			return;
		}
		Intent intent = new Intent(context, HomeActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, 0);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(tag, id, notification);
	}

	/**
	 * The lower (upper false) or upper bound of level 1..5 for sensor type 3 (UV), 4 (PM2.5) or 5
	 * (humidity), from the resource arrays. PM2.5 takes the China arrays where the locale's country
	 * is CN. Any other type gives 0.
	 */
	public static int getLvData(int level, int sensorType, boolean upper, Context context) {
		int arrayId;
		switch (sensorType) {
		case 3:
			arrayId = upper ? R.array.uv_maxint_array : R.array.uv_minint_array;
			break;
		case 4:
			if (Locale.getDefault().getCountry().equals("CN"))
				arrayId = upper ? R.array.pm25_maxint_ch_array : R.array.pm25_minint_ch_array;
			else
				arrayId = upper ? R.array.pm25_maxint_array : R.array.pm25_minint_array;
			break;
		case 5:
			arrayId = upper ? R.array.hum_maxint_array : R.array.hum_minint_array;
			break;
		default:
			return 0;
		}
		return context.getResources().getIntArray(arrayId)[level - 1];
	}

	/**
	 * The Celsius reading temp.tempfloat (whole degrees and tenth digit, as Home shows it) in
	 * Fahrenheit with its own tenth: 21.4 gives "70.5".
	 */
	public static String getFahrenheitText(int temp, int tempfloat) {
		int tenths = temp * 10 + (temp < 0 ? -tempfloat : tempfloat);
		return String.format(Locale.US, "%.1f", tenths * 9 / 50.0 + 32);
	}

	/**
	 * Asks the user to switch Bluetooth on when it is off; the answer reaches the activity's
	 * onActivityResult under requestCode.
	 */
	public static void startBTEnable(Activity activity, BluetoothAdapter adapter, int requestCode) {
		if (adapter != null && !adapter.isEnabled()) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Opens pairing for the fragment's result, under request code 1.
	 */
	public static void startPairedForResult(Context context, Fragment fragment) {
		Intent intent = new Intent(context, PairActivity.class);
		fragment.startActivityForResult(intent, 1);
	}
}
