/*
 * Turns taps on the calendar's month and year buttons into selection changes and edits of the
 * fragment's time-constraints model, then repaints those buttons and the hour picker. Each touch
 * listener copies the tapped button's tag into the fragment's currMonth or currYear and hands off
 * to a handler: a single touch toggles or selects, a double touch applies the default full hour
 * range, a long touch deletes. Handlers change the selection maps first, then the model, often
 * behind a yes/no alert, and finish with updateMonthYearView. That method reads the model and both
 * maps to restyle every button and to choose what the hour picker shows.
 */
package com.solmeria.solmeria.controllers.calendar;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.Day;
import com.solmeria.solmeria.facade.models.Month;
import com.solmeria.solmeria.facade.models.TimeRange;
import com.solmeria.solmeria.facade.models.Year;
import com.solmeria.solmeria.fragments.CalendarFragment;
import com.solmeria.solmeria.listeners.DoubleTouchListener;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import hirondelle.date4j.DateTime;

import java.util.Calendar;
import java.util.HashMap;

public class MonthYearManager {
    private static final String TAG = MonthYearManager.class.getName();

    private CalendarFragment calendarFragment;
    private Activity activity;

    /**
     * Month selection keyed by zero-based month (January is 0) to whether its button is selected.
     * Both maps are assigned from outside this class and must hold an entry for every key that is
     * touched, because get results are unboxed into boolean.
     */
    public HashMap<Integer, Boolean> selectedMonthBtns;
    /**
     * Year selection keyed by the full year number, such as 2025, not by an index.
     */
    public HashMap<Integer, Boolean> selectedYearBtns;

    /**
     * Both listeners are built here rather than at their field declarations so that activity is
     * already set when DoubleTouchListener receives it.
     */
    public MonthYearManager(CalendarFragment calendarFragment, Activity activity) {
        this.calendarFragment = calendarFragment;
        this.activity = activity;
        this.monthSelectorTouchListener = createMonthSelectorTouchListener();
        this.yearSelectorTouchListener = createYearSelectorTouchListener();
    }

    public View.OnTouchListener monthSelectorTouchListener;

    private View.OnTouchListener createMonthSelectorTouchListener() {
        return new DoubleTouchListener(activity) {

        @Override
        public void onTouch(MotionEvent touchEvent) {

        }

        @Override
        public void onDoubleTouch(View view, MotionEvent touchEvent) {

            // The button tag holds the one-based month number, which becomes the fragment's
            // current month before the handler runs; the handler gets currYear unchanged.
            calendarFragment.currMonth = Integer.valueOf(view.getTag().toString());
            onMonthDoubleTouch(calendarFragment.currMonth, calendarFragment.currYear);

        }

        @Override
        public void onLongTouch(View view, MotionEvent touchEvent) {

            calendarFragment.currMonth = Integer.valueOf(view.getTag().toString());
            onMonthLongTouch(calendarFragment.currMonth, calendarFragment.currYear);

        }

        @Override
        public void onSingleTouch(View view, MotionEvent touchEvent) {

            calendarFragment.currMonth = Integer.valueOf(view.getTag().toString());
            onMonthSingleTouch(calendarFragment.currMonth, calendarFragment.currYear, null);

        }
        };
    }

    /**
     * Deselects the month, then deletes its stored settings, asking for confirmation only when the
     * model holds day entries for that month.
     */
    private void onMonthLongTouch(int month, int year) {

        if (!calendarFragment.isEditable) {
            return;
        }

        boolean selected = selectedMonthBtns.get(month-1);

        if (!calendarFragment.skipLog) {

            LogHelperApp.d(TAG, "MONTH LONG TOUCH --> year: " + year + ", month: " + month + ", curr selected: " + selected);
        }

        // Selection keys are zero-based, so month 3 (March) is stored under key 2.
        addRemoveSelectedMonth(month-1, false);

        if (calendarFragment.timeConstraintsModel.getAllDaysForMonth(month, year).size() > 0) {

            AlertUtils.sendYesNoAlert(activity.getString(R.string.alert_permissions_title),
                    activity.getString(R.string.alert_calendar_delete_month_question),
                    activity,
                    new AlertUtils.OnYesClickListener() {

                        @Override
                        public void onClick(boolean result) {

                            if (result) {

                                doDeleteMonth(month, year);
                                // The view is repainted again here because the alert answer comes
                                // after the unconditional repaint at the end of this method has
                                // already run.
                                updateMonthYearView();
                            }

                        }

                    });



        } else {

            doDeleteMonth(month, year);

        }

        updateMonthYearView();

    }

