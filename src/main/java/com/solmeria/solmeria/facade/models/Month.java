/*
 * Identifies a month by number and year and carries a time range; equality and hashing use only
 * number and year.
 */
package com.solmeria.solmeria.facade.models;

public class Month implements Cloneable {
    public Integer number;
    public Integer year;
    public TimeRange time_range = new TimeRange();


    @Override
    public boolean equals(Object other) {
        if(other == null){
            return false;
        }
        // The cast is unchecked, so comparing with an object that is not a Month throws
        // ClassCastException instead of returning false.
        Month o = (Month) other;
        try {
            // Both sides are unboxed, so a null number or year on either object throws, and the
            // catch turns that into false.
            return (o.number.intValue() == number && o.year.intValue() == year);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, counting null as 0; for example number 3 and year 10
        // give 31 * 3 + 10 = 103.
        int result = number == null ? 0 : number.intValue();
        return 31 * result + (year == null ? 0 : year.intValue());
    }

    /**
     * Compares year and time range but ignores the month number; a null year on either side
     * throws.
     */
    public boolean hasSameYearAndTimeRange(Month o) {
        return (year.intValue() == o.year.intValue() && time_range.equals(o.time_range));
    }
    @Override
    public String toString() {
        return "{" +
                "number : '" + this.number + "', " +
                "year : '" +  this.year + "', " +
                "time_range :'" + time_range.toString() +
                "'}";
    }
}
