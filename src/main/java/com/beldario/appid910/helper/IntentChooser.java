/*
 * Builds an ACTION_VIEW intent for the link, wraps it in a chooser and starts it, all inside the
 * constructor; the object keeps nothing afterwards. FLAG_ACTIVITY_NEW_TASK lets a context that is
 * not an activity start it.
 */
package com.beldario.appid910.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link through the system chooser. A null title uses the chooser's own; the MIME type is
 * worked out from the link (the app passes none).
 */
public class IntentChooser {

    public IntentChooser(Context context, String link, String title, String mimeType) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Intent chooser = Intent.createChooser(view, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
