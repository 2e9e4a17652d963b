/*
 * Converts between date4j DateTime and java.util Date, and builds lists of days for calendar
 * views. The Date conversions go through Calendar, shifting between DateTime's 1-based months and
 * Calendar's 0-based months and dropping sub-second parts. The string helpers parse either epoch
 * milliseconds or a SimpleDateFormat pattern. The list builders return a month's days, seven days
 * at a month's edge, a whole year, or a month padded out to whole weeks from a chosen first
 * weekday.
 */
package com.solmeria.solmeria.utilities;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarHelper {

    private static final String TAG = CalendarHelper.class.getName();
    /**
     * Used whenever no pattern is given; SimpleDateFormat keeps parse state, so this shared
     * instance should be used by one thread at a time.
     */
    public static SimpleDateFormat yyyyMMddFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    public static SimpleDateFormat MMMFormat = new SimpleDateFormat("MMM", Locale.getDefault());

    public static Date convertDateTimeToDate(DateTime dateTime) {

        int year = dateTime.getYear();
        int month = dateTime.getMonth();
        int day = dateTime.getDay();

        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is local midnight of that date; month-1
        // maps date4j's 1 to 12 onto Calendar's 0 to 11.
        calendar.clear();
        calendar.set(year, month-1, day);

        return calendar.getTime();
    }

    public static Date convertDateTimeToDateWithTime(DateTime dateTime) {

        int year = dateTime.getYear();
        int month = dateTime.getMonth();
        int day = dateTime.getDay();

        int hour = dateTime.getHour();
        int minute = dateTime.getMinute();
        int second = dateTime.getSecond();

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Any sub-second part of dateTime is not passed on, so the result always has zero
        // milliseconds.
        calendar.set(year, month-1, day, hour, minute, second);

        return calendar.getTime();
    }

    public static DateTime convertDateToDateTime(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // The fields read below use the default time zone, so an instant at 23:30 UTC read in a
        // UTC+2 zone comes back as 01:30 on the next day.
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // Milliseconds are dropped, and month+1 restores the 1-based month date4j expects.
        return new DateTime(year, month +1, day, hour, minute, second, 0);
    }

    public static DateTime convertDateToDateTime(Date date, String timezone) {

        // Same as the overload above, but the fields are read in the named zone;
        // TimeZone.getTimeZone falls back to GMT for an unrecognised ID.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(timezone));
        calendar.clear();
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        return new DateTime(year, month +1, day, hour, minute, second, 0);
    }

    /**
     * Reads the fields in the default zone, then shifts that wall-clock time from the default zone
     * into fromTimeZone; a null fromTimeZone keeps the default-zone reading.
     */
    public static DateTime convertDateToDateTime(Date date, TimeZone fromTimeZone) {

        DateTime dateTime = convertDateToDateTime(date);

        if (fromTimeZone != null)
            dateTime = dateTime.changeTimeZone(TimeZone.getDefault(), fromTimeZone);

        return dateTime;
    }

    public static ArrayList<String> convertToStringList(ArrayList<DateTime> days) {

        ArrayList<String> stringDates = new ArrayList<String>();
        // YYYY-MM-DD is date4j's pattern syntax: a four-digit year and two-digit month and day,
        // separated by dashes.
        for (DateTime date : days)
            stringDates.add(date.format("YYYY-MM-DD"));

        return stringDates;
    }

    /**
     * Treats the string as epoch milliseconds; a null or non-numeric input is caught, its stack
     * trace printed, and null returned.
     */
    public static Date getDateFromString(String date) {
        try {
            return new Date(Long.valueOf(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null format falls back to the shared yyyy-MM-dd formatter; SimpleDateFormat is lenient by
     * default, so out-of-range fields roll over instead of failing.
     */
    public static Date getDateFromString(String date, String format) throws ParseException {

        SimpleDateFormat sdf;
        if (format == null) {
            sdf = yyyyMMddFormat;
        } else {
            sdf = new SimpleDateFormat(format, Locale.ENGLISH);
        }
        return sdf.parse(date);
    }

    public static DateTime getDateTimeFromString(String date, String format) {

        try {
            // A ParseException becomes null; the parsed Date is read back into fields in the
            // default zone.
            return convertDateToDateTime(getDateFromString(date, format));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }


    public static DateTime getDateTimeFromTimestamp(long timestamp, TimeZone timeZone) {
        // Converts epoch milliseconds into wall-clock fields in the given zone.
        return DateTime.forInstant(timestamp, timeZone);
    }

    // firstDaysOfWeek from 1 (dom) to 7 (sat)
    public static ArrayList<DateTime> getFullWeeks(int month, int year, int firstDaysOfWeek, boolean addUntilLastWeek) {

        ArrayList<DateTime> dates = new ArrayList<>();

        DateTime firstInMonth = new DateTime(year, month, 1, 0, 0, 0, 0);
        DateTime lastInMonth = firstInMonth.plusDays(firstInMonth.getNumDaysInMonth() - 1);

        // date4j weekdays run from 1 (Sunday) to 7 (Saturday), the same scale as firstDaysOfWeek.
        int firstDayWeek = firstInMonth.getWeekDay();

        // Keeps the backward offset non-negative: a month starting on Sunday (1) with a Monday
        // start (2) gives 8, and six earlier days, Monday to Saturday, are added.
        if (firstDayWeek < firstDaysOfWeek)
            firstDayWeek = firstDayWeek + 7;
        // days of the previous month that fill the first week
        for (int i = firstDayWeek; i > 0; i--) {
            // With a Monday start (2) and a month beginning on Thursday (5), i = 5, 4 and 3 step
            // back 3, 2 and 1 days, adding the Monday to Wednesday before the 1st; at i = 2 the
            // offset is 0, the 1st is reached, and the loop stops.
            DateTime date = firstInMonth.minusDays(i - firstDaysOfWeek);
            if (date.lt(firstInMonth)) {
                dates.add(date);
            } else {
                break;
            }
        }

        // lastInMonth.getDay() equals the month length, so every day of the month is added.
        for (int i = 0; i < lastInMonth.getDay(); i++) {
            DateTime date = firstInMonth.plusDays(i);
            dates.add(date);
        }

        // The week's last weekday is the one before its first, with Sunday (1) wrapping to
        // Saturday (7).
        int lastDayWeek = firstDaysOfWeek - 1;
        if (lastDayWeek == 0)
            lastDayWeek = 7;

        // Pads forward from the day after the month ends up to and including that last weekday;
        // skipped when the month already ends on it.
        if (lastInMonth.getWeekDay() != lastDayWeek) {
            int i = 1;
            DateTime date;
            do {
                date = lastInMonth.plusDays(i);
                dates.add(date);
                i ++;
            }
            while(date.getWeekDay() != lastDayWeek);
        }

        if (addUntilLastWeek) {

            // The list is a whole number of weeks by now, padded to six: 35 days is 5 weeks, so 7
            // more are added for 42; at 42 nothing is added.
            int numDays = dates.size();
            int weeksCount = numDays / 7;
            int daysToAddCount = (6 - weeksCount) * 7;

            DateTime last = dates.get(numDays - 1);

            for (int i = 1; i <= daysToAddCount; i++) {

                DateTime date = last.plusDays(i);
                dates.add(date);
            }
        }

        return dates;
    }

    public static ArrayList<DateTime> getMonthDays(int month, int year) {

        ArrayList<DateTime> dates = new ArrayList<>();

        DateTime firstInMonth = new DateTime(year, month, 1, 0, 0, 0, 0);

        // One entry per day of the given month, starting on the 1st.
        for (int i = 0; i < firstInMonth.getNumDaysInMonth(); i++) {
            DateTime date = firstInMonth.plusDays(i);
            dates.add(date);
        }

        return dates;
    }

    public static ArrayList<DateTime> getNextMonthFirstDays(int month, int year) {

        ArrayList<DateTime> dates = new ArrayList<>();

        DateTime firstInMonth = new DateTime(year, month, 1, 0, 0, 0, 0);

        // The first seven days of the given month itself, in ascending order.
        for (int i = 0; i < 7; i++) {

            DateTime date = firstInMonth.plusDays(i);
            dates.add(date);
        }

        return dates;
    }

    public static ArrayList<DateTime> getPreviousMonthLastDays(int month, int year) {

        ArrayList<DateTime> dates = new ArrayList<>();

        DateTime firstInMonth = new DateTime(year, month, 1, 0, 0, 0, 0);

        for (int i = 0; i < 7; i++) {

            // Steps back from the last day of the given month, so the list holds that month's
            // final seven days in descending order, e.g. 31 down to 25 for a 31-day month.
            DateTime date = firstInMonth.plusDays(firstInMonth.getNumDaysInMonth() - i - 1);
            dates.add(date);
        }

        return dates;
    }

    public static ArrayList<DateTime> getYearDays(int year) {

        ArrayList<DateTime> dates = new ArrayList<>();

        // Each month is expanded in turn, giving 365 or 366 days in calendar order.
        for (int month=1; month<=12; month++) {

            DateTime firstInMonth = new DateTime(year, month, 1, 0, 0, 0, 0);

            for (int i = 0; i < firstInMonth.getNumDaysInMonth(); i++) {
                DateTime date = firstInMonth.plusDays(i);
                dates.add(date);
            }
        }

        return dates;
    }
}
