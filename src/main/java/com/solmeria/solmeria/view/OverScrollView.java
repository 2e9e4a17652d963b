/*
 * Reports to one optional listener each time a scroll tries to go above the top of the content and
 * ScrollView clamps it.
 */
package com.solmeria.solmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener when the content is pulled down past its top.
 */
public class OverScrollView extends ScrollView {

    public interface OverScrollViewListener {
        void onOverScrolled();
    }

    private OverScrollViewListener overScrollViewListener;

    public OverScrollView(Context context) {
        super(context);
    }

    public OverScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOverScrollViewListener(OverScrollViewListener overScrollViewListener) {
        this.overScrollViewListener = overScrollViewListener;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // clampedY marks a scroll held at an edge, and scrollY at 0 or below picks the top edge,
        // so a pull past the bottom is ignored; this runs on every clamped call, so one long pull
        // can notify more than once.
        if (clampedY && scrollY <= 0 && overScrollViewListener != null) {
            overScrollViewListener.onOverScrolled();
        }
    }
}
