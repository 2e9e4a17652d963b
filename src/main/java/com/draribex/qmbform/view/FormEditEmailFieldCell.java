/*
 * Builds an email row by replacing the plain text input type that FormEditTextFieldCell sets with
 * the text class plus its email address variation.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.text.InputType;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A row with an email address field.
 */
public class FormEditEmailFieldCell extends FormEditTextFieldCell {

    public FormEditEmailFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        getEditView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }
}
