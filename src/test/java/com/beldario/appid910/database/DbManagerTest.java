/*
 * Tests the table classes over SQLite. UserTable works on the app's user database at version 5 and
 * creates its tables on demand. Tables given a file path read that existing file and create
 * nothing. A version-4 user database is upgraded in place, and a closed table is reopened.
 * Robolectric gives each test a new application, so the user database starts absent unless a test
 * writes it.
 */
package com.beldario.appid910.database;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.beldario.appid910.TestData;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user database (user_db.sqlite, version 5), tables opened by path, and the version-4 upgrade. */
@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userDbTablesAreCreatedAtVersion5() {
        UserTable markers = new UserTable(context);
        assertEquals(5, markers.getVersion());
        assertNotEquals(-1, markers.insert(marker("910")));
        var row = markers.select(new String[] {"name", "latitude", "app_id"}).get(0);
        // Values come back as strings: latitude 3.5 prints as "3.5", so joining name, latitude and
        // app_id gives "New 3.5 910".
        assertEquals("New 3.5 910", row.get("name") + " " + row.get("latitude") + " " + row.get("app_id"));
        RouteTable routes = new RouteTable(context);
        assertFalse(routes.isTableExists()); // created by this first check
        // The first check returned false but created the table, so the same call now finds it.
        assertTrue(routes.isTableExists());
    }

    @Test
    public void tablesOpenedByPathReadTheFileAndCreateNothing() {
        // createMapDb writes a map database to this file, and each table below opens that path
        // instead of the user database.
        String path = TestData.createMapDb(new File(context.getFilesDir(), "map.sqlite")).getPath();
        MarkersTable markers = new MarkersTable(context, path);
        var rows = markers.select(MarkersTable.MAIN_COLUMNS, "server_id = ?", new String[] {"102"});
        assertEquals(1, rows.size());
        assertEquals("River Museum", rows.get(0).get("name"));
        assertEquals("50.46", rows.get(0).get("latitude"));
        // The map file reports version 1, unlike the user database's 5.
        assertEquals(1, markers.getVersion());
        assertEquals("1500000000", new VersionTable(context, path).select(new String[] {"build_date"}).get(0).get("build_date"));
        AddressTable addresses = new AddressTable(context, path);
        // Unlike RouteTable on the user database, this check creates nothing, which is why the
        // next check still returns false.
        assertFalse(addresses.isTableExists());
        assertFalse(addresses.isTableExistsWithoutCreating()); // only user_db.sqlite creates tables
    }

    @Test
    public void version4UserDbGetsTheAppIdColumn() {
        File file = context.getDatabasePath("user_db.sqlite");
        file.getParentFile().mkdirs();
        // Builds the old schema by hand: markers without app_id, stamped as version 4.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE markers (id INTEGER PRIMARY KEY, name, latitude FLOAT, longitude FLOAT)");
        old.execSQL("INSERT INTO markers (name) VALUES ('Kept')");
        old.setVersion(4);
        old.close();
        // Opening UserTable upgrades the file to 5. The old row survives, and an insert that
        // includes app_id returns a row id rather than -1.
        UserTable markers = new UserTable(context);
        assertEquals(5, markers.getVersion());
        assertEquals("Kept", markers.select(new String[] {"name"}).get(0).get("name"));
        assertNotEquals(-1, markers.insert(marker("910")));
    }

    @Test
    public void initDatabaseReopensAClosedTable() {
        UserTable markers = new UserTable(context);
        // After closeDatabase the table cannot be used until initDatabase reopens it. The single
        // row then shows only this test's insert is present.
        markers.closeDatabase();
        markers.initDatabase();
        assertNotEquals(-1, markers.insert(marker("910")));
        assertEquals(1, markers.select(new String[] {"name"}).size());
    }

    /**
     * Builds one marker row for the given app id, a column the user table has only from version 5.
     */
    private static ContentValues marker(String appId) {
        ContentValues values = new ContentValues();
        values.put("name", "New");
        values.put("latitude", 3.5);
        values.put("longitude", 4.5);
        values.put("app_id", appId);
        return values;
    }
}
