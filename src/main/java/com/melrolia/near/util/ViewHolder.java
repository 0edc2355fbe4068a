package com.melrolia.near.util;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Fields are package-private, so only com.melrolia.near.util can reach them.
 */
class ViewHolder{
	TextView deviceName;
	ImageView imageView;
	ProgressBar progressBar;
}
