/*
 * A CheckBox whose typeface TypefaceManager sets from its attributes and style, right after the
 * platform constructor.
 */
package com.solmeria.solmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.solmeria.solmeria.utilities.TypefaceManager;

/**
 * A CheckBox in the app's font.
 */
public class FontCheckBox extends CheckBox {

    public FontCheckBox(Context context) {
        this(context, null);
    }

    public FontCheckBox(Context context, AttributeSet attrs) {
        // Passes the platform's checkbox style, so the box and its text keep their usual look.
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public FontCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypefaceManager.applyFont(this, attrs, defStyle);
    }
}
