/*
 * Declares three no-argument actions: cancel download, download map, refresh view.
 */
package com.beldario.appid910.callbacks;

public interface ViewCallback {
    void cancelDownload();

    void downloadMap();

    void refreshView();

}
