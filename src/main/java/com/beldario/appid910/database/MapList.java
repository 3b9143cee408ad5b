/*
 * Gives DbManager the map_list table of a file opened through DbContext; its create statement
 * holds map id, map name and icon after an autoincrement key.
 */
package com.beldario.appid910.database;

import android.content.Context;

public class MapList extends DbManager {

	public MapList(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getTableName() {
        return "map_list";
    }    

	@Override
	public String getCreateTable() {
		return "CREATE TABLE " + getTableName() + " (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , map_id INTEGER , map_name TEXT, map_icon TEXT)";
	}
        
}
