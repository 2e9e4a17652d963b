/*
 * Represents one calendar day with an hour range held as strings, and can show its date in a
 * chosen time zone. getDate converts the stored date from the device's default zone into the zone
 * set by setTimeZone and caches the result. setDate and setTimeZone clear that cache, so the date
 * should be changed through setDate for the conversion to stay current. equals and the next and
 * previous helpers work on getDate, while hasSameMonthAndTimeRange reads the raw date.
 */
package com.solmeria.solmeria.facade.models;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

public class Day implements Cloneable {

    /**
     * Range given to a Day built from a date; new Day() leaves the range as TimeRange creates it.
     */
    private static final String kFromHourDefault = "08.00";
    private static final String kToHourDefault = "19.00";

    /**
     * Bounds that mark a whole-day range; isFull needs both texts to match exactly, so "0.00" or
     * "24:00" do not count.
     */
    private static final String kFromHourMinDefault = "00.00";
    private static final String kToHourMaxDefault = "24.00";

    private static final String TAG = Day.class.getName();

    @Expose
    public DateTime date;

    @Expose
    public TimeRange time_range;

    /**
     * date converted into timeZone; null means not computed yet or invalidated.
     */
    private DateTime cachedDate;

    private TimeZone timeZone;


    public Day() {
        time_range = new TimeRange();
    }

    public Day(DateTime dt) {
        date = dt;

        time_range = new TimeRange();
        time_range.from_hour = kFromHourDefault;
        time_range.to_hour   = kToHourDefault;
    }

    public static String getkFromHourDefault() {
        return kFromHourDefault;
    }

    public static String getkToHourDefault() {
        return kToHourDefault;
    }

    /**
     * Returns kFromHourMinDefault ("00.00") despite the Max in its name; isFull relies on this
     * value.
     */
    public static String getkFromHourMaxDefault() {
        return kFromHourMinDefault;
    }

    public static String getkToHourMaxDefault() {
        return kToHourMaxDefault;
    }


    /**
     * Object.clone copies field references, so a clone shares its date, time_range, cache and zone
     * objects, and edits to the shared TimeRange show in both.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return "{date : '" + date.toString() + "', time_range :'" + time_range.toString() + "'}";
    }

    /**
     * Compares only the day, month and year from getDate on both sides, so days with different
     * hour ranges are equal. Any exception inside the comparison, such as a missing date, yields
     * false.
     */
    @Override
    public boolean equals(Object other) {

        if (other == null) {
            return false;
        }

        Day otherDay = (Day) other;
        try {
            if (otherDay.getDate().getDay().equals(this.getDate().getDay()) &&
                    otherDay.getDate().getMonth().equals(this.getDate().getMonth()) &&
                    otherDay.getDate().getYear().equals(this.getDate().getYear())) {

                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            return false;
        }

        return false;
    }

    /**
     * Fraction of the day covered by the range, using only the hour part before TimeRange's
     * separator, so minutes are ignored. For example, hour parts 08 and 19 give 11 / 24 ≈ 0.458,
     * and 00 to 24 gives 1.0.
     */
    public float getAlpha() {

        if (time_range.from_hour.length() == 0 || time_range.to_hour.length() == 0) {
            LogHelperFacade.w(TAG, "from hour or to hour empty");
            return 0.0f;
        }

        String fromHour = time_range.from_hour.contains(TimeRange.getHourSeparator(time_range.from_hour)) ? time_range.from_hour.split(TimeRange.getHourSeparatorRegEx(time_range.from_hour))[0] : time_range.from_hour;
        String toHour = time_range.to_hour.contains(TimeRange.getHourSeparator(time_range.to_hour)) ? time_range.to_hour.split(TimeRange.getHourSeparatorRegEx(time_range.to_hour))[0] : time_range.to_hour;

        // Integer.valueOf parses decimal, so leading zeros are fine; a non-numeric hour throws
        // NumberFormatException, and a to hour before the from hour gives a negative fraction.
        Integer hours = Integer.valueOf(toHour) - Integer.valueOf(fromHour);
        return hours / 24.0f;
    }


    /*
     * Returns the date moved into the custom time zone when one is set,
     * cached after the first conversion.
     */
    public DateTime getDate() {

        DateTime dateToUse;
        if (date == null) {
            return null;
        } else if (timeZone != null) {
            // The converted date is cached until setDate or setTimeZone is called again.
            if (cachedDate == null) {
                // getMilliseconds reads the stored wall-clock fields as device-default time, and
                // forInstant shows that instant in the custom zone; for example, 10:00 with a
                // UTC+1 default becomes 09:00 in UTC.
                cachedDate = DateTime.forInstant(date.getMilliseconds(TimeZone.getDefault()), timeZone);
                dateToUse = cachedDate;
            } else {
                dateToUse = cachedDate;
            }
        } else {
            dateToUse = date;
        }
        return dateToUse;
    }

    /**
     * Built with the one-argument constructor, so the new Day gets the default 08.00–19.00 range
     * and no time zone, while its date is already the converted value from getDate.
     */
    public Day getNextDay() {
        return new Day(getDate().plus(0, 0, 1, 0, 0, 0, 0, DateTime.DayOverflow.LastDay));
    }

    public Day getPreviousDay() {
        return new Day(getDate().minus(0, 0, 1, 0, 0, 0, 0, DateTime.DayOverflow.LastDay));
    }

    public DateTime getTomorrowDateTime() {
        return getDate().plus(0, 0, 1, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
    }


    /**
     * Reads the raw date without zone conversion and compares only the month number, so March of
     * two different years matches; the range is compared with TimeRange.equals.
     */
    public boolean hasSameMonthAndTimeRange(Day otherDay) {
        return date.getMonth().equals(otherDay.date.getMonth()) && time_range.equals(otherDay.time_range);
    }

    public boolean isFull() {
        return time_range.from_hour.equals(getkFromHourMaxDefault()) && time_range.to_hour.equals(getkToHourMaxDefault());
    }

    public boolean isPartial() {
        return !isFull();
    }

    /**
     * Clearing cachedDate makes the next getDate convert the new date; assigning the public date
     * field directly skips this and leaves any old conversion in use.
     */
    public void setDate(DateTime date) {
        this.date = date;
        cachedDate = null;
    }

    /**
     * A null or empty id leaves the current zone and cache untouched; otherwise the cache is
     * cleared so the next getDate converts again. Java's TimeZone.getTimeZone falls back to GMT
     * for an unknown id.
     */
    public void setTimeZone(String tzId) {
        if (TextUtils.isEmpty(tzId)) {
            return;
        }

        TimeZone customTimeZone = TimeZone.getTimeZone(tzId);
        if (customTimeZone == null) {
            return;
        }

        timeZone = customTimeZone;
        cachedDate = null;
    }
}
