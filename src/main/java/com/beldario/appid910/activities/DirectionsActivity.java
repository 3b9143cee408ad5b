/*
 * Adds offline route planning and turn-by-turn navigation to the map screen. It keeps a start and
 * an end Direction, saves them in preferences under app-specific keys, and lets the user edit them
 * through a direction form fragment, a favorites picker, picking on the map or the device
 * location. startRouting checks both points and calls generateRoute, which loads the GraphHopper
 * graph on a background task while a worker thread waits for it; requestRoute then moves
 * out-of-map points to the saved center, and calculatePath runs the "astarbi" query on an
 * AsyncTask. A successful response is drawn as a PathLayer, its distance is added up in
 * kilometers, and it is either shown in the route info bar or passed to a navigator fragment that
 * gets accurate location fixes and spoken prompts. The graph is closed after every query, and the
 * route line, distance, directions and instructions are carried across recreation in the
 * saved-instance Bundle.
 */
package com.beldario.appid910.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.beldario.appid910.callbacks.CameraListener;
import com.beldario.appid910.callbacks.NavigationCallback;
import com.beldario.appid910.expansion.OverlayControls;
import com.beldario.appid910.expansion.ToolbarSearch;
import com.beldario.appid910.fragment.DirectionFragment;
import com.beldario.appid910.fragment.NavigatorFragment;
import com.beldario.appid910.helper.LogUtils;
import com.beldario.appid910.helper.Prefs;
import com.beldario.appid910.helper.V4Helper;
import com.beldario.appid910.map_module.FavoriteListActivity;
import com.beldario.appid910.map_module.GHAsyncTask;
import com.beldario.appid910.map_module.MapHelper;
import com.beldario.appid910.objects.Direction;
import com.beldario.appid910.objects.MyGeoPoint;
import com.beldario.appid910.objects.MyInstructionList;
import com.beldario.appid910.billing.PremiumOfferHelper;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.PathLayer;

/**
 * The unchecked cast being suppressed is the restore in onCreate, where a Serializable from the
 * Bundle is cast to an ArrayList of MyGeoPoint. The class also serves as the location listener,
 * the speech-init listener, and the camera and navigation callbacks.
 */
