/*
 * Declares rating-prompt actions: low rating, closing, and rating a package in the store.
 */
package com.beldario.appid910.callbacks;

public interface ToolbarCallback {
    void onLowRating();

    void closeRatingPrompt();
    void rateInStore(String packageName);

}
