/*
 * Builds a time row with a full TimePicker as its control, placed after the title view in the
 * horizontal row layout.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.widget.TimePicker;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A time row with the time picker inline.
 */
public class FormTimeInlineFieldCell extends FormBaseCell {

    public FormTimeInlineFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        addControl(new TimePicker(context));
    }
}
