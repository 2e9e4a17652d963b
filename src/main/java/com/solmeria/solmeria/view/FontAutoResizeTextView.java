/*
 * Keeps one line of text inside the view's width: on each layout it steps the size down from the
 * starting size until the text fits, and applies the result.
 */
package com.solmeria.solmeria.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A FontTextView on one line that shrinks its text size until the text fits its width.
 */
public class FontAutoResizeTextView extends FontTextView {

    /**
     * Floor of the shrink loop in pixels; text still too wide at this size is left at about this
     * size.
     */
    private static final float MIN_TEXT_SIZE_PX = 8f;
    private float maxTextSize;

    public FontAutoResizeTextView(Context context) {
        this(context, null);
    }

    public FontAutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size from the XML or style, read once; every fit starts again from it, so the text
        // grows back when it gets shorter or the view gets wider.
        maxTextSize = getTextSize();
        setMaxLines(1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight());
    }

    private void fitText(int width) {
        if (width <= 0 || getText() == null) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        while (size > MIN_TEXT_SIZE_PX && paint.measureText(getText().toString()) > width) {
            size -= 1f;
            paint.setTextSize(size);
        }
        // setTextSize requests another layout, which calls fitText again, so an unchanged size is
        // not set.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
