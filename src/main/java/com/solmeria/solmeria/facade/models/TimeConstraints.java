/*
 * Holds a schedule of time-of-day ranges at several levels (single days, whole months, whole
 * years, weekdays, and check-in/check-out periods), each carrying a TimeRange with
 * from_hour/to_hour strings. Lookups such as getTimeLimitForDay and getDayFromDateTime resolve a
 * date by trying the most specific level first: days, then months, then years, then weekdays, and
 * in getTimeLimitForDay finally periods. The denormalize methods expand a month into one Day per
 * calendar day, or a year into twelve Months, while the normalize methods fold a complete, uniform
 * set back into one coarser entry. The percentage methods turn the hour strings into fractional
 * hours to report how much of a day, month or year is covered. The lists are public and shared by
 * every method, and clearData, called by the constructor, makes them non-null.
 */
package com.solmeria.solmeria.facade.models;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.solmeria.solmeria.utilities.LogHelperFacade;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class TimeConstraints extends ResponseObject {

    public ArrayList<Day> days;
    public ArrayList<Month> months;
    public ArrayList<Period> periods;
    public ArrayList<Weekday> weekdays;

    public ArrayList<Year> years;
    /**
     * Log tag passed to LogHelperFacade for the warnings about rejected hour strings.
     */
    private static final String TAG = TimeConstraints.class.getCanonicalName();
    /**
     * Separator used inside hour strings; convertTimerange and toHours replace it with
     * FLOAT_SEPARATOR before anything else is done with the string.
     */
    private static final String HOUR_SEPARATOR;

    static {
        HOUR_SEPARATOR = TimeRange.getHour_separator();
    }
    /**
     * Target separator; toHours splits on it as a literal, quoted with Pattern.quote, so it is
     * never read as a regular expression.
     */
    private static final String FLOAT_SEPARATOR;

    static {
        FLOAT_SEPARATOR = TimeRange.getHour_separator_iOS();
    }

    /**
     * Stays null until setTimeZone receives a non-empty identifier; copy() does not carry it into
     * the new object.
     */
    private TimeZone timeZone;

    public TimeConstraints() {

        this.clearData();
        this.timeZone = null;
    }

    /**
     * Rewrites both hour strings of the given TimeRange in place and returns the same object, so
     * every holder that references this TimeRange sees the new text.
     */
    private TimeRange convertTimerange(TimeRange t) {
        t.from_hour = t.from_hour.replace(TimeConstraints.HOUR_SEPARATOR, TimeConstraints.FLOAT_SEPARATOR);
        t.to_hour = t.to_hour.replace(TimeConstraints.HOUR_SEPARATOR, TimeConstraints.FLOAT_SEPARATOR);
        return t;
    }

    /**
     * Parses an hour string into fractional hours: the part before the separator is whole hours
     * and the optional part after it is minutes divided by 60, so a 9-hour, 30-minute string
     * yields 9.5. A value with no separator is read as whole hours only; a null or non-numeric
     * string makes this throw.
     */
    private static float toHours(final String hour) {
        final String[] parts = hour.replace(TimeConstraints.HOUR_SEPARATOR, TimeConstraints.FLOAT_SEPARATOR).split(Pattern.quote(TimeConstraints.FLOAT_SEPARATOR));
        float hours = Float.valueOf(parts[0]);
        if (parts.length > 1) {
            hours += Float.valueOf(parts[1]) / 60f;
        }
        return hours;
    }

    /**
     * Matching uses Day.equals through contains and indexOf; a match is overwritten at its
     * existing index, so list order is kept, and otherwise the day is appended.
     */
    public void addOrReplaceDay(final Day day) {
        if (this.days.contains(day)) {
            final int index = this.days.indexOf(day);
            this.days.set(index, day);
        } else {
            this.days.add(day);
        }

    }

    /**
     * Builds a fresh Day for the date and stores it, replacing any equal Day. An hour string whose
     * length is not exactly 5 is only logged, and the new Day keeps the TimeRange values it was
     * created with; from and to must not be null.
     */
    public Day addOrReplaceDayWithDateTime(final DateTime date, final String from, final String to) {
        final Day d = new Day(date);

        if (from.length() != 5) {
            LogHelperFacade.w(TimeConstraints.TAG, "from hour not valid or not set");
        } else {
            d.time_range.from_hour = from;
        }

        if (to.length() != 5) {
            LogHelperFacade.w(TimeConstraints.TAG, "to hour not valid or not set");
        } else {
            d.time_range.to_hour = to;
        }

        // Sets the date again after the constructor has received it, before the Day is compared
        // against the stored ones.
        d.setDate(date);
        this.addOrReplaceDay(d);

        return d;
    }

    /**
     * Same pattern as addOrReplaceDayWithDateTime, but for a Month keyed by its number and year;
     * it relies on new Month() already holding a TimeRange to write into.
     */
    public Month addOrReplaceMonth(final int month, final int year, final String from, final String to) {
        final Month m = new Month();
        m.year = year;
        m.number = month;

        if (from.length() != 5) {
            LogHelperFacade.w(TimeConstraints.TAG, "from hour not valid or not set");
        } else {
            m.time_range.from_hour = from;
        }

        if (to.length() != 5) {
            LogHelperFacade.w(TimeConstraints.TAG, "to hour not valid or not set");
        } else {
            m.time_range.to_hour = to;
        }

        this.addOrReplaceMonth(m);

        return m;
    }

    public void addOrReplaceMonth(final Month month) {
        if (this.months.contains(month)) {
            final int index = this.months.indexOf(month);
            this.months.set(index, month);
        } else {
            this.months.add(month);
        }

    }

    /**
     * Stores a Weekday under the number given, with no conversion; getWeekday converts date4j
     * weekday numbers, so callers here must already pass the number that Weekday stores.
     */
    public Weekday addOrReplaceWeekday(final int day, final String from, final String to) {
        final Weekday m = new Weekday();
        m.number = day;

        if (from.length() != 5) {
            LogHelperFacade.w(TimeConstraints.TAG, "from hour not valid or not set");
        } else {
            m.time_range.from_hour = from;
        }

        if (to.length() != 5) {
            LogHelperFacade.w(TimeConstraints.TAG, "to hour not valid or not set");
        } else {
            m.time_range.to_hour = to;
        }

        this.addOrReplaceWeekday(m);

        return m;
    }

    public void addOrReplaceWeekday(final Weekday day) {
        if (this.weekdays.contains(day)) {
            final int index = this.weekdays.indexOf(day);
            this.weekdays.set(index, day);
        } else {
            this.weekdays.add(day);
        }

    }

    /**
     * Same pattern for a Year: hour strings of length 5 are copied, and any other length is logged
     * and left at the new object's defaults.
     */
    public Year addOrReplaceYear(final int year, final String from, final String to) {

        final Year y = new Year();
        y.number = year;

        if (from.length() != 5) {
            LogHelperFacade.w(TimeConstraints.TAG, "from hour not valid or not set");
        } else {
            y.time_range.from_hour = from;
        }

        if (to.length() != 5) {
            LogHelperFacade.w(TimeConstraints.TAG, "to hour not valid or not set");
        } else {
            y.time_range.to_hour = to;
        }

        this.addOrReplaceYear(y);

        return y;
    }

    public void addOrReplaceYear(final Year year) {
        if (this.years.contains(year)) {
            final int index = this.years.indexOf(year);
            this.years.set(index, year);
        } else {
            this.years.add(year);
        }

    }

    /**
     * Removes only the Day entries that fall in the given month and year; the Month entry itself
     * stays in the months list.
     */
    public void clearAllDaysForMonth(final Month month) {
        final ArrayList<Day> daysToDelete = new ArrayList<Day>();
        for (final Day d : this.days) {
            if (d.getDate().getMonth().intValue() == month.number.intValue() && d.getDate().getYear().intValue() == month.year.intValue()) {
                daysToDelete.add(d);
            }
        }
        this.days.removeAll(daysToDelete);
    }

    /**
     * Drops every Month and every Day belonging to the year but leaves the Year entry itself,
     * unlike removeYear.
     */
    public void clearAllMonthsForYear(final Year year) {

        ArrayList<Month> monthsforYear = new ArrayList<Month>();
        for (final Month m : this.months) {
            if (m.year.intValue() == year.number.intValue()) {
                monthsforYear.add(m);
            }
        }

        this.months.removeAll(monthsforYear);

        ArrayList<Day> daysForYear = new ArrayList<Day>();
        for (final Day d : this.days) {

            if (d.getDate().getYear().intValue() == year.number.intValue()) {
                daysForYear.add(d);
            }
        }

        this.days.removeAll(daysForYear);
    }

    /**
     * Replaces all five lists with new empty ones; the timeZone field is left unchanged.
     */
    public void clearData() {
        this.days = new ArrayList<Day>();
        this.months = new ArrayList<Month>();
        this.years = new ArrayList<Year>();
        this.weekdays = new ArrayList<Weekday>();
        this.periods = new ArrayList<Period>();
    }

    /**
     * When periods exist, the object is treated as check-in/check-out, and only period ranges are
     * converted before returning early; the day, month, year and weekday ranges are then left with
     * their original separators.
     */
    public void convertAllTimerange() {

        if (this.isCheckinCheckout()) {
            for (final Period p : this.periods) {
                if (p.time_range != null) {
                    p.time_range = this.convertTimerange(p.time_range);
                }
            }
            return;
        }

        for (final Day d : this.days) {
            if (d.time_range != null) {
                d.time_range = this.convertTimerange(d.time_range);
            }
        }

        for (final Month m : this.months) {
            if (m.time_range != null) {
                m.time_range = this.convertTimerange(m.time_range);
            }
        }

        for (final Year y : this.years) {
            if (y.time_range != null) {
                y.time_range = this.convertTimerange(y.time_range);
            }
        }

        for (final Weekday w : this.weekdays) {
            if (w.time_range != null) {
                w.time_range = this.convertTimerange(w.time_range);
            }
        }

    }

    /**
     * ArrayList.clone is shallow, so the copy has its own lists but shares every Day, Month, Year,
     * Weekday and Period object, and their TimeRanges, with this instance.
     */
    public TimeConstraints copy() {
        final TimeConstraints toReturn = new TimeConstraints();

        toReturn.days = (ArrayList<Day>) this.days.clone();
        toReturn.months = (ArrayList<Month>) this.months.clone();
        toReturn.years = (ArrayList<Year>) this.years.clone();
        toReturn.weekdays = (ArrayList<Weekday>) this.weekdays.clone();
        toReturn.periods = (ArrayList<Period>) this.periods.clone();

        return toReturn;
    }

    /**
     * add daily Time Constraints for the specified month
     */
    public void denormalizeMonth(final int number, final int year) {

        // Only the first Month matching number and year is expanded; any further duplicates stay
        // in the list.
        final ArrayList<Month> initialMonths = new ArrayList<Month>();
        for (final Month m : this.months) {
            if (m.number == number && m.year == year) {
                initialMonths.add(m);
            }
        }

        if (initialMonths.size() == 0) {
            return;
        }

        final Month initMonth = initialMonths.get(0);

        // date4j months are 1-based, so number is used directly; for example, February 2024 gives
        // getNumDaysInMonth 29 and the loop creates days 1 to 29.
        final DateTime dt = new DateTime(year, number, 1, 0, 0, 0, 0);
        final float numberOfDays = dt.getNumDaysInMonth();
        for (int i = 1; i <= numberOfDays; i++) {
            final Day d = new Day();
            // Every generated Day gets a reference to the same TimeRange object as the month, not
            // a copy, so later edits to one range affect them all.
            d.time_range = initMonth.time_range;
            d.setDate(new DateTime(year, number, i, 0, 0, 0, 0));

            final Day found = this.existDay(d);

            // A Day that already exists for that date has its range overwritten with the month's
            // range, so the month takes precedence over earlier per-day settings.
            if (found != null) {
                found.time_range = initMonth.time_range;
            } else {
                this.days.add(d);
            }
        }

        // The month entry is removed once it has been expanded, so a later getTimeLimitForDay
        // finds the values in the days list instead.
        this.months.remove(initMonth);
    }

    /**
     * add monthly time constraints for the year
     */
    public void denormalizeYear(final int year) {

        final ArrayList<Year> initialYears = new ArrayList<Year>();
        for (final Year y : this.years) {
            if (y.number == year) {
                initialYears.add(y);
            }
        }

        if (initialYears.size() == 0) {
            return;
        }

        final Year initialYear = initialYears.get(0);

        // Creates months 1 to 12 sharing the year's TimeRange. Unlike denormalizeMonth, a Month
        // already present, judged by Month.equals, is left untouched, so an existing monthly
        // setting wins over the year's setting.
        for (int i = 1; i <= 12; i++) {
            final Month m = new Month();
            m.time_range = initialYear.time_range;
            m.number = i;
            m.year = initialYear.number;
            if (!this.months.contains(m)) {
                this.months.add(m);
            }
        }

        this.years.remove(initialYear);
    }

    /**
     * Matches on day, month and year only, ignoring the time of day, and returns the first stored
     * Day for that date or null.
     */
    public Day existDay(final Day d) {
        for (final Day day : this.days) {
            if (day.getDate().getDay().intValue() == d.getDate().getDay().intValue() && day.getDate().getMonth().intValue() == d.getDate().getMonth().intValue() && day.getDate().getYear().intValue() == d.getDate().getYear().intValue()) {
                return day;
            }
        }

        return null;
    }

    /**
     * Matches on the month number alone, so any year counts; the list is built only to test
     * whether it is non-empty.
     */
    public boolean existMonth(final int number) {
        final ArrayList<Month> monthsWithNumber = new ArrayList<Month>();
        for (final Month m : this.months) {
            if (m.number == number) {
                monthsWithNumber.add(m);
            }
        }

        return monthsWithNumber.size() > 0;
    }

    public boolean existYear(final int number) {

        final ArrayList<Year> yearsWithNumber = new ArrayList<Year>();
        for (final Year y : this.years) {
            if (y.number == number) {
                yearsWithNumber.add(y);
            }
        }

        return yearsWithNumber.size() > 0;
    }

    /**
     * date4j getters return Integer, so == against the int parameters compares unboxed values, not
     * references.
     */
    public ArrayList<Day> getAllDaysForMonth(final int month, final int year) {
        final ArrayList<Day> toReturn = new ArrayList<Day>();
        for (final Day d : this.days) {
            if (d.getDate().getMonth() == month && d.getDate().getYear() == year) {
                toReturn.add(d);
            }
        }

        return toReturn;
    }

    public ArrayList<Day> getAllDaysForMonth(final Month month) {
        return this.getAllDaysForMonth(month.number, month.year);
    }

    public ArrayList<Day> getAllDaysForYear(final int year) {
        final ArrayList<Day> toReturn = new ArrayList<Day>();
        for (final Day d : this.days) {
            if (d.getDate().getYear() == year) {
                toReturn.add(d);
            }
        }

        return toReturn;
    }

    public ArrayList<Month> getAllMonthsForYear(final int year) {
        final ArrayList<Month> toReturn = new ArrayList<Month>();
        for (final Month m : this.months) {
            if (m.year == year) {
                toReturn.add(m);
            }
        }

        return toReturn;
    }

    /**
     * Combines the calendar date of day with the start hour and minutes of t as a date4j value
     * with no time zone attached.
     */
    public DateTime getBeginDateTime(@NonNull final DateTime day, @NonNull final TimeRange t) {

        return new DateTime(day.getYear(), day.getMonth(), day.getDay(), t.getFromHour(), t.getFromMinutes(), 0, 0);
    }

    /**
     * The Day returned from the months, years or weekdays branch is a new object that is not added
     * to the list, but its time_range is the stored entry's own TimeRange, so editing it changes
     * that stored entry. Periods are not consulted here, unlike getTimeLimitForDay.
     */
    public Day getDayFromDateTime(final DateTime date) {

        /** first search on the days list*/
        for (final Day d : this.days) {

            if (d.getDate().getDay().equals(date.getDay()) && d.getDate().getMonth().equals(date.getMonth()) && d.getDate().getYear().equals(date.getYear())) {
                return d;
            }

        }

        /** then search on the months list*/
        final Month month = this.getMonth(date.getMonth(), date.getYear());

        if (month != null) {
            final Day d = new Day();
            d.time_range = month.time_range;
            d.setDate(date);
            return d;
        }

        /** then search on the years list*/
        final Year year = this.getYear(date.getYear());

        if (year != null) {
            final Day d = new Day();
            d.time_range = year.time_range;
            d.setDate(date);
            return d;
        }

        /** then search on the weekdays list*/
        final Weekday weekday = this.getWeekday(date.getWeekDay());

        if (weekday != null) {
            final Day d = new Day();
            d.time_range = weekday.time_range;
            d.setDate(date);
            return d;
        }

        return null;

    }

    /**
     * Calendar months are 0-based, hence getMonth() - 1. The wall-clock time is built in the
     * device's default zone, and forInstant reads it back in that same zone, so the returned
     * fields equal the requested date and end time.
     */
    public DateTime getEndDateTime(@NonNull final DateTime day, @NonNull final TimeRange t) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(day.getYear(), day.getMonth() - 1, day.getDay(), t.getToHour(), t.getToMinutes());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return DateTime.forInstant(calendar.getTimeInMillis(), calendar.getTimeZone());
    }

    public Month getMonth(final int number, final int year) {
        for (final Month m : this.months) {
            if (m.number == number && m.year == year) {
                return m;
            }
        }

        return null;
    }

    public ArrayList<Month> getMonthsForYear(final int year) {
        final ArrayList<Month> toReturn = new ArrayList<Month>();
        for (final Month m : this.months) {
            if (m.year == year) {
                toReturn.add(m);
            }
        }

        return toReturn;
    }

    /**
     * Returns coverage as a fraction of the 24-hour day. A matching Month wins, for example 08:00
     * to 12:00 gives 4 / 24 ≈ 0.167; a matching Year comes next; otherwise it sums the covered
     * hours of the individual days over numberOfDays * 24.
     */
    public float getSettedPercentageForMonth(final int month, final int year) {

        final DateTime dt = new DateTime(year, month, 1, 0, 0, 0, 0);
        float numberOfDays = dt.getNumDaysInMonth();

        float percentage = 0;

        for (final Month m : this.months) {
            if (month == m.number) {

                if (m.year == year) {

                    final float from = TimeConstraints.toHours(m.time_range.from_hour);
                    final float to = TimeConstraints.toHours(m.time_range.to_hour);

                    float diff = to - from;
                    if (diff == 4) {
                        diff = 4;
                    }

                    percentage += (1.0f * diff) / (1.0f * 24);

                    break;
                }


            }
        }

        // A month whose range has zero or negative length gives a percentage that is not above
        // zero, so the search falls through to the year and then the days.
        if (percentage > 0) {
            return percentage;
        }

        for (final Year y : this.years) {

            if (y.number == year) {
                final float from = TimeConstraints.toHours(y.time_range.from_hour);
                final float to = TimeConstraints.toHours(y.time_range.to_hour);

                float diff = to - from;
                if (diff == 4) {
                    diff = 4;
                }

                percentage += (1.0f * diff) / (1.0f * 24);
                break;
            }


        }

        if (percentage > 0) {
            return percentage;
        }

        float numberOfHours = 0;

        // Example of the day fallback: two days of 08:00 to 12:00 in a 30-day month give 8 / (30 *
        // 24) ≈ 0.011; with no days it returns 0.
        for (final Day d : this.days) {
            if (d.getDate().getMonth() == month && d.getDate().getYear() == year) {

                final float from = TimeConstraints.toHours(d.time_range.from_hour);
                final float to = TimeConstraints.toHours(d.time_range.to_hour);

                numberOfHours += (to - from);


            }
        }

        percentage = (1.0f * numberOfHours) / (1.0f * numberOfDays * 24);
        return percentage;

    }


    /**
     * A Year entry gives its daily fraction directly; otherwise the result is the plain average of
     * the twelve monthly percentages, so one month at 4 / 24 with the others at zero gives about
     * 0.0139.
     */
    public float getSettedPercentageForYear(final int year) {

        float percentage = 0;

        for (final Year y : this.years) {

            if (year == y.number) {
                final float from = TimeConstraints.toHours(y.time_range.from_hour);
                final float to = TimeConstraints.toHours(y.time_range.to_hour);

                float diff = to - from;
                if (diff == 4) {
                    diff = 4;
                }

                percentage += (1.0f * diff) / (1.0f * 24);
                break;
            }


        }

        if (percentage > 0) {
            return percentage;
        }



        for (int i = 1; i <= 12; i++) {
            percentage += this.getSettedPercentageForMonth(i, year);
        }


        return percentage / 12;

    }

    /**
     * Lookups go from most to least specific: exact day, month, year, weekday, then periods. The
     * throwaway Day, Month and Year objects are used only for their equals comparisons; null means
     * no level matched.
     */
    public TimeRange getTimeLimitForDay(final int day, final int month, final int year) {

        /** create a new day with first parameter**/
        final Day requestedDay = new Day();
        requestedDay.setDate(new DateTime(year, month, day, 0, 0, 0, 0));

        /** create a new month with second and third parameter**/
        final Month requestedMonth = new Month();
        requestedMonth.number = month;
        requestedMonth.year = year;

        final Year requestedYear = new Year();
        requestedYear.number = year;

        /** Search the time restriction among the days first **/
        for (final Day storedDay : this.days) {
            if (storedDay.equals(requestedDay)) {
                return storedDay.time_range;
            }
        }

        /** If the time restriction is not found previously we search restriction for the month **/
        for (final Month storedMonth : this.months) {
            if (storedMonth.equals(requestedMonth)) {
                return storedMonth.time_range;
            }
        }

        /** If the time restriction is not found previously we search restriction for the year **/
        for (final Year storedYear : this.years) {
            if (storedYear.equals(requestedYear)) {
                return storedYear.time_range;
            }
        }

        /** If the time restriction is not found previously we search restriction for the weekday **/

        for (final Weekday weekday : this.weekdays) {

            // The requested date never changes, so this converted weekday number is the same on
            // every pass of the loop.
            final int weekdayInt = Weekday.getServerModelNumberFromDateTimeWeekdayNumber(requestedDay.getDate().getWeekDay());

            if (weekday.number == weekdayInt) {
                return weekday.time_range;
            }
        }

        for (final Period period : this.periods) {

            // The begin date is tested before the end date, so a period that starts and ends on
            // the same day returns its begin range. Dates strictly inside use the intermediate
            // range, as decided by containsDay.
            final Day beginDay = period.getBeginDay();

            if (requestedDay.getDate().equals(beginDay.getDate())) {
                return period.getBeginTimeRange();
            }

            final Day endDay = period.getEndDay();

            if (requestedDay.getDate().equals(endDay.getDate())) {
                return period.getEndTimeRange();
            }

            if (period.containsDay(requestedDay)) {
                return period.getIntermediateTimeRange();
            }

        }

        return null;

    }

    /**
     * This method gets a month and a year and returns the time constraint object associated to the month
     */
    public TimeRange getTimeLimitForMonth(final int month, final int year) {

        for (final Month m : this.months) {
            if (m.number == month && m.year == year) {
                return m.time_range;
            }
        }

        return null;

    }

    /**
     * Compares the stored number directly, with no conversion from date4j weekday numbering,
     * unlike getWeekday.
     */
    public TimeRange getTimeLimitForWeekDay(final int day) {
        for (final Weekday w : this.weekdays) {
            if (w.number == day) {
                return w.time_range;
            }
        }

        return null;
    }

    /**
     * This method gets a year and returns the time constraint object associated to the years
     */
    public TimeRange getTimeLimitForYear(final int year) {

        for (final Year y : this.years) {
            if (year == y.number) {
                return y.time_range;
            }
        }

        return null;

    }

    public TimeZone getTimeZone() {
        return this.timeZone;
    }

    /**
     * Takes a date4j weekday number, converts it to the stored numbering, and returns the first
     * Weekday with that number or null.
     */
    public Weekday getWeekday(final int day) {

        final int weekdayInt = Weekday.getServerModelNumberFromDateTimeWeekdayNumber(day);

        for (final Weekday weekday : this.weekdays) {
            if (weekday.number == weekdayInt) {
                return weekday;
            }
        }

        return null;
    }

    public Year getYear(final int number) {
        for (final Year y : this.years) {
            if (y.number == number) {
                return y;
            }
        }

        return null;
    }

    /**
     * Returns the same Month as getMonth; the early return on an empty list gives null, as the
     * loop would.
     */
    public Month hasMonthSet(final int number, final int year) {

        if (this.months.size() == 0) {
            return null;
        }

        for (final Month m : this.months) {
            if (m.number == number && m.year == year) {
                return m;
            }
        }

        return null;
    }

    public Weekday hasWeekdaySet(final int weekday) {
        if (this.weekdays.size() == 0) {
            return null;
        }

        for (final Weekday w : this.weekdays) {
            if (w.number == weekday) {
                return w;
            }
        }

        return null;
    }

    /**
     * Copies the references into a fresh list, so later changes to the caller's list do not affect
     * this object; a null argument throws from addAll.
     */
    public void initPeriods(final ArrayList<Period> periods) {
        this.periods = new ArrayList<Period>();
        this.periods.addAll(periods);
    }

    /**
     * Any non-empty periods list switches the object into check-in/check-out mode, which
     * convertAllTimerange checks.
     */
    public boolean isCheckinCheckout() {
        return this.periods != null && this.periods.size() > 0;
    }

    /**
     * Only weekdays and periods are checked for null; days, months and years are assumed non-null,
     * which clearData provides.
     */
    public boolean isEmpty() {
        return this.days.size() == 0 && this.months.size() == 0 && this.years.size() == 0 && (this.weekdays == null || this.weekdays.size() == 0) && (this.periods == null || this.periods.size() == 0);
    }

    /**
     * Normalizza i giorni che sono in un mese verificando se exist un mese che possa contenerli
     */
    public void normalizeDaysInMonth(final int number, final int year) {

        final DateTime dt = new DateTime(year, number, 1, 0, 0, 0, 0);
        final float numberOfDays = dt.getNumDaysInMonth();

        final ArrayList<Day> daysForMonth = this.getAllDaysForMonth(number, year);


        if (daysForMonth.size() < numberOfDays) {
            return;
        }

        final Day initDay = daysForMonth.get(0);
        final TimeRange initTimeRange = initDay.time_range;

        final ArrayList<Day> daysInTheCorrectMonth = new ArrayList<Day>();
        for (final Day d : daysForMonth) {
            if (d.hasSameMonthAndTimeRange(initDay)) {
                daysInTheCorrectMonth.add(d);
            }
        }

        if (daysInTheCorrectMonth.size() == numberOfDays) {
            final Month m = new Month();
            m.number = number;
            m.year = year;

            // The new Month gets its own TimeRange holding copies of the hour strings, so it does
            // not share an object with the removed days.
            final TimeRange timeRange = new TimeRange();
            timeRange.from_hour = initTimeRange.from_hour;
            timeRange.to_hour = initTimeRange.to_hour;

            m.time_range = timeRange;

            this.months.add(m);
            // All days of that month are removed, not just the matching ones, but this point is
            // reached only when all of them matched.
            this.days.removeAll(daysForMonth);
        }

    }

    /**
     * Same folding one level up: twelve or more Months for the year that all share the first one's
     * year and range, by hasSameYearAndTimeRange, become one Year with a copied TimeRange, and
     * those Months are removed.
     */
    public void normalizeMonthsInYear(final int year) {
        final ArrayList<Month> monthsForYear = this.getMonthsForYear(year);

        if (monthsForYear.size() < 12) {
            return;
        }

        final Month initMonth = monthsForYear.get(0);
        final TimeRange initTimeRange = initMonth.time_range;


        final ArrayList<Month> monthsInTheCorrectYear = new ArrayList<Month>();
        for (final Month m : monthsForYear) {
            if (m.hasSameYearAndTimeRange(initMonth)) {
                monthsInTheCorrectYear.add(m);
            }
        }

        if (monthsInTheCorrectYear.size() == 12) {
            final Year y = new Year();
            y.number = year;

            final TimeRange timeRange = new TimeRange();
            timeRange.from_hour = initTimeRange.from_hour;
            timeRange.to_hour = initTimeRange.to_hour;

            y.time_range = timeRange;

            this.years.add(y);
            this.months.removeAll(monthsForYear);
        }
    }

    /**
     * Removal relies on Day.equals and removes at most the first equal entry.
     */
    public void removeDay(final Day day) {
        this.days.remove(day);
    }

    /**
     * Removes the first Day whose day, month and year match the date, ignoring the time of day,
     * and returns it, or null when none matched.
     */
    public Day removeDayFromDateTime(final DateTime date) {
        Day d = null;
        for (final Day day : this.days) {

            if (day.getDate().getDay().equals(date.getDay()) && day.getDate().getMonth().equals(date.getMonth()) && day.getDate().getYear().equals(date.getYear())) {
                d = day;
                break;
            }
        }

        if (d != null) {
            this.days.remove(d);
        }

        return d;
    }

    /**
     * Removes the month's individual days as well as the Month entry, so no day-level setting for
     * it remains.
     */
    public void removeMonth(final Month month) {
        final ArrayList<Day> daysToDelete = new ArrayList<Day>();
        for (final Day d : this.days) {
            if (d.getDate().getMonth().intValue() == month.number.intValue() && d.getDate().getYear().intValue() == month.year.intValue()) {
                daysToDelete.add(d);
            }
        }

        this.days.removeAll(daysToDelete);

        this.months.remove(month);
    }

    public void removeYear(final Year year) {
        /**prima dobbiamo eliminare dalla lista dei mesi tutti quelli relativi all'anno**/
        final ArrayList<Month> monthsYearToDelete = new ArrayList<Month>();
        for (final Month m : this.months) {
            if (m.year.intValue() == year.number.intValue()) {
                monthsYearToDelete.add(m);
            }
        }


        /**poi eliminiamo dalla lista dei giorni tutti i giornicorrispondenti per quell'anno**/
        final ArrayList<Day> daysToDelete = new ArrayList<Day>();
        for (final Day d : this.days) {
            if (d.getDate().getYear().intValue() == year.number.intValue()) {
                daysToDelete.add(d);
            }
        }

        // Days and months of the year are collected first and removed afterwards, which avoids
        // changing the lists while iterating over them.
        this.days.removeAll(daysToDelete);
        this.months.removeAll(monthsYearToDelete);

        this.years.remove(year);
    }

    /**
     * Null or empty identifiers are ignored. java.util.TimeZone maps an unknown identifier to GMT.
     * The identifier string is pushed into every stored Day and Period, but not into months, years
     * or weekdays, nor into entries added later.
     */
    public void setTimeZone(final String identifier) {
        if (TextUtils.isEmpty(identifier)) {
            return;
        }
        final TimeZone timezone = TimeZone.getTimeZone(identifier);
        if (timezone != null) {
            this.timeZone = timezone;
            for (final Day day : this.days) {
                day.setTimeZone(identifier);
            }
            for (final Period period : this.periods) {
                period.setTimeZone(identifier);
            }
        }
    }


}
