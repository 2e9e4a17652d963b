/*
 * Callback contract for reporting calendar changes and check-in or check-out selections.
 */
package com.solmeria.solmeria.utilities.calendar;

public interface ICalendarListener {

    public void somethingChanged();

    public void checkinCheckoutChecked(boolean checkin);
}
