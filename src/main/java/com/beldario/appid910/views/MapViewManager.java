/*
 * Adds behaviour to the map screen's views, which are held by a MapViewHolder, on behalf of the
 * given activity. init colours and resets the views; initMap adds the MapView to the holder's
 * backgroundView and wires the round buttons. After that, every map action finds the view again
 * through getMapView instead of keeping a reference. Screens over the map are added as fragments
 * with a back-stack entry, and pickForStart is the one piece of state passed into the catalog.
 * Calls that reach the map, such as isReady, the zoom buttons and clearPolyline, need initMap to
 * have run first.
 */
package com.beldario.appid910.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.beldario.appid910.R;
import com.beldario.appid910.activities.BaseActivity;
import com.beldario.appid910.expansion.OverlayControls;
import com.beldario.appid910.fragment.CatalogFragment;
import com.beldario.appid910.fragment.ProFragment;
import com.beldario.appid910.helper.FirebaseUtil;
import com.beldario.appid910.holder.MapViewHolder;

import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.tile.TileLayer;
import org.oscim.map.Map;
import org.oscim.map.Viewport;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the map screen's own views: the map view and its round buttons (zoom, my position,
 * compass, 3D), the download toolbar, the search results and the screens opened over the map in
 * map_frame_container (the premium screen and the catalog).
 */
public class MapViewManager {

    private final Activity activity;
    private final MapViewHolder views;
    /**
     * The map screen's colour (BackgroundColorProvider.getColor()).
     */
    private final int color;
    /**
     * Built from the same holder and used to show or hide the map buttons as a group.
     */
    private final OverlayControls controls;
    /**
     * Which route field a place picked in the catalog fills (true: start), see setPickForStart.
     */
    private boolean pickForStart = false;

    public MapViewManager(Activity activity, MapViewHolder views, int color) {
        this.activity = activity;
        this.views = views;
        this.color = color;
        this.controls = new OverlayControls(views);
    }

