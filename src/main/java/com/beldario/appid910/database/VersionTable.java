/*
 * Gives DbManager the version table of a file opened through DbContext; no create statement is
 * supplied.
 */
package com.beldario.appid910.database;

import android.content.Context;

public class VersionTable extends DbManager {

	public VersionTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getTableName() {
        return "version";
    }        

	@Override
	public String getCreateTable() {
		return null;
	}
}
