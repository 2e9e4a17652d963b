/*
 * Builds a whole-number row: the inherited text field's input type becomes the number class with
 * only the signed flag, allowing negatives but no decimal point.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.text.InputType;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A row with a signed integer field.
 */
public class FormEditIntegerFieldCell extends FormEditTextFieldCell {

    public FormEditIntegerFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        getEditView().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }
}
