package com.draribex.qmbform.view;

import android.content.Context;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A detail text row with the detail under the title.
 */
public class FormDetailTextVerticalFieldCell extends FormDetailTextFieldCell {

    public FormDetailTextVerticalFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        setOrientation(VERTICAL);
    }
}
