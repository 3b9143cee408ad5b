package com.beldario.appid910;

import android.app.Application;
import android.content.Context;

import com.beldario.appid910.notifications.AlarmHelper;

/**
 * The application. Holds the application context for the static preference helpers and arms the
 * first daily alarm (AlarmReceiver re-arms it after that).
 */
public class MyApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        new AlarmHelper(this).scheduleNextDayTask();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
