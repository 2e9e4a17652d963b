/*
 * Turns flings on a view into swipe callbacks by passing every touch event to a GestureDetector
 * built with the inner SwipeGestureListener. The listener classifies a fling by its larger axis
 * and calls one of the overridable onSwipe methods, whose return value becomes the fling's result;
 * double taps go to onDoubleTouch. All five hooks return true by default, so subclasses override
 * only the directions they need.
 */
package com.solmeria.solmeria.listeners;

import static java.lang.Math.abs;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.solmeria.solmeria.utilities.LogHelperApp;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final String TAG = OnSwipeTouchListener.class.getSimpleName();

    private final GestureDetector gestureDetector = new GestureDetector(new SwipeGestureListener());
    private final static int MIN_DISTANCE = 100;
    private final static int MIN_VELOCITY = 100;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public boolean onSwipeTop() {
        return true;
    }

    public boolean onSwipeBottom() {
        return true;
    }

    public boolean onSwipeRight() {
        return true;
    }

    public boolean onSwipeLeft() {
        return true;
    }

    public boolean onDoubleTouch() {
        return true;
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            super.onDoubleTap(e);
            return onDoubleTouch();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on the down event makes onTouch report the gesture as consumed, so
            // the view keeps delivering the rest of it to the detector.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            if (e1 == null) {
                LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: e1 is NULL");
                return false;
            }

            if (e2 == null) {
                LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: e2 is NULL");
                return false;
            }

            try {

                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The dominant axis decides the direction: a fling with diffX 150 and diffY -120
                // counts as horizontal and, at enough horizontal speed, calls onSwipeRight.
                if (abs(diffX) > abs(diffY)) {
                    if (abs(diffX) > MIN_DISTANCE && abs(velocityX) > MIN_VELOCITY) {
                        if (diffX > 0) {
                            result = onSwipeRight();
                        } else {
                            result = onSwipeLeft();
                        }
                    }
                } else if (abs(diffY) > 500 && abs(velocityY) > MIN_VELOCITY) {
                    if (diffY > 0) {
                        result = onSwipeBottom();
                    } else {
                        result = onSwipeTop();
                    }
                }

            } catch (Exception exception) {
                LogHelperApp.e(TAG, exception.getLocalizedMessage());
            }
            return result;
        }
    }
}
