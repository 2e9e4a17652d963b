package com.solmeria.solmeria.facade.models;

/**
 * TimeRange object gathers start and stop time of time-span restraints, starting from a certain hour, minutes and seconds set.
 * Both **from_hour** and **to_hour** represent time on 24-hours notation format. Also, iOS has an different separation character
 * than Android so that his format becomes **13.30** or **12.15**.
 * <ul>
 *     <li>from_hour (String) : start hour point</li>
 *     <li>to_hour (String) : end hour point</li>
 * </ul>
 */
public class TimeRange {


    private static final String hour_separator = ":";
    private static final String hour_separator_iOS = ".";
    private static final String hour_separator_iOS_regex = "\\.";

    /**
     * Returns ":" when present, otherwise "." even if the string has no dot, so callers must still
     * check contains() before splitting; "9" is then read as a bare hour.
     */
    public static String getHourSeparator(String string) {
        String separator = hour_separator;
        if (!string.contains(hour_separator)) {
            separator = hour_separator_iOS;
        }
        return separator;
    }

    /**
     * String.split takes a regex, so the dot must be escaped or it would match every character;
     * ":" needs no escaping.
     */
    public static String getHourSeparatorRegEx(String string) {
        String separator = hour_separator_iOS_regex;
        if (string.contains(hour_separator)) {
            separator = hour_separator;
        }
        return separator;
    }

    public static String getHour_separator() {
        return hour_separator;
    }

    public static String getHour_separator_iOS() {
        return hour_separator_iOS;
    }

    public String from_hour;
    public String to_hour;

    public TimeRange() {
        from_hour = Day.getkFromHourDefault();
        to_hour = Day.getkToHourDefault();
    }
    public TimeRange(String from_hour, String to_hour) {
        this.from_hour = from_hour;
        this.to_hour = to_hour;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // A null from_hour or to_hour on either side throws inside the try and yields false.
        TimeRange tr = (TimeRange) obj;
        boolean isTheSame = false;
        try {
            isTheSame = tr.from_hour.equals(from_hour) &&
                    tr.to_hour.equals(to_hour);

        }catch(Exception e){
            e.printStackTrace();
            isTheSame = false;
        }
        return isTheSame;
    }

    /**
     * From hour data, clean from iOS notation having '.' as separator, returned as int value
     */
    public int getFromHour(){
        // "13.30" or "13:30" gives 13 and "9" gives 9; a non-numeric part throws
        // NumberFormatException.
        return Integer.valueOf(from_hour.contains(getHourSeparator(from_hour))?from_hour.split(getHourSeparatorRegEx(from_hour))[0]:from_hour);
    }

    public int getFromMinutes(){
        // With no separator the value is a whole hour, so minutes are 0.
        if (!from_hour.contains(getHourSeparator(from_hour))){
            return 0;
        }
        return Integer.valueOf(from_hour.split(getHourSeparatorRegEx(from_hour))[1]);
    }

    /**
     * Seconds since midnight, ignoring any seconds part: "13.30" gives 13*3600 + 30*60 = 48600.
     */
    public int getFromTime(){
        int time = 0;
        time+= getFromHour() * 3600;
        time+= getFromMinutes() * 60;
        return time;
    }

    /**
     * To hour data, clean from iOS notation having '.' as separator, returned as int value
     */
    public int getToHour(){
        return Integer.valueOf(to_hour.contains(getHourSeparator(to_hour))?to_hour.split(getHourSeparatorRegEx(to_hour))[0]:to_hour);
    }
    public int getToMinutes(){
        if (!to_hour.contains(getHourSeparator(to_hour))){
            return 0;
        }
        return Integer.valueOf(to_hour.split(getHourSeparatorRegEx(to_hour))[1]);
    }

    /**
     * Plain string comparison, so the same time written with the other separator or other padding
     * does not count as full.
     */
    public boolean isFull(){
        return from_hour.equals(Day.getkFromHourMaxDefault()) && to_hour.equals(Day.getkToHourMaxDefault());
    }

    public boolean isPartial(){
        return !isFull();
    }

    @Override
    public String toString() {
        return "{from_hour : '"+from_hour+"', to_hour : '"+to_hour+"'}";
    }
}
