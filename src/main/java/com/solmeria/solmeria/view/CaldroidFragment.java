package com.solmeria.solmeria.view;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

import com.roomorama.caldroid.CalendarHelper;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.Day;
import com.solmeria.solmeria.fragments.CalendarFragment;

import java.util.ArrayList;
import java.util.List;

import hirondelle.date4j.DateTime;

/**
 * Caldroid's month calendar holding the days that the calendar managers select (caldroid 3.0.1 has
 * no such list). refreshAllViews shows those days as Caldroid's selected dates and redraws every
 * month page.
 */
public class CaldroidFragment extends com.roomorama.caldroid.CaldroidFragment {

    private List<Day> currSelectedDays = new ArrayList<>();

    /** The calendar screen showing this grid: new month pages start on its constraints model. */
    private CalendarFragment calendarFragment;
    boolean skipNextPrevMonthBg;
    /** Text colours of the month's days and of the selected ones; null keeps Caldroid's own. */
    Integer defaultTextColor, selectedTextColor;
    private boolean weekDaysAreVisible = true;
    private DateTime lastClickedDate;
    private long lastClickTime;

    public CaldroidFragment() {
    }

    public CaldroidFragment(CalendarFragment calendarFragment) {
        this.calendarFragment = calendarFragment;
    }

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

    /** Days of the previous and next month in the grid get no cell background. */
    public void setSkipNextPrevMonthBg(boolean skip) {
        skipNextPrevMonthBg = skip;
    }

    public void setDefaultTextColor(int color) {
        defaultTextColor = color;
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
    }

    /** Shows or hides the row of weekday names above the grid. */
    public void setWeekDaysAreVisible(boolean visible) {
        weekDaysAreVisible = visible;
        if (getWeekdayGridView() != null) {
            getWeekdayGridView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the Saturdays and Sundays of the given month (1 to 12) in the weekend colour. */
    public void setWeekends(int month, int year) {
        DateTime first = new DateTime(year, month, 1, 0, 0, 0, 0);
        for (int i = 0; i < first.getNumDaysInMonth(); i++) {
            DateTime day = first.plusDays(i);
            // date4j numbers weekdays from 1 (Sunday) to 7 (Saturday)
            if (day.getWeekDay() == 1 || day.getWeekDay() == 7) {
                textColorForDateTimeMap.put(day, R.color.gray);
            }
        }
    }

    @Override
    public com.roomorama.caldroid.CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        CaldroidGridAdapter adapter = new CaldroidGridAdapter(getActivity(), month, year, getCaldroidData(), extraData, this);
        if (calendarFragment != null) {
            adapter.timeConstraintsModel = calendarFragment.checkinTimeConstraintsModel != null
                    ? calendarFragment.checkinTimeConstraintsModel : calendarFragment.timeConstraintsModel;
        }
        return adapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setWeekDaysAreVisible(weekDaysAreVisible);
    }

    /**
     * Caldroid's tap handling, then the app listener's tap callbacks: a second tap on the same date
     * within the double-tap time is a double click, any other tap a click.
     */
    @Override
    public AdapterView.OnItemClickListener getDateItemClickListener() {
        final AdapterView.OnItemClickListener caldroidClick = super.getDateItemClickListener();
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                caldroidClick.onItemClick(parent, view, position, id);
                if (!(getCaldroidListener() instanceof CaldroidListener)) return;
                CaldroidListener listener = (CaldroidListener) getCaldroidListener();
                DateTime dateTime = dateInMonthsList.get(position);
                long now = SystemClock.uptimeMillis();
                boolean doubleClick = dateTime.equals(lastClickedDate) && now - lastClickTime <= ViewConfiguration.getDoubleTapTimeout();
                lastClickedDate = doubleClick ? null : dateTime;
                lastClickTime = now;
                if (doubleClick) {
                    listener.onDoubleClickDate(CalendarHelper.convertDateTimeToDate(dateTime));
                } else {
                    listener.onClickDate(CalendarHelper.convertDateTimeToDate(dateTime));
                }
            }
        };
    }
}
