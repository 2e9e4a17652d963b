/*
 * A SwipeRefreshLayout that stops intercepting a gesture once the finger has moved sideways
 * farther than the system touch slop, which leaves horizontal swipes to its children.
 */
package com.solmeria.solmeria.utilities;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {
    private int touchSlop;
    private float downX;

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Records the starting X of each new gesture.
                downX = MotionEvent.obtain(ev).getX();
                break;

            case MotionEvent.ACTION_MOVE:
                // With a slop of 16 px, a 20 px sideways move returns false, so the child keeps
                // the event and no refresh starts.
                if(Math.abs(ev.getX() - downX) > touchSlop)
                    return false;
        }

        return super.onInterceptTouchEvent(ev);
    }
}
