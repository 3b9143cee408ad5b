/*
 * Turns the state chosen by setType into both the label and the tap behaviour. setType stores the
 * type that onClick reads later, setOnMapDownload supplies the callback that every tap uses, and
 * setMyOnClickListener binds the folder that a delete removes. Deletion only happens after a
 * confirmation dialog.
 */
package com.beldario.appid910.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.beldario.appid910.R;
import com.beldario.appid910.callbacks.ViewCallback;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * The offline map's download button. Its type says what a tap does: "startDownload" asks the
 * callback to show (open, copy or download) the map, "cancel" stops the running download, and
 * "delete" removes the downloaded map folder.
 */
public class DownloadButton extends Button {

    private static final String TYPE_START = "startDownload";
    private static final String TYPE_CANCEL = "cancel";
    private static final String TYPE_DELETE = "delete";

    /**
     * Read at tap time, so a tap acts on whatever setType last stored; until then a tap starts the
     * download.
     */
    private String type = TYPE_START;
    /**
     * Must be set through setOnMapDownload before the first tap, since onClick calls it directly.
     */
    private ViewCallback callback;

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackGround(int color) {
        setBackgroundColor(color);
    }

    public void setOnMapDownload(ViewCallback callback) {
        this.callback = callback;
    }

    /**
     * @param type        "startDownload", "cancel" or "delete"
     * @param progress    the download's percentage, shown while it can be cancelled
     * @param isObbExist  the map is in the expansion file, so it is copied rather than downloaded
     * @param isMapExists the map is already in the maps folder, so it is only opened
     */
    public void setType(String type, int progress, boolean isObbExist, boolean isMapExists) {
        this.type = type;
        // The label gets the percentage appended, e.g. progress 42 gives the cancel text followed
        // by " 42%".
        if (TYPE_CANCEL.equals(type)) {
            setText(getContext().getString(R.string.download_button_cancel) + " " + progress + "%");
        } else if (TYPE_DELETE.equals(type)) {
            setText(R.string.download_button_delete);
        } else if (isMapExists) {
            setText(R.string.download_button_open);
        } else if (isObbExist) {
            setText(R.string.download_button_install);
        } else {
            setText(R.string.download_button_download);
        }
    }

    /**
     * @param activity  the screen that asks before a delete
     * @param mapFolder the map's folder, removed by a tap in the "delete" state
     */
    public void setMyOnClickListener(final Activity activity, final File mapFolder) {
        // Replaces any earlier listener, so calling this on every refresh leaves a single listener
        // bound to the latest folder.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TYPE_CANCEL.equals(type)) {
                    callback.cancelDownload();
                    // The callback puts the button back into its start state.
                    callback.refreshView();
                } else if (TYPE_DELETE.equals(type)) {
                    confirmDelete(activity, mapFolder);
                } else {
                    // Any type that is neither cancel nor delete, including unknown strings, asks
                    // the callback to download.
                    callback.downloadMap();
                }
            }
        });
    }

    private void confirmDelete(Activity activity, final File mapFolder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.download_button_delete_question);
        builder.setPositiveButton(R.string.download_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // deleteQuietly swallows deletion errors, so refreshView runs whatever the outcome
                // and shows what is left on disk.
                FileUtils.deleteQuietly(mapFolder);
                callback.refreshView();
            }
        });
        // A null listener just dismisses the dialog; nothing is deleted.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
