package com.draribex.qmbform.view;

import android.content.Context;
import android.view.View;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * The cell of a form row. Subclasses keep the public (Context, RowDescriptor) constructor that
 * CellViewFactory calls.
 */
public class FormBaseCell extends Cell {

    public FormBaseCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    public RowDescriptor getRowDescriptor() {
        return (RowDescriptor) getFormItemDescriptor();
    }

    /** Adds the control of the row after its title, and hands it back. */
    protected <V extends View> V addControl(V control) {
        addView(control);
        return control;
    }
}
