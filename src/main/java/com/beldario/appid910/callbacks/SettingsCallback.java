/*
 * Declares settings actions: default, menu, done, apply, key choice, enabled and checked state.
 */
package com.beldario.appid910.callbacks;

public interface SettingsCallback {
    void onDefault();

    void onMenu();

    void onDone();

    void onApply();

    void onKey(String key);

    void setEnabled(boolean enabled);

    void setChecked(boolean checked);

}
