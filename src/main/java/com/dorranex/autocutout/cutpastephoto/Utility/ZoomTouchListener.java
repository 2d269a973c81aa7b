/*
 * Moves and pinch-scales the view it is attached to by changing the view's translation and scale
 * directly. State kept between events holds the last raw finger point, the spread and scale
 * recorded when the pinch began, and whether a pinch is under way. Drags use raw screen
 * coordinates, so moving the view does not shift the reference point. onTouch returns true for
 * every event, so the view keeps receiving the whole gesture.
 */
package com.dorranex.autocutout.cutpastephoto.Utility;

import android.view.MotionEvent;
import android.view.View;

/**
 * One finger drags the view, two fingers pinch-scale it.
 */
public class ZoomTouchListener implements View.OnTouchListener {
    private boolean zoomEnabled = true;
    private float minZoom = 0.5f;
    /**
     * No setter changes this, so the upper bound stays 8x.
     */
    private float maxZoom = 8f;
    /**
     * Raw screen position of the previous drag event.
     */
    private float lastX, lastY;
    /**
     * Spread and view scale at the moment the second finger lands; each move sets the scale to
     * startScale times the new spread over startDist.
     */
    private float startDist, startScale;
    private boolean pinching;

    /**
     * Returns this, so setters can be chained.
     */
    public ZoomTouchListener setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
        return this;
    }

    public ZoomTouchListener setMinZoom(float min) {
        minZoom = min;
        return this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                // Every new gesture starts as a drag.
                pinching = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger landing starts a pinch; a third finger does not restart
                // it.
                if (zoomEnabled && event.getPointerCount() == 2) {
                    startDist = spacing(view, event);
                    startScale = view.getScaleX();
                    // A start spread of 10 px or less would make tiny finger movements produce
                    // huge scale jumps, so no pinch begins.
                    pinching = startDist > 10f;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2) {
                    // With startScale 1 and the spread going from 200 to 300, s is 1.5, then
                    // clamped to the range minZoom to maxZoom.
                    float s = startScale * spacing(view, event) / startDist;
                    s = Math.max(minZoom, Math.min(maxZoom, s));
                    view.setScaleX(s);
                    view.setScaleY(s);
                } else if (!pinching) {
                    // After a pinch the drag waits for the next down, so the view does not jump.
                    view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
                    view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                }
                break;
        }
        return true;
    }

    /** The spread of two fingers on screen: the view gets its touches in its own scaled coordinates. */
    private static float spacing(View view, MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        // Fingers 100 px apart in the view's local coordinates are 200 px apart on screen at scale
        // 2.
        return (float) Math.hypot(dx, dy) * view.getScaleX();
    }
}
