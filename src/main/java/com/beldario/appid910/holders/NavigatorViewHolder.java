/*
 * Carries the navigator panel's views as final fields so the fragment reads them without looking
 * them up again. It holds references only and does not change the views.
 */
package com.beldario.appid910.holders;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of the navigator panel, in the order NavigatorFragment finds them. The go and cancel
 * buttons are passed too, but NavigatorFragment uses them directly, so they are not kept.
 */
public class NavigatorViewHolder {
    public final LinearLayout prepareRoot;
    public final FrameLayout hintsRoot;
    public final TextView totalDistance;
    public final TextView nextHintDistance;
    public final TextView nextHintText;
    public final ProgressBar nextHintLoader;
    public final LinearLayout navigatorRoot;
    public final LinearLayout reloadRoot;
    public final ImageView hintIcon;
    public final TextView infoDistance;

    /**
     * Four TextView and three LinearLayout parameters sit side by side, so swapping two of the
     * same type still compiles; the caller must keep this order.
     */
    public NavigatorViewHolder(Button go, Button cancel, LinearLayout prepareRoot, FrameLayout hintsRoot,
                               TextView totalDistance, TextView nextHintDistance, TextView nextHintText,
                               ProgressBar nextHintLoader, LinearLayout navigatorRoot,
                               LinearLayout reloadRoot, ImageView hintIcon, TextView infoDistance) {
        this.prepareRoot = prepareRoot;
        this.hintsRoot = hintsRoot;
        this.totalDistance = totalDistance;
        this.nextHintDistance = nextHintDistance;
        this.nextHintText = nextHintText;
        this.nextHintLoader = nextHintLoader;
        this.navigatorRoot = navigatorRoot;
        this.reloadRoot = reloadRoot;
        this.hintIcon = hintIcon;
        this.infoDistance = infoDistance;
    }
}
