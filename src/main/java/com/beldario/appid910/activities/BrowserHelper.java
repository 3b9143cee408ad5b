package com.beldario.appid910.activities;

import android.content.Context;

import com.beldario.appid910.ads.AppPromoHelper;

/**
 * Opens a web page in the browser.
 */
public class BrowserHelper {

    public static void openUrl(Context context, String url) {
        new AppPromoHelper().openLink(context, url);
    }
}
