/*
 * Wraps one GraphHopper Translation, chosen from the stored app language, and forwards every
 * Translation call to it. The TranslationMap is imported lazily, only once, and shared by all
 * instances. getTranslations is synchronized, so concurrent first calls still import it only once.
 */
package com.beldario.appid910.helper;

import android.content.Context;

import com.graphhopper.util.Translation;
import com.graphhopper.util.TranslationMap;

import java.util.Locale;
import java.util.Map;

/**
 * Turn instructions in the app's language: GraphHopper's own translations for the user's
 * language (Helper.getPersistLang), falling back to English.
 */
public class DirectionsLang implements Translation {

    private static TranslationMap translations;

    private final Translation translation;

    public DirectionsLang(Context context) {
        String lang = new Helper(context).getPersistLang();
        // getWithFallBack gives the English translation when the language has none of its own.
        translation = getTranslations().getWithFallBack(new Locale(lang));
    }

    private static synchronized TranslationMap getTranslations() {
        if (translations == null) {
            translations = new TranslationMap().doImport();
        }
        return translations;
    }

    @Override
    public String tr(String key, Object... params) {
        return translation.tr(key, params);
    }

    @Override
    public Map<String, String> asMap() {
        return translation.asMap();
    }

    @Override
    public Locale getLocale() {
        return translation.getLocale();
    }

    @Override
    public String getLanguage() {
        return translation.getLanguage();
    }
}
