/*
 * Draws a red oval badge that starts hidden (GONE) and takes no space until showCircleWithAnimate
 * makes it appear with a scale animation.
 */
package com.beldario.appid910.map_module;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small round badge, hidden until showCircleWithAnimate pops it in.
 */
public class CircleSmallView extends View {

    public CircleSmallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.RED);
        setBackgroundDrawable(circle);
        setVisibility(View.GONE);
    }

    /**
     * Shows the badge, growing it from nothing to its full size.
     */
    public void showCircleWithAnimate() {
        // Scale is set to 0 before the view becomes visible so it never flashes at full size. A
        // repeat call restarts the growth from 0.
        setScaleX(0f);
        setScaleY(0f);
        setVisibility(View.VISIBLE);
        animate().scaleX(1f).scaleY(1f).setDuration(300).start();
    }
}
