package com.draribex.qmbform.view;

import android.content.Context;
import android.widget.Button;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A row that is a button titled with the row title.
 */
public class FormButtonFieldCell extends FormBaseCell {

    public FormButtonFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        addControl(new Button(context)).setText(rowDescriptor.getTitle());
    }
}
