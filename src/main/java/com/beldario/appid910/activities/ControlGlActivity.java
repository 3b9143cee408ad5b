/*
 * Base map screen. onCreate inflates the drawer layout and builds the billing, language, border
 * and map helpers. It gathers the map widgets into a MapViewHolder, starts the map through
 * MapViewManager and MapLoader, then reads an optional target from the launching intent. The order
 * matters: the app id is resolved before ensureUuid and loadMap use it, and the map loader must
 * exist before either runs. Offline map access goes through checkOfflineLimit, incrementTryCounter
 * and openOfflineMap, which share a try counter kept in preferences. A premium dialog flag is
 * shared by every instance.
 */
package com.beldario.appid910.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid910.R;
import com.beldario.appid910.billing.BillingHelper;
import com.beldario.appid910.billing.PremiumOfferHelper;
import com.beldario.appid910.binder_module.BindHelper;
import com.beldario.appid910.callbacks.ResetListener;
import com.beldario.appid910.expansion.MapFileManager;
import com.beldario.appid910.helper.FirebaseUtil;
import com.beldario.appid910.helper.FlurryUtil;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.LangHelper;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Prefs;
import com.beldario.appid910.helper.Settings;
import com.beldario.appid910.holder.MapViewHolder;
import com.beldario.appid910.loader.MapLoader;
import com.beldario.appid910.objects.Marker;
import com.beldario.appid910.theme.BackgroundColorProvider;
import com.beldario.appid910.views.BigCircleView;
import com.beldario.appid910.views.MapViewManager;
import com.beldario.appid910.views.SmallCircleView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public abstract class ControlGlActivity extends AppCompatActivity
        implements ResetListener {

    public static boolean active = false;
    /**
     * Static, so every instance shares it; checkOfflineLimit sets it before showing the premium
     * dialog, which keeps that dialog from appearing again while the flag stays true.
     */
    private static boolean dialogShown = false;
    /**
     * The map screen's colour, from BackgroundColorProvider.getColor().
     */
    protected int screenColor;
    protected MapViewHolder mapViews;
    protected MapViewManager mapViewManager;
    protected FirebaseUtil firebase;
    protected FragmentManager fragmentManager;
    protected Helper helper;
    protected MyPreferencesManager preferences;
    protected MapFileManager mapFileManager;
    protected TextView statusText;
    /**
     * Target position read from the launching intent; 0 for both latitude and longitude means no
     * target, see hasTarget.
     */
    protected double latitude = 0;
    protected double longitude = 0;
    protected int zoom = 0;
    protected String label = "";
    protected int spacingTiny;
    protected int spacingSmall;
    protected int spacingMedium;
    protected int spacingLarge;
    protected int spacingXLarge;
    protected int spacingXXLarge;
    /**
     * Created as a BillingHelper in onCreate; startDownload starts a purchase through it,
     * onActivityResult hands it request 1001 results and onDestroy disposes it.
     */
    protected BillingHelper mapController;
    protected MapLoader mapLoader;
    protected String appId = "";
    protected String searchText = "";
    /**
     * createMarker returns null while this is still null.
     */
    protected Location currentLocation = null;
    protected LangHelper langHelper;
    protected BindHelper bindingModule;
    private PremiumOfferHelper premiumHelper;

    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(baseContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer_n_activity);

        firebase = new FirebaseUtil();
        fragmentManager = getSupportFragmentManager();
        premiumHelper = new PremiumOfferHelper();
        // setup() is called right after construction; dispose() in onDestroy ends the helper's
        // lifetime.
        mapController = new BillingHelper(this, false);
        mapController.setup();
        helper = new Helper(this);
        langHelper = new LangHelper(preferences);
        bindingModule = new BindHelper(preferences);

        // Map views holder
        FrameLayout m_gl_map_container = findViewById(R.id.open_gl_map_container);
        BigCircleView m_gl_plus = findViewById(R.id.open_gl_plus);
        BigCircleView m_gl_minus = findViewById(R.id.open_gl_minus);
        BigCircleView m_gl_circle = findViewById(R.id.open_gl_circle);
        BigCircleView m_gl_my_position = findViewById(R.id.open_gl_my_position);
        SmallCircleView m_gl_compass = findViewById(R.id.open_gl_compass);
        SmallCircleView m_gl_3d = findViewById(R.id.open_gl_3d);
        CardView m_gl_relations_card = findViewById(R.id.open_gl_relations_card);
        Button m_gl_relations_btn_back = findViewById(R.id.open_gl_relations_btn_back);
        LinearLayout m_gl_big_circles = findViewById(R.id.open_gl_big_circles);
        TextView m_license_text = findViewById(R.id.license_text);
        FrameLayout m_gl_compass_container = findViewById(R.id.open_gl_compass_container);
        FrameLayout m_gl_3d_container = findViewById(R.id.open_gl_3d_container);
        Toolbar toolbar = findViewById(R.id.open_gl_toolbar);
        CoordinatorLayout map_main = findViewById(R.id.map_main);
        FrameLayout map_frame_container = findViewById(R.id.map_frame_container);
        ListView open_gl_results_container = findViewById(R.id.open_gl_results_container);
        TextView m_no_search_result = findViewById(R.id.open_gl_no_search_result);
        FrameLayout adsContainer = findViewById(R.id.open_gl_ads_container);

        // The holder bundles every map widget so MapViewManager receives them as one object
        // instead of looking each one up again.
        mapViews = new MapViewHolder(
                m_gl_plus, m_gl_minus, m_gl_circle, m_gl_my_position, m_gl_compass, m_gl_3d,
                m_gl_relations_card, m_gl_relations_btn_back, m_gl_big_circles,
                m_license_text, m_gl_map_container, m_gl_compass_container,
                m_gl_3d_container, toolbar, map_main, map_frame_container, open_gl_results_container,
                m_no_search_result, adsContainer);

        // Get background map color, init map
        screenColor = new BackgroundColorProvider(this).getColor();
        // MapViewManager needs both the holder and the colour, so it is created after them; init()
        // runs before initMap().
        mapViewManager = new MapViewManager(this, mapViews, screenColor);
        mapViewManager.init();

        // The background view is set to black regardless of screenColor, which goes to
        // MapViewManager instead.
        mapViews.backgroundView.setBackgroundColor(Color.BLACK);

        mapViewManager.initMap();

        // MapLoader is created before ensureUuid and loadMap, which both call it.
        mapLoader = new MapLoader(this, mapViewManager);

        // initAppId must run before ensureUuid, which throws when appId is empty, and before
        // loadMap, which passes appId to the loader.
        initAppId();
        ensureUuid();
        // The region's config (map size, borders) is applied before the screens below read it.
        loadMap();
        bindingModule.loadBorders();

        // Anonymous subclass that routes zip status text to statusText; the update is posted to
        // the UI thread so a caller on a worker thread can report status without touching views
        // directly.
        mapFileManager = new MapFileManager(this, appId, preferences) {
            @Override
            public void updateZipStatus(final String status) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // statusText may still be null, in which case the status is dropped.
                        if (statusText != null) {
                            statusText.setText(status);
                        }
                    }
                });
            }
        };

        //Margins and paddings
        spacingTiny = (int) helper.dipToPixel(4);
        spacingSmall = (int) helper.dipToPixel(16);
        spacingMedium = (int) helper.dipToPixel(50);
        spacingLarge = (int) helper.dipToPixel(72);
        spacingXLarge = (int) helper.dipToPixel(84);
        spacingXXLarge = (int) helper.dipToPixel(100);

        // Extras are read last, so a target sent by the launching intent replaces the zero
        // defaults once the map is set up.
        readIntentExtras();
    }

    /**
     * Only asks the billing helper to purchase mapControllerId; the false flag is passed through
     * as-is.
     */
    public void startDownload(int mapControllerId) {
        mapController.purchase(false, mapControllerId);
    }

    /**
     * Loads the region for the current appId; onCreate calls it after initAppId so the id is
     * already set.
     */
    public void loadMap() {
        mapLoader.load(appId);
    }

    /**
     * Does work only while no UUID is stored: it registers the user with the loader and then
     * stores a fresh random UUID, so later launches skip both steps. An empty appId aborts with a
     * RuntimeException before anything is registered or stored.
     */
    private void ensureUuid() {
        String uuid = Prefs.getUUID();

        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();

            if (appId.isEmpty()) {
                throw new RuntimeException("Can't create UUID. AppId is empty.");
            }

            // Registration comes before storing the UUID, so if registerUser throws nothing is
            // stored and the next launch tries again.
            mapLoader.registerUser(appId);
            Prefs.setUUID(uuid);
        }
    }

    /**
     * Logs an appId event, then reads the app id from Settings; the result replaces the empty
     * default.
     */
    protected void initAppId() {
        firebase.logEvent("appId", new Bundle());

        appId = new Settings().getAppId(this);
    }

    /**
     * Builds a marker at currentLocation with a random id, named by the current local time in
     * day.month.year hour:minute:second form; returns null when there is no location yet.
     */
    protected Marker createMarker() {
        if (currentLocation != null) {
            Marker marker = new Marker();
            marker.setLatitude(currentLocation.getLatitude());
            marker.setLongitude(currentLocation.getLongitude());
            marker.generateRandomId();

            SimpleDateFormat sf =
                    new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
            marker.setName(sf.format(new Date()));
            return marker;
        } else {
            return null;
        }
    }

    /**
     * Copies the target extras into fields and removes each extra right after reading it, so a
     * later read of the same intent finds only defaults and the target is not applied twice.
     * Missing extras give 0, and a missing label gives null rather than the empty default.
     */
    protected void readIntentExtras() {
        Intent intent = getIntent();

        if (intent != null) {
            latitude = intent.getDoubleExtra("latitude", 0);
            Log.d("ControlGlActivity", "sentLatitude = " + latitude);
            intent.removeExtra("latitude");

            longitude = intent.getDoubleExtra("longitude", 0);
            Log.d("ControlGlActivity", "sentLongitude = " + longitude);
            intent.removeExtra("longitude");

            zoom = intent.getIntExtra("zoom", 0);
            intent.removeExtra("zoom");

            label = intent.getStringExtra("label");
            intent.removeExtra("label");
        }
    }

    /**
     * Clears the target back to the values hasTarget treats as none.
     */
    protected void resetTarget() {
        latitude = 0;
        longitude = 0;
        zoom = 0;
        label = "";
    }

    /**
     * A target counts as present when either coordinate is non-zero; a point at exactly 0,0 is
     * treated as no target.
     */
    protected boolean hasTarget() {
        return latitude != 0 || longitude != 0;
    }


    /**
     * Returns true when no limit applies or while the user is within free tries, and false after
     * it has opened the offline map directly. Example: limit active, counter 2, not premium, so
     * the premium dialog offers 3 free tries (once, guarded by dialogShown) and true is returned.
     * With counter 5 or a premium user, openOfflineMap runs and false is returned.
     */
    protected boolean checkOfflineLimit(String dialogMessage, final int mapControllerId) {
        if (!premiumHelper.isLimitActive(langHelper)) {
            return true;
        }

        // Same preference key and the same limit of 5 as incrementTryCounter, which raises this
        // counter.
        int count = preferences.loadIntPreferences("offline_map_show_calculate_counter");
        boolean isPurchased = premiumHelper.isPremium(this);

        if (count < 5 && !isPurchased) {
            if (!dialogShown) {
                dialogShown = true;
                showPremiumDialog(count, true, dialogMessage, mapControllerId);
            }
            return true;
        }

        openOfflineMap(mapControllerId);
        return false;
    }

    /**
     * Switches the view to the offline map before asking the loader to load it for this id and
     * appId.
     */
    public void openOfflineMap(int mapControllerId) {
        mapViewManager.showOfflineMap(mapControllerId);
        mapLoader.loadOffline(mapControllerId, appId);
    }

    /**
     * Raises the stored try counter by one and toasts how many of the 5 tries remain; does nothing
     * while no limit is active.
     */
    public void incrementTryCounter() {
        if (!premiumHelper.isLimitActive(langHelper)) {
            return;
        }

        int count = preferences.loadIntPreferences("offline_map_show_calculate_counter");
        count++;
        String firstPart = getString(R.string.you_have_x_tries_left_1);
        String lastPart = getString(R.string.you_have_x_tries_left_2);
        // Example: stored counter 2 becomes 3, so the toast says 2 tries are left.
        String message = firstPart + " " + (5 - count) + " " + lastPart;

        // At count 4 exactly one try remains, so the alternate string pair is used for that
        // wording.
        if (count == 4) {
            String firstPartLowerCase = getString(R.string.you_have_x_tries_left_1a);
            String lastPartLowerCase = getString(R.string.you_have_x_tries_left_2a);
            message = firstPartLowerCase + " " + (5 - count) + " " + lastPartLowerCase;
        }

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        preferences.saveIntPreferences("offline_map_show_calculate_counter", count);
    }

    /**
     * Buying premium notifies the map view manager and opens the offline map. The other button
     * either offers a free try showing the remaining count or reads as cancel, and in both cases
     * it only closes the dialog.
     */
    private void showPremiumDialog(
            final int count,
            final boolean ableTry,
            final String dialogMessage,
            final int mapControllerId) {
        // Dialog offering the premium version or a free try
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(dialogMessage);
        builder.setPositiveButton(getString(R.string.buy_premium), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mapViewManager.onBuyPremium();
                openOfflineMap(mapControllerId);
            }
        });

        String ok;

        if (ableTry) {
            // Example: count 3 gives the try label followed by (2).
            ok = getString(R.string.try_for_free) + " (" + (5 - count) + ")";
        } else {
            ok = getString(R.string.default_cancel);
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        };
        builder.setNegativeButton(ok, listener);


        builder.show();
    }

    public void sendFirebaseEvent(String event) {
        firebase.logEvent(event, new Bundle());
    }

    /**
     * Logs one key-value pair through FlurryUtil on the UI thread; a null or empty value is sent
     * as load.
     */
    public void sendEvent(final String eventName, final String key, String value) {
        final String finalValue = value == null || value.isEmpty() ? "load" : value;

        final Map<String, String> params = new HashMap<>();
        params.put(key, finalValue);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(eventName, params);
            }
        });
    }

    /**
     * Builds folder + name-gh/name.map from the stored offline map name; for example, name region
     * gives the map folder followed by region-gh/region.map.
     */
    public String getMapFilePath() {
        String name = getOfflineMapName();

        return helper.getMobotexFolder() + name + "-gh/" + name + ".map";
    }

    /**
     * Removes .zip from the stored file name, so region.zip becomes region.
     */
    protected String getOfflineMapName() {
        String name = preferences.loadStringPreferences("offline_map_name");

        return name.replaceAll(".zip", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 is handled, by passing the result to the billing helper.
        if (requestCode == 1001) {
            mapController.handlePurchaseResult(resultCode, data);
        }
    }

    protected boolean mapFileExists() {
        return new File(getMapFilePath()).exists();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Billing and loader are released after the superclass teardown.
        mapController.dispose();
        mapLoader.release();
    }

    protected boolean hasStoragePermission() {
        // Before Android 6.0 (API 23) storage permission is granted at install time, so no runtime
        // check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

}
