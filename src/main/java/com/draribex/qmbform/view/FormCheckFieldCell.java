/*
 * Builds a form row whose control is a CheckBox, added by addControl after the title view the Cell
 * constructor creates.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.widget.CheckBox;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A yes/no row with a check box.
 */
public class FormCheckFieldCell extends FormBaseCell {

    public FormCheckFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        addControl(new CheckBox(context));
    }
}
