/*
 * Gives DbManager a table named author in a file opened through DbContext, with an autoincrement
 * key and untyped author and license columns.
 */
package com.beldario.appid910.database;

import android.content.Context;

public class MarkersLicense extends DbManager {

	public MarkersLicense(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getTableName() {
        return "author";
    }    

	@Override
	public String getCreateTable() {
		return "CREATE TABLE author (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , authorId, author, authorUrl, license)";
	}
        
}
