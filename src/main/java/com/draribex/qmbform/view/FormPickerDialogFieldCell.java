package com.draribex.qmbform.view;

import android.content.Context;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A selector row that shows its chosen option as text.
 */
public class FormPickerDialogFieldCell extends FormDetailTextFieldCell {

    public FormPickerDialogFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }
}
