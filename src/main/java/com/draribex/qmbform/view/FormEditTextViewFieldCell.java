/*
 * Builds a multi-line text row by adding the multi-line flag to the text class on the inherited
 * edit field, replacing its single-line plain type.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.text.InputType;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A row with a multi-line text field.
 */
public class FormEditTextViewFieldCell extends FormEditTextFieldCell {

    public FormEditTextViewFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        getEditView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }
}
