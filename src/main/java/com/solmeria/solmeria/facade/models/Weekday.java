/*
 * Pairs a server-side weekday number with a time range, defaulting to the range from TimeRange's
 * no-argument constructor. Equality and hashing use only the number, so collections treat two days
 * as duplicates even when their ranges differ.
 */
package com.solmeria.solmeria.facade.models;

public class Weekday implements Cloneable{

    public Integer number;
    public TimeRange time_range;


    public Weekday(){
        time_range = new TimeRange();
    }

    /**
     * The argument must be non-null because it is unboxed. Examples: 1 (Sunday) maps to 7, and 4
     * (Wednesday) maps to 3.
     */
    public static int getServerModelNumberFromDateTimeWeekdayNumber(Integer weekdayFromDateTime) {
        int currentDay = weekdayFromDateTime;
        // DateTime weekday value is 1 for Sunday and 7 for Saturday
        // server weekday value is 1 for Monday and 7 for Sunday

        if(currentDay == 1){ // mean is Sunday -> value = 7
            return 7;
        }
        else{ // mean is not Sunday
            return currentDay - 1;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing a day whose number is null raises an exception, which the catch turns into
        // false.
        Weekday day = (Weekday) obj;
        boolean isTheSame = false;
        try {
            isTheSame = day.number.intValue() == this.number.intValue();

        }catch(Exception e){
            e.printStackTrace();
            isTheSame = false;
        }
        return isTheSame;
    }

    @Override
    public int hashCode() {
        return number == null ? 0 : number.hashCode();
    }

    /**
     * Compares the from_hour and to_hour strings of both ranges and ignores the numbers.
     */
    public boolean hasSameTimeRange(Weekday otherDay){
        return this.time_range.equals(otherDay.time_range);
    }

    @Override
    public String toString() {
        return "{number : '"+number+"', time_range :'"+time_range.toString()+"'}";
    }
}
