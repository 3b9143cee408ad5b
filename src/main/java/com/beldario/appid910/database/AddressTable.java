/*
 * Gives DbManager the addr_search table of a file opened through DbContext; no create statement is
 * supplied, so nothing here builds the table.
 */
package com.beldario.appid910.database;

import android.content.Context;

public class AddressTable extends DbManager {

	public AddressTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getTableName() {
        return "addr_search";
    }

	@Override
	public String getCreateTable() {
		return null;
	}
	

}