@SuppressWarnings("unchecked")
public abstract class DirectionsActivity extends MarkerSaveActivity implements LocationListener,
        TextToSpeech.OnInitListener, CameraListener, NavigationCallback {

    // Constants
    public final int requestCode = 5444;
    final String logTag = "DirectionsActivity";
    public final String editableType = "Editable";

    private SparseArray<HashMap<String, String>> pendingExtras = new SparseArray<>();

    /**
     * Loading, swapping and restoring replace these objects rather than changing them;
     * startRouting treats a latitude or longitude of exactly 0.0 as an empty field.
     */
    private Direction startDirection = null;
    private Direction endDirection = null;
    protected Menu menu;
    /**
     * Checked first in startRouting; when shouldShowOffer returns true, routing stops there.
     */
    PremiumOfferHelper routeValidator;

    /**
     * Set when a route is shown or the direction form opens, and cleared by deleteRoute.
     */
    protected boolean routeActive = false;
    /**
     * Kilometers, added up in applyRouteResponse; deleteRoute sets it back to 0, so each new route
     * starts counting from zero.
     */
    private double totalDistance = 0;
    /**
     * Only ever appended to in onRouteCalculated and cleared in deleteRoute; showRouteInfo uses
     * its size to tell whether a route is shown.
     */
    private ArrayList<GHResponse> routeResponses = new ArrayList<>();
    /**
     * The one route line drawn by this class. drawRoute replaces it with a new layer, and its
     * points are also used by isNearRoute, onLocationChanged and onSaveInstanceState.
     */
    private PathLayer routePathLayer = null;
    private LocationManager locationManager;
    /**
     * Read from Prefs once in onCreate and used by applyRouteResponse and onLocationChanged;
     * startRouting reads the preference fresh each time instead.
     */
    private boolean turnEnabled = false;
    private TextToSpeech textToSpeech;
    /**
     * In meters. onLocationChanged ignores any fix whose reported accuracy is 40 m or worse, and
     * any fix that has no accuracy at all.
     */
    private final int maxAccuracy = 40;

    /**
     * Becomes true only when onInit reports SUCCESS; until then speak discards its messages.
     */
    private boolean ttsReady = false;

    // Fragments
    private DirectionFragment directionFragment;

    // Graphhopper
    private GraphHopper graphHopper;
    /**
     * Written by the graph-load task and read by the polling thread in generateRoute. It is true
     * from the start of the first load attempt until loading succeeds or the retries run out.
     */
    private boolean hopperLoading;

    // Layouts
    private ProgressBar routeProgressBar;
    protected LinearLayout routeInfoLayout;
    protected ImageView routeDeleteIcon;
    protected OverlayControls overlayControls;
    protected ToolbarSearch mapControls;
    /**
     * Built only when navigation opens or when restored from the Bundle, and set to null by
     * deleteRoute; getInstructions returns it as it is.
     */
    protected MyInstructionList instructionList;
    private TextView distanceText;

    /**
     * The destination after border clamping in requestRoute. centerMapOnTarget moves the map here,
     * and does nothing when either value is 0.
     */
    private double targetLatitude;
    private double targetLongitude;

    /**
     * Acts only when at least one routing response is held, so after deleteRoute, or before the
     * first successful route, it does nothing.
     */
    public void showRouteInfo() {

        if (routeResponses != null && routeResponses.size() > 0) {
            resetToolbarTranslation();
            refreshLayout();
            routeActive = true;
            showRouteInfoViews();
            logState("showRouteInfo");
        }
    }

    /**
     * The finished state of the info bar: the delete icon is shown and the progress bar is hidden.
     */
    protected void showRouteInfoViews() {
        routeInfoLayout.setVisibility(View.VISIBLE);
        routeDeleteIcon.setVisibility(View.VISIBLE);
        routeProgressBar.setVisibility(View.GONE);
    }

    /**
     * The loading state of the same bar, shown by onRouteReady while a query runs; the delete icon
     * stays hidden until showRouteInfoViews is called.
     */
    protected void showRouteLoader() {
        routeDeleteIcon.setVisibility(View.GONE);
        routeInfoLayout.setVisibility(View.VISIBLE);
        routeProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both Direction objects exist before super.onCreate and before any restore, so the
        // setters, the swap and the save paths always have an object to work on.
        startDirection = new Direction();
        endDirection = new Direction();
        super.onCreate(savedInstanceState);

        CircleButtonListener circleButtonListener = new CircleButtonListener();
        mapViews.circleButton.setOnClickListener(circleButtonListener);
        overlayControls = new OverlayControls(mapViews);

        // Initialize text to speech which is used when navigating to a destination
        textToSpeech = new TextToSpeech(this, this);
        turnEnabled = Prefs.isTurnEnabled();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        routeDeleteIcon = findViewById(com.beldario.appid910.R.id.map_routing_delete_icon);
        routeProgressBar = findViewById(com.beldario.appid910.R.id.map_routing_loader);
        routeInfoLayout = findViewById(com.beldario.appid910.R.id.map_routing_info);
        // Tapping anywhere on the info bar removes the route and also resets the search state,
        // because it passes true to deleteRoute.
        routeInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete route on click
                closePopups();
                deleteRoute(true);
            }
        });
        distanceText = findViewById(com.beldario.appid910.R.id.map_routing_size);
        setSupportActionBar(mapViews.toolbar);
        setupDrawer();
        setupActionBar();
        // Must be created before the restore block below, because setStartName and setEndName
        // write directly into this fragment.
        directionFragment = new DirectionFragment();
        routeValidator = new PremiumOfferHelper();

        // Restores the directions, route line, distance and instructions written by
        // onSaveInstanceState. Each key is optional, and a missing key leaves the default in
        // place.
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable("startDirection") != null) {
                startDirection = (Direction) savedInstanceState.getSerializable("startDirection");
                setStartName(startDirection.getName());
            }
            if (savedInstanceState.getSerializable("endDirection") != null) {
                endDirection = (Direction) savedInstanceState.getSerializable("endDirection");
                setEndName(endDirection.getName());
            }
            Log.d("savedInstanceState", "startDirection = " + startDirection);
            Log.d("savedInstanceState", "endDirection = " + endDirection);

            Serializable serializable = savedInstanceState.getSerializable("route_points");

            // A saved route is redrawn without moving the map (centerOnRoute is false), and the
            // info bar shows the restored total instead of a loader.
            if (serializable != null && serializable instanceof ArrayList<?>) {
                ArrayList<MyGeoPoint> myGeoPoints = (ArrayList<MyGeoPoint>) serializable;
                refreshLayout();
                showRouteInfoViews();
                totalDistance = savedInstanceState.getDouble("total_distance");
                showRouteDistance(totalDistance);
                Log.d("Test", "drawRoute");
                drawRoute(myGeoPoints, false);
            }

            Serializable instructionsSerializable = savedInstanceState.getSerializable("instructionList");
            if (instructionsSerializable != null && instructionsSerializable instanceof MyInstructionList) {
                instructionList = (MyInstructionList) instructionsSerializable;
            }
        }
        mapViewManager.initViews();
    }

    /**
     * Does nothing until the options menu has been created and stored in menu, or when the search
     * item is not in it.
     */
    public void setSearchVisible(boolean visibility) {
        if (menu != null) {
            MenuItem searchMenuItem = menu.findItem(com.beldario.appid910.R.id.action_bar_search);
            if (searchMenuItem != null) {
                searchMenuItem.setVisible(visibility);
            }
        }
    }

    /**
     * Can be called from the worker thread through onRouteReady. Route fields are reset on the
     * calling thread, while view and window changes go through runOnUiThread. When resetSearch is
     * true and the route came from search, the search bar, results and markers are also reset and
     * search is shown again.
     */
    @Override
    public void deleteRoute(final boolean resetSearch) {
        Log.d("GetDirectionsActivity", "deleteRoute");
        sendEvent("map", "vector", "delete route");
        routeActive = false;
        totalDistance = 0;
        if (routePathLayer != null) {
            routePathLayer.clearPath();
        }
        routeResponses.clear();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideRouteInfo();
                instructionList = null;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                if (fromSearch && resetSearch) {
                    setupActionBar();
                    setSearchText("");
                    resetSearch();
                    searchResults.clear();
                    removeMarkers();
                    refreshMarkers();
                    fromSearch = false;
                    setSearchVisible(true);
                }

                logState("deleteRoute");
                map.updateMap(true);
            }
        });
    }

    @Override
    public void swapDirections() {
        // Swaps start and end, then persists both under the map-specific keys that
        // loadStartDirection and loadEndDirection read.
        Direction fromTmp = startDirection;
        startDirection = endDirection;
        setStartName(startDirection.getName());
        preferences.saveSerializable(
                "from_direction_saved" + appId, startDirection);

        endDirection = fromTmp;
        setEndName(endDirection.getName());
        preferences.saveSerializable(
                "to_direction_saved" + appId, endDirection);
    }
    /**
     * Uses the same tag that openNavigatorFragment gives the fragment, so it reports whether
     * navigation is on screen.
     */
    private boolean hasNavigatorFragment() {
        return getSupportFragmentManager().findFragmentByTag("navigator_fragment") != null;
    }

    /**
     * distance is in kilometers, as added up in applyRouteResponse, and is passed to
     * NavigatorFragment.newInstance along with the screen color and status bar height. The
     * direction form is popped first. When a navigator is already shown, nothing is added and a
     * toast appears instead.
     */
    public void openNavigatorFragment(double distance) {
        LogUtils.debug("GetDirectionsActivity", "openNavigatorFragment");
        closeDirectionFragment();
        if (!hasNavigatorFragment()) {
            LogUtils.debug("GetDirectionsActivity", "add NavigatorFragment");
            NavigatorFragment navigatorFragment = NavigatorFragment.newInstance(distance, screenColor, mapViewManager.getStatusBarHeight());
            if (isDrawerOpen()) {
                closeDrawer();
            }
            mapViewManager.closeSearch(true);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(com.beldario.appid910.R.id.map_frame_container, navigatorFragment, "navigator_fragment");
            transaction.addToBackStack(null);
            // This can run from onPostExecute after the state has been saved.
            // commitAllowingStateLoss does not throw in that case. The back stack entry lets
            // closeNavigatorFragment and closeDirectionFragment remove the fragment with popBackStack.
            transaction.commitAllowingStateLoss();
        } else{
            Toast.makeText(this, "Error to open navigation", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the form only when it is not already added and checkOfflineLimit allows it, given the
     * premium message and 1. loadHistory is passed to the fragment, and routeActive becomes true
     * even before a route exists.
     */
    @Override
    public void openDirectionFragment(final boolean loadHistory) {
        Log.d("GetDirectionsActivity", "openDirectionFragment 1");

        firebase.logEvent("openDirectionFragment", new Bundle());
        String errorMessage = getString(com.beldario.appid910.R.string.buy_premium_to_trace_route_offline);
        if (!directionFragment.isAdded() && checkOfflineLimit(errorMessage, 1)) {
            Log.d("GetDirectionsActivity", "openDirectionFragment 2");
            if (isDrawerOpen()) {
                closeDrawer();
            }
            closePopups();
            mapViewManager.closeSearch(true);
            directionFragment.setLoadHistory(loadHistory);
            routeActive = true;
            directionFragment.setBackgroundColor(screenColor);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(com.beldario.appid910.R.id.map_frame_container, directionFragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean areMapFilesValid() {
        return mapFileManager.checkIsMapFilesValid();
    }

    /**
     * Goes through Double.toString so that BigDecimal rounds the printed decimal rather than the
     * exact binary value. HALF_UP at scale 4 turns 48.85884 into 48.8588 and 2.00005 into 2.0001,
     * and the result is then narrowed to float.
     */
    private float roundToScale(final double number, int scale) {
        BigDecimal decimalNumber = new BigDecimal(Double.toString(number))
                .setScale(scale, BigDecimal.ROUND_HALF_UP);

        return decimalNumber.floatValue();
    }

    /**
     * Reads the start saved under from_direction_saved plus appId, and does nothing when no value
     * is stored. A start marked as my position is resolved again from the current location instead
     * of reusing the stored coordinates.
     */
    @Override
    public void loadStartDirection() {
        Object fromObject = preferences.loadSerializable(
                "from_direction_saved" + appId, Direction.class);
        Log.d("GetDirectionsActivity", "fromObject: " + fromObject);
        if (fromObject == null) {
            return;
        }

        startDirection = (Direction) fromObject;

        if (startDirection.isMyPosition()) {
            useMyLocation(true);
        } else {
            setStartName(startDirection.getName());
        }
    }

    /**
     * A null or empty name changes nothing. Otherwise the name is set on startDirection and
     * written into the form fragment as both the stored and the shown "from" text.
     */
    private void setStartName(String name) {
        if (name != null && !name.equals("")) {
            startDirection.setName(name);
            directionFragment.storeFromText(name);
            directionFragment.setFromText(name);
        }
    }

    /**
     * Unlike setStartName, an empty name still updates the form: it shows the end coordinates
     * rounded to 4 places, such as "41.3851, 2.1734", without writing that text into endDirection.
     */
    private void setEndName(String name) {
        if (name != null && !name.equals("")) {
            endDirection.setName(name);
            directionFragment.storeToText(name);
            directionFragment.setToText(name);
        } else {
            name = String.format("%s, %s", roundToScale(endDirection.getLatitude(), 4), roundToScale(endDirection.getLongitude(), 4));
            directionFragment.storeToText(name);
            directionFragment.setToText(name);
        }
    }

    /**
     * Works like loadStartDirection, but for the end point and its own key.
     */
    @Override
    public void loadEndDirection() {
        Object toObject = preferences.loadSerializable(
                "to_direction_saved" + appId, Direction.class);
        Log.d("GetDirectionsActivity", "toObject: " + toObject);
        if (toObject == null) {
            return;
        }

        endDirection = (Direction) toObject;

        if (endDirection.isMyPosition()) {
            useMyLocation(false);
        } else {
            setEndName(endDirection.getName());
        }
    }

    public void hideRouteInfo() {
        if (routeInfoLayout != null) {
            routeInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * currentDistance is in kilometers. With miles turned on it is divided by 1.60934, so 12.345
     * km prints as 7.67 with the mile label, using the default locale's number format.
     */
    public void showRouteDistance(double currentDistance) {
        if (distanceText != null) {
            if (Prefs.isMiles()) {
                distanceText.setText(String.format(Locale.getDefault(), "%.2f %s", currentDistance / 1.60934, getString(com.beldario.appid910.R.string.mile)));
            } else {
                distanceText.setText(String.format(Locale.getDefault(), "%.2f %s", currentDistance, getString(com.beldario.appid910.R.string.km_abbr)));
            }
        }
    }

    /**
     * Pops the top back stack entry, which is whichever fragment transaction was added last.
     */
    @Override
    public void closeDirectionFragment() {
        LogUtils.debug("GetDirectionsActivity", "closeDirectionFragment");
        LogUtils.debug("MainView", "closeDirectionFragment");
        mapViewManager.setOverlayShown(false);
        fragmentManager.popBackStack();
    }

    /**
     * Does the same single pop as closeDirectionFragment, and also hides the route info bar.
     */
    @Override
    public void closeNavigatorFragment() {
        hideRouteInfo();
        LogUtils.debug("MainView", "closeNavigatorFragment");
        mapViewManager.setOverlayShown(false);
        fragmentManager.popBackStack();
    }

    /**
     * Returns true when routing did not start because the premium offer was shown or a point is
     * missing. Returns false once generateRoute has been started. A point chosen from a favorite
     * that had no coordinate extras arrives here as 0 and is rejected.
     */
    @Override
    public boolean startRouting() {
        if (routeValidator.shouldShowOffer(this, preferences, langHelper)) {
            return true;
        }

        // Check for input
        if (startDirection.getLatitude() == 0.0 || startDirection.getLongitude() == 0.0) {
            mapViewManager.showError("\"" + getString(com.beldario.appid910.R.string.routing_from) + "\" - " + getString(com.beldario.appid910.R.string.field_is_required));
            return true;
        } else if (endDirection.getLatitude() == 0.0 || endDirection.getLongitude() == 0.0) {
            mapViewManager.showError("\"" + getString(com.beldario.appid910.R.string.routing_to) + "\" - " + getString(com.beldario.appid910.R.string.field_is_required));
            return true;
        }

        // closeNavigatorFragment pops the back stack, which closes the direction form before the
        // route is computed.
        if (Prefs.isTurnEnabled()) {
            closeNavigatorFragment();
        }

        Intent intent = new Intent();
        intent.putExtra("startLat", startDirection.getLatitude());
        intent.putExtra("startLng", startDirection.getLongitude());
        intent.putExtra("endLat", endDirection.getLatitude());
        intent.putExtra("endLng", endDirection.getLongitude());

        intent.putExtra("startName", startDirection.getName());
        intent.putExtra("endName", endDirection.getName());

        // Set the routing type to navigate to
        String currentRoutingType = null;
        // Any setting other than foot routes by car.
        if (!Prefs.isRouteTypeFoot()) {
            Log.d("DirectionsActivity", "car");
            currentRoutingType = "car";
            sendEvent("routing", "generate", "car");
        } else {
            Log.d("DirectionsActivity", "foot");
            currentRoutingType = "foot";
            sendEvent("routing", "generate", "foot");
        }
        intent.putExtra("routingType", currentRoutingType);

        // This will add the route to the map
        generateRoute(currentRoutingType, startDirection.getLatitude(), startDirection.getLongitude(),
                endDirection.getLatitude(), endDirection.getLongitude(), true);
        return false;
    }
    /**
     * Starts the graph load, then starts a worker thread that waits for it and calls onRouteReady
     * off the UI thread. centerOnRoute is passed through unchanged to drawRoute.
     */
    public void generateRoute(final String vehicle, final double fromLatitude,
                                 final double fromLongitude, final double toLatitude, final double toLongitude,
                                 final boolean centerOnRoute) {
        firebase.logEvent("route_generate", new Bundle());
        LogUtils.debug("GetDirectionsActivity", "generateRoute for " + vehicle);
        loadGraph(vehicle);

        new Thread() {
            // Increases by one for each second slept.
            int secondsWaited = 0;
            @Override
            public void run() {
                // Polls once a second for at least about 7 seconds, and on while a graph load is
                // still running. After that it routes anyway, and a null hopper ends in the
                // "route not found" path.
                while (!isHopperReady() && (secondsWaited < 7 || hopperLoading)) {
                    try {
                        Log.d("GetDirectionsActivity", "x= " + secondsWaited);
                        sleep(1000);
                        secondsWaited++;
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }

                // For a load that finishes in 3 s, the loop exits after about 3 checks; for one
                // still running at 10 s, it keeps waiting because hopperLoading is true.
                // hopperLoading is only set once the load task starts running, and the 7-second
                // minimum covers a task that has not started yet.
                onRouteReady(fromLatitude, fromLongitude, toLatitude, toLongitude, vehicle, centerOnRoute);
            }

        }.start();
    }

    /**
     * Runs on the worker thread from generateRoute. deleteRoute(false) clears the previous route and
     * sets totalDistance to 0 before the new distance is added. The search state is left alone.
     */
    public void onRouteReady(final double fromLatitude, final double fromLongitude,
                                final double toLatitude, final double toLongitude, final String vehicle, final boolean centerOnRoute) {
        firebase.logEvent("route_ready", new Bundle());
        deleteRoute(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRouteLoader();
                refreshLayout();
            }
        });

        requestRoute(fromLatitude, fromLongitude, toLatitude, toLongitude, vehicle, centerOnRoute);
    }

    /**
     * Handles each endpoint separately. An endpoint outside the map borders is replaced by the
     * saved map center, and adjusted makes calculatePath show a warning toast. With no saved
     * center both values are 0, and calculatePath then returns no route.
     */
    public void requestRoute(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude,
                                    String vehicle, boolean centerOnRoute) {
        boolean adjusted = false;

        // Points outside the map fall back to the saved map center
        if (!bindingModule.isInsideBorders(fromLatitude, fromLongitude)) {
            fromLatitude = getCenterLatitude();
            fromLongitude = getCenterLongitude();
            adjusted = true;
        }

        if (!bindingModule.isInsideBorders(toLatitude, toLongitude)) {
            toLatitude = getCenterLatitude();
            toLongitude = getCenterLongitude();
            adjusted = true;
        }

        // Stored after clamping, so the map centers on the point that was actually routed to.
        targetLatitude = toLatitude;
        targetLongitude = toLongitude;

        calculatePath(fromLatitude, fromLongitude, toLatitude, toLongitude, adjusted, vehicle, centerOnRoute);
    }

    private void calculatePath(final double fromLatitude, final double fromLongitude,
                                  final double toLatitude, final double toLongitude, final boolean adjusted, final String vehicle, final boolean centerOnRoute) {
        Log.d("GetDirectionsActivity", "calculating path ..." + fromLatitude + ", " + fromLongitude
                + "," + toLatitude + "," + toLongitude + ", type = " + vehicle);
        sendEvent("map", "vector", "start calc route");
        firebase.logEvent("route_start_calculate", new Bundle());
        // Runs on THREAD_POOL_EXECUTOR rather than the default serial executor. The result is
        // handled in onPostExecute on the UI thread.
        new AsyncTask<Void, Void, GHResponse>() {

            // 0 means no exception was thrown: either the start had a zero coordinate or
            // graphHopper.route returned a response. 1 marks an IllegalStateException, and 2 marks
            // any other runtime exception, including the NullPointerException thrown when
            // graphHopper is null.
            int errorCode = 0;

            @Override
            protected GHResponse doInBackground(Void... params) {
                // A zero start coordinate skips the query and returns null, which ends as "route
                // not found".
                if (fromLatitude != 0 && fromLongitude != 0) {
                    try {
                        GHRequest request = new GHRequest(fromLatitude, fromLongitude, toLatitude, toLongitude).
                                setVehicle(vehicle).
                                setAlgorithm("astarbi");
                        request.getHints().put("instructions", "true");
                        return graphHopper.route(request);
                    } catch (IllegalStateException e) {
                        // This handler must come before the RuntimeException one because
                        // IllegalStateException is a subclass of it; in the other order the code
                        // would not compile.
                        errorCode = 1;
                        return null;
                    } catch (NullPointerException e) {
                        errorCode = 2;
                        return null;
                    } catch (RuntimeException e) {
                        errorCode = 2;
                        return null;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(GHResponse response) {
                Log.d("GetDirectionsActivity", "onPostExecute");
                if (adjusted) {
                    Toast.makeText(DirectionsActivity.this, getString(com.beldario.appid910.R.string.location_outside_the_map),
                            Toast.LENGTH_LONG).show();
                }

                // The graph is closed after every query, whether it succeeded or failed, so the
                // next generateRoute always loads it again through loadGraph.
                clearGraphHopper();
                // Every failure clears the route with deleteRoute(false). Only errorCode 1 shows
                // the update-map message; all other failures show route not found.
                if (response == null || response.hasErrors()) {
                    sendEvent("map", "vector", "end calc route with error");

                    if (errorCode == 1) {
                        Toast.makeText(DirectionsActivity.this, getString(com.beldario.appid910.R.string.update_your_map),
                                Toast.LENGTH_SHORT).show();
                        deleteRoute(false);
                    } else if (errorCode == 2) {
                        Toast.makeText(DirectionsActivity.this,
                                getString(com.beldario.appid910.R.string.routing_route_not_found), Toast.LENGTH_SHORT)
                                .show();
                        deleteRoute(false);
                    } else {
                        Toast.makeText(DirectionsActivity.this,
                                getString(com.beldario.appid910.R.string.routing_route_not_found), Toast.LENGTH_SHORT)
                                .show();
                        deleteRoute(false);
                    }
                } else {
                    onRouteCalculated(response, centerOnRoute);
                    refreshLayout();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Runs on the UI thread from onPostExecute, after the graph has already been closed.
     */
    private void onRouteCalculated(GHResponse response, boolean centerOnRoute){
        LogUtils.debug("GetDirectionsActivity", "calc success");
        sendEvent("activation", "get directions", "load");
        firebase.logEvent("route_end_calculate", new Bundle());
        sendEvent("map", "vector", "end calc route success");
        // The response is appended, so routeResponses.size() > 0 marks a shown route in
        // showRouteInfo.
        routeResponses.add(response);
        showRouteInfoViews();
        logState("showRoute");
        collapsePanels();
        applyRouteResponse(response, centerOnRoute);
        onRouteShown();
    }

    private void applyRouteResponse(GHResponse response, boolean centerOnRoute) {
        if (!response.hasErrors()) {
            PathWrapper path = response.getBest();

            drawRoute(convertPointList(path.getPoints()), centerOnRoute);

            // path.getDistance() is in meters; dividing by 100 and then by 10 gives kilometers, so
            // 12345 m becomes 12.345, which is added to the running total.
            totalDistance = path.getDistance() / 100.0 / 10.0 + totalDistance;
            // Navigation opens only when the turn setting read at onCreate is on, a current
            // location is known, and that location is inside the map borders. Otherwise the
            // distance is just shown in the info bar.
            if(turnEnabled && currentLocation != null && bindingModule.isInsideBorders(currentLocation.getLatitude(), currentLocation.getLongitude())) {
                // Kept so that getInstructions and onSaveInstanceState can provide the turn list
                // later.
                instructionList = new MyInstructionList(path.getInstructions(), null);
                openNavigatorFragment(totalDistance);
            } else {
                showRouteDistance(totalDistance);
            }

            // The screen stays on while a route is shown. deleteRoute clears this flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            Log.d("DirectionsActivity", "calc error:" + response.getErrors());
        }
    }

    @Override
    public InstructionList getInstructions() {
        return instructionList;
    }

    @Override
    public Location getLastLocation() {
        return currentLocation;
    }

    /**
     * Returns early on null, which convertPointList returns for an empty point list, and the
     * previous line then stays in place. Otherwise the old layer is removed from the map before a
     * new one is built, so at most one route layer from this class is on the map.
     */
    private void drawRoute(ArrayList<MyGeoPoint> pointList, boolean centerOnRoute) {
        Log.d("DirectionsActivity", "draw calc");
        if (pointList == null) {
            return;
        }
        if (routePathLayer != null) {
            map.layers().remove(routePathLayer);
        }
        // A fixed color with stroke width 6; points are added before the layer is attached to the
        // map below.
        routePathLayer = new PathLayer(map, Color.parseColor("#ff7f50"), 6);

        for (int i = 0; i < pointList.size(); i++) {
            GeoPoint geoPoint = new GeoPoint(pointList.get(i).getLatitude(), pointList.get(i)
                    .getLongitude());
            routePathLayer.addPoint(geoPoint);
        }

        // Centers on the destination stored by requestRoute, not on the route as a whole.
        if (centerOnRoute) {
            centerMapOnTarget();
        }

        map.layers().add(routePathLayer);
        map.updateMap(true);
    }

    /**
     * Reuses the current MapPosition, so only the center changes and the rest of the view is kept.
     */
    private void centerMapOnTarget() {
        if (map != null && targetLatitude != 0 && targetLongitude != 0) {
            MapPosition position = map.getMapPosition();

            position.setPosition(targetLatitude, targetLongitude);
            map.setMapPosition(position);
        }
    }

    /**
     * Sets the field to null even when close was skipped, so isHopperReady stays false until
     * loadGraph assigns a new instance.
     */
    private void clearGraphHopper() {
        Log.d("DirectionsActivity", "Clear hopper");

        if (graphHopper != null) {
            graphHopper.close();
        }

        graphHopper = null;
        System.gc();
    }

    /**
     * Being ready only requires that an instance exists and that no load is running.
     */
    private boolean isHopperReady() {
        if (graphHopper != null && !hopperLoading) {
            return true;
        }
        Log.d("DirectionsActivity",
                "Prepare finished but hopper not ready. This happens when there was an error while loading the files");
        return false;
    }

    /**
     * Counts attempts in the current load cycle; it is reset to 0 after a success or after the
     * third failed attempt.
     */
    int loadAttempts = 0;

    /**
     * Each attempt builds a new mobile GraphHopper and loads the graph folder, and a failure
     * starts another attempt. If attempts 1 and 2 fail, each retries (1 < 3, 2 < 3); if attempt 3
     * fails, the count is 3, the counter and hopperLoading are reset, and the polling loop in
     * generateRoute stops waiting. hopperLoading stays true between retries because the retry
     * returns before clearing it.
     */
    private void loadGraph(final String vehicle) {
        GHAsyncTask<Void, Void, Path> graphLoadTask = new GHAsyncTask<Void, Void, Path>() {
            @Override
            protected Path saveDoInBackground(Void... v) throws Exception {
                loadAttempts++;
                hopperLoading = true;
                graphHopper = new GraphHopper().forMobile();
                // For apps that V4Helper flags, contraction hierarchies are turned off before the
                // graph is loaded.
                if (V4Helper.isMapMustV4(appId)){
                    graphHopper.setCHEnabled(false);
                }

                File mapsFolder = new File(helper.getMobotexFolder());
                File file = new File(mapsFolder, getOfflineMapName());


                // The graph is read from the map file's path with "-gh" appended unless it already
                // ends that way, so ".../region.map" becomes ".../region.map-gh".
                String graphFolder = file.getAbsolutePath();
                if (!graphFolder.endsWith("-gh"))
                    graphFolder += "-gh";
                Log.d("GetDirectionsActivity", "Path: " + graphFolder);
                graphHopper.load(graphFolder);
                return null;
            }

            @Override
            protected void onPostExecute(Path o) {
                if (hasError()) {
                    Log.d("DirectionsActivity", "An error happend while creating graph: " + getErrorMessage());
                    if (loadAttempts < 3) {
                        loadGraph(vehicle);
                        return;
                    }
                } else {
                    Log.d("DirectionsActivity", "Finished loading graph.");
                }
                loadAttempts = 0;
                hopperLoading = false;
            }
        };
        graphLoadTask.execute();
    }

    /**
     * Without storage permission it only requests the permission with code 544. Otherwise it
     * closes the form and search, hides the route bar, and opens the restricted catalog to pick
     * the start or end point. Map following is turned on only when picking the start.
     */
    @Override
    public void searchOnMap(boolean isStart) {
        if (!hasStoragePermission())  {
            checkPermission(544);
        } else {
            directionFragment.hideDrawer();
            closeDirectionFragment();
            mapViewManager.clearPolyline();
            mapViewManager.resetSelection();
            mapViewManager.closeSearch(true);
            //hide route info
            hideRouteInfo();
            refreshLayout();
            overlayControls.setControlsShown(true);
            mapControls.setKeepText(true);
            mapControls.setSearchOpen(true);
            mapViewManager.setPickForStart(isStart);
            showCatalog(true);
            if (!isStart) {
                overlayControls.setFollowing(false);
            } else {
                overlayControls.setFollowing(true);
            }
        }
    }

    /**
     * restricted is passed unchanged to mapViewManager.showCatalog after any open search is
     * closed.
     */
    public void showCatalog(boolean restricted) {
        firebase.logEvent("showCatalog", new Bundle());
        mapViewManager.closeSearch(true);
        mapViewManager.showCatalog(restricted);
    }

    /**
     * Sets the start to the current location and marks it as my position, so loadStartDirection
     * resolves it again later. Outside the map, as judged by MapHelper, it falls back to the saved
     * center and shows a warning. The name is the rounded pair, so 40.416775, -3.70379 gives
     * "40.4168, -3.7038"; it is saved and shown in the form.
     */
    private void setFromToMyLocation() {
        Log.d("GetDirectionsActivity", "setMyLocationToFrom");
        if (!isLocationAvailable()) {
            return;
        }
        if (currentLocation != null) {
            startDirection.setMyPosition(true);
            if (!MapHelper.isPointInMap(currentLocation.getLatitude(), currentLocation.getLongitude())) {
                startDirection.setLatitude(getCenterLatitude());
                startDirection.setLongitude(getCenterLongitude());
                Toast.makeText(DirectionsActivity.this,
                        getString(com.beldario.appid910.R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
            } else {
                startDirection.setLatitude(currentLocation.getLatitude());
                startDirection.setLongitude(currentLocation.getLongitude());
            }

            String name =
                    String.format("%s, %s", roundToScale(startDirection.getLatitude(), 4), roundToScale(startDirection.getLongitude(), 4));

            Log.d("GetDirectionsActivity", "name = " + name);
            startDirection.setName(name);
            preferences.saveSerializable(
                    "from_direction_saved" + appId, startDirection);

            directionFragment.storeFromText(name);
            directionFragment.setFromText(name);
        } else {
            sendEvent("routing", "start point", "my location not found");
            Toast.makeText(DirectionsActivity.this,
                    getString(com.beldario.appid910.R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works like setFromToMyLocation, but for the end point and its to_direction_saved key.
     */
    private void setToMyLocation() {
        if (!isLocationAvailable()) {
            return;
        }
        if (currentLocation != null) {
            endDirection.setMyPosition(true);
            if (!MapHelper.isPointInMap(currentLocation.getLatitude(), currentLocation.getLongitude())) {
                endDirection.setLatitude(getCenterLatitude());
                endDirection.setLongitude(getCenterLongitude());
                Toast.makeText(DirectionsActivity.this,
                        getString(com.beldario.appid910.R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
            } else {
                endDirection.setLatitude(currentLocation.getLatitude());
                endDirection.setLongitude(currentLocation.getLongitude());
            }

            String name = String.format("%s, %s", roundToScale(endDirection.getLatitude(), 4), roundToScale(endDirection.getLongitude(), 4));
            endDirection.setName(name);
            preferences.saveSerializable(
                    "to_direction_saved" + appId, endDirection);

            directionFragment.storeToText(name);
            directionFragment.setToText(name);
        } else {
            sendEvent("routing", "end point", "my location not found");
            Toast.makeText(DirectionsActivity.this,
                    getString(com.beldario.appid910.R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by loadStartDirection and loadEndDirection for points saved as my position.
     */
    @Override
    public void useMyLocation(boolean isStart) {
        if (isStart) {
            setFromToMyLocation();
        } else {
            setToMyLocation();
        }
    }

    /**
     * Opens the favorites list with request code 464 for the start and 741 for the end;
     * onActivityResult tells the two apart by these codes.
     */
    @Override
    public void pickFavorite(boolean isStart) {
        if (isStart) {
            sendEvent("routing", "start point", "favorite");
            Intent intent = new Intent(DirectionsActivity.this, FavoriteListActivity.class);
            startActivityForResult(intent, 464);
        } else {
            sendEvent("routing", "end point", "favorite");
            Intent intent = new Intent(DirectionsActivity.this, FavoriteListActivity.class);
            startActivityForResult(intent, 741);
        }
    }

    /**
     * Reads the map center stored as text under latitude_center. An empty string gives 0, which
     * later code treats as no point. Text that is not a number makes Double.valueOf throw
     * NumberFormatException.
     */
    public double getCenterLatitude() {
        double latitude = 0;

        String centerLatitudeString = preferences.loadStringPreferences("latitude_center");
        Log.d(logTag, "centerLatitudeString= " + centerLatitudeString);

        if (!centerLatitudeString.equals("")) {
            latitude = Double.valueOf(centerLatitudeString);
        }

        return latitude;
    }

    /**
     * Works like getCenterLatitude, but reads longitude_center.
     */
    public double getCenterLongitude() {
        double longitude = 0;

        String centerLongitudeString = preferences.loadStringPreferences("longitude_center");
        Log.d(logTag, "centerLongitudeString= " + centerLongitudeString);

        if (!centerLongitudeString.equals("")) {
            longitude = Double.valueOf(centerLongitudeString);
        }

        return longitude;
    }

    /**
     * Animates the toolbar back to its resting position over 200 ms, and only when it has been
     * moved.
     */
    public void resetToolbarTranslation() {
        if (mapViews.toolbar.getTranslationY() != 0f) {
            mapViews.toolbar.animate().translationY(0).setDuration(200);
        }
    }

    /**
     * Handles only RESULT_OK results for the two favorite codes. Each sets the chosen point and
     * reopens the form without loading history.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("GetDirectionsActivity", "onActivityResult");
        if (requestCode == 464 && resultCode == RESULT_OK) {
            // Missing extras default to 0, which startRouting later rejects as an empty field.
            setStartLocation(data.getDoubleExtra("latitude", 0d),
                    data.getDoubleExtra("longitude", 0d), data.getStringExtra("name"));
            openDirectionFragment(false);
        }

        if (requestCode == 741 && resultCode == RESULT_OK) {
            setEndLocation(data.getDoubleExtra("latitude", 0d),
                    data.getDoubleExtra("longitude", 0d), data.getStringExtra("name"));
            openDirectionFragment(false);
        }
    }

    /**
     * Clears the my position flag so a later loadStartDirection keeps these coordinates. An empty
     * name is replaced by the rounded coordinates, then written into the fragment and saved.
     */
    public void setStartLocation(double latitude, double longitude, String name) {

        startDirection.setLatitude(latitude);

        startDirection.setLongitude(longitude);
        startDirection.setMyPosition(false);

        if (name == null || name.isEmpty()) {
            name =
                    String.format("%s, %s", roundToScale(startDirection.getLatitude(), 4), roundToScale(startDirection.getLongitude(), 4));
        }

        startDirection.setName(name);
        setStartName(name);
        preferences.saveSerializable(
                "from_direction_saved" + appId, startDirection);
    }

    /**
     * Works like setStartLocation, but for the end point and to_direction_saved.
     */
    @Override
    public void setEndLocation(double latitude, double longitude, String name) {
        endDirection.setLatitude(latitude);
        endDirection.setLongitude(longitude);
        endDirection.setMyPosition(false);

        if (name == null || name.isEmpty()) {
            name =String.format("%s, %s", roundToScale(endDirection.getLatitude(),
                    4), roundToScale(endDirection.getLongitude(), 4));

        }

        endDirection.setName(name);
        setEndName(name);
        preferences.saveSerializable(
                "to_direction_saved" + appId, endDirection);
    }

    /**
     * Sets the menu icon only when the action bar and its themed context exist.
     */
    @Override
    public void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null && actionBar.getThemedContext() != null) {
            actionBar.setHomeAsUpIndicator(com.beldario.appid910.R.drawable.ic_menu_white_24dp);
        }


    }

    /**
     * An open direction form is popped before saving, and only a flag is recorded for it. Route
     * points are saved only when a non-empty line is drawn, together with the total distance, so
     * onCreate can redraw both.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (directionFragment.isAdded()) {
            outState.putBoolean("is_direction_added", true);
            closeDirectionFragment();
        }

        outState.putSerializable("endDirection", endDirection);
        outState.putSerializable("startDirection", startDirection);

        if (routePathLayer != null && routePathLayer.getPoints().size() > 0) {
            outState.putSerializable("route_points", convertGeoPoints(routePathLayer.getPoints()));
            outState.putDouble("total_distance", totalDistance);
        }

        if (instructionList != null) {
            outState.putSerializable("instructionList", instructionList);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Copies GraphHopper's points into serializable MyGeoPoint objects. A null or empty list gives
     * null, which drawRoute ignores.
     */
    private ArrayList<MyGeoPoint> convertPointList(PointList points) {
        if (points == null || points.getSize() == 0) {
            return null;
        }

        ArrayList<MyGeoPoint> myGeoPointsList = new ArrayList<MyGeoPoint>();

        for (int i = 0; i < points.getSize(); i++) {
            myGeoPointsList.add(new MyGeoPoint(points.getLatitude(i), points.getLongitude(i)));
        }

        return myGeoPointsList;
    }

    /**
     * Back first closes the direction form, then ends navigation and deletes the route. Only when
     * neither is shown does it fall through to the default behavior.
     */
    @Override
    public void onBackPressed() {
        if (directionFragment != null && directionFragment.isAdded()) {
            closeDirectionFragment();
        } else if (hasNavigatorFragment()) {
            deleteRoute(false);
            closeNavigatorFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Performs the same conversion on the drawn layer's points so they can be saved in the Bundle.
     */
    private ArrayList<MyGeoPoint> convertGeoPoints(List<GeoPoint> points) {
        if (points == null || points.size() == 0) {
            return null;
        }

        ArrayList<MyGeoPoint> myGeoPointsList = new ArrayList<MyGeoPoint>();

        for (int i = 0; i < points.size(); i++) {
            myGeoPointsList.add(new MyGeoPoint(points.get(i).getLatitude(), points.get(i).getLongitude()));
        }

        return myGeoPointsList;
    }

    /**
     * Handles only the circle button: it shows the form's drawer when the form is open, and
     * otherwise opens the form with history loading.
     */
    private class CircleButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
            case com.beldario.appid910.R.id.open_gl_circle:
                if(directionFragment.isAdded()){
                    directionFragment.showDrawer();
                } else {
                    openDirectionFragment(true);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Fixes with no accuracy, or with accuracy of 40 m or worse, are dropped and do not update
     * currentLocation. Accepted fixes are passed to the navigator and recenter the map only while
     * navigation is shown and a route line with points exists.
     */
    @Override
    public void onLocationChanged(Location location) {
        LogUtils.debug("GetDirectionsActivity", "onLocationChanged: " + location.getAccuracy());
        if(location.hasAccuracy() && location.getAccuracy() < maxAccuracy) {
            updateMyLocation(location);
            currentLocation = location;

            LogUtils.debug("GetDirectionsActivity", "onLocationChanged isNavigatorAdded: " + hasNavigatorFragment());
            LogUtils.debug("GetDirectionsActivity", "onLocationChanged pathLayer: " + routePathLayer);
            if(turnEnabled && routePathLayer != null
                    && routePathLayer.getPoints().size() > 0
                    && hasNavigatorFragment()) {
                LogUtils.debug("GetDirectionsActivity", "onLocationChanged showInstructions");
                NavigatorFragment navigatorFragment = (NavigatorFragment) getSupportFragmentManager().findFragmentByTag("navigator_fragment");
                navigatorFragment.updateLocation(location);
                centerOnLocation();
            }
        }
    }

    private void requestLocationUpdates() {
        // Without fine or coarse location permission, no updates are registered and currentLocation
        // is not seeded.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.debug("Test", "Return");
            return;
        }

        LogUtils.debug("Test", "currentLocation: " + currentLocation);
        // Seeds currentLocation from the last known GPS fix, then from the network fix if that is
        // still null.
        if (currentLocation == null) {
            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            LogUtils.debug("Test", "Last location from GPS: " + currentLocation);
            updateMyLocation(currentLocation);
        }
        if (currentLocation == null) {
            currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            LogUtils.debug("Test", "Last location from Network: " + currentLocation);
            updateMyLocation(currentLocation);
        }
        // Existing registrations are removed before registering again. Only enabled GPS and
        // network providers then get updates, limited to at most one every 1000 ms and 5 m.
        locationManager.removeUpdates(this);
        for (String provider: locationManager.getProviders(true)) {
            if(LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)){
                LogUtils.debug("Test", "requestLocationUpdates: " + provider);
                locationManager.requestLocationUpdates(provider, 1000, 5, this);
            }
        }
    }

    /**
     * QUEUE_FLUSH drops anything still being spoken. The overload used from API 21 takes a Bundle
     * and an utterance id, and both are null here.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void speak(String message) {
        if(!ttsReady) {
            Log.e("GetDirectionsActivity", "TTS isn't init!");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Scans every route point in order and returns true as soon as one lies within 100 m of the
     * location, or false when there is no route. Only the stored points are measured, not the
     * segments between them, so a fix 80 m from a point counts as near.
     */
    @Override
    public boolean isNearRoute(Location location) {
        if (routePathLayer != null && routePathLayer.getPoints() != null) {
            for (GeoPoint p: routePathLayer.getPoints()) {
                Location pointLocation = new Location("");
                pointLocation.setLatitude(p.getLatitude());
                pointLocation.setLongitude(p.getLongitude());
                if(pointLocation.distanceTo(location) < 100) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onDrawerHidden() {

    }

    @Override
    public void onInit(int status) {
        if(status == TextToSpeech.SUCCESS) {
            ttsReady = true;
        }
    }

    /**
     * Location updates run only while the activity is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        locationManager.removeUpdates(this);
    }

    /**
     * Registers for location updates again, and turns keep-screen-on back on when navigation is
     * shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        requestLocationUpdates();
        if (hasNavigatorFragment()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Releases the TextToSpeech engine created in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        textToSpeech.shutdown();
    }
}
