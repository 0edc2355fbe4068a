/*
 * A Dialog subclass that also acts as a click listener; its onClick handler is empty.
 */
package com.melrolia.near.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class ChooserDialog extends Dialog implements android.view.View.OnClickListener {

	public ChooserDialog(Context context) {
		super(context);
	}

	@Override
	public void onClick(View v) {
	}

}
