/*
 * Turns taps on calendar days into check-in/check-out periods. A first tap on a day that is not in
 * the model starts a range, a tap on another such day closes it into an unsaved Period, and a long
 * tap removes a whole period or a single day. periodArrayList is the list of ranges:
 * fromPeriodsToDays writes every period's days into the fragment's checkinTimeConstraintsModel,
 * giving the first day the period's from hour, the last day its to hour and the days between the
 * max defaults. The pending fields carry a half-built range from one handleDayTouch call to the
 * next and are cleared when a range is closed or removed.
 */
package com.solmeria.solmeria.controllers.calendar;

import com.roomorama.caldroid.CalendarHelper;
import com.solmeria.solmeria.facade.models.Day;
import com.solmeria.solmeria.facade.models.Period;
import com.solmeria.solmeria.facade.models.TimeRange;
import com.solmeria.solmeria.fragments.CalendarFragment;
import com.solmeria.solmeria.utilities.LogHelperApp;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class CheckinCheckoutManager {
    private static final String TAG = CheckinCheckoutManager.class.getSimpleName();
    /**
     * Day whose hours the hour picker shows; set by selectDay or handleDayTouch and set back to
     * null when a period or day is removed.
     */
    public Day selectedDay= null;
    public ArrayList<Period> periodArrayList = new ArrayList<>();
    /**
     * Begin and end days of ranges; fromPeriodsToDays rebuilds both lists from periodArrayList,
     * while handleDayTouch appends to them as a range is being built.
     */
    public ArrayList<Day> firstDays = new ArrayList<>();
    public ArrayList<Day> lastDays = new ArrayList<>();

    private CalendarFragment calendarFragment;

    /**
     * While only one end of a range has been tapped, pendingStartDay and pendingEndDay refer to
     * the same Day object, and handleDayTouch tests that identity before closing the range.
     */
    Day pendingStartDay = null;
    Day pendingEndDay = null;
    /**
     * From hour the next closed period gets; doAddOrReplaceDayFromModel updates it when the first
     * day of a range not yet in any period is rewritten.
     */
    String pendingFromHour = Day.getkFromHourDefault();
    Period pendingPeriod = null;
    boolean startedNewRange = false;

    public CheckinCheckoutManager (CalendarFragment calendarFragment){
        this.calendarFragment = calendarFragment;
    }

    /**
     * Makes this the only selected day in the caldroid view and sets canClearNextTouch to false.
     */
    private void selectDay (Day day){
        selectedDay = day;
        calendarFragment.caldroidFragment.getCurrSelectedDays().clear();
        calendarFragment.caldroidFragment.getCurrSelectedDays().add( selectedDay);
        calendarFragment.canClearNextTouch = false;
    }

    /**
     * Finds the period equal to the argument and removes each of its days, from the begin day up
     * to to_date inclusive, from the model; if none matches, only the view selection is cleared.
     * Unlike longTouchSelect, it leaves pendingFromHour as it is.
     */
    private void deselectPeriod(Period period){
        calendarFragment.caldroidFragment.setOnLongClickSelection();

        boolean found = false;
        Iterator<Period> it = periodArrayList.iterator();
        while (it.hasNext()){
            Period searchPeriod = it.next();

            if (searchPeriod.equals(period)){
                found = true;

                for (DateTime dt = searchPeriod.getBeginDay().date; dt.lteq(searchPeriod.to_date); dt  = dt.plusDays(1)){
                    removeDayFromModel(dt);
                }
                // Removing through the iterator keeps the running loop valid; break stops after
                // the first match.
                it.remove();
                break;
            }
        }

        if (!found){
            calendarFragment.caldroidFragment.clearSelectedDates();
        }

        calendarFragment.caldroidFragment.refreshAllViews();
        calendarFragment.hourPickerManager.resetHourPicker();
        calendarFragment.raiseSomethingChanged();

        pendingEndDay = null;
        pendingStartDay = null;
        selectedDay = null;
    }

    /**
     * A long tap on a day that belongs to a period removes the whole period and all its days; on a
     * day outside any period only that day is removed. Days that are not in the model are ignored.
     */
    private void longTouchSelect(DateTime dateTime){
        Day day = calendarFragment.checkinTimeConstraintsModel.getDayFromDateTime(dateTime);
        if (day == null)
            return;

        calendarFragment.caldroidFragment.setOnLongClickSelection();

        boolean found = false;
        Iterator<Period> it = periodArrayList.iterator();
        while (it.hasNext()){
            Period period = it.next();
            if (period.containsDay(day)) {
                found = true;

                for (DateTime dt = period.getBeginDay().date; dt.lteq(period.to_date); dt = dt.plusDays(1)){
                    removeDayFromModel(dt);
                }
                it.remove();
                break;

            }
        }
        if (!found) {
            calendarFragment.caldroidFragment.clearSelectedDates();
            removeDayFromModel(dateTime);
        }

        calendarFragment.caldroidFragment.refreshAllViews();
        calendarFragment.hourPickerManager.resetHourPicker();
        calendarFragment.raiseSomethingChanged();

        pendingEndDay = null;
        pendingStartDay = null;
        selectedDay = null;
        pendingFromHour = Day.getkFromHourDefault();
    }

    private void removeDayFromModel (DateTime dateTime){
        calendarFragment.checkinTimeConstraintsModel.removeDayFromDateTime(dateTime);
    }

    /**
     * Saves the day, then keeps periods in step: if the day is a period's begin day, that period's
     * from_hour becomes fromHour; if it is an end day, the period's to_hour becomes toHour. This
     * relies on Day.equals matching the saved day against the begin and end days.
     */
    protected Day doAddOrReplaceDayFromModel(DateTime dateTime, String fromHour, String toHour){
        Day savedDay = calendarFragment.checkinTimeConstraintsModel.addOrReplaceDayWithDateTime(dateTime, fromHour, toHour);
        boolean found = false;
        for (Period period : periodArrayList){
            if (period.containsDay(savedDay)){
                found=true;
            }
            if (period.getBeginDay().equals(savedDay)){
                period.time_range.from_hour = fromHour;
            } else if (period.getEndDay().equals(savedDay)){
                period.time_range.to_hour = toHour;
            }
        }
        // A first day that no period contains yet belongs to a range still being built, so its
        // from hour is kept for the period that will close it.
        if (firstDays.contains(savedDay) && !found){
            pendingFromHour = fromHour;
        }
        return  savedDay;
    }

    /**
     * Rebuilds firstDays, lastDays and the model days from periodArrayList. For example, a period
     * from the 10th to the 13th writes the 10th with the period's from hour and the max to hour,
     * writes the 13th with the max from hour and the period's to hour, and writes the 11th and
     * 12th with both max defaults.
     */
    public void fromPeriodsToDays(){
        firstDays.clear();
        lastDays.clear();
        for (Period p : periodArrayList){
            DateTime dineIn = p.getBeginDate();
            DateTime dineOut = p.getEndDate();
            doAddOrReplaceDayFromModel(dineIn, p.time_range.from_hour, Day.getkToHourMaxDefault());
            doAddOrReplaceDayFromModel(dineOut, Day.getkFromHourMaxDefault(), p.time_range.to_hour);

            Day next = new Day(dineIn);
            Day last = new Day(dineOut);
            firstDays.add(next);
            lastDays.add(last);
            // Adds each day strictly between begin and end: with begin 10 and end 13, next takes
            // 11 and 12, which are added, then 13, where numDaysFrom gives 0, so the loop ends. A
            // one-day period steps to the day after the end, gets a negative count and adds
            // nothing.
            do{
                next = next.getNextDay();
                if (next.getDate().numDaysFrom(last.getDate()) > 0) {
                    doAddOrReplaceDayFromModel(next.getDate(), Day.getkFromHourMaxDefault(), Day.getkToHourMaxDefault());
                }

            } while (next.getDate().numDaysFrom(last.getDate()) > 0);
        }
    }

    public void handleDayLongTouch (Date date){
        if (!calendarFragment.isEditable)
            return;
        longTouchSelect(CalendarHelper.convertDateToDateTime(date));
    }

    public void handleDayTouch (Date date){
        DateTime touchedDate = CalendarHelper.convertDateToDateTime(date);
        // When the calendar is not editable, only days already in the model react to a tap.
        if (!calendarFragment.isEditable && (calendarFragment.checkinTimeConstraintsModel.getDayFromDateTime(touchedDate) == null))
            return;


        Day touchedDay = calendarFragment.checkinTimeConstraintsModel.getDayFromDateTime(touchedDate);
        if (touchedDay==null){
            // if this is not an already saved day, remove the other unsaved periods
            for (Period period : new ArrayList<>(periodArrayList)){
                if (period.unsaved){
                    deselectPeriod(period);
                }
            }
            touchedDay = new Day(touchedDate);
        }
        selectDay(touchedDay);
        if (selectedDay == null){
            calendarFragment.hourPickerManager.resetHourPicker();
        }

        // Only days not yet in the model start or close a range; tapping a saved day just selects
        // it and shows its hours.
        if (!calendarFragment.checkinTimeConstraintsModel.days.contains(touchedDay)) {
            // if something was already started, pendingStartDay has a value
            if (pendingStartDay == null ) {
                pendingPeriod = null;
                startedNewRange = true;
                touchedDay = doAddOrReplaceDayFromModel(touchedDate, Day.getkFromHourDefault(), Day.getkToHourMaxDefault());
                // this day was not previously present
                selectedDay = touchedDay;
                pendingEndDay = touchedDay;

                pendingStartDay = touchedDay;
                firstDays.add(pendingStartDay);
            } else if (pendingStartDay == pendingEndDay && !touchedDay.equals(pendingStartDay)){
                startedNewRange = false;
                // we should now decide which date is later among pendingStartDay and touchedDay
                if (touchedDate.lt(pendingStartDay.date) || touchedDate.gt(pendingStartDay.date)) {
                    if (touchedDate.lt(pendingStartDay.date)) {
                        firstDays.remove(pendingStartDay);

                        // The earlier pending day becomes the end day, rewritten with end-day
                        // hours, and the tapped day becomes the new start.
                        pendingEndDay = doAddOrReplaceDayFromModel(pendingStartDay.date, Day.getkFromHourMaxDefault(), Day.getkToHourDefault());
                        lastDays.add(pendingEndDay);

                        pendingStartDay = selectedDay = doAddOrReplaceDayFromModel(touchedDate, Day.getkFromHourDefault(), Day.getkToHourMaxDefault());
                        firstDays.add(pendingStartDay);
                    } else if (touchedDate.gt(pendingStartDay.date)) {
                        pendingEndDay = selectedDay = doAddOrReplaceDayFromModel(touchedDate, Day.getkFromHourMaxDefault(), Day.getkToHourDefault());

                        lastDays.add(pendingEndDay);
                    }

                    // The period takes the from hour remembered for its first day and the default
                    // to hour, and is flagged unsaved.
                    TimeRange timeRange = new TimeRange(pendingFromHour, Day.getkToHourDefault());
                    pendingPeriod = new Period(pendingStartDay.date, pendingEndDay.date, timeRange);
                    pendingPeriod.unsaved =true;

                    // remove the periods beginning inside the new one
                    Iterator<Period> it = periodArrayList.iterator();
                    while (it.hasNext()){
                        Period period = it.next();

                        LogHelperApp.d(TAG, "trying to remove");
                        // Existing periods whose begin day falls inside the new range are dropped,
                        // so the new range replaces them.
                        if (pendingPeriod.containsDay(period.getBeginDay())){
                            // this period contains the first day of a period lying between its range, needs to be removed
                            LogHelperApp.d(TAG, "removing period");
                            it.remove();
                        }
                    }

                    // turn the periodArrayList into the days
                    periodArrayList.add(pendingPeriod);

                    // Writes the new set of periods into the model before the pending range is
                    // cleared.
                    fromPeriodsToDays();

                    pendingEndDay = null;
                    pendingStartDay = null;
                    pendingFromHour = Day.getkFromHourDefault();
                }
            }
        }

        calendarFragment.hourPickerManager.setDayType();

        int fromValue = calendarFragment.hourPickerManager.getPickerValueFromHourString(selectedDay.time_range.from_hour);
        int toValue = calendarFragment.hourPickerManager.getPickerValueFromHourString(selectedDay.time_range.to_hour);

        // Sets the seek bar back to its full normalized range before the day's own values are
        // applied.
        calendarFragment.hourPickerManager.seekBar.setNormalizedMinValue(0d);
        calendarFragment.hourPickerManager.seekBar.setNormalizedMaxValue(1d);

        calendarFragment.hourPickerManager.setPickerValues(fromValue, toValue);

        calendarFragment.caldroidFragment.refreshAllViews();
        calendarFragment.raiseSomethingChanged();
    }



}
