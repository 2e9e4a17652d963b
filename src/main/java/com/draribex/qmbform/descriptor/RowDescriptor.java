package com.draribex.qmbform.descriptor;

/**
 * A row of a form; its row type (e.g. "text", "booleanSwitch") picks the cell that CellViewFactory builds.
 */
public class RowDescriptor extends FormItemDescriptor {

    private final String mRowType;

    public RowDescriptor(String tag, String rowType, String title) {
        super(tag, title);
        mRowType = rowType;
    }

    public String getRowType() {
        return mRowType;
    }
}
