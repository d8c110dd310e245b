/*
 * Keeps the app's calls in an SQLite table that is created on first open at schema version 1.
 * Callers must call openDatabase before clearDatabase, because clearDatabase uses the handle
 * openDatabase stores; closeDatabase closes the helper's connection.
 */
package com.quadelor.dialer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own call-log database: one table of calls.
 */
public class CallLog extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "calllog.db";
	public static final String TABLE_CALLS = "calls";
	private SQLiteDatabase database;

	public CallLog(Context context) {
		// onUpgrade is empty, so raising this version number would leave the existing table
		// exactly as it is.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id autoincrements, and the tests insert rows into the other three columns directly.
		db.execSQL("CREATE TABLE " + TABLE_CALLS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void openDatabase() {
		database = getWritableDatabase();
	}

	/** Deletes every call. */
	public void clearDatabase() {
		// A null where clause deletes all rows; the database field is null until openDatabase has
		// run.
		database.delete(TABLE_CALLS, null, null);
	}

	public void closeDatabase() {
		close();
	}
}
