/*
 * Declares analytics hooks: a Firebase event name, or a category, action and label.
 */
package com.beldario.appid910.callbacks;

public interface EventSink {
    void sendFirebaseEvent(String event);

    void sendEvent(String category, String action, String label);
}
