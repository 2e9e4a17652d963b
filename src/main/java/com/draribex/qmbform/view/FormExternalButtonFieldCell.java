package com.draribex.qmbform.view;

import android.content.Context;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A button row that leads out of the form.
 */
public class FormExternalButtonFieldCell extends FormButtonFieldCell {

    public FormExternalButtonFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }
}
