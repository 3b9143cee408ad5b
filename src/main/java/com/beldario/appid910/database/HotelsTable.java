/*
 * Gives DbManager the hotels table of a file opened through DbContext; no create statement is
 * supplied.
 */
package com.beldario.appid910.database;

import android.content.Context;

public class HotelsTable extends DbManager {

	public HotelsTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getTableName() {
        return "hotels";
    }    

	@Override
	public String getCreateTable() {
		return null;
	}
}
