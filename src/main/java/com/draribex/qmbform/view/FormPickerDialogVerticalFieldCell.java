package com.draribex.qmbform.view;

import android.content.Context;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A selector row with the chosen option under the title.
 */
public class FormPickerDialogVerticalFieldCell extends FormPickerDialogFieldCell {

    public FormPickerDialogVerticalFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        setOrientation(VERTICAL);
    }
}
