/*
 * Hosts the region binder screen provided by BinderBaseActivity and plugs this app's settings,
 * location, language and analytics into it. onCreate prepares the database file, data folder and
 * background color before the base onCreate, then creates the location manager. That manager's
 * updates follow onResume, onPause and onStop. Region selections go to BindHelper.openRegion,
 * which reports back through this activity's EventSink methods to Flurry.
 */
package com.beldario.appid910.binder_module;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.beldario.appid910.callbacks.EventSink;
import com.beldario.appid910.helper.FirebaseUtil;
import com.beldario.appid910.helper.FlurryUtil;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.MyContextWrapper;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Settings;
import com.beldario.appid910.map_module.MyLocationManager;
import com.beldario.appid910.theme.BackgroundColorProvider;
import com.beldario.mapbinder.BinderBaseActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RegionBindActivity extends BinderBaseActivity implements EventSink {

    private MyPreferencesManager preferences;
    private MyLocationManager locationManager;
    private FirebaseUtil firebaseUtil;

    @Override
    public String getAppId() {
        return new Settings().getAppId(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Helper helper = new Helper(this);
        String mobotexFolder = helper.getMobotexFolder();
        String dbName = new Settings().getDbFileName(this, "binder");

        // The binder database goes next to user_db.sqlite unless Settings.isDbPath accepts the
        // name as a path already; a name x.sqlite, for instance, becomes <dbRoot>/x.sqlite.
        String dbRoot = getDatabasePath("user_db.sqlite").getParent();

        String dbPath = Settings.isDbPath(dbName) ? dbName : dbRoot + "/"
                + dbName;
        setDatabaseFile(new File(dbPath));

        setMobotexFolder(mobotexFolder);
        preferences = new MyPreferencesManager(this);
        backgroundColor = new BackgroundColorProvider(this).getBackgroundColor();

        firebaseUtil = new FirebaseUtil();

        // Everything above is assigned before the base onCreate runs, so it is in place during
        // that call; the location manager is created only afterwards.
        super.onCreate(savedInstanceState);

        locationManager = new MyLocationManager(this, "");
    }

    @Override
    protected boolean isRegionEnabled(String appId) {
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so preferences are created here as well. A
        // non-empty stored language wraps the base context with it; an empty one keeps the system
        // locale.
        preferences = new MyPreferencesManager(newBase);
        String lang = preferences.loadStringPreferences("user_lang_pref");
        if (!lang.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void logFlurryEvent(String eventName, String screenParam, String label) {

        // A missing label is logged as "load". The event carries one parameter keyed by
        // screenParam, so BindHelper's ("region", "item click", "ID = abc") becomes event "region"
        // with {"item click": "ID = abc"}.
        if (label == null || label.isEmpty()) {
            label = "load";
        }
        Map<String, String> params = new HashMap<>();
        params.put(screenParam, label);

        final String event = eventName;
        final Map<String, String> finalParams = params;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(event, finalParams);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d("RegionBindActivity", "home click");
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected Location getCurrentLocation() {
        if (locationManager != null) {
            return locationManager.getLocation();
        } else {
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (locationManager != null) {
            locationManager.startPeriodicUpdates();
        }
    }

    @Override
    protected void logFirebaseEvent(String name) {
        firebaseUtil.logEvent(name, new Bundle());
    }

    @Override
    public void openRegion(String appId, String regionName) {
        BindHelper helper = new BindHelper(preferences);
        // This activity serves as both the event sink and the launching activity, with no position
        // passed, so no my_geo_point extra is added.
        helper.openRegion(this, this, appId, regionName, null, BindHelper.BindSource.BinderModule);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(locationManager!=null){
            locationManager.stopPeriodicUpdates();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(locationManager!=null){
            locationManager.disconnectClient();
        }
    }

    @Override
    public void sendEvent(String eventName, String screenParam, String label) {
        logFlurryEvent(eventName,screenParam,label);
    }

    @Override
    public void sendFirebaseEvent(String eventName) {
        firebaseUtil.logEvent(eventName, new Bundle());
    }
}
