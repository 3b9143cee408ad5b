/*
 * Gives DbManager the markers table of a file opened through DbContext; its create statement holds
 * coordinates, names, map and server ids, place details and BOOL flags such as favorite and
 * updated.
 */
package com.beldario.appid910.database;

import android.content.Context;

public class MarkersTable extends DbManager {

	public MarkersTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getTableName() {
        return "markers";
    }    

	@Override
	public String getCreateTable() {
		return "CREATE TABLE " + 
				getTableName() + 
				" (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL," +
				" more_info_url, description," +
				"favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER," +
				" country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL)";
	}
	/**
	 * A fixed projection for select; each returned row map is keyed by these names.
	 */
	public static final String[] MAIN_COLUMNS = {
		"latitude",
		"longitude",
		"name",
		"server_id",
		"map_id",
		"ratingPlus",
		"lang",
		"icon_url"
	};
	
}
