package com.beldario.appid910.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.beldario.appid910.R;
import com.beldario.appid910.binder_module.NewBindActivity;
import com.beldario.appid910.binder_module.RegionBindActivity;
import com.beldario.appid910.helper.LogUtils;
import com.beldario.appid910.map_module.FavoriteListActivity;
import com.beldario.appid910.map_module.MapHelper;
import com.beldario.appid910.menu.DownloadButton;
import com.beldario.appid910.preferences.SettingsActivity;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.LocationLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The map itself: the offline map file as base map, the search result markers, the user's position,
 * the drawer of drawer_n_activity and the permissions the map screen asks for.
 */
public abstract class BaseActivity extends ControlGlActivity {

    private static final int LOCATION_PERMISSION_REQUEST = 545;
    protected static final int FAVORITE_REQUEST = 742;

    protected DownloadButton downloadButton;
    protected MapView mapView;
    protected Map map;
    /**
     * True while the shown route was started from a search result.
     */
    protected boolean fromSearch = false;
    protected SparseArray<HashMap<String, String>> searchResults = new SparseArray<>();

    private DrawerLayout drawerLayout;
    private VectorTileLayer baseLayer;
    private ItemizedLayer<MarkerItem> markerLayer;
    private LocationLayer locationLayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        statusText = findViewById(R.id.open_gl_download_status);
        drawerLayout = findViewById(R.id.drawer_layout);

        // MapViewManager.initMap has put the map view into open_gl_map_container.
        useMapView(mapViewManager.getMapView());

