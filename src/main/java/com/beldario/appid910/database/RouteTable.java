/*
 * Defines the route table in user_db.sqlite, opened by plain name with Settings.USER_DB_VERSION,
 * holding a route's name, type and app id.
 */
package com.beldario.appid910.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.beldario.appid910.helper.Settings;

public class RouteTable extends DbManager {

	public RouteTable(Context context) {
		super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
		if (newVersion > oldVersion)
		{
			db.execSQL("ALTER TABLE route ADD COLUMN app_id INTEGER DEFAULT 0");
		}
	}
	
	@Override
	public String getTableName() {
        return "route";
    }

	@Override
	public String getCreateTable() {
		return "CREATE TABLE " + 
				getTableName() + " (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ," +
				" name TEXT NOT NULL ," +
				" type TEXT NOT NULL," +
				" app_id INTEGER NOT NULL)";
	}

}
