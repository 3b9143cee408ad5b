/*
 * Returns the saved language code or, when the preference is empty, the default locale's language.
 * MyContextWrapper.wrap calls Locale.setDefault, so after it runs the fallback is the wrapped
 * language rather than the device's.
 */
package com.beldario.appid910.helper;

import java.util.Locale;

/**
 * The user's language: the "user_lang_pref" choice, else the device locale's language.
 */
public class LangHelper {

    private final MyPreferencesManager preferences;

    public LangHelper(MyPreferencesManager preferences) {
        this.preferences = preferences;
    }

    public String getLanguage() {
        String lang = preferences.loadStringPreferences("user_lang_pref");
        if (lang.isEmpty()) {
            lang = Locale.getDefault().getLanguage();
        }
        return lang;
    }
}
