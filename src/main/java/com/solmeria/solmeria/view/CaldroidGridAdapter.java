package com.solmeria.solmeria.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.solmeria.solmeria.facade.models.TimeConstraints;

import java.util.Map;

import hirondelle.date4j.DateTime;

/**
 * Caldroid's month page of the app's CaldroidFragment: holds the constraints model its days belong
 * to and draws the cells in the fragment's colours.
 */
public class CaldroidGridAdapter extends com.roomorama.caldroid.CaldroidGridAdapter {

    public TimeConstraints timeConstraintsModel;
    private final CaldroidFragment calendar;

    public CaldroidGridAdapter(Context context, int month, int year, Map<String, Object> caldroidData,
                               Map<String, Object> extraData, CaldroidFragment calendar) {
        super(context, month, year, caldroidData, extraData);
        this.calendar = calendar;
    }

    /**
     * Month days take the default colour, then any colour set for the date (the weekends), and
     * selected days the selected colour.
     */
    @Override
    protected void setCustomResources(DateTime dateTime, View backgroundView, TextView textView) {
        boolean inMonth = dateTime.getMonth() == month;
        if (inMonth && calendar.defaultTextColor != null) {
            textView.setTextColor(calendar.defaultTextColor);
        }
        if (!inMonth && calendar.skipNextPrevMonthBg) {
            backgroundView.setBackgroundColor(Color.TRANSPARENT);
        }
        super.setCustomResources(dateTime, backgroundView, textView);
        if (selectedDates != null && selectedDates.contains(dateTime) && calendar.selectedTextColor != null) {
            textView.setTextColor(calendar.selectedTextColor);
        }
    }
}
