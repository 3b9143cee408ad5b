/*
 * Map activity layer that hosts a bottom-sheet info window fragment under the tag
 * "InfoWindowActivity" in R.id.map_frame_container and drives it for a selected marker. Opening a
 * marker hides the map controls, expands the sheet and asks mapLoader for routes and a
 * description, which come back through loadRoutes and showDescription and are passed to the
 * fragment. The sheet state and marker are saved with the instance state and reopened after a
 * delay on restore. Back closes an open sheet before anything else, and editing a marker
 * round-trips through EditPointActivity and writes the new name to UserTable.
 */
package com.beldario.appid910.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.widget.Toast;

import com.beldario.appid910.R;
import com.beldario.appid910.callbacks.EventSink;
import com.beldario.appid910.callbacks.MarkerCallback;
import com.beldario.appid910.database.UserTable;
import com.beldario.appid910.fragment.InfoWindowFragment;
import com.beldario.appid910.helper.LogUtils;
import com.beldario.appid910.objects.Marker;

import java.util.HashMap;

public abstract class BaseInfoWindowActivity extends PreferenceKeys implements EventSink, MarkerCallback {
    protected SparseArray<HashMap<String, String>> markerData;
    /**
     * Registered in onCreate and unregistered in onDestroy; unregistering a receiver that was
     * never registered throws, so the two calls stay paired.
     */
    private BroadcastReceiver connectivityReceiver;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager already holds the restored fragment, so a new one
        // is added only when the tag lookup finds nothing; otherwise two sheets would stack in the
        // container.
        if(findInfoWindowFragment()==null) {
            LogUtils.debug("InfoWindowActivity", "Create fragment");
            InfoWindowFragment infoFragment = InfoWindowFragment.newInstance(screenColor, spacingXXLarge, "", spacingMedium, spacingSmall);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.map_frame_container, infoFragment, "InfoWindowActivity");
            // commitAllowingStateLoss lets the add go through even after state has been saved, at
            // the cost of the transaction possibly being lost on restore.
            transaction.commitAllowingStateLoss();
        }

        connectivityReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every connectivity change, in either direction, triggers updateConnectionState.
                updateConnectionState();
            }
        };
        registerReceiver(connectivityReceiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }
    @Override
    public void onRestoreInstanceState(final Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
        restoreInfoWindow(bundle);
    }
    private void restoreInfoWindow(final Bundle bundle)
    {
        if(bundle==null)
        {
           return;
        }
        // Value written by onSaveInstanceState; a sheet saved as hidden is not reopened.
        int windowState = bundle.getInt("infowindow_state");
        if(windowState == BottomSheetBehavior.STATE_HIDDEN)
        {
            return;
        }
        if(findInfoWindowFragment()!=null)
        {
            Handler handler = new Handler();
            // Reopens the saved marker one second later rather than at once, reading it from the
            // same bundle captured by the Runnable.
            handler.postDelayed(new Runnable() {
                public void run() {
                    Marker marker = (Marker) bundle.getSerializable("infowindow_marker");
                    showMarkerInfo(marker);
                }
            }, 1000);
        }
    }
    private InfoWindowFragment findInfoWindowFragment()
    {
        InfoWindowFragment infoFragment;
        // Anything stored under this tag is cast to InfoWindowFragment; null means no sheet is
        // attached, and each caller here checks for that.
        Fragment frag = fragmentManager.findFragmentByTag("InfoWindowActivity");
        if(frag==null){
            return null;
        }
        else
            infoFragment = (InfoWindowFragment) frag;
        return infoFragment;
    }
    @Override
    public boolean showMarkerName(final String name) {
        InfoWindowFragment infoFragment = findInfoWindowFragment();
        if(infoFragment!=null) {
            infoFragment.setMarkerName(name);
            infoFragment.setToolbarTitle(name);
        }
        // True is returned whether or not a sheet existed to receive the name.
        return true;
    }
    private void showMarkerInfo(final Marker infoMarker)
    {
        // Map controls are hidden before the sheet opens; hideInfoWindow shows them again.
        mapViewManager.hideMapControls();
        openInfoWindow(infoMarker);
    }
    @Override
    public void clearInfoWindow() {
        InfoWindowFragment infoFragment = findInfoWindowFragment();
        if(infoFragment!=null) {
            infoFragment.clearContent();
        }
    }
    @Override
    public boolean isLocked() {
        InfoWindowFragment infoFragment = findInfoWindowFragment();
        if(infoFragment!=null) {
            infoFragment.showLocked();
        }
        // The locked view is shown only when a sheet exists, but the result is true in every case.
        return true;
    }
    protected void showMarkerFromData(HashMap<String, String> data) {
        Marker marker = null;
        // A Marker built from incomplete data may throw NullPointerException; that case shows a
        // toast and opens nothing.
        try {
            marker = new Marker(data);
        } catch (NullPointerException e) {
            Toast.makeText(this, "Error. Marker is null.", Toast.LENGTH_LONG).show();
            return;
        }
        showMarkerInfo(marker);
    }

    private void openInfoWindow(final Marker marker) {
        // The event is logged before the fragment lookup, so it is recorded even when no sheet is
        // attached.
        firebase.logEvent("openInfoWindowFragment", new Bundle());
        InfoWindowFragment infoFragment = findInfoWindowFragment();
        if(infoFragment==null)
        {
            return;
        }
        // The order is disable, set marker, expand (open), then request data. The results
        // come back through loadRoutes and showDescription.
        setInfoWindowEnabled(false);
        infoFragment.setMarker(marker);
        infoFragment.setState(BottomSheetBehavior.STATE_EXPANDED);
        mapLoader.requestRoutes(marker.getServerId());

        // The description is requested in the language persisted by helper, while routes need only
        // the server id.
        String lang = helper.getPersistLang();
        LogUtils.debug("InfoWindowActivity", "lang: " + lang);
        mapLoader.requestDescription(marker.getServerId(), lang);
    }
    @Override
    public boolean loadRoutes(SparseArray<HashMap<String, String>> routes) {
        InfoWindowFragment infoFragment = findInfoWindowFragment();
        if(infoFragment==null)
        {
            return false;
        }
        infoFragment.setRoutes(routes);
        return true;
    }
    @Override
    public boolean showDescription(String description) {
        InfoWindowFragment infoFragment = findInfoWindowFragment();
        if(infoFragment==null)
        {
            return false;
        }
        infoFragment.setDescription(description);
        return true;
    }
    protected boolean isInfoWindowOpen()
    {
        InfoWindowFragment infoFragment = findInfoWindowFragment();
        if(infoFragment==null)
        {
            return false;
        }
        // Expanded and collapsed both count as open; onBackPressed checks the same pair.
        return infoFragment.getState() == BottomSheetBehavior.STATE_COLLAPSED
                || infoFragment.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }
    @Override
    public void editMarker(Marker marker) {
        Intent intent = new Intent(this, EditPointActivity.class);
        intent.putExtra("marker", marker);
        // 647 is the request code for editing a point
        startActivityForResult(intent, 647);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 647 matches the request code passed in editMarker; other codes get only the superclass
        // handling above.
        if (requestCode == 647) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The lookup comes before the database write, so no row is changed when the
                    // sheet is missing.
                    InfoWindowFragment infoFragment = findInfoWindowFragment();
                    if(infoFragment==null)
                    {
                        return;
                    }
                    Marker marker = (Marker) data.getSerializableExtra("marker");
                    UserTable userTable = new UserTable(this);
                    ContentValues cv = new ContentValues();
                    cv.put("name", marker.getName());
                    // Renames every user row whose server_id equals the edited marker's, then
                    // closes the table before updating the sheet and markers.
                    userTable.update(cv, "server_id=?", new String[]{marker.getServerId()});
                    userTable.closeDatabase();
                    infoFragment.setMarkerName(marker.getName());
                    refreshMarkers();
                    Toast.makeText(this, "Saved", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    @Override
    public void showNoConnection() {
        mapViewManager.showMessage(getString(R.string.no_internet_connection));
    }
    @Override
    public void hideInfoWindow() {
        firebase.logEvent("hideInfoWindow", new Bundle());
        // Controls are restored before the lookup, so the map is usable again even when no sheet
        // exists.
        mapViewManager.showMapControls();
        InfoWindowFragment infoFragment = findInfoWindowFragment();
        if(infoFragment==null)
        {
            return;
        }
        // The sheet is hidden and cleared before the subclass is notified through
        // onInfoWindowHidden.
        infoFragment.setState(BottomSheetBehavior.STATE_HIDDEN);
        infoFragment.hideContent();
        onInfoWindowHidden();
    }
    protected void popInfoWindow() {
        InfoWindowFragment infoFragment = findInfoWindowFragment();
        if(infoFragment==null)
        {
            return;
        }
        if (infoFragment.isAdded()) {
            // Removes the fragment entirely; once the removal runs, lookups return null and the
            // methods here do nothing until a later onCreate adds a new one.
            fragmentManager.beginTransaction().remove(infoFragment).commitAllowingStateLoss();
        }
    }
    @Override
    abstract public void onInfoWindowHidden();
    private void setInfoWindowEnabled(boolean enabled)
    {
        InfoWindowFragment infoFragment = findInfoWindowFragment();
        if(infoFragment!=null) {
            // Called with false by openInfoWindow just before a new marker is loaded.
            infoFragment.setEnabled(enabled);
        }
    }
    @Override
    public void onBackPressed() {
        InfoWindowFragment infoFragment = findInfoWindowFragment();
        // Only collapsed and expanded count as open, matching isInfoWindowOpen; in those states
        // back closes the sheet and does not reach PreferenceKeys.onBackPressed.
        if(infoFragment!=null && (infoFragment.getState() == BottomSheetBehavior.STATE_COLLAPSED ||
                infoFragment.getState() == BottomSheetBehavior.STATE_EXPANDED)) {
                hideInfoWindow();
        }
        else{
            super.onBackPressed();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
    }
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        InfoWindowFragment infoFragment = findInfoWindowFragment();
        if(infoFragment!=null)
        {
            // Both values are read back by restoreInfoWindow; with no sheet attached nothing is
            // saved.
            outState.putInt("infowindow_state", infoFragment.getState());
            outState.putSerializable("infowindow_marker", infoFragment.getMarker());
        }
    }
}
