/*
 * Shows no screen of its own: every launch, including one from a notification, starts
 * StartActivity at once and then finishes.
 */
package com.beldario.appid910.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.beldario.appid910.start.StartActivity;

/**
 * The launcher entry (also opened by the services' notifications): hands over to StartActivity,
 * which checks the data and opens the map.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, StartActivity.class));
        // Finishing removes this activity from the back stack, so Back from StartActivity does not
        // return to it.
        finish();
    }
}
