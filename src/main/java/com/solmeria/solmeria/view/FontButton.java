/*
 * A Button whose typeface TypefaceManager sets from its attributes and style, right after the
 * platform constructor.
 */
package com.solmeria.solmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.solmeria.solmeria.utilities.TypefaceManager;

/**
 * A Button in the app's font.
 */
public class FontButton extends Button {

    public FontButton(Context context) {
        this(context, null);
    }

    public FontButton(Context context, AttributeSet attrs) {
        // Passes the platform's button style, so the button keeps its usual look.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypefaceManager.applyFont(this, attrs, defStyle);
    }
}
