/*
 * Builds a decimal number row: the inherited text field's input type is the number class with both
 * the decimal and signed flags, so -2.5 can be typed.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.text.InputType;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A row with a signed decimal number field.
 */
public class FormEditNumberFieldCell extends FormEditTextFieldCell {

    public FormEditNumberFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        getEditView().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }
}
