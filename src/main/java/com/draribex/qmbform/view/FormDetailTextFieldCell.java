package com.draribex.qmbform.view;

import android.content.Context;
import android.widget.TextView;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A row that shows its title and a detail text beside it.
 */
public class FormDetailTextFieldCell extends FormBaseCell {

    public FormDetailTextFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        addControl(new TextView(context));
    }
}
