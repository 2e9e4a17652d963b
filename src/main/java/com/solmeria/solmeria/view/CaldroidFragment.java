package com.solmeria.solmeria.view;

import com.solmeria.solmeria.facade.models.Day;

import java.util.ArrayList;
import java.util.List;

/**
 * Caldroid's month calendar holding the days that the calendar managers select (caldroid 3.0.1 has
 * no such list). refreshAllViews shows those days as Caldroid's selected dates and redraws every
 * month page.
 */
public class CaldroidFragment extends com.roomorama.caldroid.CaldroidFragment {

    private List<Day> currSelectedDays = new ArrayList<>();

    public List<Day> getCurrSelectedDays() {
        return currSelectedDays;
    }

    public void setCurrSelectedDays(List<Day> days) {
        currSelectedDays = days;
    }

    /** A long touch deselects: the dates shown as selected are dropped until the next refresh. */
    public void setOnLongClickSelection() {
        selectedDates.clear();
    }

    public void refreshAllViews() {
        selectedDates.clear();
        for (Day day : currSelectedDays) {
            if (day != null && day.date != null) {
                selectedDates.add(day.date);
            }
        }
        refreshView();
    }
}
