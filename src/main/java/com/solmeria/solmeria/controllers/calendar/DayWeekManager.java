/*
 * Handles day and weekday-button selection on the calendar when periods are off. Taps on days go
 * through handleDaySingleOrDoubleTouch and handleDayLongTouch; taps on the weekday buttons reach
 * onWeekSingleTouch, onWeekDoubleTouch and onWeekLongTouch through weekDaySelectorTouchListener
 * and are applied by applyWeekSelection to every matching day of the current month. selectedDays
 * mirrors the caldroid selection and is pushed to it after each change. Every write or removal in
 * timeConstraintsModel is wrapped in denormalize calls, and writes are followed by normalize
 * calls; the hour picker then shows the shared range of the selection or a tap hint when the hours
 * differ.
 */
package com.solmeria.solmeria.controllers.calendar;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;

import com.roomorama.caldroid.CalendarHelper;
import com.solmeria.solmeria.facade.models.Day;
import com.solmeria.solmeria.facade.models.Month;
import com.solmeria.solmeria.facade.models.TimeRange;
import com.solmeria.solmeria.facade.models.Year;
import com.solmeria.solmeria.fragments.CalendarFragment;
import com.solmeria.solmeria.listeners.DoubleTouchListener;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SCKDateUtils;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Date;

public class DayWeekManager {

    private static final String TAG = DayWeekManager.class.getSimpleName();

    private Activity activity;

    private CalendarFragment calendarFragment;

    /**
     * The listener is built here, after field initializers have run, and the anonymous
     * DoubleTouchListener calls back into this instance.
     */
    public DayWeekManager(CalendarFragment calendarFragment, Activity activity) {
        this.calendarFragment = calendarFragment;
        this.activity = activity;
        this.weekDaySelectorTouchListener = createWeekDaySelectorTouchListener();
    }

    /**
     * Days currently selected, in selection order; its first element gives the hours shown when
     * all selected days share a range.
     */
    public ArrayList<Day> selectedDays = new ArrayList<>();

    /**
     * A single tap on a weekday button toggles that weekday across the current month with the
     * default hours, keeping any selection it already has.
     */
    private void onWeekSingleTouch(int week) {
        if (calendarFragment.periodsEnabled || !calendarFragment.isEditable)
            return;
        if (!calendarFragment.skipLog)
            LogHelperApp.d(TAG, "WEEK SINGLE TOUCH --> week: " + week);
        selectedWeekDayBtns.put(week, true);
        applyWeekSelection(calendarFragment.currMonth, calendarFragment.currYear, week, true, false);

        if (calendarFragment.currViewMode.equals(CalendarFragment.CalendarViewMode.DayWeek))
            calendarFragment.caldroidFragment.refreshAllViews();

        calendarFragment.raiseSomethingChanged();
    }

