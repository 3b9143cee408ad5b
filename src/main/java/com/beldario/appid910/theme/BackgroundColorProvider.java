package com.beldario.appid910.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * The app's colours, taken from the context's theme: the primary colour (colorPrimary) serves
 * the map screen, lists and action bars; the background colour (colorPrimaryDark) the start and
 * region screens.
 */
public class BackgroundColorProvider {

    /** Used when the theme sets no colorPrimary. */
    private static final int DEFAULT_PRIMARY = Color.parseColor("#3F51B5");
    /** Used when the theme sets no colorPrimaryDark. */
    private static final int DEFAULT_BACKGROUND = Color.parseColor("#303F9F");

    private final Context context;

    public BackgroundColorProvider(Context context) {
        this.context = context;
    }

    public int getPrimaryColor() {
        return getThemeColor(android.support.v7.appcompat.R.attr.colorPrimary, DEFAULT_PRIMARY);
    }

    public int getMainColor() {
        return getPrimaryColor();
    }

    public int getColor() {
        return getPrimaryColor();
    }

    public int getBackgroundColor() {
        return getThemeColor(android.support.v7.appcompat.R.attr.colorPrimaryDark, DEFAULT_BACKGROUND);
    }

    private int getThemeColor(int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