    /**
     * A null forcedState toggles the month; a non-null one sets it directly, because selected is
     * inverted before being negated again below. For example, forcedState true gives selected
     * false, and the month is stored as selected.
     */
    private void onMonthSingleTouch(final int month, int year, Boolean forcedState) {

        boolean selected = selectedMonthBtns.get(month-1);

        if (forcedState != null) {
            selected = !forcedState;
        }

        Month dummyMonth = new Month();
        dummyMonth.number = month;
        dummyMonth.year = calendarFragment.currYear;

        // In read-only mode only months already present in the model respond, so the user can
        // inspect existing settings but cannot select empty months.
        if (!calendarFragment.isEditable &&
                !calendarFragment.timeConstraintsModel.months.contains(dummyMonth)) {

            return;

        }

        if (!calendarFragment.skipLog) {

            LogHelperApp.d(TAG, "MONTH SINGLE TOUCH --> year: " + year + ", month: " + month + ", curr selected: " + selected);

        }

        addRemoveSelectedMonth(month-1, !selected);

        // The range offered for a new month is chosen in order: the month's own limit, then the
        // year's range, then an empty TimeRange.
        TimeRange monthTimeRange = calendarFragment.timeConstraintsModel.getTimeLimitForMonth(month, year);
        if (monthTimeRange == null) {

            Year yearObj = calendarFragment.timeConstraintsModel.getYear(year);
            if (yearObj != null) {

                monthTimeRange = yearObj.time_range;

            } else {

                monthTimeRange = new TimeRange();

            }
        }

        // selected still holds the state before this touch, so this branch runs only when the
        // month has just become selected.
        if (!selected) {

            if (calendarFragment.isEditable &&
                    !calendarFragment.timeConstraintsModel.months.contains(dummyMonth)) {

                // An editable month that is not yet in the model is created with the fallback
                // range, going through the reset-confirmation path.
                resetMonth(dummyMonth, monthTimeRange);

            } else {

                calendarFragment.timeConstraintsModel.getMonth(month, calendarFragment.currYear);

            }
        }

        updateMonthYearView();

    }

    public View.OnTouchListener yearSelectorTouchListener;

    private View.OnTouchListener createYearSelectorTouchListener() {
        return new DoubleTouchListener(activity) {

        @Override
        public void onTouch(MotionEvent touchEvent) {

        }

        @Override
        public void onDoubleTouch(View view, MotionEvent touchEvent) {

            // Year button tags hold the full year number, which replaces the fragment's current
            // year.
            calendarFragment.currYear = Integer.valueOf(view.getTag().toString());
            onYearDoubleTouch(calendarFragment.currYear);

        }

        @Override
        public void onLongTouch(View view, MotionEvent touchEvent) {

            calendarFragment.currYear = Integer.valueOf(view.getTag().toString());
            onYearLongTouch(calendarFragment.currYear);

        }

        @Override
        public void onSingleTouch(View view, MotionEvent touchEvent) {

            calendarFragment.currYear = Integer.valueOf(view.getTag().toString());
            onYearSingleTouch(calendarFragment.currYear);

        }
        };
    }

