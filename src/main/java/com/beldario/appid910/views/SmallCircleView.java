/*
 * Declares a round map button that inherits all drawing and behaviour from BigCircleView, adding
 * only its constructor.
 */
package com.beldario.appid910.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A small round map button (compass, 3D): its word on a filled circle, like BigCircleView.
 */
public class SmallCircleView extends BigCircleView {

    public SmallCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
