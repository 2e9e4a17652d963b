/*
 * Builds a form row with a full DatePicker as its control, placed after the title view in the
 * horizontal row layout.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.widget.DatePicker;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A date row with the date picker inline.
 */
public class FormDateInlineFieldCell extends FormBaseCell {

    public FormDateInlineFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        addControl(new DatePicker(context));
    }
}
