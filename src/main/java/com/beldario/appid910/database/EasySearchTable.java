/*
 * Defines the easy_search table in user_db.sqlite, opened by plain name with
 * Settings.USER_DB_VERSION; rows hold name, address, server id, coordinates and map id as text
 * plus a required is_history flag.
 */
package com.beldario.appid910.database;

import android.content.Context;
import com.beldario.appid910.helper.Settings;

public class EasySearchTable extends DbManager {

	public EasySearchTable(Context context) {
		super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
	}

	@Override
	public String getTableName() {
        return "easy_search";
    }
    

	@Override
	public String getCreateTable() {
		return "CREATE TABLE "+ getTableName() + " ("+
					"_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ," +
					" name TEXT NOT NULL ," +
					" address TEXT NOT NULL," +
					" server_id TEXT NOT NULL," +
					" latitude TEXT NOT NULL," +
					" longitude TEXT NOT NULL," +
					" map_id TEXT NOT NULL," +
					" is_history BOOL NOT NULL)";
	}
	
	/**
	 * Lists each column of the create statement in the same order, including is_history, for use
	 * as a select projection.
	 */
	public final String[] ALL_COLUMNS = { 
		"_id",
		"name",
		"address",
		"server_id",
		"latitude",
		"longitude",
		"map_id",
		"is_history"
	};
}
