/*
 * Gives DbManager the addr_search_virtual table of a file opened through DbContext; no create
 * statement is supplied, so nothing here builds the table.
 */
package com.beldario.appid910.database;

import android.content.Context;

public class AddressVirtualTable extends DbManager {

	public AddressVirtualTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getTableName() {
        return "addr_search_virtual";
    }

	@Override
	public String getCreateTable() {
		return null;
	}
	

}
