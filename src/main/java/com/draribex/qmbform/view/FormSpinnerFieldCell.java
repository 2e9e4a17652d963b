/*
 * Builds a selector row whose control is a Spinner, added after the title view; no adapter or
 * options are set here.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.widget.Spinner;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A selector row with a spinner.
 */
public class FormSpinnerFieldCell extends FormBaseCell {

    public FormSpinnerFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        addControl(new Spinner(context));
    }
}
