package com.melrolia.near.database;

import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

public class MyCursorLoader extends CursorLoader {
	String[] columns = {
				DatabaseHelper.TYPE,
				DatabaseHelper.DATA,
                DatabaseHelper.TIME
    	};
	private Context mContext;
	// Made with the loader on the main thread, as its handler needs a looper
	private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
	
	public MyCursorLoader(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * Runs on a worker thread. Reads TYPE, DATA and TIME for all rows, unsorted, from the
	 * provider's "resources" path. The cursor is null when no provider matches the authority.
	 * As the base load does, it fills the cursor and watches it, so a change reloads.
	 */
	@Override
	protected Cursor onLoadInBackground() {
		
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT);
		builder.authority("com.melrolia.near");
		builder.path("resources");
		Uri uri = builder.build();
	
		Cursor cursor = mContext.getContentResolver().query(uri, columns, null,
				null, null);
		if (cursor != null) {
			cursor.getCount();
			cursor.registerContentObserver(mObserver);
		}
		return cursor;
	}
}
