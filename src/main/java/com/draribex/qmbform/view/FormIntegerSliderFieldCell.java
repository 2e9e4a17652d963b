/*
 * Builds an integer row whose control is a SeekBar left at its default range, added after the
 * title view by addControl.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.widget.SeekBar;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * An integer row with a slider.
 */
public class FormIntegerSliderFieldCell extends FormBaseCell {

    public FormIntegerSliderFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        addControl(new SeekBar(context));
    }
}
