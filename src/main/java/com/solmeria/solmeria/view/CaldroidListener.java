package com.solmeria.solmeria.view;

import java.util.Date;

/**
 * Caldroid's listener with the tap callbacks of the app's CaldroidFragment: a single tap on a date
 * and a second tap on the same date within the double-tap time.
 */
public abstract class CaldroidListener extends com.roomorama.caldroid.CaldroidListener {

    public void onClickDate(Date date) {
    }

    public void onDoubleClickDate(Date date) {
    }
}