    /**
     * Three cases, by caller. Single tap (add, not many): if every matching day is already
     * selected they are deselected, otherwise each is selected, with missing days written with
     * default hours. Double tap (add and many): the selection is cleared and every matching day is
     * rewritten with the max defaults and selected. Long tap (not add): every matching day is
     * removed from the model and deselected. selectManyDays may be null only when the add flag is
     * false, because the && checks short-circuit before it is unboxed.
     */
    private void applyWeekSelection(int month, int year, int week, boolean addIfNotExistingOtherwiseRemove, Boolean selectManyDays) {

        boolean allSelected = false;

        if (addIfNotExistingOtherwiseRemove && selectManyDays) {
            clearSelectedDays();
        } else {
            allSelected = isWeekAllSelected(month, year, week);
        }

        if (!calendarFragment.skipLog)
            LogHelperApp.d(TAG, "all week selected: " + allSelected);
        for (Date date : SCKDateUtils.getMonthDaysByWeekDay(year, (month - 1), week)) {

            // On a double tap allSelected stays false, so it always takes the else branch and the
            // continue below is not reached from there.
            if (allSelected || !addIfNotExistingOtherwiseRemove) {
                Day day;
                if (!addIfNotExistingOtherwiseRemove) {
                    day = doRemoveDayFromModel(CalendarHelper.convertDateToDateTime(date));
                } else if (addIfNotExistingOtherwiseRemove && selectManyDays) {
                    continue;
                } else {
                    day = calendarFragment.timeConstraintsModel.getDayFromDateTime(CalendarHelper.convertDateToDateTime(date));
                }
                deselectDay(day);

            } else {

                Day existingDay = calendarFragment.timeConstraintsModel.getDayFromDateTime(CalendarHelper.convertDateToDateTime(date));
                if (existingDay == null || (addIfNotExistingOtherwiseRemove && selectManyDays)) {
                    existingDay = doAddOrReplaceDayFromModel(CalendarHelper.convertDateToDateTime(date), (selectManyDays) ? Day.getkFromHourMaxDefault() : Day.getkFromHourDefault(), (selectManyDays) ? Day.getkToHourMaxDefault() : Day.getkToHourDefault());
                }

                selectDay(existingDay);

                // The picker is set to the default or max values, not to an existing day's hours;
                // the check after the loop then sets it to the selection's shared range when there
                // is one.
                int fromValue = calendarFragment.hourPickerManager.getPickerValueFromHourString((selectManyDays) ? Day.getkFromHourMaxDefault() : Day.getkFromHourDefault());
                int toValue = calendarFragment.hourPickerManager.getPickerValueFromHourString((selectManyDays) ? Day.getkToHourMaxDefault() : Day.getkToHourDefault());

                calendarFragment.hourPickerManager.setPickerValues(fromValue, toValue);
            }
        }

        if (selectedDays.size() == 0) {
            calendarFragment.hourPickerManager.resetHourPicker();
        } else {
            boolean allSame = allSelectedSameRange();
            if (!allSame)
                calendarFragment.hourPickerManager.showTapTextOnHourPicker();
        }
    }

    /**
     * Removes the day from the selection and collapses the model around it if it was selected; a
     * pending canClearNextTouch first empties the whole selection.
     */
    private void deselectDay(Day day) {
        if (calendarFragment.canClearNextTouch) {
            clearSelectedDays();
        }
        if (selectedDays.contains(day)) {
            collapseModelForDay(day);
            selectedDays.remove(day);
        }

        calendarFragment.caldroidFragment.setCurrSelectedDays(selectedDays);
    }


    /**
     * Compares each selected day's hours with the first day's and stops at the first difference;
     * for example, from hours equal but to hours that differ give false. An empty selection gives
     * true. When true and the selection is not empty, the picker is set to the first day's range
     * and the tap text is hidden.
     */
    private boolean allSelectedSameRange() {
        boolean result = true;
        TimeRange previousTR = null;
        TimeRange currentTR = null;
        for (Day d : selectedDays) {
            currentTR = d.time_range;
            if (previousTR == null) {
                previousTR = currentTR;
            } else {
                if (!previousTR.from_hour.equals(currentTR.from_hour))
                    result = false;
                else if (!previousTR.to_hour.equals(currentTR.to_hour))
                    result = false;
            }

            if (!result)
                break;
        }
        if (result && selectedDays.size() > 0) {
            int fromValue = calendarFragment.hourPickerManager.getPickerValueFromHourString(selectedDays.get(0).time_range.from_hour);
            int toValue = calendarFragment.hourPickerManager.getPickerValueFromHourString(selectedDays.get(0).time_range.to_hour);

            calendarFragment.hourPickerManager.setPickerValues(fromValue, toValue);
            calendarFragment.hourPickerManager.showHideTapText(false);
        }

        return result;
    }

    /**
     * True only when every day of that weekday in the month is in selectedDays, matched by date;
     * no such days at all also gives true.
     */
    private boolean isWeekAllSelected(int month, int year, int week) {
        for (Date date : SCKDateUtils.getMonthDaysByWeekDay(year, (month - 1), week)) {

            boolean trovato = false;
            for (Day d : selectedDays) {
                if (d.getDate().equals(CalendarHelper.convertDateToDateTime(date))) {
                    trovato = true;
                    break;
                }
            }
            if (!trovato)
                return false;
        }
        return true;
    }


