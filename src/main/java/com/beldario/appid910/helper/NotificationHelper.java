/*
 * Builds a notification that opens the given intent when tapped and posts it under one fixed id.
 * On Android O and later it first creates the channel with the given importance. Before O there
 * are no channels, so the importance is turned into the nearest NotificationCompat priority.
 * getNotification only builds; createNotification builds and posts.
 */
package com.beldario.appid910.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.beldario.appid910.R;

/**
 * Builds and posts the app's notifications. The importance is a NotificationManager importance
 * (IMPORTANCE_MIN 1 .. IMPORTANCE_HIGH 4); from Android O on it is the channel's.
 */
public class NotificationHelper {

    /** The id under which createNotification posts, so a newer message replaces the last. */
    private static final int NOTIFICATION_ID = 1;

    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public Notification getNotification(String title, String text, Intent intent,
                                        String channelId, String channelName, int importance) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every build so it exists before the notification is posted
        // under that channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
        }
        // FLAG_UPDATE_CURRENT with the fixed request code 0 makes a matching earlier PendingIntent
        // take the new intent's extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from API 23 (M), so older versions get
            // FLAG_UPDATE_CURRENT alone.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(toPriority(importance))
                .build();
    }

    public void createNotification(String title, String text, Intent intent,
                                   String channelId, String channelName, int importance) {
        Notification notification = getNotification(title, text, intent, channelId, channelName, importance);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // No notification is posted when the system returns no NotificationManager.
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Example: IMPORTANCE_MAX (5) maps to PRIORITY_HIGH, LOW (2) to PRIORITY_LOW, and MIN (1) or
     * NONE (0) to PRIORITY_MIN.
     */
    private static int toPriority(int importance) {
        if (importance >= NotificationManager.IMPORTANCE_HIGH) {
            return NotificationCompat.PRIORITY_HIGH;
        } else if (importance == NotificationManager.IMPORTANCE_DEFAULT) {
            return NotificationCompat.PRIORITY_DEFAULT;
        } else if (importance == NotificationManager.IMPORTANCE_LOW) {
            return NotificationCompat.PRIORITY_LOW;
        }
        return NotificationCompat.PRIORITY_MIN;
    }
}
