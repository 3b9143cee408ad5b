/*
 * Checks helper behaviour through what it leaves behind. Zip archives built on the fly are
 * unpacked by UnZipHelper into the zip's own folder, and the archive is removed afterwards unless
 * an entry tries to leave that folder. Preference getters and setters keep their stored-value
 * rules, and path and map-version checks answer from names and files on disk. The unzip case
 * relies on UnZipHelper logging "Finished unzip" under its LOG_TAG, since that log line is what
 * ends the wait.
 */
package com.beldario.appid910.helper;

import static org.junit.Assert.*;

import com.beldario.appid910.TestData;
import com.beldario.appid910.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** UnZipHelper, Prefs/PrefsIoUtil, Settings.isDbPath and V4Helper. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void extractsBesideTheZipAndRefusesEntriesOutsideIt() throws Exception {
        // maps sits one level below a fresh temp folder, so its parent is a place where an
        // escaping entry would land and could be seen.
        File maps = new File(Files.createTempDirectory("unzip").toFile(), "maps");
        // A directory entry followed by a file entry; the file's content is its own entry name,
        // which makes the read-back below self-checking.
        File good = unzip(new File(maps, "map.zip"), "city-gh/", "city-gh/city.map");
        assertEquals("city-gh/city.map", FileUtils.readFileToString(new File(maps, "city-gh/city.map"), "UTF-8"));
        // After a successful unzip the archive itself is gone.
        assertFalse(good.exists());
        // An entry that climbs out with .. must not be written, and the archive is kept, which is
        // how a refused unzip shows.
        File bad = unzip(new File(maps, "bad.zip"), "../evil.txt");
        assertFalse(new File(maps.getParentFile(), "evil.txt").exists());
        assertTrue(bad.exists());
    }

    /**
     * Writes a zip holding the given entries, runs UnZipHelper on it and blocks until completion
     * is logged. It returns the zip so callers can check whether it was removed.
     */
    private static File unzip(File zip, String... entries) throws Exception {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Directory entries (trailing slash) get no bytes; file entries hold their own
                // name as UTF-8 text.
                out.write(entry.endsWith("/") ? new byte[0] : entry.getBytes("UTF-8"));
            }
        }
        // Clearing the log first keeps a completion line from an earlier call from ending the wait
        // early.
        ShadowLog.clear();
        // Only the zip is given; every other argument is null.
        new UnZipHelper().unzipFile(null, zip, null, null);
        TestData.waitFor(HelpersTest::finished);
        return zip;
    }

    private static boolean finished() {
        // Finished means any message under UnZipHelper.LOG_TAG that is exactly "Finished unzip".
        return ShadowLog.getLogsForTag(UnZipHelper.LOG_TAG).stream().anyMatch(l -> l.msg.equals("Finished unzip"));
    }

    @Test
    public void storedValuesFollowTheirRules() {
        // With nothing stored, the app counts as unpaid.
        assertFalse(Prefs.isAppPaid());
        PrefsIoUtil.setString("is_offline_map_paid", "");
        assertTrue(Prefs.isAppPaid()); // anything but "0" is paid
        Prefs.setPremium(2);
        assertFalse(Prefs.isPremium()); // only 1 is premium
        // Device power reads true with nothing stored.
        assertTrue(Prefs.isDevicePower());
        Prefs.setMapDateFromServer("910", "1500000000000");
        // Map dates are kept per app id: one stored for 910 leaves 911 reading an empty string.
        assertEquals("", Prefs.getMapDateFromServer("911"));
        // Setting by resource id stores under the string's text, so the same value is read back by
        // the literal key.
        PrefsIoUtil.setString(R.string.app_name, "by resource");
        assertEquals("by resource", PrefsIoUtil.getString("Offline Map", ""));
        PrefsIoUtil.setStringSet("ids", Collections.singleton("910"));
        // The set returned by getStringSet can't be modified; changes must go through
        // setStringSet.
        assertThrows(UnsupportedOperationException.class, () -> PrefsIoUtil.getStringSet("ids", null).add("911"));
    }

    @Test
    public void dbPathsAndV4Maps() throws Exception {
        // A bare name is not a database path unless it is main.sqlite, while a name under db/ is.
        assertFalse(Settings.isDbPath("main910.sqlite"));
        assertTrue(Settings.isDbPath("db/main910.sqlite"));
        assertTrue(Settings.isDbPath("main.sqlite"));
        // 250 needs the v4 map format and 251 does not; a non-number gives false rather than an
        // exception.
        assertTrue(V4Helper.isMapMustV4("250"));
        assertFalse(V4Helper.isMapMustV4("251"));
        assertFalse(V4Helper.isMapMustV4("abc"));
        File maps = Files.createTempDirectory("maps").toFile();
        String path = maps.getPath() + File.separator;
        // A map counts as v4 only once offlineMap<id>-gh/turn_costs exists under the folder, which
        // is passed with a trailing separator.
        assertFalse(V4Helper.isV4Map("910", path));
        new File(maps, "offlineMap910-gh").mkdirs();
        new File(maps, "offlineMap910-gh/turn_costs").createNewFile();
        assertTrue(V4Helper.isV4Map("910", path));
    }
}
