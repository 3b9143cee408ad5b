/*
 * Reads two colours from the context's theme and falls back to the app's colour resources; three
 * getters share the one primary colour.
 */
package com.beldario.appid910.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;

import com.beldario.appid910.R;

/**
 * The app's colours, taken from the context's theme: the primary colour (colorPrimary) serves
 * the map screen, lists and action bars; the background colour (colorPrimaryDark) the start and
 * region screens. Where the theme does not set them, the app's own colours (values/colors.xml).
 */
public class BackgroundColorProvider {

    private final Context context;

    public BackgroundColorProvider(Context context) {
        this.context = context;
    }

    public int getPrimaryColor() {
        return getThemeColor(android.support.v7.appcompat.R.attr.colorPrimary, R.color.colorPrimary);
    }

    /**
     * Alias of getPrimaryColor; getColor is another, so all three names give the same value.
     */
    public int getMainColor() {
        return getPrimaryColor();
    }

    public int getColor() {
        return getPrimaryColor();
    }

    public int getBackgroundColor() {
        return getThemeColor(android.support.v7.appcompat.R.attr.colorPrimaryDark, R.color.colorPrimaryDark);
    }

    private int getThemeColor(int attr, int defaultColorRes) {
        // The attribute array has one entry, so the colour is read at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // The fallback colour is looked up on every call, even when the theme supplies the
            // colour.
            return values.getColor(0, ContextCompat.getColor(context, defaultColorRes));
        } finally {
            // Recycled in finally so the pooled TypedArray is returned even if reading the colour
            // throws.
            values.recycle();
        }
    }
}
