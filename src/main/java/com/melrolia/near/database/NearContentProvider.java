package com.melrolia.near.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.melrolia.near.NearApplication;

/**
 * Answers MyCursorLoader's query on content://com.melrolia.near/resources from NearInfoTable,
 * through the application's DatabaseHelper. Other paths and writes are not offered.
 */
public class NearContentProvider extends ContentProvider {
	private static final int RESOURCES = 1;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sMatcher.addURI("com.melrolia.near", "resources", RESOURCES);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (sMatcher.match(uri) != RESOURCES) {
			return null;
		}
		NearApplication.getInstance().openDB();
		Cursor cursor = NearApplication.getInstance().mDH.getReadableDatabase().query(
				DatabaseHelper.TableName, projection, selection, selectionArgs, null, null, sortOrder);
		// NearApplication.DBadd notifies this uri for each stored reading
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
