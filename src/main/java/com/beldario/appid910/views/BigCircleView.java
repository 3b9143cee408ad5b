/*
 * A centred, clickable TextView whose background is an oval of one solid colour, white until
 * setCircleColor is called.
 */
package com.beldario.appid910.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A round map button (zoom, my position, the routing circle): its word on a filled circle.
 */
public class BigCircleView extends TextView {

    public BigCircleView(Context context, AttributeSet attrs) {
        // The only constructor is the one that takes layout attributes, the form that inflation
        // from XML uses.
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(true);
        setGravity(Gravity.CENTER);
        // White is only the starting fill; callers such as MapViewManager.init paint it over.
        setCircleColor(Color.WHITE);
    }

    /**
     * Fills the circle behind the icon with the given colour.
     */
    public void setCircleColor(int color) {
        // Each call makes a new drawable that replaces the previous background, including one set
        // in the layout.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        setBackgroundDrawable(circle);
    }
}
