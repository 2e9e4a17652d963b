package com.solmeria.solmeria.view;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CalendarHelper;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.Day;
import com.solmeria.solmeria.facade.models.TimeConstraints;
import com.solmeria.solmeria.fragments.CalendarFragment;
import com.solmeria.solmeria.utilities.SCKDateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import hirondelle.date4j.DateTime;

/**
 * Caldroid's month calendar as the privilege calendar uses it (caldroid 3.0.1 has none of this): it
 * holds the days that the calendar managers select and shows them as selected (refreshAllViews), marks
 * the days of its CalendarFragment's time constraints model (day/week, else check-in) and the weekends
 * of the month shown, and tells a CaldroidListener of single and double taps on a date.
 */
public class CaldroidFragment extends com.roomorama.caldroid.CaldroidFragment {

    private final CalendarFragment calendarFragment;
    private List<Day> currSelectedDays = new ArrayList<>();
    private final Set<DateTime> weekends = new HashSet<>();
    private Integer defaultTextColor;
    private Integer selectedTextColor;
    private boolean skipNextPrevMonthBg;
    private boolean weekDaysAreVisible = true;

    private DateTime lastClickDateTime;
    private long lastClickTime;

    public CaldroidFragment() {
        this(null);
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

    /** Marks the Saturdays and Sundays of a month (1 to 12, as Caldroid counts). */
    public void setWeekends(int month, int year) {
        weekends.clear();
        for (Date date : SCKDateUtils.getMonthWeekends(year, month - 1)) {
            weekends.add(CalendarHelper.convertDateToDateTime(date));
        }
    }

    public void setDefaultTextColor(int color) {
        defaultTextColor = color;
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
    }

    /** When set, the days of the months before and after the one shown get no background. */
    public void setSkipNextPrevMonthBg(boolean skip) {
        skipNextPrevMonthBg = skip;
    }

    public void setWeekDaysAreVisible(boolean visible) {
        weekDaysAreVisible = visible;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getWeekdayGridView().setVisibility(weekDaysAreVisible ? View.VISIBLE : View.GONE);
        return view;
    }

    /** Caldroid's own selection first, then onClickDate, or onDoubleClickDate for a quick second tap. */
    @Override
    public AdapterView.OnItemClickListener getDateItemClickListener() {
        final AdapterView.OnItemClickListener selection = super.getDateItemClickListener();
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selection.onItemClick(parent, view, position, id);
                if (!(getCaldroidListener() instanceof CaldroidListener)) {
                    return;
                }
                CaldroidListener listener = (CaldroidListener) getCaldroidListener();
                DateTime dateTime = dateInMonthsList.get(position);
                Date date = CalendarHelper.convertDateTimeToDate(dateTime);
                long now = SystemClock.uptimeMillis();
                if (dateTime.equals(lastClickDateTime) && now - lastClickTime <= ViewConfiguration.getDoubleTapTimeout()) {
                    lastClickDateTime = null;
                    listener.onDoubleClickDate(date);
                } else {
                    lastClickDateTime = dateTime;
                    lastClickTime = now;
                    listener.onClickDate(date);
                }
            }
        };
    }

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        return new GridAdapter(getActivity(), month, year, getCaldroidData(), extraData);
    }

    /** Caldroid's cells, coloured by the selection, the model's days and the weekends. */
    private class GridAdapter extends CaldroidGridAdapter {

        GridAdapter(Context context, int month, int year, Map<String, Object> caldroidData, Map<String, Object> extraData) {
            super(context, month, year, caldroidData, extraData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = super.getView(position, convertView, parent);
            DateTime dateTime = datetimeList.get(position);
            boolean inMonth = dateTime.getMonth() == month;
            boolean selected = selectedDates != null && selectedDates.contains(dateTime);
            TimeConstraints model = calendarFragment == null ? null : calendarFragment.timeConstraintsModel != null
                    ? calendarFragment.timeConstraintsModel : calendarFragment.checkinTimeConstraintsModel;
            boolean inModel = model != null && model.getDayFromDateTime(dateTime) != null;
            if (!inMonth && skipNextPrevMonthBg) {
                cell.setBackgroundResource(0);
            } else if (inModel && !selected) {
                cell.setBackgroundResource(R.color.violet);
            }
            if (cell instanceof TextView) {
                TextView text = (TextView) cell;
                if (selected && selectedTextColor != null) {
                    text.setTextColor(selectedTextColor);
                } else if (inModel && inMonth) {
                    text.setTextColor(resources.getColor(R.color.white));
                } else if (inMonth && weekends.contains(dateTime)) {
                    text.setTextColor(resources.getColor(R.color.gray));
                } else if (inMonth && defaultTextColor != null) {
                    text.setTextColor(defaultTextColor);
                }
            }
            return cell;
        }
    }
}
