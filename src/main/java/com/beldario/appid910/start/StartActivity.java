/*
 * Start screen, built on BaseActivity, whose inherited preferencesManager, downloadHelper,
 * savedHash, firebaseUtil and statusText it uses. onCreate sets the background colour and title.
 * Unless downloadHelper reports download 2 as already running, it then asks for storage and
 * location permissions on Android M and later, or calls startWork directly on older versions.
 * startWork creates the app folder, starts BinderService and calls receiveData. Permission results
 * always lead to startWork, whether the permissions were granted or not.
 */
package com.beldario.appid910.start;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid910.R;
import com.beldario.appid910.helper.FlurryUtil;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.MyContextWrapper;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.services.BinderService;
import com.beldario.appid910.theme.BackgroundColorProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartActivity extends BaseActivity {
    private final int startCode = 165;

    public StartActivity() {
    }

    // Applies the user's chosen language
    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so this is the point where the preferences
        // manager is first assigned. The context is wrapped with the saved language only when one
        // was chosen.
        preferencesManager = new MyPreferencesManager(newBase);
        String lang = preferencesManager.loadStringPreferences("user_lang_pref");
        if (!lang.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When database download 2 is already in progress, the events and the permission and work
        // flow are skipped, so a recreated activity does not call startWork again.
        boolean isDownloading = downloadHelper.isDownloading(2);
        if (!isDownloading) {
            // An empty savedHash marks a first launch, which is logged under a separate event
            // name.
            if (savedHash.equals("")) {
                firebaseUtil.logEvent("start_onCreate", new Bundle());
            } else {
                firebaseUtil.logEvent("start_old_onCreate", new Bundle());
            }
        }
        RelativeLayout backgroundLayout = findViewById(R.id.start_main_layout);
        int backgroundColor = new BackgroundColorProvider(this).getBackgroundColor();
        // A colour of 0 means none is configured, so the layout keeps its own background.
        if (backgroundColor != 0) {
            backgroundLayout.setBackgroundColor(backgroundColor);
        }

        TextView startText = findViewById(R.id.start_text);
        startText.setText(getString(R.string.app_name));

        if (!isDownloading) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                logStartEvent("start", "permission", "first");
                requestPermissionsIfNeeded();
            } else {
                startWork();
            }
        }
    }

    /**
     * The folder is created before BinderService starts; receiveData then continues the start
     * flow.
     */
    private void startWork() {
        Log.d("StartActivity", "startWork");
        if (savedHash.equals("")) {
            firebaseUtil.logEvent("start_startWork", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_startWork", new Bundle());
        }
        // Check folder if need
        createMobotexFolder();
        // Download need files
        startBinderService();
        // Check need works
        statusText.setText(R.string.start_begin_receive_data);
        receiveData();
    }

    private void startBinderService() {
        startService(new Intent(this, BinderService.class));
    }

    public void logStartEvent(String eventName, String param, String detail) {
        if (detail == null || detail.isEmpty()) {
            detail = "load";
        }
        Map<String, String> params = new HashMap<>();
        params.put(param, detail);
        FlurryUtil.logEvent(eventName, params);
    }

    /**
     * Returns true only when it created the folder; it returns false both when the folder already
     * existed and when mkdirs failed. The caller ignores the result.
     */
    private boolean createMobotexFolder() {
        String path = new Helper(this).getMobotexFolder();
        // если папка для загрузок еще не существует, необходимо ее создать
        File folder = new File(path);
        if (!folder.isDirectory()) {
            return folder.mkdirs();
        }
        return false;
    }

    /**
     * Only the permissions not yet granted are requested, under code 112, which
     * onRequestPermissionsResult matches. If everything is already granted, work starts at once.
     */
    private void requestPermissionsIfNeeded() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();
            int hasStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasLocation = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (hasLocation != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (!permissionsList.isEmpty()) {
                Log.d("StartActivity", "hasStoragePermission = " + hasStoragePermission);
                Log.d("StartActivity", "permissionsList.size() = " + permissionsList.size());
                String[] permissions = permissionsList.toArray(new String[permissionsList.size()]);
                requestPermissions(permissions, 112);
            } else {
                startWork();
            }
        } else {
            startWork();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both the granted and denied outcomes call startWork, so the start flow continues without
        // the permissions. Other request codes go straight to super.
        switch (requestCode) {
            case 112:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startWork();
                }else{
                    startWork();
                }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        Log.d("StartActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