    /**
     * Makes this the only selected month and gives it the full default day range, replacing
     * whatever the month held.
     */
    private void onMonthDoubleTouch(int month, int year) {

        if (!calendarFragment.isEditable) {
            return;
        }

        clearMonthButtons();

        boolean selected = selectedMonthBtns.get(month-1);

        if (!calendarFragment.skipLog) {

            LogHelperApp.d(TAG, "MONTH DOUBLE TOUCH --> year: " + year + ", month: " + month + ", curr selected: " + selected);
        }

        addRemoveSelectedMonth(month-1, true);

        // Makes the next addRemoveSelectedMonth call clear all month selections first, so the next
        // single touch starts a new selection instead of adding to this one.
        calendarFragment.canClearNextTouch = true;

        Month dummyMonth = new Month();
        dummyMonth.number = month;
        dummyMonth.year = calendarFragment.currYear;

        TimeRange timeRange = new TimeRange();
        // Day's max defaults are used as the full range, the same values the year double touch
        // applies.
        timeRange.from_hour = Day.getkFromHourMaxDefault();
        timeRange.to_hour = Day.getkToHourMaxDefault();

        resetMonth(dummyMonth, timeRange);

        updateMonthYearView();

    }

    /**
     * Always leaves this year as the only selected year with no months selected, even when it was
     * already selected; selected is read only for logging.
     */
    private void onYearSingleTouch(int year) {

        boolean selected = selectedYearBtns.get(year);

        Year dummyYear = new Year();
        dummyYear.number = year;

        if (!calendarFragment.isEditable &&
                !calendarFragment.timeConstraintsModel.years.contains(dummyYear)) {

            return;

        }

        if (!calendarFragment.skipLog) {

            LogHelperApp.d(TAG, "YEAR SINGLE TOUCH --> year: " + year + ", curr selected: " + selected);
        }

        addRemoveSelectedYear(year, true);

        // The model's limit for the year is used when present; otherwise an empty range is passed
        // on.
        TimeRange yearTimeRange = calendarFragment.timeConstraintsModel.getTimeLimitForYear(year);
        if (yearTimeRange == null) {

            yearTimeRange = new TimeRange();

        }

        // Only a year missing from the model is written; a year already stored is just selected so
        // its months can be inspected.
        if (calendarFragment.isEditable &&
                !calendarFragment.timeConstraintsModel.years.contains(dummyYear)) {

            askToAddOrReplaceYear(dummyYear, yearTimeRange);

        }

        updateMonthYearView();

    }

    private void onYearDoubleTouch(int year) {

        if (!calendarFragment.isEditable) {
            return;
        }

        boolean selected = selectedYearBtns.get(year);

        if (!calendarFragment.skipLog) {

            LogHelperApp.d(TAG, "YEAR DOUBLE TOUCH --> year: " + year + ", curr selected: " + selected);
        }

        // The double touch applies the full default range to the whole year, going through the
        // same replace-confirmation as a single touch.
        addRemoveSelectedYear(year, true);

        Year dummyYear = new Year();
        dummyYear.number = year;

        TimeRange timeRange = new TimeRange();
        timeRange.from_hour = Day.getkFromHourMaxDefault();
        timeRange.to_hour = Day.getkToHourMaxDefault();

        askToAddOrReplaceYear(dummyYear, timeRange);

        updateMonthYearView();

    }

    /**
     * Deselects the year and removes it, asking first when the model holds month entries for that
     * year.
     */
    private void onYearLongTouch(final int year) {

        if (!calendarFragment.isEditable) {
            return;
        }

        boolean selected = selectedYearBtns.get(year);

        if (!calendarFragment.skipLog) {

            LogHelperApp.d(MonthYearManager.TAG, "YEAR LONG TOUCH --> year: " + year + ", curr selected: " + selected);
        }

        addRemoveSelectedYear(year, false);

        if (calendarFragment.timeConstraintsModel.getAllMonthsForYear(year).size() > 0) {

            AlertUtils.sendYesNoAlert(activity.getString(R.string.alert_permissions_title),
                    activity.getString(R.string.alert_calendar_delete_year_question),
                    activity,
                    new AlertUtils.OnYesClickListener() {

                        @Override
                        public void onClick(boolean result) {
                            if (result) {

                                Year foundYear = calendarFragment.timeConstraintsModel.getYear(year);

                                // The model may hold months for a year without a year entry, so a
                                // bare Year with only the number is built for
                                // clearAllMonthsForYear and doRemoveYearFromModel.
                                if (foundYear == null) {

                                    foundYear = new Year();
                                    foundYear.number = year;

                                }

                                calendarFragment.timeConstraintsModel.clearAllMonthsForYear(foundYear);

                                doRemoveYearFromModel(foundYear, false);
                                updateMonthYearView();
                            }
                        }

                    });

        } else {

            // getYear may return null here; doRemoveYearFromModel then does nothing.
            doRemoveYearFromModel(calendarFragment.timeConstraintsModel.getYear(year), false);

        }

        updateMonthYearView();

    }