    /**
     * A double tap replaces the current selection with every matching day of the month at the max
     * hours.
     */
    private void onWeekDoubleTouch(int weekDayNumber) {
        if (calendarFragment.periodsEnabled || !calendarFragment.isEditable)
            return;
        if (!calendarFragment.skipLog)
            LogHelperApp.d(TAG, "WEEK DOUBLE TOUCH --> week: " + weekDayNumber);
        selectedWeekDayBtns.put(weekDayNumber, true);
        applyWeekSelection(calendarFragment.currMonth, calendarFragment.currYear, weekDayNumber, true, true);

        // refresh view
        if (calendarFragment.currViewMode.equals(CalendarFragment.CalendarViewMode.DayWeek))
            calendarFragment.caldroidFragment.refreshAllViews();
        // Set after the selection is made, so the next selectDay, deselectDay or
        // addRemoveSelectedDay call first clears this week selection.
        calendarFragment.canClearNextTouch = true;
        calendarFragment.raiseSomethingChanged();
    }

    private void selectDay(Day day) {
        if (calendarFragment.canClearNextTouch) {
            clearSelectedDays();
        }
        if (!selectedDays.contains(day)) {
            expandModelForDay(day);
            selectedDays.add(day);
        }

        calendarFragment.caldroidFragment.setCurrSelectedDays(selectedDays);
    }

    /**
     * A long tap removes every matching day of the current month from the model, then turns all
     * weekday buttons off and empties the selection.
     */
    private void onWeekLongTouch(int week) {
        if (calendarFragment.periodsEnabled || !calendarFragment.isEditable)
            return;
        if (!calendarFragment.skipLog)
            LogHelperApp.d(TAG, "WEEK LONG TOUCH --> week: " + week);

        selectedWeekDayBtns.put(week, false);
        applyWeekSelection(calendarFragment.currMonth, calendarFragment.currYear, week, false, null);

        resetWeekDayButtons();

        clearSelectedDays();

        // refresh view
        if (calendarFragment.currViewMode.equals(CalendarFragment.CalendarViewMode.DayWeek))
            calendarFragment.caldroidFragment.refreshAllViews();

        calendarFragment.raiseSomethingChanged();
    }

    /**
     * Denormalizes the day's year and month, then normalizes the days in that month and the months
     * in that year.
     */
    private void expandModelForDay(Day day) {
        // if not editable, the model does not need to be expanded
        if (!calendarFragment.isEditable)
            return;
        calendarFragment.timeConstraintsModel.denormalizeYear(day.getDate().getYear());
        calendarFragment.timeConstraintsModel.denormalizeMonth(day.getDate().getMonth(), day.getDate().getYear());

        calendarFragment.timeConstraintsModel.normalizeDaysInMonth(day.getDate().getMonth(), day.getDate().getYear());
        calendarFragment.timeConstraintsModel.normalizeMonthsInYear(day.getDate().getYear());
    }

    private void collapseModelForDay(Day day) {
        // if not editable, the model does not need to be collapsed
        if (!calendarFragment.isEditable)
            return;

        Year year = new Year();
        year.number = day.getDate().getYear();
        Month month = new Month();
        month.number = day.getDate().getMonth();
        month.year = day.getDate().getYear();

        if (calendarFragment.timeConstraintsModel.existYear(day.getDate().getYear())) {
            calendarFragment.timeConstraintsModel.denormalizeYear(day.getDate().getYear());
        }
        if (calendarFragment.timeConstraintsModel.existMonth(day.getDate().getMonth())) {
            calendarFragment.timeConstraintsModel.denormalizeMonth(day.getDate().getMonth(), day.getDate().getYear());
        }

    }

