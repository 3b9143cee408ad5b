/*
 * Wraps the app's default SharedPreferences with typed load and save calls keyed by strings. Each
 * instance looks up the store from its context, so several instances read and write the same
 * values. Saves use apply, so they are visible in memory at once and reach disk later.
 * Serializable objects are stored as Base64 text through the string calls, which is why their
 * missing value is the same "" check.
 */
package com.beldario.appid910.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes the default SharedPreferences, the same store PrefsIoUtil and Prefs use.
 * Missing values read as "" (String), 0 (int, long) and null (string set, serializable).
 */
public class MyPreferencesManager {

    private static final String TAG = "MyPreferencesManager";

    private final SharedPreferences preferences;

    public MyPreferencesManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String loadStringPreferences(String key) {
        return preferences.getString(key, "");
    }

    public void saveStringPreferences(String key, String value) {
        // apply returns before the disk write finishes; a later load in this process already sees
        // the value.
        preferences.edit().putString(key, value).apply();
    }

    public int loadIntPreferences(String key) {
        return preferences.getInt(key, 0);
    }

    public void saveIntPreferences(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long loadLongPreferences(String key) {
        return preferences.getLong(key, 0);
    }

    public void saveLongPreferences(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void saveBooleanPreferences(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Returns a copy, so the caller may change it and save it back.
     */
    public Set<String> loadStringSet(String key) {
        Set<String> values = preferences.getStringSet(key, null);
        // The set SharedPreferences returns must not be modified by callers, hence the HashSet
        // copy.
        return values == null ? null : new HashSet<>(values);
    }

    public void saveStringSet(String key, Set<String> values) {
        // Saving the copy from loadStringSet after changing it stores the new contents under the
        // key.
        preferences.edit().putStringSet(key, values).apply();
    }

    /**
     * Stores the object's Java serialization as a Base64 string.
     */
    public void saveSerializable(String key, Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // ObjectOutputStream buffers its output, so it is closed before toByteArray to flush
            // every byte.
            out.close();
            // NO_WRAP keeps the text on one line with no line breaks; loadSerializable decodes
            // with the same flag.
            saveStringPreferences(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            Log.e(TAG, "saveSerializable " + key, e);
        }
    }

    /**
     * Returns null when nothing is stored under the key or the stored value is not of that class.
     */
    public <T> T loadSerializable(String key, Class<T> type) {
        String stored = loadStringPreferences(key);
        if (stored.isEmpty()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
            Object object = in.readObject();
            in.close();
            // isInstance guards the cast, so an object of another class yields null instead of a
            // ClassCastException.
            return type.isInstance(object) ? type.cast(object) : null;
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            Log.e(TAG, "loadSerializable " + key, e);
            return null;
        }
    }
}
