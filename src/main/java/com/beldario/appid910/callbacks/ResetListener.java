/*
 * A single no-argument callback, onReset, for reset notifications.
 */
package com.beldario.appid910.callbacks;

public interface ResetListener {
    void onReset();
}
