/*
 * Provides static helpers shared by the Robolectric tests. They mount and create the app's storage
 * folders, run the local DataServer as the JVM's HTTP proxy, and register responses as files under
 * its temporary root. They also write a small map database, a minimal map file, a zip and a
 * routing graph, and complete DownloadManager requests. server and serverRoot are shared static
 * state: startServer must run before serve, and stopServer undoes the proxy settings.
 */
package com.beldario.appid910;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.beldario.appid910.expansion.MapFileManager;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Settings;
import com.beldario.appid910.stubs.DataServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared test fixture: storage folders, the data server stand-in, a tiny map database. */
public final class TestData {

    /**
     * Held so stopServer can stop it; it is set back to null so a second stopServer call is
     * harmless.
     */
    private static DataServer server;
    /**
     * The folder whose files the server answers with; serve writes into it, so it must be set by
     * startServer first.
     */
    private static File serverRoot;

    private TestData() {
    }

    /** Mounts external storage so getExternalFilesDir, getObbDir and Downloads are real folders. */
    public static void registerFolders() {
        // The state is set before any folder lookup so that the external-storage getters return
        // paths rather than null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        File external = Environment.getExternalStorageDirectory();
        // Registers the external storage root with the shadow environment as an existing external
        // folder.
        ShadowEnvironment.addExternalDir(external.getAbsolutePath());
        // mkdirs skips null, so a folder the context does not return is simply not created.
        mkdirs(context.getExternalFilesDir(null));
        mkdirs(context.getObbDir());
        mkdirs(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    }

    /** Starts the data server on 127.0.0.1 with an empty temp root and makes it the JVM's proxy. */
    public static DataServer startServer() throws IOException {
        // Each start gets a fresh, empty root, so responses never carry over between runs.
        serverRoot = Files.createTempDirectory("dataserver").toFile();
        server = new DataServer(serverRoot);
        server.start();
        // Set after start so the proxy points at a server that is already listening.
        server.useAsProxy();
        return server;
    }

    /** Makes the server answer url with content; returns the file it serves. */
    public static File serve(String url, byte[] content) throws IOException {
        URI uri = URI.create(url);
        String name = uri.getHost() + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        File file = new File(serverRoot, name);
        mkdirs(file.getParentFile());
        // The parent folders are created first because the host and path segments become nested
        // folders.
        Files.write(file.toPath(), content);
        return file;
    }

    public static File serve(String url, String content) throws IOException {
        return serve(url, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Stops the server and clears the proxy settings. */
    public static void stopServer() {
        // Stops and forgets the server only when one is running.
        if (server != null) {
            server.stop();
            server = null;
        }
        // Clearing these JVM system properties makes later plain HTTP calls in the same JVM skip
        // the proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Where the app keeps its map database (MapFileManager.getObbDBPath); call registerFolders first. */
    public static File dbFile() {
        Context context = RuntimeEnvironment.getApplication();
        // An anonymous subclass with an empty updateZipStatus is created only to ask for
        // getObbDBPath, which depends on the OBB folder that registerFolders prepares.
        return new File(new MapFileManager(context, new Settings().getAppId(context),
                new MyPreferencesManager(context)) {
            @Override
            public void updateZipStatus(String status) {
            }
        }.getObbDBPath());
    }

    /**
     * Writes a tiny map database at file: markers (2 rows, server_id 101 "Old Town Hall" and 102
     * "River Museum"), addr_search_virtual ("Main Street 1"), map_list_first / map_list (one
     * category each), version (build_date), author, regions. markers_virtual is left out: the app
     * builds it from markers on the first search.
     */
    public static File createMapDb(File file) {
        // Any existing file is deleted so the CREATE TABLE statements start from an empty database
        // instead of failing on existing tables.
        mkdirs(file.getParentFile());
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        String[] sql = {
            "CREATE TABLE markers (id INTEGER PRIMARY KEY, icon_url, name NOT NULL, latitude FLOAT NOT NULL,"
                + " longitude FLOAT NOT NULL, more_info_url, description, favorite BOOL, map_name TEXT,"
                + " map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country, city,"
                + " address, gallery, gallery_author TEXT, author TEXT, updated BOOL, ratingPlus INTEGER, lang TEXT)",
            "INSERT INTO markers (name, latitude, longitude, server_id, map_id, ratingPlus, lang, icon_url,"
                + " description, favorite, gallery_author) VALUES"
                + " ('Old Town Hall', 50.45, 30.52, 101, 10, 150, 'en', '', 'A hall of 1800.', 0, 'Jane Doe'),"
                + " ('River Museum', 50.46, 30.53, 102, 10, 5, 'en', '', 'A museum.', 0, '')",
            "CREATE VIRTUAL TABLE addr_search_virtual USING fts4 (address, latitude, longitude)",
            "INSERT INTO addr_search_virtual VALUES ('Main Street 1', 50.44, 30.51)",
            "CREATE TABLE map_list_first (map_id INTEGER, map_name_en TEXT, map_icon TEXT)",
            "INSERT INTO map_list_first VALUES (1, 'Sights', '')",
            "CREATE TABLE map_list (map_id INTEGER, map_id_first INTEGER, map_name TEXT, map_name_en TEXT, map_icon TEXT)",
            "INSERT INTO map_list VALUES (10, 1, 'Museums', 'Museums', '')",
            "CREATE TABLE version (build_date INTEGER)",
            "INSERT INTO version VALUES (1500000000)",
            "CREATE TABLE author (id INTEGER PRIMARY KEY, authorId, author, authorUrl, license)",
            "INSERT INTO author (authorId, author, authorUrl, license) VALUES (1, 'Jane Doe', 'http://photos.example/1', 'CC BY-SA')",
            "CREATE TABLE regions (app_id TEXT NOT NULL, name TEXT NOT NULL, latitude REAL, longitude REAL)",
            "INSERT INTO regions VALUES ('910', 'Capital', 50.45, 30.52)",
        };
        // Runs the statements in array order, so each table exists before its INSERT; a failing
        // statement throws and leaves the database open.
        for (String statement : sql) {
            db.execSQL(statement);
        }
        db.close();
        return file;
    }

    /** The map database as the app's installed one (at dbFile()). */
    public static File installMapDb() {
        // Uses the same schema and rows as createMapDb, written where the app looks for its
        // installed database.
        return createMapDb(dbFile());
    }

    /**
     * Writes the smallest offline map (mapsforge binary, version 3) whose header VTM opens: map date
     * mapDate (ms), box 50..51 N / 30..31 E, one zoom interval over 16 empty bytes.
     */
    public static File writeMapFile(File file, long mapDate) throws IOException {
        // Eighty bytes is more than the 72-byte header written below needs.
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(80);
        // The first long after the int is written as 0 here and overwritten below through
        // putLong(4, …) once the total size is known.
        header.putInt(3).putLong(0).putLong(mapDate);
        header.putInt(50000000).putInt(30000000).putInt(51000000).putInt(31000000);
        header.putShort((short) 256).put((byte) 8).put("Mercator".getBytes(StandardCharsets.US_ASCII));
        header.put((byte) 0).putShort((short) 0).putShort((short) 0).put((byte) 1);
        header.put((byte) 14).put((byte) 0).put((byte) 21);
        // The fields above fill 56 bytes: 4 + 8 + 8, 4 ints (16), 2 + 1, 8 ASCII bytes, 1 + 2 + 2
        // + 1, then 3 bytes. The extra 16 bytes are the two longs written next, so length is 72.
        int length = header.position() + 16;
        // 24 is the 20-byte "mapsforge binary OSM" string plus the 4-byte length int, so start =
        // 24 + 72 = 96, the first byte after the header.
        long start = 24 + length;
        // Appends start (96) and 16, then writes start + 16 = 112, the total file size, at offset
        // 4 in place of the earlier 0.
        header.putLong(start).putLong(16).putLong(4, start + 16);
        // The file is 112 bytes: the 96-byte prefix plus 16 zero bytes after it.
        java.nio.ByteBuffer all = java.nio.ByteBuffer.allocate((int) start + 16);
        // The length written is the header size without the 24-byte prefix.
        all.put("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII)).putInt(length);
        // Only the first 72 bytes of the 80-byte buffer are copied, dropping the unused tail.
        all.put(header.array(), 0, length);
        mkdirs(file.getParentFile());
        Files.write(file.toPath(), all.array());
        return file;
    }

    /** Writes a zip at file holding one entry of three bytes. */
    public static void zip(File file, String entry) throws IOException {
        mkdirs(file.getParentFile());
        // try-with-resources closes the stream, which writes the zip's closing directory even if
        // writing the entry fails.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file))) {
            out.putNextEntry(new java.util.zip.ZipEntry(entry));
            out.write(new byte[]{1, 2, 3});
            out.closeEntry();
        }
    }

    /** Runs the main looper until the condition holds (for work on real threads); fails after ~5 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 800 rounds; each round idles the main looper, so callbacks posted by
        // background threads run, then sleeps 25 ms. The loop exits as soon as the condition
        // holds.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The condition is checked once more after the loop, so a condition that became true
        // during the last sleep still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Plays DownloadManager for the enqueued download id: on success fetches its URL (through the
     * data server) into its destination; sets the status; sends ACTION_DOWNLOAD_COMPLETE.
     */
    public static void finishDownload(long id, int status) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // shadowOf is applied twice: once to the manager, to find the request by id, and once to
        // that request, to read its URI and destination and set its status. An unknown id fails
        // here.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        // Only a successful download writes the file; any other status only reports that status.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The status is set before the broadcast so a receiver that queries the manager sees the
        // final state.
        request.setStatus(status);
        // The id is put in the extras because receivers use EXTRA_DOWNLOAD_ID to tell which
        // download finished.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idles the main looper so the registered receivers run before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a GraphHopper graph (car and foot, CH prepared, as the app loads it) in folder from
     * ways given as {lat, lon, lat, lon, ...} (named "Street 1", "Street 2", ...); equal
     * coordinates share one OSM node.
     */
    public static void buildGraph(File folder, double[]... ways) throws IOException {
        StringBuilder nodes = new StringBuilder();
        StringBuilder refs = new StringBuilder();
        // Maps each coordinate key to its node id; this map is what lets equal coordinates reuse
        // one node.
        java.util.Map<String, Integer> ids = new java.util.HashMap<>();
        for (int w = 0; w < ways.length; w++) {
            refs.append("<way id='").append(w + 1).append("'>");
            for (int i = 0; i < ways[w].length; i += 2) {
                // The key embeds the attribute separator, so appending it after lat=' gives
                // lat='50.45' lon='30.52'. Example: {50.45, 30.52, 50.46, 30.53} yields nodes 1
                // and 2 and way 1 referencing both.
                String key = ways[w][i] + "' lon='" + ways[w][i + 1];
                if (!ids.containsKey(key)) {
                    // Ids start at 1 and follow first appearance, because the size is read before
                    // the put.
                    ids.put(key, ids.size() + 1);
                    nodes.append("<node id='").append(ids.get(key)).append("' lat='").append(key).append("'/>");
                }
                refs.append("<nd ref='").append(ids.get(key)).append("'/>");
            }
            refs.append("<tag k='highway' v='residential'/><tag k='name' v='Street ").append(w + 1)
                    .append("'/></way>");
        }
        // The OSM file is temporary and is deleted once the graph has been built.
        File osm = File.createTempFile("graph", ".osm");
        Files.write(osm.toPath(), ("<?xml version='1.0' encoding='UTF-8'?><osm version='0.6'>" + nodes + refs
                + "</osm>").getBytes(StandardCharsets.UTF_8));
        com.graphhopper.GraphHopper hopper = new com.graphhopper.reader.osm.GraphHopperOSM()
                .setOSMFile(osm.getPath()).setGraphHopperLocation(folder.getPath())
                .setEncodingManager(new com.graphhopper.routing.util.EncodingManager("car,foot"));
        // Setting both minimum network sizes to 0 keeps tiny test networks that would otherwise be
        // dropped as too small.
        hopper.setMinNetworkSize(0, 0);
        // Writes the graph into folder, or loads a graph that is already there; the folder is not
        // cleared first.
        hopper.importOrLoad();
        hopper.close();
        osm.delete();
    }

    /** Adds a row (column, value pairs) to a table of the user database, made if missing; returns its id. */
    public static long insert(com.beldario.appid910.database.DbManager table, Object... pairs) {
        // The table is created when missing, so the insert works on a fresh user database.
        table.createTableIfNotExists();
        android.content.ContentValues values = new android.content.ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Pairs are read two at a time, and every value is stored as String.valueOf, so
            // numbers become text and null becomes "null". An odd number of arguments throws on
            // the last key.
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        // Returns the id from the table's insert.
        long id = table.insert(values);
        // The database is closed after each insert, so every call reopens it.
        table.closeDatabase();
        return id;
    }

    private static void mkdirs(File folder) {
        // A null folder is ignored; a failed mkdirs is not reported.
        if (folder != null) {
            folder.mkdirs();
        }
    }
}
