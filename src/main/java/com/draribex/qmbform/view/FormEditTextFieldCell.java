package com.draribex.qmbform.view;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A row with a text field; subclasses set the kind of input it takes.
 */
public class FormEditTextFieldCell extends FormBaseCell {

    private final EditText mEditView;

    public FormEditTextFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        mEditView = addControl(new EditText(context));
        mEditView.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    public EditText getEditView() {
        return mEditView;
    }
}
