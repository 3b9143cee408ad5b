/*
 * Receives a name and id pair through one callback.
 */
package com.beldario.appid910.callbacks;

public interface PairListener {
    void onPairReceived(String name, String id);
}
