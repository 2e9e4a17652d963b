package com.draribex.qmbform.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draribex.qmbform.descriptor.FormItemDescriptor;

/**
 * The view of one form item: a row that shows the item's title, to which subclasses add their control.
 */
public abstract class Cell extends LinearLayout {

    private final FormItemDescriptor mFormItemDescriptor;
    private final TextView mTitleView;

    public Cell(Context context, FormItemDescriptor formItemDescriptor) {
        super(context);
        mFormItemDescriptor = formItemDescriptor;
        mTitleView = new TextView(context);
        mTitleView.setText(formItemDescriptor.getTitle());
        addView(mTitleView);
    }

    public FormItemDescriptor getFormItemDescriptor() {
        return mFormItemDescriptor;
    }

    public TextView getTitleView() {
        return mTitleView;
    }
}
