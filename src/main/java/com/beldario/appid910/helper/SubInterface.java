/*
 * Two callbacks: reloading the left menu and setting the action bar title.
 */
package com.beldario.appid910.helper;

public interface SubInterface {
    void loadLeftMenu();

    void setActionBarTitle();
}
