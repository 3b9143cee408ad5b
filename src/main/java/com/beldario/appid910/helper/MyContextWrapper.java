/*
 * Gives back a context whose configuration carries the chosen language, for use as an activity's
 * base context. From API 17 it builds a separate configuration context. Older versions change the
 * base context's resources in place.
 */
package com.beldario.appid910.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Wraps a context so that its resources use the given language.
 */
public class MyContextWrapper extends ContextWrapper {

    private MyContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String language) {
        Locale locale = new Locale(language);
        // This changes the process-wide default locale as well, so every later Locale.getDefault
        // call, including LangHelper's fallback, sees this language.
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        } else {
            // Before API 17 there is no createConfigurationContext, so the shared resources of the
            // given context are updated directly.
            config.locale = locale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
        return new MyContextWrapper(context);
    }
}
