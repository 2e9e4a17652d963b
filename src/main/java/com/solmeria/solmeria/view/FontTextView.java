/*
 * A TextView whose typeface TypefaceManager sets from its attributes and style;
 * FontAutoResizeTextView builds on it.
 */
package com.solmeria.solmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solmeria.solmeria.utilities.TypefaceManager;

/**
 * A TextView in the app's font.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        // Passes the platform's text view style, so the view keeps its usual look.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypefaceManager.applyFont(this, attrs, defStyle);
    }
}
