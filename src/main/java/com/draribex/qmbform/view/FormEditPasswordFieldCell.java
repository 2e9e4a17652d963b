/*
 * Builds a password row by overriding the inherited text field's input type with the text class
 * and password variation, which masks the typed characters.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.text.InputType;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A row with a password field.
 */
public class FormEditPasswordFieldCell extends FormEditTextFieldCell {

    public FormEditPasswordFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        getEditView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
}
