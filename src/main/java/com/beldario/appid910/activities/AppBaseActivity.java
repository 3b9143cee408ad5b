/*
 * Base activity that, on each creation, builds its preference and Firebase helpers, lets the
 * subclass set its tag, titles the action bar, counts creations and decides whether to request an
 * interstitial ad. The title comes from the intent's "title" extra, or from the subclass's
 * setActionBarTitle when that extra is absent. A persisted counter cycles through 1 to 5 so that
 * an ad is requested on every fifth creation, and only when ads are switched on in preferences and
 * offline map access is 0. Analytics go to Flurry on the UI thread through sendEvent and to
 * Firebase through sendFirebaseEvent.
 */
package com.beldario.appid910.activities;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.beldario.appid910.callbacks.EventSink;
import com.beldario.appid910.helper.AdmobUtil;
import com.beldario.appid910.helper.FirebaseUtil;
import com.beldario.appid910.helper.FlurryUtil;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Settings;
import com.beldario.appid910.helper.SubInterface;
import com.beldario.appid910.theme.BackgroundColorProvider;

import java.util.HashMap;
import java.util.Map;

public abstract class AppBaseActivity extends AppCompatActivity implements EventSink, SubInterface
{

    private HashMap<Integer, Object> otherCities = new HashMap<Integer, Object>();
    //reklama admob
    private InterstitialAd interstitial;
    final String LOG_TAG = "SubActivity";
    /**
     * Number of times an activity of this kind has been created, persisted under
     * "sub_activity_counter" so it keeps growing across launches.
     */
    private int activityCounter = 0;
    private int isNeedAskRateApp;
    /**
     * Position in the five-step ad cycle, persisted under "ads_counter"; see the trace in
     * onCreate.
     */
    private int adsCounter;

    private String tempAdmobNumber = "ca-app-pub-0000000000000000/0000000001";
    private String admobNumberForSingleGuide = "ca-app-pub-0000000000000000/0000000002";

    public String TAG = "SubActivity";
    public MyPreferencesManager myPreferencesManager;
    private FirebaseUtil firebaseUtil;


    @Override
    public void onCreate(Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);


        firebaseUtil = new FirebaseUtil();
        myPreferencesManager = new MyPreferencesManager(this);
        // Runs after myPreferencesManager is assigned, so a subclass's setTag may already use it.
        setTag();




        String isShowAds = myPreferencesManager.loadStringPreferences("is_show_ads");
        String admobNumber = myPreferencesManager.loadStringPreferences("admob_number");
        int isOfflineMapAccess = myPreferencesManager.loadIntPreferences("offline_map_access");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                String title = getIntent().getStringExtra("title");
                if (title != null) {
                    actionBar.setTitle(title);
                } else  {
                    setActionBarTitle();
                }
            }
        }

        activityCounter = myPreferencesManager.loadIntPreferences("sub_activity_counter");
        isNeedAskRateApp = myPreferencesManager.loadIntPreferences("is_need_ask_rate_app");
        activityCounter++;
        myPreferencesManager.saveIntPreferences("sub_activity_counter", activityCounter);

        adsCounter = myPreferencesManager.loadIntPreferences("ads_counter");
        // A stored 0, meaning nothing saved yet, is treated as the first step of the cycle.
        if (adsCounter == 0) {
            adsCounter = 1;
        }
        //Выводим рекламу.
        if (adsCounter == 5) {


            if (isShowAds.equals("1") && (isOfflineMapAccess == 0)) {
                Log.d(LOG_TAG,"Показ рекламы включен");
                interstitial = new InterstitialAd(this);
                interstitial.setAdUnitId(admobNumber);
                AdRequest adRequest = AdmobUtil.getRequest();
                interstitial.loadAd(adRequest);

                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        displayInterstitial();
                    }
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        String appId = new Settings().getAppId(AppBaseActivity.this);
                        // Failures are logged as the "errors" event with key "ad main" and a value
                        // such as "<app id>: 3" built from the load error code.
                        sendEvent("errors", "ad main", appId + ": " + errorCode);
                    }
                });
            }
            // The counter is reset whether or not the ad check above passed, so a disabled ad
            // still uses up its turn.
            adsCounter = 1;
        } else {
            adsCounter++;
        }

        myPreferencesManager.saveIntPreferences("ads_counter", adsCounter);

    }

    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
           ActionBar actionBar = getSupportActionBar();
            if(actionBar!=null) {
                // The action bar is recoloured on every resume, so a primary colour changed
                // elsewhere applies when the user comes back.
                BackgroundColorProvider colorProvider = new BackgroundColorProvider(this);
                int color = colorProvider.getPrimaryColor();
                Drawable colorDrawable = new ColorDrawable(color);
                actionBar.setBackgroundDrawable(colorDrawable);
                // The up arrow enabled here is handled in onOptionsItemSelected, which finishes
                // the activity.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d(LOG_TAG, "home click");
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void sendEvent(String event, String event_key, String event_value) {
        // A missing or empty value is logged as "load", so sendEvent("errors", "ad main") records
        // {"ad main": "load"}.
        if (event_value == null || event_value.isEmpty()) {
            event_value = "load";
        }
        // Final copies are needed because the Runnable below captures them.
        final String eventFinal = event;
        final Map params = new HashMap();
        params.put(event_key, event_value);


        // Flurry is always called on the UI thread, whatever thread calls sendEvent.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(eventFinal, params);

            }
        });
    }

    @Override
    public void sendFirebaseEvent(String event) {
        Bundle bundle = new Bundle();
        // Firebase events carry no parameters here; the bundle is always empty.
        firebaseUtil.logEvent(event, bundle);
    }

    public void sendEvent(String event, String event_key) {
        // Passing null makes the value default to "load" in the three-argument overload.
        sendEvent(event, event_key, null);
    }


    @Override
    public void loadLeftMenu() {
    }
    /**
     * Called early in onCreate, before the title and the ad cycle are handled.
     */
    abstract public void setTag();
    @Override
    abstract public void setActionBarTitle();
}