    /**
     * Does nothing outside MonthYear mode. Buttons are told apart by tag value: a tag at or above
     * the current year is a year button, any smaller tag such as 1 to 12 is a month button.
     */
    public void updateMonthYearView() {

        if (calendarFragment.currViewMode.equals(CalendarFragment.CalendarViewMode.MonthYear)) {

            FontButton mBtn;
            float foundPercentage;

            for (FrameLayout mFl : calendarFragment.selectedButtons) {

                mBtn = (FontButton) mFl.findViewById(R.id.monthYearFontButton);

                int tagInt = Integer.valueOf(mBtn.getTag().toString());
                DateTime now = ServerDateManager.getInstance().getNow(null);
                // The server time is preferred for today's date; the fragment's Calendar is the
                // fallback when getNow returns null.
                int currYear = now != null ? now.getYear() : calendarFragment.cal.get(Calendar.YEAR);
                // date4j months are one-based, so one is subtracted to match the zero-based
                // Calendar.MONTH fallback. In March, both give 2.
                int currMonth = now != null ? now.getMonth() - 1 : calendarFragment.cal.get(Calendar.MONTH);

                if (tagInt >= currYear) {

                    foundPercentage = calendarFragment.timeConstraintsModel.getSettedPercentageForYear(tagInt);

                    if (!calendarFragment.skipLog) {

                        LogHelperApp.d(TAG, "YEAR tagInt: " + tagInt + ", alpha: " + foundPercentage + ", selected: " + selectedYearBtns.get(tagInt));
                    }

                    CommonUtilities.changeCalendarButtonStatus(
                            activity.getResources(),
                            mFl.findViewById(R.id.calendar_button_bg),
                            mBtn,
                            foundPercentage,
                            selectedYearBtns.get(tagInt),
                            currYear == Integer.valueOf(mBtn.getTag().toString())
                    );

                } else {

                    // Month percentages are looked up for the year being viewed, not for today's
                    // year.
                    foundPercentage = calendarFragment.timeConstraintsModel.getSettedPercentageForMonth(tagInt, calendarFragment.currYear);

                    if (!calendarFragment.skipLog) {

                        LogHelperApp.d(TAG, "MONTH tagInt: " + tagInt + ", alpha: " + foundPercentage + ", selected: " + selectedMonthBtns.get(tagInt-1));
                    }

                    CommonUtilities.changeCalendarButtonStatus(
                            activity.getResources(),
                            mFl.findViewById(R.id.calendar_button_bg),
                            mBtn,
                            foundPercentage,
                            selectedMonthBtns.get(tagInt-1),
                            currMonth == Integer.valueOf(mBtn.getTag().toString()) -1);

                }

            }

            if (calendarFragment.currViewMode.equals(CalendarFragment.CalendarViewMode.MonthYear)) {

                updateHourPicker();

            }

            // Runs once per repaint, after every button is styled.
            calendarFragment.raiseSomethingChanged();

        }

    }

    /**
     * Selected months take priority over a selected year; with nothing selected the picker is
     * reset.
     */
    private void updateHourPicker() {

        if (countSelectedMonths() == 0 && countSelectedYears() == 0) {

            calendarFragment.hourPickerManager.resetHourPicker();

            return;
        } else if (countSelectedMonths() > 0) {

            updateHourPickerFromSelectedMonths();

        } else {

            updateHourPickerForYear();

        }
    }

