/*
 * One-method contract through which start-up code reports progress text to its screen.
 */
package com.beldario.appid910.start;

/**
 * A start screen that shows progress messages, e.g. StartDownloadReceiver's "Copying to SD card".
 */
public interface StatusActivity {

    void showStatus(String status);
}
