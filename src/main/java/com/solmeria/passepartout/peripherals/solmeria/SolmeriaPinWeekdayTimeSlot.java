/*
 * Adds a weekday to the daily PIN time slot. The weekday is stored in JSON as its ordinal next to
 * the parent's keys, and defaultSlot builds the parent's default window for Monday.
 */
package com.solmeria.passepartout.peripherals.solmeria;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/* TimeWeekSlot per day */
public class SolmeriaPinWeekdayTimeSlot extends SolmeriaPinTimeSlot {

    /**
     * The JSON key under which toJSON writes the weekday ordinal and from which the JSON
     * constructor reads it back.
     */
    public static String kWeekdayKey = "weekday";

    public SolmeriaPinWeekday weekday;

    public SolmeriaPinWeekdayTimeSlot() {
        super();
    }

    public SolmeriaPinWeekdayTimeSlot(Date beginTime, Date endTime, SolmeriaPinWeekday weekday) {
        super();
        this.allDay = false;
        this.disabled = false;
        this.weekday = weekday;
        this.beginTime = beginTime;
        this.endTime = endTime;
    }

    public SolmeriaPinWeekdayTimeSlot(JSONObject jsonObject) {
        super(jsonObject);
        try {
            // An out-of-range index, a missing key or a null jsonObject throws here and is
            // swallowed, which leaves weekday null.
            this.weekday = SolmeriaPinWeekday.values()[jsonObject.getInt(kWeekdayKey)];
        } catch (Exception e) {

        }
    }

    /**
     * Hides the parent's defaultSlot with the same local 00:00 to 23:50 window, and also sets the
     * weekday to Monday.
     */
    public static SolmeriaPinWeekdayTimeSlot defaultSlot() {
        SolmeriaPinWeekdayTimeSlot slot = new SolmeriaPinWeekdayTimeSlot();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        slot.beginTime = cal.getTime();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 50);
        cal.set(Calendar.SECOND, 0);
        slot.endTime = cal.getTime();
        slot.allDay = false;
        slot.disabled = false;
        slot.weekday = SolmeriaPinWeekday.PinWeekdayMonday;
        return slot;
    }

    /**
     * Returns a JSON object describing the slot, including its weekday.
     *
     * @return The JSON object.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject jSON = super.toJSON();
        try {
            // Stored as the ordinal, so reordering SolmeriaPinWeekday changes what saved JSON means;
            // a null weekday drops the key.
            jSON.put(kWeekdayKey, this.weekday.ordinal());
        } catch (Exception e) {
        }

        return jSON;
    }
}