    /**
     * Colours the toolbar and the round buttons and hides what only a search or a selection shows.
     */
    public void init() {
        views.toolbar.setBackgroundColor(color);
        // All six round buttons get the screen colour in place of their white default.
        BigCircleView[] circles = {views.plusButton, views.minusButton, views.circleButton,
                views.myPositionButton, views.compassButton, views.tiltButton};
        for (BigCircleView circle : circles) {
            circle.setCircleColor(color);
        }
        // Passes false, so init never touches the keyboard.
        closeSearch(false);
        resetSelection();
        views.relationsBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSelection();
            }
        });
    }

    /**
     * Creates the map view in open_gl_map_container and wires the zoom, my position, compass and
     * 3D buttons to it.
     */
    public void initMap() {
        // The map view fills its container; the container may hold other children, which is why
        // getMapView searches by type.
        views.backgroundView.addView(new MapView(activity), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        views.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(1);
            }
        });
        views.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(-1);
            }
        });
        views.myPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Centring works only when the host is the activities package's BaseActivity;
                // otherwise the tap does nothing.
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).centerOnLocation();
                }
            }
        });
        views.compassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns the map back to north up.
                Map map = getMapView().map();
                MapPosition position = map.getMapPosition();
                position.setBearing(0);
                map.setMapPosition(position);
                // true asks the map to redraw with the new position at once.
                map.updateMap(true);
            }
        });
        views.tiltButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between the flat map and the fully tilted (3D) one.
                Map map = getMapView().map();
                MapPosition position = map.getMapPosition();
                // Any tilt above the minimum counts as tilted, so a partly tilted map goes flat on
                // the first tap.
                if (position.getTilt() > Viewport.MIN_TILT) {
                    position.setTilt(Viewport.MIN_TILT);
                } else {
                    position.setTilt(Viewport.MAX_TILT);
                }
                map.setMapPosition(position);
                map.updateMap(true);
            }
        });
    }

    private void zoomBy(int levels) {
        Map map = getMapView().map();
        MapPosition position = map.getMapPosition();
        // Example: at zoom 17, plus gives 18 and minus gives 16; a step that would leave the
        // viewport's zoom range leaves the map as it is.
        int zoom = position.getZoomLevel() + levels;
        if (zoom < Viewport.MIN_ZOOMLEVEL || zoom > Viewport.MAX_ZOOMLEVEL) {
            return;
        }
        position.setZoomLevel(zoom);
        map.setMapPosition(position);
        map.updateMap(true);
    }

    /**
     * The map view shown in open_gl_map_container (BaseActivity.openMapFile replaces the one made
     * by initMap with a new one after a download), null before initMap.
     */
    public MapView getMapView() {
        // Returns the first MapView child found; other child views are skipped.
        for (int i = 0; i < views.backgroundView.getChildCount(); i++) {
            if (views.backgroundView.getChildAt(i) instanceof MapView) {
                return (MapView) views.backgroundView.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The map is ready once an offline map is open in its view.
     */
    public boolean isReady() {
        // Throws when called before initMap, because getMapView then returns null.
        for (Layer layer : getMapView().map().layers()) {
            if (layer instanceof TileLayer) {
                // One tile layer is enough; path layers and other layers on their own do not
                // count.
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the license of the map data and the map's buttons.
     */
    public void initViews() {
        views.licenseText.setText(R.string.map_license_text);
        showMapControls();
    }

    /**
     * The premium offer's buy choice; the premium screen that opens next takes the purchase.
     */
    public void onBuyPremium() {
        // A new FirebaseUtil is created for each logged event.
        new FirebaseUtil().logEvent("premium_dialog_buy", new Bundle());
    }

    /**
     * Opens the premium screen at the given page (1 is offline routing).
     */
    public void showOfflineMap(int page) {
        // The activity must be a FragmentActivity, or this cast throws ClassCastException.
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.map_frame_container, ProFragment.newInstance(page), "pro_fragment");
        // The back-stack entry lets the back key remove the screen and return to the map.
        transaction.addToBackStack(null);
        // Allowing state loss lets this run after the activity has saved its state without
        // throwing, but then the transaction is not restored with that state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Opens the catalog over the map. A restricted catalog shows only the history, and a picked
     * place goes back to the route field chosen by setPickForStart.
     */
    public void showCatalog(boolean restricted) {
        CatalogFragment catalogFragment = CatalogFragment.newInstance();
        catalogFragment.setRestricted(restricted);
        // The flag is copied when the fragment is created, so setPickForStart must be called
        // before showCatalog to have an effect.
        catalogFragment.setPickForStart(pickForStart);
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.map_frame_container, catalogFragment, "catalog_fragment");
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * @param isStart true when the place picked next fills the route's start, false for its end
     */
    public void setPickForStart(boolean isStart) {
        pickForStart = isStart;
    }

    /**
     * A popup over the map hides the download toolbar and the ads; closing it shows them again.
     */
    public void setPopUpMode(boolean popUp) {
        // Example: true hides both the download toolbar and the ads, false shows both, whatever
        // their state was before the popup.
        setDownloadVisible(!popUp);
        views.adsContainer.setVisibility(popUp ? View.GONE : View.VISIBLE);
    }

    public void setDownloadVisible(boolean visible) {
        // Looked up on the activity on each call rather than taken from the view holder.
        activity.findViewById(R.id.open_gl_download_toolbar)
                .setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void hideMapControls() {
        controls.setControlsShown(false);
    }

    public void showMapControls() {
        controls.setControlsShown(true);
    }

    /**
     * A panel over the map (route form, navigator) hides the map's buttons while it shows.
     */
    public void setOverlayShown(boolean shown) {
        if (shown) {
            hideMapControls();
        } else {
            showMapControls();
        }
    }

    public void showMessage(String message) {
        // Messages stay on screen longer than errors, which use the short toast length.
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public void showError(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the search results and, when asked, the keyboard.
     */
    public void closeSearch(boolean hideKeyboard) {
        views.resultsList.setVisibility(View.GONE);
        views.noSearchResult.setVisibility(View.GONE);
        if (hideKeyboard) {
            View focus = activity.getCurrentFocus();
            InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Without a focused view there is no window token to pass, so the keyboard is left as
            // it is.
            if (focus != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Removes every line drawn on the map.
     */
    public void clearPolyline() {
        Map map = getMapView().map();
        // Path layers are collected first and removed afterwards, so the layer list is not changed
        // while it is being iterated.
        List<Layer> lines = new ArrayList<>();
        for (Layer layer : map.layers()) {
            if (layer instanceof PathLayer) {
                lines.add(layer);
            }
        }
        map.layers().removeAll(lines);
        map.updateMap(true);
    }

    /**
     * Hides the card of the selected relation.
     */
    public void resetSelection() {
        views.relationsCard.setVisibility(View.GONE);
    }

    /**
     * The status bar's height in pixels, 0 when the system does not say.
     */
    public int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension by name; an id of 0 means it was not
        // found.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
