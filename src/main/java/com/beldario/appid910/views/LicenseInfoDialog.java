/*
 * Builds and shows an AlertDialog from four values given at construction: two labelled lines for
 * owner and licence, an OK button that only closes it, and an optional button that opens the
 * original through BrowserHelper.
 */
package com.beldario.appid910.views;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.beldario.appid910.R;
import com.beldario.appid910.activities.BrowserHelper;

/**
 * Shows who took a photo and under which licence, with a link to the original.
 */
public class LicenseInfoDialog {

    private final Context context;
    private final String owner;
    private final String license;
    private final String original;

    public LicenseInfoDialog(Context context, String owner, String license, String original) {
        this.context = context;
        this.owner = owner;
        this.license = license;
        this.original = original;
    }

    public void display() {
        // A missing owner or licence leaves the text after its label blank instead of printing
        // "null".
        String message = context.getString(R.string.license_dialog_author) + ": " + textOf(owner)
                + "\n" + context.getString(R.string.license_dialog_license) + ": " + textOf(license);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.license_dialog_title);
        builder.setMessage(message);
        // The link is offered only when there is an original to open.
        if (original != null && !original.isEmpty()) {
            builder.setNeutralButton(R.string.license_dialog_original, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BrowserHelper.openUrl(context, original);
                }
            });
        }
        // With a null listener, OK only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    private static String textOf(String value) {
        // Maps null to an empty string; any other value, even a blank one, is returned unchanged.
        return value == null ? "" : value;
    }
}
