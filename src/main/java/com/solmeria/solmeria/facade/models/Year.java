/*
 * Pairs a year number with a time range. Equality and hashing use the number alone, and the
 * try/catch turns null numbers into inequality.
 */
package com.solmeria.solmeria.facade.models;

public class Year implements Cloneable{

    public Integer number;
    public TimeRange time_range;

    public Year(){
        time_range = new TimeRange();
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        Year otherYear = (Year) obj;
        boolean isTheSame = false;
        try {
            isTheSame = otherYear.number.intValue() == this.number.intValue();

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
     * Checks only the time ranges, comparing their from_hour and to_hour strings; the year numbers
     * play no part here.
     */
    public boolean hasSameYearAndTimeRange(Year otherYear){
        return this.time_range.equals(otherYear.time_range);
    }


    @Override
    public String toString() {
        return "{number : '"+number+"', time_range :'"+time_range.toString()+"'}";
    }
}
