/*
 * Static facade over the app's default SharedPreferences, reached through the application context
 * from MyApplication. Every method looks the store up on each call, so that context must exist
 * before any read or write. Int-key overloads turn a string resource id into the key text and then
 * delegate to the matching String-key overload, so both forms reach the same entry. Writes go
 * through apply(), which updates the in-memory values at once and persists to disk in the
 * background without reporting failure.
 */
package com.beldario.appid910.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.beldario.appid910.MyApplication;

import java.util.Collections;
import java.util.Set;

public final class PrefsIoUtil {

    /**
     * Private constructor: the class holds only static methods.
     */
    private PrefsIoUtil() {
    }

    // <editor-fold defaultstate="collapsed" desc="Default String">
    public static String getString(int keyResId, String defaultValue) {
        // The key is the resource's text, so a resource whose text equals a literal key used
        // elsewhere reads the same entry.
        return getString(getKey(keyResId), defaultValue);
    }

    public static void setString(int keyResId, String value) {
        setString(getKey(keyResId), value);
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Default String Set">
    public static Set<String> getStringSet(int keyResId, Set<String> defaultValue) {
        return getStringSet(getKey(keyResId), defaultValue);
    }

    public static void setStringSet(int keyResId, Set<String> value) {
        setStringSet(getKey(keyResId), value);
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Default Long">
    public static long getLong(int keyResId, long defaultValue) {
        return getLong(getKey(keyResId), defaultValue);
    }

    public static void setLong(int keyResId, long value) {
        setLong(getKey(keyResId), value);
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Default Integer">
    public static int getInt(int keyResId, int defaultValue) {
        return getInt(getKey(keyResId), defaultValue);
    }

    public static void setInt(int keyResId, int value) {
        setInt(getKey(keyResId), value);
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Default Boolean">
    public static boolean getBoolean(int keyResId, boolean defaultValue) {
        return getBoolean(getKey(keyResId), defaultValue);
    }

    public static void setBoolean(int keyResId, boolean value) {
        setBoolean(getKey(keyResId), value);
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="String">
    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void setString(String key, String value) {
        // apply() returns before the disk write ends; a read right after sees the new value from
        // memory, but a crash before the write finishes can lose it.
        edit().putString(key, value).apply();
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="String Set">
    public static Set<String> getStringSet(String key,
                                           Set<String> defaultValue) {
        // SharedPreferences hands back the stored set, which callers must not modify; the
        // unmodifiable wrapper enforces that, and a null default passes through as null.
        Set<String> values = getPreferences().getStringSet(key,
                defaultValue);
        return values == null ? null : Collections.unmodifiableSet(values);
    }

    public static void setStringSet(String key, Set<String> value) {
        edit().putStringSet(key, value).apply();
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Long">
    public static long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static void setLong(String key, long value) {
        edit().putLong(key, value).apply();
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Integer">
    public static int getInt(String key, int defaultValue) {
        // Reading a key stored under another type, such as a string, throws ClassCastException
        // rather than returning the default.
        return getPreferences().getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        edit().putInt(key, value).apply();
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Boolean">
    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Remove">
    public static void remove(int keyResId) {
        remove(getKey(keyResId));
    }

    public static void remove(String key) {
        edit().remove(key).apply();
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Contains">
    public static boolean contains(int keyResId) {
        // Tests presence only, so it tells an unset key apart from one stored with the default
        // value.
        return getPreferences().contains(getKey(keyResId));
    }

    public static boolean contains(String key) {
        return getPreferences().contains(key);
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Helpers">
    public static String getKey(int keyResId,
                                Object... args) {
        // Runs the resource text through format substitution with args, e.g. a resource with %s
        // and arg "910" gives a key ending in 910.
        return getResources().getString(keyResId, args);
    }

    private static SharedPreferences.Editor edit() {
        return getPreferences().edit();
    }

    private static SharedPreferences getPreferences() {
        // Looked up on each call rather than cached; the platform keeps one instance per file, so
        // repeated lookups share state.
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    private static Resources getResources() {
        return getContext().getResources();
    }

    private static Context getContext() {
        return MyApplication.getAppContext();
    }
    // </editor-fold>
}
