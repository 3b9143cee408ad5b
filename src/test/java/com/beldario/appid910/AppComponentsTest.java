/*
 * Reads every activity, service and receiver declared in the app's manifest from the package
 * manager and starts each one reflectively under Robolectric. Activities go through the full
 * lifecycle from setup to destroy. Services are created, sent one start command and destroyed.
 * Receivers get one broadcast. The main looper is idled after the work so that queued tasks also
 * run, and any exception fails the test.
 */
package com.beldario.appid910;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Every activity, service and receiver of the manifest starts under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class AppComponentsTest {

    @Test
    public void everyManifestComponentStarts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The three GET_ flags are combined so that a single call fills activities, services and
        // receivers together.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                        | PackageManager.GET_RECEIVERS);
        // Requires at least eight activities, so a manifest that failed to merge or load cannot
        // pass with an empty array.
        assertTrue(info.activities.length >= 8);
        for (ActivityInfo activity : info.activities) {
            Class<? extends Activity> type = Class.forName(activity.name).asSubclass(Activity.class);
            // The whole lifecycle is driven so that onPause, onStop and onDestroy code runs as
            // well as startup.
            Robolectric.buildActivity(type).setup().pause().stop().destroy();
            // Runs tasks posted during that lifecycle before the next activity starts, so a
            // failure is raised while its activity is still the current one.
            ShadowLooper.idleMainLooper();
        }
        for (ServiceInfo service : info.services) {
            Class<? extends Service> type = Class.forName(service.name).asSubclass(Service.class);
            // Calls startCommand with flags 0 and start id 1, as for a first start, before
            // destroy.
            Robolectric.buildService(type, new Intent(context, type)).create().startCommand(0, 1).destroy();
        }
        for (ActivityInfo receiver : info.receivers) {
            // Instantiated through its no-argument constructor, not registered, so onReceive runs
            // directly with an intent whose action is "stop".
            BroadcastReceiver instance = (BroadcastReceiver) Class.forName(receiver.name).newInstance();
            instance.onReceive(context, new Intent("stop"));
        }
        ShadowLooper.idleMainLooper();
    }
}