    /**
     * A month missing from the model makes the first selected month null; the picker then falls
     * back to the first selected year, and is left unchanged if that year is missing too.
     */
    private void updateHourPickerFromSelectedMonths() {

        if (countSelectedMonths() == 0) {

            updateHourPickerForYear();

        } else if (!areSelectedMonthsUniform()) {

            calendarFragment.hourPickerManager.showTapTextOnHourPicker();

        } else {

            Month firstMonth = getFirstSelectedMonth();

            if (firstMonth != null) {

                calendarFragment.hourPickerManager.setPickerValues(
                        calendarFragment.hourPickerManager.getPickerValueFromHourString(firstMonth.time_range.from_hour),
                        calendarFragment.hourPickerManager.getPickerValueFromHourString(firstMonth.time_range.to_hour)
                );

            } else {

                Year firstYear = getFirstSelectedYear();

                if (firstYear == null) {

                    return;

                }

                calendarFragment.hourPickerManager.setPickerValues(
                        calendarFragment.hourPickerManager.getPickerValueFromHourString(firstYear.time_range.from_hour),
                        calendarFragment.hourPickerManager.getPickerValueFromHourString(firstYear.time_range.to_hour)
                );

            }

        }

    }

    /**
     * The picker is reset before anything else, so any early return leaves it blank.
     */
    private void updateHourPickerForYear() {

        calendarFragment.hourPickerManager.resetHourPicker();

        Month firstMonth;

        // When months are stored for the year, the picker shows their shared range only if the
        // year is uniform; otherwise it shows the tap prompt. Without stored months it shows the
        // year's own range, if the year exists.
        if (calendarFragment.timeConstraintsModel.getAllMonthsForYear(calendarFragment.currYear).size()>0) {

            if (isYearUniform(calendarFragment.currYear)) {

                firstMonth = getFirstMonthOfYear(calendarFragment.currYear);

                if (firstMonth == null) {

                    return;

                }

                calendarFragment.hourPickerManager.setPickerValues(
                        calendarFragment.hourPickerManager.getPickerValueFromHourString(firstMonth.time_range.from_hour),
                        calendarFragment.hourPickerManager.getPickerValueFromHourString(firstMonth.time_range.to_hour)
                );

            } else {

                calendarFragment.hourPickerManager.showTapTextOnHourPicker();

            }

        } else {

            Year foundYear = calendarFragment.timeConstraintsModel.getYear(calendarFragment.currYear);

            if (foundYear == null) {

                return;

            }

            calendarFragment.hourPickerManager.setPickerValues(
                    calendarFragment.hourPickerManager.getPickerValueFromHourString(foundYear.time_range.from_hour),
                    calendarFragment.hourPickerManager.getPickerValueFromHourString(foundYear.time_range.to_hour)
            );

        }

    }

    /**
     * Compares every selected month with the first selected month found in the map's iteration
     * order. A selected month missing from the model leaves firstMonth null, so the next selected
     * month becomes the reference. No selection or a single selection counts as uniform.
     */
    private boolean areSelectedMonthsUniform() {

        Month firstMonth = null;

        for (int key : selectedMonthBtns.keySet()) {

            if (selectedMonthBtns.get(key)) {

                if (firstMonth == null) {
                    firstMonth = calendarFragment.timeConstraintsModel.getMonth(key+1, calendarFragment.currYear);
                    continue;
                }

                if (!firstMonth.hasSameYearAndTimeRange(calendarFragment.timeConstraintsModel.getMonth(key+1, calendarFragment.currYear))) {
                    return false;
                }

            }

        }

        return true;

    }

    // true only when all twelve months of the year share the same time range
    private boolean isYearUniform(int year) {

        Month firstMonth = null;
        int monthsCount = 0;
        boolean iteratedAllSelectedMonths = true;

        for (Month m : calendarFragment.timeConstraintsModel.months) {

            if (m.year != year) {
                continue;
            }

            if (firstMonth == null) {

                firstMonth = m;
                monthsCount++;
                continue;

            }

            if (!firstMonth.hasSameYearAndTimeRange(m)) {

                iteratedAllSelectedMonths = false;
                break;

            } else {

                monthsCount++;

            }

        }

        // A year with eleven identical months and one unset month is not uniform, since
        // monthsCount must reach exactly 12.
        return iteratedAllSelectedMonths && monthsCount==12;

    }

