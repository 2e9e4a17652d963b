/*
 * Routes a view's touch events through a GestureDetector and turns its confirmed single taps,
 * double taps and long presses into the abstract callbacks. onTouch(View, MotionEvent) records the
 * view before feeding the detector, because the detector's callbacks only receive the event and
 * read the view from that field; every raw event is also handed to onTouch(MotionEvent) first.
 */
package com.solmeria.solmeria.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class DoubleTouchListener implements View.OnTouchListener {

    private View touched_view;
    private final GestureDetector _gesture_detector;
    private Context context;

    public abstract void onSingleTouch(View v, MotionEvent event);
    public abstract void onDoubleTouch(View v, MotionEvent event);
    public abstract void onLongTouch(View v, MotionEvent event);
    public abstract void onTouch(MotionEvent event);

    public DoubleTouchListener(Context context) {
        this._gesture_detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onSingleTouch(touched_view, e);
                return true;
            }
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                onDoubleTouch(touched_view, e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                onLongTouch(touched_view, e);
            }
        });

        this.context = context;

    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {

        this.touched_view = v;

        onTouch(event);

        // The detector's result tells the view whether the event was consumed.
        return _gesture_detector.onTouchEvent(event);

    }

}
