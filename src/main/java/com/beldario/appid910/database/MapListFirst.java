/*
 * Gives DbManager the map_list_first table of a file opened through DbContext; its create
 * statement is an empty string.
 */
package com.beldario.appid910.database;

import android.content.Context;

public class MapListFirst extends DbManager{

		public MapListFirst(Context context, String dbName) {
			super(new DbContext(context), dbName);
		}

		@Override
		public String getTableName() {
	        return "map_list_first";
	    }    

		@Override
		public String getCreateTable() {
			return "";
		}
	
}
