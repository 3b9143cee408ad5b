/*
 * Checks under Robolectric that a broadcast with the action "stop" clears the TRACKER_ACTIVE
 * preference, and that connectivity broadcasts resolve to NetworkChangeReceiver.
 */
package com.beldario.appid910.receivers;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.beldario.appid910.activities.PreferenceKeys;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.PrefsIoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The "stop" broadcast turns the tracker off; the connectivity receiver is registered. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Test
    public void stopTurnsTheTrackerOffAndConnectivityChangesAreReceived() {
        Application app = RuntimeEnvironment.getApplication();
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        prefs.saveBooleanPreferences(PreferenceKeys.TRACKER_ACTIVE, true);
        // Setting the package keeps the broadcast to this app's own receivers, where the "stop"
        // handler is expected.
        app.sendBroadcast(new Intent("stop").setPackage(app.getPackageName()));
        // Robolectric delivers queued broadcasts only when the main looper runs, so without idling
        // the check below would still read true.
        ShadowLooper.idleMainLooper();
        assertFalse(PrefsIoUtil.getBoolean(PreferenceKeys.TRACKER_ACTIVE, false));
        // The package manager lists the receivers that declare the connectivity action, and the
        // test expects NetworkChangeReceiver first in that list.
        var receivers = app.getPackageManager().queryBroadcastReceivers(new Intent(ConnectivityManager.CONNECTIVITY_ACTION), 0);
        assertEquals(NetworkChangeReceiver.class.getName(), receivers.get(0).activityInfo.name);
    }
}