    /**
     * Asks before overwriting only when the year already has some settings, is not stored as a
     * year entry, and the new range is full, so the year's individual month settings would be
     * replaced. Otherwise the range is applied directly.
     */
    public void askToAddOrReplaceYear(final Year year, final TimeRange timeRange) {

        if (calendarFragment.timeConstraintsModel.getSettedPercentageForYear(year.number) > 0 &&
                !calendarFragment.timeConstraintsModel.existYear(year.number) &&
                timeRange.isFull()) {

            AlertUtils.sendYesNoAlert(activity.getString(R.string.alert_permissions_title),
                    activity.getString(R.string.alert_calendar_reset_year_question),
                    activity,
                    new AlertUtils.OnYesClickListener() {

                        @Override
                        public void onClick(boolean result) {
                            if (result) {

                                calendarFragment.timeConstraintsModel.clearAllMonthsForYear(year);
                                year.time_range = timeRange;
                                applyYear(year);

                            } else {

                                // Declining deselects the year, so the button does not stay
                                // selected without a matching model change.
                                addRemoveSelectedYear(year.number, false);

                            }
                            updateMonthYearView();
                        }

                    });

        } else {

            year.time_range = timeRange;
            applyYear(year);

        }

    }

    /**
     * The model is written only when the year has nothing set yet or the range is full; a partial
     * range over existing settings is not stored. Month selections are cleared whenever editing is
     * allowed.
     */
    private void applyYear(Year year) {

        if (!calendarFragment.isEditable) {
            return;
        }

        if (calendarFragment.timeConstraintsModel.getSettedPercentageForYear(year.number) == 0 || year.time_range.isFull()) {

            calendarFragment.timeConstraintsModel.addOrReplaceYear(year);
        }

        clearMonthButtons();

    }

    /**
     * When the month's year is stored as a year entry, denormalizeYear is called before the month
     * is removed.
     */
    private void removeMonth(Month month) {

        if (!calendarFragment.isEditable) {
            return;
        }

        if (calendarFragment.timeConstraintsModel.existYear(month.year)) {

            calendarFragment.timeConstraintsModel.denormalizeYear(month.year);

        }

        calendarFragment.timeConstraintsModel.removeMonth(month);

    }

    /**
     * A null year is ignored. When ignoreResetYearButtons is true, the year selection is kept
     * while month selections and picker values are still cleared.
     */
    public void doRemoveYearFromModel(Year year, boolean ignoreResetYearButtons) {

        if (!calendarFragment.isEditable) {
            return;
        }

        if (year == null) {
            return;
        }

        calendarFragment.timeConstraintsModel.removeYear(year);

        clearMonthButtons();

        if (!ignoreResetYearButtons) {
            clearYearButtons();
        }

        calendarFragment.hourPickerManager.clearPickerValues();

    }

    /**
     * Existing day entries in the month trigger a confirmation; confirming clears those days
     * before the new range is stored, and declining deselects the month.
     */
    private void resetMonth(final Month month, final TimeRange newTimeRange) {

        if (calendarFragment.timeConstraintsModel.getAllDaysForMonth(month).size() > 0) {

            AlertUtils.sendYesNoAlert(activity.getString(R.string.alert_permissions_title),
                    activity.getString(R.string.alert_calendar_reset_month_question),
                    activity,
                    new AlertUtils.OnYesClickListener() {

                        @Override
                        public void onClick(boolean result) {
                            if (result) {

                                calendarFragment.timeConstraintsModel.clearAllDaysForMonth(month);
                                month.time_range = newTimeRange;
                                // The range is passed as hour strings, so the stored month takes
                                // the values of newTimeRange.
                                doAddOrReplaceMonthFromModel(month.number, month.year, month.time_range.from_hour, month.time_range.to_hour);

                            } else {

                                addRemoveSelectedMonth(month.number - 1, false);

                            }
                            updateMonthYearView();
                        }

                    });

        } else {

            month.time_range = newTimeRange;
            doAddOrReplaceMonthFromModel(month.number, month.year, month.time_range.from_hour, month.time_range.to_hour);

        }

    }

