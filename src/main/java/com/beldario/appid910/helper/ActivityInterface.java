/*
 * Declares two no-argument hooks: onResume and downloadJSON.
 */
package com.beldario.appid910.helper;

public interface ActivityInterface {
    void onResume();

    void downloadJSON();
}
