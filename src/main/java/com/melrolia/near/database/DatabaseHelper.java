/*
 * Opens the app's SQLite file at schema version 1 and, when the file is first created, makes one
 * table with integer TYPE, DATA and TIME columns keyed by an autoincrementing _ID. The public name
 * constants let other classes query that table without repeating the strings.
 */
package com.melrolia.near.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public final static String DBName = "NearInfo.db";
	public final static int VERSION = 1;
	public final static String TableName ="NearInfoTable";

	public final static String TYPE = "TYPE";
	public final static String DATA = "DATA";
	public final static String TIME = "TIME";
	private final String TAG = "DatabaseHelper";
	
	private Context mContext;
	public DatabaseHelper(Context cont) {
		super(cont, DBName, null, VERSION);
		mContext = cont;
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets this statement run without error even if the table is already in the
        // file; the column names come from the shared constants so queries elsewhere match them.
        String DATABASE_CREATE_NEARDATA_TABLE = "CREATE TABLE IF NOT EXISTS "
        		+TableName+"( _ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ,"
        		+TYPE+" INTEGER , "
        		+DATA+" INTEGER , "
        		+TIME+" INTEGER);";
        db.execSQL(DATABASE_CREATE_NEARDATA_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
