/*
 * Stand-in for VTM's Android map view (org.oscim.android.MapView of vtm-android, a GLSurfaceView
 * that draws the map with OpenGL and native code). This plain View holds a real org.oscim.map.Map
 * (layers, map position, viewport, events all work) whose render calls draw nothing: a requested
 * frame only updates the map position and fires the map's events on the UI thread.
 */
package org.oscim.android;

import android.content.Context;
import android.view.View;

import org.oscim.map.Map;
import org.oscim.utils.ThreadUtils;

/**
 * Routes all map work through the view's message queue: a size change, updateMap or render posts
 * one shared frame runnable, and framePending folds repeated requests before it runs into a single
 * frame, which calls prepareFrame between the empty beginFrame and doneFrame.
 */
public class MapView extends View {

    private final ViewMap map;

    public MapView(Context context) {
        super(context);
        // The view is created on the UI thread, which the map checks its calls against.
        ThreadUtils.init();
        map = new ViewMap(this);
    }

    public Map map() {
        return map;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            map.viewport().setScreenSize(w, h);
            map.updateMap(true);
        }
    }

    /**
     * The map of this view. A frame runs on the UI thread: the map's position is updated and its
     * events fired, nothing is drawn.
     */
    static class ViewMap extends Map {

        private final MapView mapView;
        private boolean framePending;

        private final Runnable frame = new Runnable() {
            @Override
            public void run() {
                framePending = false;
                beginFrame();
                prepareFrame();
                doneFrame(false);
            }
        };

        ViewMap(MapView mapView) {
            super();
            this.mapView = mapView;
        }

        @Override
        public void updateMap(boolean redraw) {
            if (!framePending) {
                framePending = true;
                mapView.post(frame);
            }
        }

        @Override
        public void render() {
            updateMap(true);
        }

        @Override
        public boolean post(Runnable action) {
            return mapView.post(action);
        }

        @Override
        public boolean postDelayed(Runnable action, long delay) {
            return mapView.postDelayed(action, delay);
        }

        @Override
        public int getWidth() {
            return mapView.getWidth();
        }

        @Override
        public int getHeight() {
            return mapView.getHeight();
        }

        @Override
        public void beginFrame() {
        }

        @Override
        public void doneFrame(boolean animate) {
        }
    }
}
