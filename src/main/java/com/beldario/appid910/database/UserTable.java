/*
 * Defines a markers table in user_db.sqlite, opened by plain name with Settings.USER_DB_VERSION,
 * holding the user's places with contact fields and an app_id; DbManager.onUpgrade adds that
 * app_id when the stored version is 4.
 */
package com.beldario.appid910.database;

import android.content.Context;
import com.beldario.appid910.helper.Settings;

public class UserTable extends DbManager {

	public UserTable(Context context) {
		super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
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
				" country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL," +
				" tel_ext TEXT, website, email, opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER, app_id TEXT)";
	}

	/**
	 * Lists the create statement's columns in order except app_id, so select(allUserColumns)
	 * leaves app_id out of the row maps.
	 */
	public static final String[] allUserColumns = { 
		"id",
		"icon_url",
		"name",
		"latitude",
		"longitude",
		"more_info_url",
		"description",
		"favorite",
		"map_name",
		"map_id",
		"recommended",
		"user_point",
		"server_id",
		"country",
		"city",
		"address",
		"gallery",
		"gallery_author",
		"author",
		"updated",
		"tel_ext",
		"website",
		"email",
		"opening_hours",
		"descriptionUrl",
		"descriptionAuthor"
	};

}