    /**
     * Toggles the day in the selection. When the calendar is not editable, the selection is
     * cleared first, so at most one day is selected at a time.
     */
    public void addRemoveSelectedDay(Day day) {
        if (calendarFragment.canClearNextTouch || !calendarFragment.isEditable) {
            clearSelectedDays();
        }
        if (!selectedDays.contains(day)) {
            expandModelForDay(day);
            selectedDays.add(day);
        } else {
            collapseModelForDay(day);
            selectedDays.remove(day);
        }

        calendarFragment.caldroidFragment.setCurrSelectedDays(selectedDays);
    }

    /**
     * Also pushes the empty list to the caldroid view and sets canClearNextTouch back to false.
     */
    public void clearSelectedDays() {
        selectedDays.clear();
        calendarFragment.caldroidFragment.setCurrSelectedDays(selectedDays);
        calendarFragment.canClearNextTouch = false;
    }

    /**
     * When not editable the model is left unchanged and a detached Day with the given date and
     * hours is returned, so selection and picker code can still use it.
     */
    protected Day doAddOrReplaceDayFromModel(DateTime dateTime, String fromHour, String toHour) {
        if (!calendarFragment.isEditable) {
            Day notStoredDay = new Day();
            notStoredDay.setDate(dateTime);
            notStoredDay.time_range.from_hour = fromHour;
            notStoredDay.time_range.to_hour = toHour;
            return notStoredDay;
        }
        // The year and month are denormalized before the write and normalized again after it.
        calendarFragment.timeConstraintsModel.denormalizeYear(dateTime.getYear());
        calendarFragment.timeConstraintsModel.denormalizeMonth(dateTime.getMonth(), dateTime.getYear());

        Day resDay = calendarFragment.timeConstraintsModel.addOrReplaceDayWithDateTime(dateTime, fromHour, toHour);

        calendarFragment.timeConstraintsModel.normalizeDaysInMonth(dateTime.getMonth(), dateTime.getYear());
        calendarFragment.timeConstraintsModel.normalizeMonthsInYear(dateTime.getYear());
        return resDay;
    }

    /**
     * Denormalizes the year and month only when they exist, then returns whatever
     * removeDayFromDateTime gives back.
     */
    protected Day doRemoveDayFromModel(DateTime dateTime) {
        if (calendarFragment.timeConstraintsModel.existYear(dateTime.getYear())) {
            calendarFragment.timeConstraintsModel.denormalizeYear(dateTime.getYear());
        }
        if (calendarFragment.timeConstraintsModel.existMonth(dateTime.getMonth())) {
            calendarFragment.timeConstraintsModel.denormalizeMonth(dateTime.getMonth(), dateTime.getYear());
        }

        return calendarFragment.timeConstraintsModel.removeDayFromDateTime(dateTime);
    }

    /**
     * Deselects the day, removes it from the model, turns off all weekday buttons and empties the
     * selection, so a long tap leaves nothing selected.
     */
    public void handleDayLongTouch(Date date) {
        if (!calendarFragment.isEditable)
            return;
        // actions to be perfomed when long touching a day
        // nel long touch dobbiamo deselezionare forzatamente la data di daysmodel
        Day existingDay = calendarFragment.timeConstraintsModel.getDayFromDateTime(CalendarHelper.convertDateToDateTime(date));

        // nel long touch il giorno viene deselezionato sicuramente
        deselectDay(existingDay);
        calendarFragment.caldroidFragment.setOnLongClickSelection();
        // remove this day from model
        doRemoveDayFromModel(CalendarHelper.convertDateToDateTime(date));

        //quindi reset delle ui
        resetWeekDayButtons();
        clearSelectedDays();

        // quindi refresh view
        if (calendarFragment.currViewMode.equals(CalendarFragment.CalendarViewMode.DayWeek))
            calendarFragment.caldroidFragment.refreshAllViews();

        calendarFragment.hourPickerManager.resetHourPicker();

        calendarFragment.raiseSomethingChanged();
    }

