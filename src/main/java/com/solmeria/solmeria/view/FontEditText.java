/*
 * An EditText whose typeface TypefaceManager sets from its attributes and style, right after the
 * platform constructor.
 */
package com.solmeria.solmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.solmeria.solmeria.utilities.TypefaceManager;

/**
 * A EditText in the app's font.
 */
public class FontEditText extends EditText {

    public FontEditText(Context context) {
        this(context, null);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        // Passes the platform's edit text style, so the field stays editable and keeps its usual
        // look.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypefaceManager.applyFont(this, attrs, defStyle);
    }
}
