package com.beldario.appid910.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens a link through the system chooser. A null title uses the chooser's own; a null MIME type
 * lets the system work it out from the link.
 */
public class IntentChooser {

    public IntentChooser(Context context, String link, String title, String mimeType) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        if (mimeType != null) {
            view.setDataAndType(Uri.parse(link), mimeType);
        } else {
            view.setData(Uri.parse(link));
        }
        Intent chooser = Intent.createChooser(view, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Error. Wrong link.", Toast.LENGTH_LONG).show();
        }
    }
}