    /**
     * Keys stay in the map with value false, so later get calls never return null for them.
     */
    public void clearMonthButtons() {

        for (int key : selectedMonthBtns.keySet()) {

            selectedMonthBtns.put(key, false);

        }

    }

    public void clearYearButtons() {

        for (int key : selectedYearBtns.keySet()) {

            selectedYearBtns.put(key, false);

        }

    }

    public int countSelectedMonths() {

        int count = 0;

        for (int key : selectedMonthBtns.keySet()) {

            if (selectedMonthBtns.get(key)) {
                count++;
            }

        }

        return count;

    }

    public int countSelectedYears() {

        int count = 0;

        for (int key : selectedYearBtns.keySet()) {

            if (selectedYearBtns.get(key)) {
                count++;
            }

        }

        return count;

    }

    /**
     * month is a zero-based key. In read-only mode, or right after a double touch, all other
     * months are cleared first, so at most one month stays selected. canClearNextTouch is reset so
     * that the clearing happens only once.
     */
    public void addRemoveSelectedMonth(int month, boolean selected) {

        if (calendarFragment.canClearNextTouch || !calendarFragment.isEditable) {
            clearMonthButtons();
            calendarFragment.canClearNextTouch = false;
        }
        selectedMonthBtns.put(month, selected);

    }

    /**
     * Clears all year and month selections first, so at most one year stays selected and no months
     * remain selected.
     */
    public void addRemoveSelectedYear(int year, boolean selected) {

        clearYearButtons();
        clearMonthButtons();

        selectedYearBtns.put(year, selected);

    }

    /**
     * Returns the model's year for the first selected key in map iteration order; this is null
     * when that year is not stored, even if another selected year is stored.
     */
    private Year getFirstSelectedYear() {

        for (int key : selectedYearBtns.keySet()) {

            if (selectedYearBtns.get(key)) {

                return calendarFragment.timeConstraintsModel.getYear(key);

            }

        }

        return null;

    }

    /**
     * Keys are zero-based, so key 0 asks the model for month 1 of the year being viewed.
     */
    private Month getFirstSelectedMonth() {

        for (int key : selectedMonthBtns.keySet()) {

            if (selectedMonthBtns.get(key)) {

                return calendarFragment.timeConstraintsModel.getMonth(key+1, calendarFragment.currYear);

            }

        }

        return null;

    }

    /**
     * Returns the first month of the given year in the model list's order, or null when the year
     * has no stored month.
     */
    private Month getFirstMonthOfYear(int year) {

        for (Month m : calendarFragment.timeConstraintsModel.months) {

            if (m.year == year) {

                return m;

            }

        }

        return null;

    }

    /**
     * If the year exists as a year entry it is denormalized first; the month is then added or
     * replaced and the year's months are normalized, all in this order.
     */
    public void doAddOrReplaceMonthFromModel(int month, int year, String fromHour, String toHour) {

        if (!calendarFragment.isEditable) {
            return;
        }

        if (calendarFragment.timeConstraintsModel.existYear(year)) {

            calendarFragment.timeConstraintsModel.denormalizeYear(year);

        }

        calendarFragment.timeConstraintsModel.addOrReplaceMonth(month, year, fromHour, toHour);
        calendarFragment.timeConstraintsModel.normalizeMonthsInYear(year);

    }

    public void doDeleteMonth(int month, int year) {

        if (!calendarFragment.isEditable) {
            return;
        }

        Month foundMonth = calendarFragment.timeConstraintsModel.getMonth(month, year);

        // A month with no entry of its own, inside a stored year, is built from the year's range
        // so that removeMonth can take it out. When neither the month nor the year is stored,
        // nothing is removed, but the picker values are still cleared.
        if (foundMonth == null) {

            if (calendarFragment.timeConstraintsModel.existYear(year)) {

                foundMonth = new Month();
                foundMonth.number = month;
                foundMonth.year = year;

                foundMonth.time_range = calendarFragment.timeConstraintsModel.getYear(year).time_range;

                removeMonth(foundMonth);

            }

        } else {

            removeMonth(foundMonth);

        }

        calendarFragment.hourPickerManager.clearPickerValues();

    }

}
