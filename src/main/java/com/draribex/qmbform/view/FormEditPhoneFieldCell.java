/*
 * Builds a phone row by setting the inherited text field's input type to the phone class alone,
 * replacing the plain text type.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.text.InputType;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A row with a phone number field.
 */
public class FormEditPhoneFieldCell extends FormEditTextFieldCell {

    public FormEditPhoneFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        getEditView().setInputType(InputType.TYPE_CLASS_PHONE);
    }
}
