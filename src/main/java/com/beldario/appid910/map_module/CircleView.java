/*
 * Shows a number in a red oval with white centred text. startVibration plays a short sideways
 * shake that always ends back at translation 0.
 */
package com.beldario.appid910.map_module;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A round counter (the number of favourites). It shakes to draw the eye while the count is zero.
 */
public class CircleView extends TextView {

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.RED);
        setBackgroundDrawable(circle);
    }

    public void setCircleText(String text) {
        setText(text);
    }

    /**
     * Shakes the circle sideways a few times.
     */
    public void startVibration() {
        // 4 dp in pixels, e.g. density 2.0 gives 8 px, so the keyframes are 0, 8, -8, 8, -8, 4,
        // -4, 0 over 600 ms.
        float step = getResources().getDisplayMetrics().density * 4;
        ObjectAnimator shake = ObjectAnimator.ofFloat(this, "translationX",
                0, step, -step, step, -step, step / 2, -step / 2, 0);
        shake.setDuration(600);
        shake.start();
    }
}
