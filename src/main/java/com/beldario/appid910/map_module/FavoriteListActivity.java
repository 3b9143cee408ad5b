/*
 * Shows the user's favorite markers for the current app as a list; through the adapter, a tapped
 * marker is handed back to the caller as an activity result. attachBaseContext runs before
 * onCreate, so the preference manager it creates is ready when onCreate passes it to MapHelper.
 * onCreate reads favorites from UserTable, sorts them without a location and binds them to
 * MarkersAdapter, or shows a tip when there are none.
 */
package com.beldario.appid910.map_module;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid910.R;
import com.beldario.appid910.activities.AppBaseActivity;
import com.beldario.appid910.database.UserTable;
import com.beldario.appid910.helper.MyContextWrapper;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Settings;

import java.util.HashMap;

public class FavoriteListActivity extends AppBaseActivity {

    @Override
    public void setTag(){
        TAG = "FavoriteListActivity";
    }

    @Override
    public void setActionBarTitle(){

    }

    @Override
    protected void attachBaseContext(Context base) {
        myPreferencesManager = new MyPreferencesManager(base);
        String userLangsCode = myPreferencesManager.loadStringPreferences("user_lang_pref");
        // An empty language code leaves the base context as it is; any other code wraps it so
        // resources resolve in the chosen language.
        if(!userLangsCode.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(base, userLangsCode));
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_listview);



        TextView textView = findViewById(R.id.map_listView_no_user_markers_tip);
        ListView listView = findViewById(R.id.map_listView);
        listView.setPadding(0, 0, 0, 0);



        // create db connection


        UserTable favoriteTable = new UserTable(this);


        String[] keyList = new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url","favorite", "id", "map_id", "map_name", "author" };
        String whereClause = "favorite=? AND app_id=?";
        String appId = new Settings().getAppId(this);
        // Only rows whose favorite value is 1 and that belong to this app are selected, ordered by
        // id.
        String[] whereArgs = new String[]{"1", appId};
        String orderBy = "id";
        String limit = null;
        String groupBy = null;
        SparseArray<HashMap<String, String>> dbSearchResult = favoriteTable.select(keyList, whereClause, whereArgs, groupBy, null, orderBy, limit);


        if(dbSearchResult != null && dbSearchResult.size() > 0){
            textView.setVisibility(View.GONE);
            MapHelper mapHelper = new MapHelper(myPreferencesManager);
            // The query selects no recommended column and passes no location, so every marker is
            // non-recommended with distance 0. Order then follows the saved sort type: name A to Z
            // in mode 1, otherwise id order, since the sort is stable.
            MarkersSorted[] markersSortedArray = mapHelper.sortData(null, dbSearchResult);
            // Null circle views mean the adapter shows no favorite counter on this screen.
            MarkersAdapter markersAdapter = new MarkersAdapter(FavoriteListActivity.this, markersSortedArray,null, null);
            listView.setAdapter(markersAdapter);
        } else {
            textView.setVisibility(View.VISIBLE);
            // no user markers
            // show tip
        }

        // close all Database connections
        favoriteTable.closeDatabase();
    }
}
