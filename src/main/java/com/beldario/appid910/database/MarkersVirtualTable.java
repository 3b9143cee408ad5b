/*
 * Gives DbManager an FTS4 virtual table, markers_virtual, with the unicode61 tokenizer for text
 * search over name, coordinates and server id; IF NOT EXISTS lets createTable run again without
 * error.
 */
package com.beldario.appid910.database;

import android.content.Context;

public class MarkersVirtualTable extends DbManager {

	public MarkersVirtualTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getTableName() {
        return "markers_virtual";
    }    

	@Override
	public String getCreateTable() {
		return "CREATE VIRTUAL TABLE IF NOT EXISTS markers_virtual USING fts4 (" +
				"name NOT NULL, latitude FLOAT NOT NULL, longitude FLOAT NOT NULL," +
				" server_id INTEGER, tokenize=unicode61)";
	}
	
	public void insertDataToVirtualTable()
    {
		String query = "INSERT INTO markers_virtual (name, latitude, longitude, server_id)" +
							" SELECT name, latitude, longitude, server_id FROM markers";
		
        // Copies these four columns of every markers row in one statement, so markers must be in
        // the same file; each call appends another copy.
        db.execSQL(query);
    }
        
}
