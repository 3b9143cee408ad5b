/*
 * Stores a user-created marker as a row in the user table: the table is created if needed, each
 * null text input becomes an empty string, and the id used for the row is returned.
 */
package com.beldario.appid910.activities;

import android.content.ContentValues;

import com.beldario.appid910.database.DbManager;
import com.beldario.appid910.database.UserTable;

import java.util.Random;

public abstract class MarkerSaveActivity extends DownloadGlActivity {

    /**
     * A null or empty markerId is replaced by a random int, which can be negative and is not
     * checked against existing rows. The name falls back to address, then to empty. Each row gets
     * favorite 0 and user_point 1, and the database is closed right after the insert.
     */
    public String saveMarkerToDb(String markerId, String name, String address, String lat, String lng) {

        DbManager dbManager = new UserTable(this);
        dbManager.createTableIfNotExists();
        ContentValues cv = new ContentValues();
        if (markerId != null && !markerId.equals("")) {
            cv.put("server_id", markerId);
        } else {
            markerId = String.valueOf(new Random().nextInt());
            cv.put("server_id", markerId);
        }
        if (name != null && !name.equals("")) {
            cv.put("name", name);
        } else if (address != null) {
            cv.put("name", address);
        } else {
            cv.put("name", "");
        }
        cv.put("country", "");
        cv.put("city", "");
        if (address != null) {
            cv.put("address", address);
        } else {
            cv.put("address", "");
        }
        cv.put("icon_url", "");
        if (lat != null) {
            cv.put("latitude", lat);
        } else {
            cv.put("latitude", "");
        }
        if (lng != null) {
            cv.put("longitude", lng);
        } else {
            cv.put("longitude", "");
        }

        cv.put("more_info_url", "");
        cv.put("favorite", 0);
        cv.put("user_point", 1);
        cv.put("description", "");

        dbManager.insert(cv);
        dbManager.closeDatabase();
        return markerId;
    }
}
