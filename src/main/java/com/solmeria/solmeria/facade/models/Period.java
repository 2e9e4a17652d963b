/*
 * Describes a span from from_date to to_date with a daily time range. The span splits into a first
 * day, intermediate days and a last day, each with its own TimeRange. After setTimeZone, begin and
 * end dates are shifted into that zone; each shifted value is computed once and then cached. Only
 * the three dated fields carry @Expose; the unsaved flag, caches and zone do not.
 */
package com.solmeria.solmeria.facade.models;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

public class Period implements Cloneable {

    @SuppressWarnings("unused")
    private static final String TAG = Period.class.getSimpleName();

    @Expose public DateTime from_date;
    @Expose public DateTime to_date;
    @Expose public TimeRange time_range;

    public boolean unsaved;

    private DateTime cachedFromDate;
    private DateTime cachedToDate;
    private TimeZone timeZone;

    public Period(DateTime from_date, DateTime to_date, TimeRange time_range) {
        this.from_date = from_date;
        this.to_date = to_date;
        this.time_range = time_range;
    }

    /**
     * Compares the TimeRange objects by reference, so two periods with equal but distinct
     * TimeRange instances are not equal.
     */
    private boolean hasSameTimeRange(Period o) {
        return (o != null && o.time_range == time_range);
    }

    /**
     * Both ends are inclusive, and a null day, day date or either bound gives false.
     */
    public boolean containsDay(Day day) {
        return (
                day != null &&
                        day.date != null &&
                        from_date != null &&
                        to_date != null &&
                        day.date.gteq(from_date) &&
                        day.date.lteq(to_date));
    }

    public String description() {
        // Throws if time_range is null.
        return String.format("Period from %s %s to %s %s", from_date, time_range.from_hour, to_date, time_range.to_hour);
    }

    @Override
    public boolean equals(Object otherObject) {
        boolean result = false;
        if (otherObject instanceof Period) {
            Period other = (Period) otherObject;
            // A null from_date or to_date on this object throws once the time ranges match.
            if (hasSameTimeRange(other) &&
                    from_date.equals(other.from_date) &&
                    to_date.equals(other.to_date)) {
                result = true;
            }
        }

        return result;
    }

    public DateTime getBeginDate() {
        if (from_date == null) {
            return null;
        }

        // Reads from_date's wall-clock value as an instant in the device's default zone, then
        // expresses that instant in the set zone.
        if (timeZone != null) {
            // The cache is never cleared, so a later setTimeZone call does not change a begin date
            // that was already computed.
            if (cachedFromDate == null) {
                cachedFromDate = DateTime.forInstant(from_date.getMilliseconds(TimeZone.getDefault()), timeZone);
                return cachedFromDate;
            } else {
                return cachedFromDate;
            }
        } else {
            return from_date;
        }
    }

    public Day getBeginDay() {
        Day result = new Day();
        // Uses the raw from_date, not the zone-shifted getBeginDate.
        result.date = this.from_date;
        result.time_range = this.getBeginTimeRange();

        return result;
    }

    public long getBeginTime(TimeZone timezone) {
        // Takes the begin date in seconds since the epoch in the given zone, or the default zone
        // when it is null, and adds time_range.getFromTime() unchanged; a null from_date throws.
        return this.getBeginDate().getMilliseconds(timezone != null ? timezone : TimeZone.getDefault()) / 1000 + this.time_range.getFromTime();
    }

    public TimeRange getBeginTimeRange() {
        TimeRange result = new TimeRange();
        result.from_hour = this.time_range.from_hour;
        // The first day runs from the period's start hour to the day's default latest hour.
        result.to_hour = Day.getkToHourMaxDefault();

        return result;
    }

    public DateTime getEndDate() {
        if (to_date == null) {
            return null;
        }

        if (timeZone != null) {
            if (cachedToDate == null) {
                // Shifted the same way as the begin date, and likewise cached for good once
                // computed.
                cachedToDate = DateTime.forInstant(to_date.getMilliseconds(TimeZone.getDefault()), timeZone);
                return cachedToDate;
            } else {
                return cachedToDate;
            }
        } else {
            return to_date;
        }
    }

    public Day getEndDay() {
        Day result = new Day();
        // Uses the raw to_date, not the zone-shifted getEndDate.
        result.date = this.to_date;
        result.time_range = this.getEndTimeRange();

        return result;
    }

    public TimeRange getEndTimeRange() {
        TimeRange result = new TimeRange();
        // The last day starts at Day's default from-hour and ends at the period's own end hour.
        result.from_hour = Day.getkFromHourMaxDefault();
        result.to_hour = this.time_range.to_hour;

        return result;
    }

    /**
     * Days strictly between the first and last get Day's default bounds at both ends.
     */
    public TimeRange getIntermediateTimeRange() {
        TimeRange result = new TimeRange();
        result.from_hour = Day.getkFromHourMaxDefault();
        result.to_hour = Day.getkToHourMaxDefault();

        return result;
    }

    public void setTimeZone(String tz) {
        // A null or empty id leaves any earlier zone in place.
        if (TextUtils.isEmpty(tz)) {
            return;
        }

        // Java's TimeZone.getTimeZone returns GMT for unknown ids rather than null, so an unknown
        // id sets GMT.
        TimeZone timeZone = TimeZone.getTimeZone(tz);
        if (timeZone != null) {
            this.timeZone = timeZone;
        }
    }
}
