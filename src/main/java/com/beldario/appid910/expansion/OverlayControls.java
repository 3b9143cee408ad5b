/*
 * Shows or hides the map's round controls as one group through the views held by a MapViewHolder,
 * and marks the my-position button as activated while it follows the user. The class keeps no
 * state beyond that holder.
 */
package com.beldario.appid910.expansion;

import android.view.View;

import com.beldario.appid910.holder.MapViewHolder;

/**
 * The round controls over the map (zoom, my position, compass, 3D): shown or hidden together, and
 * my position marked while it follows the user.
 */
public class OverlayControls {

    private final MapViewHolder views;

    public OverlayControls(MapViewHolder views) {
        this.views = views;
    }

    public void setControlsShown(boolean shown) {
        // GONE, not INVISIBLE, so hidden controls take up no space in the layout.
        int visibility = shown ? View.VISIBLE : View.GONE;
        views.bigCircles.setVisibility(visibility);
        views.compassContainer.setVisibility(visibility);
        views.tiltContainer.setVisibility(visibility);
    }

    /**
     * Marks the my-position control as following the user's position.
     */
    public void setFollowing(boolean following) {
        views.myPositionButton.setActivated(following);
    }
}
