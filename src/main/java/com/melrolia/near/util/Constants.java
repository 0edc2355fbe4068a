package com.melrolia.near.util;

import android.os.Environment;

import java.io.File;

public class Constants {
	/** The app folder on external storage, where exports and screenshots go. */
	public static final String APP_SDCARD_PATH = new File(
			Environment.getExternalStorageDirectory(), "airPro").getAbsolutePath();
}
