package com.solmeria.solmeria.utilities;

import android.support.annotation.Nullable;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class provides utilities methods used to format, handle and manage dates.
 */
public class SCKDateUtils {
    public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    public static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static final SimpleDateFormat timeSecFormatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    public static final SimpleDateFormat dayOfWeekFormatter = new SimpleDateFormat("EEEE", Locale.getDefault());
    public static final SimpleDateFormat shortMonthFormatter = new SimpleDateFormat("MMM", Locale.getDefault());
    public static final SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM", Locale.getDefault());
    private static final String CLASS_NAME = SCKDateUtils.class.getName();

    public static String dateFormat() {
        return "yyyy-MM-dd";
    }

    /**
     * Compares two dates
     *
     * @param date1 : the first date to consider
     * @param date2 : the second date to consider
     * @return true if date1 is after date2, false otherwise
     */
    public static boolean dateIsAfter(Date date1, Date date2) {
        if (date1 == null) {
            LogHelperFacade.e(CLASS_NAME, "cannot calculate date difference, because one date1 is NULL");
        } else if (date2 == null) {
            LogHelperFacade.e(CLASS_NAME, "cannot calculate date difference, because one date2 is NULL");
        } else {
            return date1.after(date2);
        }

        return false;
    }

    /**
     * Compares two dates
     *
     * @param date1 : the first date to consider
     * @param date2 : the second date to consider
     * @return true if date1 is before date2, false otherwise
     */
    public static boolean dateIsBefore(Date date1, Date date2) {
        if (date1 == null) {
            LogHelperFacade.e(CLASS_NAME, "cannot calculate date difference, because one date1 is NULL");
        } else if (date2 == null) {
            LogHelperFacade.e(CLASS_NAME, "cannot calculate date difference, because one date2 is NULL");
        } else {
            return date1.before(date2);
        }

        return false;
    }

    /**
     * Converts a timestamp date string to a date object
     *
     * @param stringTimeStamp a timestamp date string
     * @return the date object
     */
    public static Date dateStringToDate(String stringTimeStamp) {
        return dateStringToDate(stringTimeStamp, timestampDateFormat());
    }

    /**
     * Converts a date in the specified format to a date object
     *
     * @param stringTimeStamp a timestamp date string
     * @return the date object
     */
    public static Date dateStringToDate(String stringTimeStamp, String dateFormat) {
        Date date = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        try {
            date = simpleDateFormat.parse(stringTimeStamp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return date;
    }

    /**
     * Converts a date to a string in the internal supported format
     *
     * @param date the date to convert
     * @return the date string
     */
    public static String dateToInternalString(Date date) {
        return "" + DateFormat.format(timestampDateFormat(), date);
    }

    /**
     * Converts a date object to a date string
     *
     * @param date   a date object
     * @param format the requested format the output string have to be formatted
     * @return the formatted string
     */
    public static String dateToString(Date date, String format) {
        Locale previousLocale = Locale.getDefault();
        Locale.setDefault(Locale.ITALIAN);
        try {
            return DateFormat.format(format, date).toString();
        } finally {
            Locale.setDefault(previousLocale);
        }
    }


    /**
     * Builds a date according to the values passed
     *
     * @param year         : the 2 or 4 digits year
     * @param month        : the month (from 0 to 11)
     * @param dayOfMonth   : the day of month
     * @return : the date at midnight of the given day
     */
    public static Date getDate(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        return calendar.getTime();
    }

    public static Date getDate(int year, int month, int dayOfMonth, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND,0);
        return calendar.getTime();
    }

    /**
     * Builds a date according to the unix timestamp value passed
     *
     * @param unixTime : the unix timestamp in sec to convert
     * @return the equivalent Date object, or null when the timestamp is 0
     */

    @Nullable

    public static Date getDate(long unixTime) {
        //a zero timestamp means no date
        if (0 == unixTime) { return null; }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(unixTime*1000);
        return calendar.getTime();
    }

    /**
     * Returns the list of days of a given month that are at a given weekday
     *
     * @param year  : the requested year
     * @param month : the requested month (0 to 11)
     * @param day   : the day of the week (1 = SUN, 2 = MON, ...)
     * @return the list of dates in the requested month at the given weekday
     */
    public static ArrayList<Date> getMonthDaysByWeekDay(int year, int month, int day) {
        ArrayList<Date> list = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1);

        Calendar dayCalendar = Calendar.getInstance();
        dayCalendar.set(Calendar.YEAR, year);
        dayCalendar.set(Calendar.MONTH, month);

        do {
            int weekday = calendar.get(Calendar.DAY_OF_WEEK);

            if (weekday == day) {
                dayCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
                list.add(dayCalendar.getTime());

                LogHelperFacade.v(CLASS_NAME, "specific (" + day + ") week day: " + dayCalendar.getTime().toString());
            }

            calendar.add(Calendar.DAY_OF_YEAR, 1);
        } while (calendar.get(Calendar.MONTH) == month);

        return list;
    }

    /**
     * Returns the list of weeknds days of a month
     *
     * @param year  : the requested year
     * @param month : the requested month (0 to 11)
     * @return the list of weekend dates in the requested month
     */
    public static ArrayList<Date> getMonthWeekends(int year, int month) {
        ArrayList<Date> days = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1);
        int currentMonth = calendar.get(Calendar.MONTH);

        Calendar dayCalendar = Calendar.getInstance();
        dayCalendar.set(Calendar.YEAR, year);
        dayCalendar.set(Calendar.MONTH, month);
        dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        dayCalendar.set(Calendar.MINUTE, 0);
        dayCalendar.set(Calendar.SECOND, 0);
        dayCalendar.set(Calendar.MILLISECOND, 0);

        do {
            int weekday = calendar.get(Calendar.DAY_OF_WEEK);
            if (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY) {
                //show as week ending
                dayCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
                days.add(dayCalendar.getTime());
            }

            calendar.add(Calendar.DAY_OF_YEAR, 1);
            currentMonth = calendar.get(Calendar.MONTH);
        } while (currentMonth == month);

        return days;
    }

    public static TimeZone getTimeZoneFromTimeZoneString(String timeZoneString) {
        if (timeZoneString == null) {
            return TimeZone.getDefault();
        }

        return TimeZone.getTimeZone(timeZoneString);
    }

    /**
     * Gets the current hour of day
     *
     * @return : the hour of day
     */
    public static int hour() {
        Calendar calendar = Calendar.getInstance();

        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public static String timestampDateFormat() {
        return "yyyy-MM-dd HH:mm:ss";
    }

    /**
     * Gets the current weekday
     *
     * @return : the weekday (1 = SUN, 2 = MON, ...)
     */
    public static int weekday() {
        Calendar calendar = Calendar.getInstance();

        return calendar.get(Calendar.DAY_OF_WEEK);
    }
}
