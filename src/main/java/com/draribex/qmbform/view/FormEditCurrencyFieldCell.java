/*
 * Builds an amount row by switching the inherited text field's input type to numbers with a
 * decimal point allowed and no sign flag.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.text.InputType;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A row with an amount field.
 */
public class FormEditCurrencyFieldCell extends FormEditTextFieldCell {

    public FormEditCurrencyFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        getEditView().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }
}
