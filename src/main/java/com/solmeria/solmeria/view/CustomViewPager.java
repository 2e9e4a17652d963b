package com.solmeria.solmeria.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The lock carousel's ViewPager. swiping is true while a finger is on it, so a page change can be
 * told apart as the user's own.
 */
public class CustomViewPager extends ViewPager {

    public boolean swiping;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            swiping = true;
        }
        // A page chosen when the finger lifts is selected inside this call, while swiping is true.
        boolean handled = super.dispatchTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            swiping = false;
        }
        return handled;
    }
}
