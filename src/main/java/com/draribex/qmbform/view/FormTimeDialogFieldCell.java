package com.draribex.qmbform.view;

import android.content.Context;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A time row that shows its time as text.
 */
public class FormTimeDialogFieldCell extends FormDetailTextFieldCell {

    public FormTimeDialogFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }
}
