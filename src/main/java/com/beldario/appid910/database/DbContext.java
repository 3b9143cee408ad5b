/*
 * Wraps a Context and replaces both openOrCreateDatabase overloads, so that any database opened
 * through this wrapper is opened directly by the name given as a file path.
 */
package com.beldario.appid910.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbContext extends ContextWrapper {

	private static final String TAG = "DbContext";

	public DbContext(Context base) {
		super(base);
		Log.d(TAG, "Constructor called");
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory,
			DatabaseErrorHandler errorHandler) {
		// Drops the error handler and passes on to the three-argument overload.
		return openOrCreateDatabase(name, mode, factory);
	}

	// Opens the database by its full path
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory) {
		Log.d(TAG, "openOrCreateDatabase");

		// Mode and factory are ignored, and the flags carry no CREATE_IF_NECESSARY, so the file
		// must already exist; NO_LOCALIZED_COLLATORS skips the localized collator setup.
		return SQLiteDatabase.openDatabase(name, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS, null);
	}

}
