/*
 * Holds the map screen's views, found once and passed in, so the activity can reach them as plain
 * final fields. Nothing here looks views up or changes them; the holder only carries references
 * for the life of the screen.
 */
package com.beldario.appid910.holder;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid910.views.BigCircleView;
import com.beldario.appid910.views.SmallCircleView;

/**
 * The views of the map screen (drawer_n_activity), in the order ControlGlActivity finds them.
 * map_frame_container is passed too, but the screens over the map are added by its id, so it is
 * not kept.
 */
public class MapViewHolder {
    public final BigCircleView plusButton;
    public final BigCircleView minusButton;
    public final BigCircleView circleButton;
    public final BigCircleView myPositionButton;
    public final SmallCircleView compassButton;
    public final SmallCircleView tiltButton;
    public final CardView relationsCard;
    public final Button relationsBackButton;
    public final LinearLayout bigCircles;
    public final TextView licenseText;
    /**
     * open_gl_map_container: the map view is added here, and its colour shows until the map draws.
     */
    public final FrameLayout backgroundView;
    public final FrameLayout compassContainer;
    public final FrameLayout tiltContainer;
    public final Toolbar toolbar;
    public final CoordinatorLayout mapMain;
    public final ListView resultsList;
    public final TextView noSearchResult;
    public final FrameLayout adsContainer;

    /**
     * The order is fixed and many neighbours share a type: four BigCircleView, two
     * SmallCircleView, five FrameLayout and two TextView. Swapped arguments of the same type
     * therefore still compile, so the caller must keep this exact order.
     */
    public MapViewHolder(BigCircleView plusButton, BigCircleView minusButton, BigCircleView circleButton,
                         BigCircleView myPositionButton, SmallCircleView compassButton,
                         SmallCircleView tiltButton, CardView relationsCard, Button relationsBackButton,
                         LinearLayout bigCircles, TextView licenseText, FrameLayout backgroundView,
                         FrameLayout compassContainer, FrameLayout tiltContainer, Toolbar toolbar,
                         CoordinatorLayout mapMain, FrameLayout frameContainer, ListView resultsList,
                         TextView noSearchResult, FrameLayout adsContainer) {
        this.plusButton = plusButton;
        this.minusButton = minusButton;
        this.circleButton = circleButton;
        this.myPositionButton = myPositionButton;
        this.compassButton = compassButton;
        this.tiltButton = tiltButton;
        this.relationsCard = relationsCard;
        this.relationsBackButton = relationsBackButton;
        this.bigCircles = bigCircles;
        this.licenseText = licenseText;
        this.backgroundView = backgroundView;
        this.compassContainer = compassContainer;
        this.tiltContainer = tiltContainer;
        this.toolbar = toolbar;
        this.mapMain = mapMain;
        this.resultsList = resultsList;
        this.noSearchResult = noSearchResult;
        this.adsContainer = adsContainer;
    }
}
