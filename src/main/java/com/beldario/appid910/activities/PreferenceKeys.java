/*
 * Activity layer that decides, shortly after each resume, whether to show a rating prompt or a
 * generic pop-up over the map, and handles closing them. onCreate prepares both fragments and
 * increments the persisted "sub_activity_counter"; checkShowPopUp then picks the rating prompt on
 * counts divisible by seven while the user has not answered it, and the generic pop-up otherwise.
 * Both fragments are added to R.id.map_frame_container on the back stack, so closing pops that
 * stack and hides the download control when the map file exists. Answering the prompt saves
 * "is_need_ask_rate_app" as 1.
 */
package com.beldario.appid910.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.beldario.appid910.R;
import com.beldario.appid910.callbacks.ProgressCallback;
import com.beldario.appid910.callbacks.ToolbarCallback;
import com.beldario.appid910.fragment.SetMarkFragment;
import com.beldario.appid910.fragment.SinglePopUpFragment;

import java.io.File;

public abstract class PreferenceKeys extends BasePopUpActivity implements ProgressCallback, ToolbarCallback {
    //<editor-fold desc="Variables">
    private SetMarkFragment setMarkFragment;
    private Fragment popUpFragment;
    /**
     * Copy of the persisted creation count taken in onCreate; the modulo test in checkShowPopUp
     * uses this copy.
     */
    private int subActivityCounter;
    /**
     * Read once in onCreate, so the 1 saved by onLowRating or rateInStore takes effect on the next
     * creation.
     */
    private int needAskRateApp;
    public static String POP_UP_DONT_SHOW_KEY = "is_pop_up_dont_show";
    public static String SAVED_PATH_JSON_KEY = "saved_path_json";
    public static String IS_TLKIT_ON_KEY = "is_tlkit_on";
    public static String IS_TRACKER_NEW_AB_CHECKED_KEY = "is_tracker_new_ab_checked";
    public static String IS_TRACKER_FIRST_ON_KEY = "is_tracker_first_on";
    public static String TRACKER_ACTIVE = "tracker_active";
    //</editor-fold>
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMarkFragment = SetMarkFragment.newInstance(screenColor);
        popUpFragment = SinglePopUpFragment.newInstance(screenColor);
        subActivityCounter = BasePopUpActivity.loadIntPreferences("sub_activity_counter");
        needAskRateApp = BasePopUpActivity.loadIntPreferences("is_need_ask_rate_app");
        subActivityCounter++;
        BasePopUpActivity.saveIntPreferences("sub_activity_counter", subActivityCounter);
    }
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("PopUpActivity", "onResume");
        // An open overlay counts as a shown pop-up, so the delayed check below does nothing.
        if(isOverlayOpen())
        {
            isPopUpShown = true;
        }
        final Handler handler = new Handler();
        // The check runs 500 ms after resume rather than inside onResume itself.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                checkShowPopUp();
            }
        }, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing closes a visible pop-up with closedByUser false, so no "popup_close" event is
        // logged for it.
        if(popUpFragment!=null && popUpFragment.isVisible()) {
            closePopUp(false);
        }
    }
    private void checkShowPopUp()
    {
        // Nothing is shown when a pop-up is already up, canShowPopUp refuses or the map is not
        // ready.
        if(!isPopUpShown && canShowPopUp() && (isMapReady())){

            // the rating prompt is offered on every seventh start
            if((needAskRateApp == 0) && (subActivityCounter % 7) == 0)
            {
                // Trace: with needAskRateApp 0, counts 7, 14 and 21 reach here while counts such
                // as 8 or 15 go to the generic pop-up; without internet or a ready map view the
                // generic pop-up is tried instead.
                if(!helper.isInternetAvailable() || !mapViewManager.isReady())
                {
                    showPopUpActivity();
                    return;
                }
                Log.d("PopUpActivity", "openSetMarkFragment");
                openSetMarkFragment();
            }
            else
            {
                showPopUpActivity();
            }
        }
    }
    private void showPopUpActivity()
    {
        Log.d("PopUpActivity", "showPopUpActivity");
        boolean isDontShowPopUp = BasePopUpActivity.loadBooleanPreferences(POP_UP_DONT_SHOW_KEY);
        boolean isInternetAvail = helper.isInternetAvailable();
        int offlineMapAccess = loadIntPreferences("offline_map_access");
        // All five conditions must hold; isPopUpShown is set before the fragment is added, so a
        // later check cannot add it a second time.
        if(!isDontShowPopUp && !isPopUpShown && isInternetAvail && (offlineMapAccess == 0) && (popUpFragment!=null && !popUpFragment.isAdded())) {
            isPopUpShown = true;
            showPopUpFragment();
        }
    }
    private void openSetMarkFragment()
    {
        firebase.logEvent("openSetMarkFragment", new Bundle());
        if(setMarkFragment!=null && !setMarkFragment.isAdded())
        {
            try {
                isPopUpShown = true;
                mapViewManager.setPopUpMode(true);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.map_frame_container, setMarkFragment);
                // Putting the prompt on the back stack lets closeRatingPrompt remove it with
                // popBackStack.
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
            catch (IllegalStateException ex)
            {
                // If the transaction throws IllegalStateException, the normal close path in
                // closeRatingPrompt runs instead.
                Log.e("PopUpActivity", ""+ex.getMessage());
                closeRatingPrompt();
            }
        }
    }
    private void showPopUpFragment() {
        firebase.logEvent("popup_open", new Bundle());
        mapViewManager.setPopUpMode(true);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.map_frame_container, popUpFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }
    @Override
    public void closePopUp(boolean closedByUser)
    {
        dismissPopUp();
        if(closedByUser)
        {
            // Only a close by the user is logged; closes from onPause pass false.
            firebase.logEvent("popup_close", new Bundle());
        }
        // Pops the top back stack entry, which is the pop-up when it was the last fragment added.
        fragmentManager.popBackStack();
    }
    private void dismissPopUp()
    {
        hidePopUpAndCleanup();
        String filePath = getMapFilePath();
        File file = new File(filePath);
        // The download control is hidden only when the map file already exists on disk.
        if(file.exists()) {
            mapViewManager.setDownloadVisible(false);
        }
    }
    @Override
    public void onBackPressed() {
        // Logs the close and cleans up before the inherited back handling runs.
        if(popUpFragment!=null && popUpFragment.isVisible()) {
            firebase.logEvent("popup_close", new Bundle());
            dismissPopUp();
        }
        super.onBackPressed();
    }
    @Override
    public void closeRatingPrompt() {
        hidePopUpAndCleanup();
        String filePath = getMapFilePath();
        File file = new File(filePath);
        if(file.exists()) {
            mapViewManager.setDownloadVisible(false);
        }
        fragmentManager.popBackStack();
    }
    @Override
    public void onLowRating() {
        closeRatingPrompt();
        // Saving 1 stops future rating prompts once onCreate reads it again.
        BasePopUpActivity.saveIntPreferences("is_need_ask_rate_app", 1);
        super.onLowRating();
    }
    @Override
    public void rateInStore(String packageName) {
        closeRatingPrompt();
        BasePopUpActivity.saveIntPreferences("is_need_ask_rate_app", 1);
        try{
            // The market: scheme opens a store app; if no activity handles it, the web page of the
            // same listing opens instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
        catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
    private void hidePopUpAndCleanup()
    {
        // Cleanup consists only of refreshing the connection state.
        updateConnectionState();
    }
}
