package com.solmeria.solmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the access history, with its search header and its rows in blocks by date or guest.
 */
public class BlockLayoutListView extends ListView {

    public BlockLayoutListView(Context context) {
        super(context);
    }

    public BlockLayoutListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlockLayoutListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
