/*
 * Defines the route_points table in user_db.sqlite, opened by plain name with
 * Settings.USER_DB_VERSION. Each row is a place with the markers columns plus contact fields,
 * ratings, the route_id it belongs to, its position my_order and a distance stored as text.
 */
package com.beldario.appid910.database;

import android.content.Context;
import com.beldario.appid910.helper.Settings;

public class RoutePointsTable extends DbManager {

	public RoutePointsTable(Context context) {
		super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
	}

	@Override
	public String getTableName() {
        return "route_points";
    }

	@Override
	public String getCreateTable() {
		return "CREATE TABLE " + 
				getTableName() + 
				" (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL," +
				" more_info_url, description," +
				"favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER," +
				" country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL," +
				" tel_ext TEXT, website, email, opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER," +
				" ratingPlus INTEGER,ratingMinus INTEGER, route_id INTEGER," +
				" my_order INTEGER, distance TEXT)";
	}

	/**
	 * Names all 31 columns of the create statement in the same order, so select(allUserColumns)
	 * returns whole rows, each value as a String.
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
		"descriptionAuthor",
		"ratingPlus",
		"ratingMinus",
		"route_id",
		"my_order",
		"distance"
	};

}
