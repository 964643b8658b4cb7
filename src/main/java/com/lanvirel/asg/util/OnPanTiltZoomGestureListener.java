/*
 * Turns each touch gesture on a view into at most one camera command, delivered through abstract
 * callbacks that a subclass implements. ACTION_DOWN records the start point and clears the
 * multi-touch flag. A second finger switches the gesture to zoom mode and records the finger
 * distance, which is compared again when one of the two fingers lifts. A lone finger's movement is
 * judged only on the final ACTION_UP. Every event is consumed.
 */
package com.lanvirel.asg.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches on a video view into camera moves: a one-finger swipe pans or tilts, two fingers
 * moving apart zoom in and coming together pinch out.
 */
public abstract class OnPanTiltZoomGestureListener implements View.OnTouchListener {
    /**
     * Shortest swipe, in pixels, that moves the camera.
     */
    private static final float MIN_DISTANCE = 50;

    /**
     * Start point of the gesture, set on the first finger down and compared on the final finger
     * up.
     */
    private float mDownX, mDownY;
    private float mStartSpan;
    /**
     * Set once a second finger lands, so a two-finger gesture never also yields a pan or tilt when
     * the last finger lifts.
     */
    private boolean mMultiTouch;

    public abstract void onPanRight();

    public abstract void onPanLeft();

    public abstract void onTiltDown();

    public abstract void onTiltUp();

    public abstract void onZoom();

    public abstract void onPinch();

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = event.getX();
            mDownY = event.getY();
            mMultiTouch = false;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            if (event.getPointerCount() == 2) {
                mMultiTouch = true;
                mStartSpan = span(event);
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            if (event.getPointerCount() == 2) {
                // Positive when the fingers moved apart. For example, a 200 px start span lifted
                // at 300 px gives 100, which is above 50, so onZoom runs. A change within ±50 does
                // nothing.
                float change = span(event) - mStartSpan;
                if (change > MIN_DISTANCE) {
                    onZoom();
                } else if (change < -MIN_DISTANCE) {
                    onPinch();
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            if (!mMultiTouch) {
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                // The larger axis wins, and ties go to pan. dx 80, dy 80 pans; dx 30, dy 90 tilts;
                // dx 40, dy 40 does nothing because neither passes 50.
                if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) > MIN_DISTANCE) {
                    if (dx > 0) {
                        onPanRight();
                    } else {
                        onPanLeft();
                    }
                } else if (Math.abs(dy) > MIN_DISTANCE) {
                    // Screen y grows downward, so a downward swipe gives a positive dy.
                    if (dy > 0) {
                        onTiltDown();
                    } else {
                        onTiltUp();
                    }
                }
            }
            break;
        }
        // Returning true claims the gesture, so the view keeps receiving the later pointer and up
        // events.
        return true;
    }

    /**
     * Straight-line distance between pointers 0 and 1. It is called only while exactly two
     * pointers are down.
     */
    private static float span(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