    /**
     * manyDays marks a double tap: the day is rewritten with the max defaults and becomes the only
     * selected day. A single tap writes a missing day with the default hours and toggles it in the
     * selection. When not editable, double taps and days not in the model are ignored.
     */
    public void handleDaySingleOrDoubleTouch(Date date, boolean manyDays) {
        if (!calendarFragment.isEditable && manyDays)
            return;
        if (!calendarFragment.isEditable && (calendarFragment.timeConstraintsModel.getDayFromDateTime(CalendarHelper.convertDateToDateTime(date)) == null))
            return;

        // actions to be performed when have a single or a double touch
        // resettare i pulsanti settimana
        resetWeekDayButtons();

        // identify day
        Day existingDay = calendarFragment.timeConstraintsModel.getDayFromDateTime(CalendarHelper.convertDateToDateTime(date));
        // A double tap rewrites even an existing day, replacing its hours with the max defaults.
        if (existingDay == null || manyDays) {
            existingDay = doAddOrReplaceDayFromModel(CalendarHelper.convertDateToDateTime(date), (manyDays) ? Day.getkFromHourMaxDefault() : Day.getkFromHourDefault(), (manyDays) ? Day.getkToHourMaxDefault() : Day.getkToHourDefault());
        }

        if (manyDays) {
            clearSelectedDays();
            selectDay(existingDay);
        } else {
            addRemoveSelectedDay(existingDay);
        }

        if (selectedDays.size() == 0) {
            calendarFragment.hourPickerManager.resetHourPicker();
        } else {
            boolean allSame = allSelectedSameRange();

            // viene mostrato il tap sull' hourpicker solo se gli orari selezionati non coincidono
            if (!allSame)
                calendarFragment.hourPickerManager.showTapTextOnHourPicker();
            else {
                // viene usato il primo elemento selezionato
                Day firstDay = selectedDays.get(0);
                int fromValue = calendarFragment.hourPickerManager.getPickerValueFromHourString(firstDay.time_range.from_hour);
                int toValue = calendarFragment.hourPickerManager.getPickerValueFromHourString(firstDay.time_range.to_hour);
                calendarFragment.hourPickerManager.setPickerValues(fromValue, toValue);
            }
        }

        // quindi refresh view
        if (calendarFragment.currViewMode.equals(CalendarFragment.CalendarViewMode.DayWeek))
            calendarFragment.caldroidFragment.refreshAllViews();

        calendarFragment.raiseSomethingChanged();
    }

    /**
     * Weekday-button states keyed by the number taken from each button's tag. It is not assigned
     * in this class, so it has to be set before resetWeekDayButtons or any weekday-button touch
     * runs.
     */
    public SparseBooleanArray selectedWeekDayBtns;

    /**
     * Sets every key already present to false; no keys are added or removed.
     */
    public void resetWeekDayButtons() {
        for (int i = 0; i < selectedWeekDayBtns.size(); i++) {
            int key = selectedWeekDayBtns.keyAt(i);
            selectedWeekDayBtns.put(key, false);
        }
    }

    // metodi listener
    public final View.OnTouchListener weekDaySelectorTouchListener;

    /**
     * Each button's tag is parsed as an Integer, and that number is passed as the week argument.
     */
    private View.OnTouchListener createWeekDaySelectorTouchListener() {
        return new DoubleTouchListener(activity) {

        @Override
        public void onTouch(MotionEvent motionEvent) {

        }

        @Override
        public void onSingleTouch(View view, MotionEvent motionEvent) {
            onWeekSingleTouch(Integer.valueOf(view.getTag().toString()));
        }

        @Override
        public void onDoubleTouch(View view, MotionEvent motionEvent) {
            onWeekDoubleTouch(Integer.valueOf(view.getTag().toString()));
        }

        @Override
        public void onLongTouch(View view, MotionEvent motionEvent) {
            onWeekLongTouch(Integer.valueOf(view.getTag().toString()));
        }
        };
    }
}
