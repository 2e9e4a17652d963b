package com.solmeria.passepartout.peripherals.solmeria;

/**
 * Constants for weekday indicator for PIN access
 */
public enum SolmeriaPinWeekday {
    /**
     * Declaration order fixes each ordinal, which toJSON writes and the JSON constructor indexes;
     * Monday is 0.
     */
    PinWeekdayMonday,
    PinWeekdayTuesday,
    PinWeekdayWednesday,
    PinWeekdayThursday,
    PinWeekdayFriday,
    PinWeekdaySaturday,
    PinWeekdaySunday
}
