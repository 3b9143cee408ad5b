/*
 * ShapeDrawable whose paint takes the color given at construction.
 */
package com.beldario.appid910.helper;

import android.graphics.drawable.ShapeDrawable;

public class RectDrawble extends ShapeDrawable{
	public RectDrawble(int color) {
		super();
		this.getPaint().setColor(color);
	}

}
