package com.beldario.appid910.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.beldario.appid910.MyApplication;

import java.util.Collections;
import java.util.Set;

/**
 * Static helpers over the default SharedPreferences of the application context. The int overloads
 * turn a string resource id into the key text. An int key and a string key with the same text
 * therefore address the same entry.
 */
public final class PrefsIoUtil {

    private PrefsIoUtil() {
    }

    // <editor-fold defaultstate="collapsed" desc="Default String">
    public static String getString(int keyResId, String defaultValue) {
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
    public static String getString(String keyResId, String defaultValue) {
        // The default only covers a missing key. Reading a key stored under another type throws
        // ClassCastException from SharedPreferences.
        return getPreferences().getString(keyResId, defaultValue);
    }

    public static void setString(String keyResId, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background. A
        // read right after sees the new value, but a crash before the write can still lose it.
        edit().putString(keyResId, value).apply();
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="String Set">
    public static Set<String> getStringSet(String keyResId,
                                           Set<String> defaultValue) {
        Set<String> values = getPreferences().getStringSet(keyResId,
                defaultValue);
        // Mutating the returned view throws, so the set held by SharedPreferences stays unchanged.
        // A null default passes through as null.
        return values == null ? null : Collections.unmodifiableSet(values);
    }

    public static void setStringSet(String keyResId, Set<String> value) {
        edit().putStringSet(keyResId, value).apply();
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Long">
    public static long getLong(String keyResId, long defaultValue) {
        return getPreferences().getLong(keyResId, defaultValue);
    }

    public static void setLong(String keyResId, long value) {
        edit().putLong(keyResId, value).apply();
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Integer">
    public static int getInt(String keyResId, int defaultValue) {
        return getPreferences().getInt(keyResId, defaultValue);
    }

    public static void setInt(String keyResId, int value) {
        edit().putInt(keyResId, value).apply();
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Boolean">
    public static boolean getBoolean(String keyResId, boolean defaultValue) {
        return getPreferences().getBoolean(keyResId, defaultValue);
    }

    public static void setBoolean(String keyResId, boolean value) {
        edit().putBoolean(keyResId, value).apply();
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Remove">
    public static void remove(int keyResId) {
        remove(getKey(keyResId));
    }

    public static void remove(String keyResId) {
        edit().remove(keyResId).apply();
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Contains">
    public static boolean contains(int keyResId) {
        return getPreferences().contains(getKey(keyResId));
    }

    public static boolean contains(String keyResId) {
        return getPreferences().contains(keyResId);
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Helpers">
    public static String getKey(int keyResId,
                                Object... args) {
        // args fill format specifiers in the resource string. For example, a resource "key_%1$s"
        // with arg "a" gives "key_a".
        return getResources().getString(keyResId, args);
    }

    /**
     * Each call opens a new Editor, so every setter commits on its own.
     */
    private static SharedPreferences.Editor edit() {
        return getPreferences().edit();
    }

    private static SharedPreferences getPreferences() {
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
