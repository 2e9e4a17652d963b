/*
 * Builds a form row whose control is a Switch, added by addControl after the title view that the
 * Cell constructor creates.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.widget.Switch;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * A yes/no row with a switch.
 */
public class FormBooleanFieldCell extends FormBaseCell {

    public FormBooleanFieldCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
        addControl(new Switch(context));
    }
}