        if (hasStoragePermission() && mapFileExists()) {
            openMapFile(getMapFilePath());
        }
    }

    /**
     * Takes the map view as the screen's map, or a new one in open_gl_map_container when it is
     * null, and adds the marker and position layers to its map.
     */
    private void useMapView(MapView view) {
        if (view == null) {
            view = new MapView(this);
            mapViews.backgroundView.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mapView = view;
        map = mapView.map();
        baseLayer = null;
        markerLayer = new ItemizedLayer<>(map, new ArrayList<MarkerItem>(), (MarkerSymbol) null, null);
        locationLayer = new LocationLayer(map);
        locationLayer.setEnabled(false);
        addOverlayLayers();
    }

    /**
     * The markers and the position are drawn above the base map. They are added again after
     * the map's layers were cleared.
     */
    private void addOverlayLayers() {
        if (!map.layers().contains(markerLayer)) {
            map.layers().add(markerLayer);
        }
        if (!map.layers().contains(locationLayer)) {
            map.layers().add(locationLayer);
        }
    }

    /**
     * A map whose layers were cleared and that was destroyed (DownloadGlActivity.clearMapViews) is
     * replaced by a new map view at the same position, with the layers of a new screen.
     */
    protected void restoreMap() {
        if (map.layers().isEmpty()) {
            MapPosition position = map.getMapPosition();
            mapViews.backgroundView.removeView(mapView);
            useMapView(null);
            map.setMapPosition(position);
        }
    }

    /**
     * Shows the offline .map file at path as the base map, in place of any earlier one.
     */
    protected void openMapFile(String path) {
        restoreMap();
        MapFileTileSource tileSource = new MapFileTileSource();
        if (!tileSource.setMapFile(path)) {
            LogUtils.debug("BaseActivity", "No map file: " + path);
            return;
        }
        if (baseLayer != null) {
            map.layers().remove(baseLayer);
        }
        baseLayer = map.setBaseMap(tileSource);
        addOverlayLayers();
        map.updateMap(true);
    }

    /**
     * Returns true when storage permission is held. Otherwise it asks for it with requestCode
     * and returns false; the answer comes to onRequestPermissionsResult.
     */
    protected boolean checkPermission(int requestCode) {
        if (hasStoragePermission()) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    protected void onPermissionGranted() {
        firebase.logEvent("storage_permission_granted", new Bundle());
        updateControls();
    }

    abstract SparseArray<HashMap<String, String>> getDownloadMap();

    /**
     * The map's current position, so that applyState can restore it after the map is reopened.
     */
    public MapPosition getState() {
        return map.getMapPosition();
    }

    /**
     * Opens the offline map when its file exists (for example once it is unzipped) and puts the
     * map back at the given position.
     */
    public void applyState(MapPosition position) {
        if (hasStoragePermission() && mapFileExists()) {
            openMapFile(getMapFilePath());
        }
        map.setMapPosition(position);
    }

    /**
     * The download control is offered only while the offline map file is missing.
     */
    public void updateControls() {
        mapViewManager.setDownloadVisible(!mapFileExists());
    }

    public abstract boolean areMapFilesValid();

    public abstract void setupActionBar();

    /**
     * The drawer of drawer_n_activity, opened by the toolbar's home button, leads to the screens
     * that nothing else on the map screen opens.
     */
    protected void setupDrawer() {
        NavigationView navigationView = findViewById(R.id.drawer_nav_view);

        Menu menu = navigationView.getMenu();
        menu.add(Menu.NONE, 1, 1, R.string.drawer_regions);
        menu.add(Menu.NONE, 2, 2, R.string.drawer_catalog);
        menu.add(Menu.NONE, 3, 3, R.string.drawer_favorites);
        menu.add(Menu.NONE, 4, 4, R.string.drawer_settings);

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        Class<?> screen;
                        switch (item.getItemId()) {
                            case 1:
                                screen = RegionBindActivity.class;
                                break;
                            case 2:
                                screen = NewBindActivity.class;
                                break;
                            case 3:
                                closeDrawer();
                                // A favourite picked in the list is shown on the map.
                                startActivityForResult(new Intent(BaseActivity.this,
                                        FavoriteListActivity.class), FAVORITE_REQUEST);
                                return true;
                            default:
                                screen = SettingsActivity.class;
                                break;
                        }
                        closeDrawer();
                        startActivity(new Intent(BaseActivity.this, screen));
                        return true;
                    }
                });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDrawerOpen()) {
                closeDrawer();
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when location permission is held. Otherwise it asks for it and returns false.
     */
    protected boolean isLocationAvailable() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        return false;
    }

    /**
     * Keeps the fix as the current location and shows it on the map. A null fix is ignored.
     */
    protected void updateMyLocation(Location location) {
        if (location == null) {
            return;
        }
        currentLocation = location;
        locationLayer.setEnabled(true);
        locationLayer.setPosition(location.getLatitude(), location.getLongitude(),
                location.getAccuracy());
        map.updateMap(true);
    }

    public void centerOnLocation() {
        if (currentLocation == null) {
            return;
        }
        MapPosition position = map.getMapPosition();
        position.setPosition(currentLocation.getLatitude(), currentLocation.getLongitude());
        map.setMapPosition(position);
    }

    protected void setSearchText(String text) {
        searchText = text;
    }

    /**
     * Hides the search results list and its empty-result text.
     */
    protected void resetSearch() {
        mapViewManager.closeSearch(false);
    }

    protected void removeMarkers() {
        markerLayer.removeAllItems();
        map.updateMap(true);
    }

    /**
     * Draws one marker per search result row (name, latitude, longitude).
     */
    protected void refreshMarkers() {
        markerLayer.removeAllItems();
        for (int i = 0; i < searchResults.size(); i++) {
            HashMap<String, String> row = searchResults.valueAt(i);
            GeoPoint point = new GeoPoint(MapHelper.getLatitudeFromHashMap(row),
                    MapHelper.getLongitudeFromHashMap(row));
            markerLayer.addItem(new MarkerItem(row.get("name"), "", point));
        }
        map.updateMap(true);
    }

    /**
     * Redraws the map after the controls around it changed.
     */
    protected void refreshLayout() {
        mapViews.mapMain.requestLayout();
        map.updateMap(true);
    }

    /**
     * Logs the map screen's state ("showRoute", "showRouteInfo", "deleteRoute").
     */
    protected void logState(String newState) {
        LogUtils.debug("BaseActivity", "state: " + newState);
    }

    protected void collapsePanels() {
        closeDrawer();
        mapViewManager.closeSearch(true);
    }

    /**
     * A calculated route is shown: it uses up one of the free routing tries.
     */
    protected void onRouteShown() {
        incrementTryCounter();
    }

    /**
     * Closes what lies over the map: the relations card and the search results.
     */
    protected void closePopups() {
        mapViewManager.resetSelection();
        resetSearch();
    }
}
