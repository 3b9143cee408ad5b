/*
 * Downloads a localized catalogue of regional map apps, lists them grouped by country and opens
 * the store page of a tapped app. onCreate starts fetchRegionList, which queues an HTTP request.
 * Its callback hops to the UI thread, hides the spinner and hands the body to parseRegionList.
 * That method turns the JSON into parallel group and child lists, binds them through
 * CityExpandableAdapter and installs the click listeners.
 */
package com.beldario.appid910.binder_module;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.beldario.appid910.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBindActivity extends AppCompatActivity {

    private final OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new Gson();

    ExpandableListView regionListView;
    ProgressBar progressBar;

    /**
     * Index i of regionGroups and index i of regionChildren describe the same country; the child
     * click handler relies on this pairing.
     */
    ArrayList<Map<String, String>> regionGroups;
    ArrayList<ArrayList<Map<String, String>>> regionChildren;
    /**
     * Reassigned for every group while parsing, so afterwards it holds the last group's children.
     */
    ArrayList<Map<String, String>> currentChildren;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_binder);

        // The spinner must be looked up before fetchRegionList runs, because that method shows it
        // immediately.
        progressBar = findViewById(R.id.new_binder_progress);

        // The request runs asynchronously, so this catch only sees failures while building or
        // queueing it; network failures arrive in onFailure instead.
        try {
            fetchRegionList();
        } catch (Exception e) {
            Toast.makeText(NewBindActivity.this, "Network error", Toast.LENGTH_SHORT).show();
        }


        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setHomeButtonEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(getString(R.string.offline_maps));
        }
    }

    /**
     * Expects a JSON array of objects, each with "country_name" and a "country_array" of objects
     * holding "name" and "package". A missing key throws JSONException, which the caller shows as
     * a toast. A null response does nothing.
     */
    public void parseRegionList(String response) throws JSONException {

        if(response!=null){
            JSONArray rawGroups = new JSONArray(response);
                regionGroups = new ArrayList<>();
                regionChildren = new ArrayList<>();
                for (int i=0; i<rawGroups.length(); i++){
                    JSONObject group = (JSONObject) rawGroups.get(i);
                    Map<String,String> regionGroup = new HashMap<>();
                    regionGroup.put("groupName",group.get("country_name").toString());
                    regionGroups.add(regionGroup);
                    JSONArray cities = (JSONArray) group.get("country_array");
                    currentChildren = new ArrayList<>();
                    for (int k = 0; k < cities.length(); k++) {
                        JSONObject regionCity = (JSONObject) cities.get(k);
                        Map<String, String> regionChild = new HashMap<>();
                        regionChild.put("cityName",regionCity.get("name").toString());
                        regionChild.put("packageName",regionCity.get("package").toString());
                        currentChildren.add(regionChild);
                    }
                    regionChildren.add(currentChildren);
                }
                // The adapter receives the group list, the per-group child lists and, as its last
                // argument, the last group's children left in currentChildren.
                CityExpandableAdapter adapter = new CityExpandableAdapter(this,regionGroups,regionChildren,currentChildren);
                regionListView = findViewById(R.id.new_binder_listview);
                regionListView.setAdapter(adapter);

                regionListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    public boolean onChildClick(ExpandableListView eListView, View sView, int groupPos, int childPos, long childId) {
                        // For example, tapping the second app under the first country reads
                        // regionChildren[0][1] and opens that package's store page.
                        String packageName = regionChildren.get(groupPos).get(childPos).get("packageName");
                        try {
                            // The referrer value is percent-encoded so its inner separators stay
                            // inside the single referrer parameter. The web fallback carries the
                            // same value when no market handler exists.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list")));

                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list")));
                        }
                        // Returning false from both listeners leaves the list's default click
                        // handling in place, so groups still expand and collapse.
                        return false;
                    }
                });
                regionListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    public boolean onGroupClick(ExpandableListView eListView, View sView, int groupPos, long groupId) {
                    return false;
                    }
                });

        }
    }

    private void fetchRegionList() throws Exception {

        progressBar.setVisibility(View.VISIBLE);

        String regionListUrl;
        // Only de, es, fr, it, ja, ko, pt, ru and zh pass through from the device language; any
        // other, such as pl, requests the English list.
        String lang = "en";
        if(Locale.getDefault().getLanguage().equals("de")){
            lang = "de";
        }
        else if(Locale.getDefault().getLanguage().equals("es")){
            lang = "es";
        }
        else if(Locale.getDefault().getLanguage().equals("fr")){
            lang = "fr";
        }
        else if(Locale.getDefault().getLanguage().equals("it")){
            lang = "it";
        }
        else if(Locale.getDefault().getLanguage().equals("ja")){
            lang = "ja";
        }
        else if(Locale.getDefault().getLanguage().equals("ko")){
            lang = "ko";
        }
        else if(Locale.getDefault().getLanguage().equals("pt")){
            lang = "pt";
        }
        else if(Locale.getDefault().getLanguage().equals("ru")){
            lang = "ru";
        }
        else if(Locale.getDefault().getLanguage().equals("zh")){
            lang = "zh";
        }

            regionListUrl = "http://api.maps-catalog.example/appsRelations/api/getlist/lang/" + lang + "/module/5868/v/2";


        final Request request = new Request.Builder()
                .url(regionListUrl)
                .build();

        // The connect timeout is set on the client before the call is queued, so it applies to
        // this request.
        httpClient.setConnectTimeout(15, TimeUnit.SECONDS);

        // OkHttp runs these callbacks on a background thread, so every view update is posted to
        // the UI thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException ioException) {
                NewBindActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(NewBindActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read here, off the UI thread, and parsed whatever the HTTP status
                // was; a body that is not a JSON array ends in the "Json error" toast.
                final String responseBody = response.body().string();

                NewBindActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressBar.setVisibility(View.GONE);
                            parseRegionList(responseBody);
                        } catch (JSONException e) {
                            Toast.makeText(NewBindActivity.this, "Json error", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Home finishes the activity and then falls through to the default branch, so the
        // superclass result is returned in every case.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
            default:
        }
        return super.onOptionsItemSelected(item);
    }
}
