/*
 * Describes one daily PIN access window as begin and end Dates plus allDay and disabled flags. The
 * window is stored as JSON with times in epoch seconds, and timeSlotToShort packs it into two
 * bytes of ten-minute steps counted in UTC.
 */
package com.solmeria.passepartout.peripherals.solmeria;

import com.solmeria.passepartout.peripherals.solmeria.pin.SolmeriaPeripheralPin1;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/* TimeWeekSlot per day */
public class SolmeriaPinTimeSlot {

	/**
	 * 144 ten-minute steps make 24 hours; it is the end value for an all-day slot.
	 */
	public static int MaxTime = 144;
	public static String kAllDayKey = "allDay";
	public static String kBeginTimeKey = "beginTime";
	public static String kDisabledKey = "disabled";
	public static String kEndTimeKey = "endTime";

	public Date beginTime;
	public Date endTime;
	public boolean allDay;
	public boolean disabled;

	public SolmeriaPinTimeSlot() {
		super();
	}

	public SolmeriaPinTimeSlot(Date beginTime, Date endTime) {
		super();
		this.beginTime = beginTime;
		this.endTime = endTime;
		this.allDay = false;
		this.disabled = false;
	}

	/**
	 * Each key is read on its own, so a missing or mistyped key leaves that field at its default.
	 * A null object leaves every field at its default.
	 */
	public SolmeriaPinTimeSlot(JSONObject jsonObject) {
		super();
		if (null == jsonObject) {
			return;
		}
		try {
			this.allDay = jsonObject.getBoolean(kAllDayKey);
		} catch (JSONException e) {
		}
		try {
			this.disabled = jsonObject.getBoolean(kDisabledKey);
		} catch (JSONException e) {
		}
		try {
			// Multiplying by 1000L widens the int seconds to long milliseconds before any
			// overflow.
			this.beginTime = new Date(jsonObject.getInt(kBeginTimeKey) * 1000L);
		} catch (JSONException e) {
		}
		try {
			this.endTime = new Date(jsonObject.getInt(kEndTimeKey) * 1000L);
		} catch (JSONException e) {
		}
	}

	/**
	 * Returns the weekday subclass with weekday left null. Times are local midnight and 23:50 of
	 * today, and their milliseconds are never cleared.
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
		return slot;
	}

	/*
	 * Encodes the slot as begin (high byte) and end (low byte), both in
	 * 10-minute steps of the UTC time of day.
	 */
	public short timeSlotToShort() {
		int beginTime10Minutes, endTime10Minutes;
		Date beginDate = this.beginTime;
		Date endDate = this.endTime;
		// A slot missing either time encodes as 0, the same as a disabled one.
		if (null == beginDate || null == endDate) {
			return 0;
		}
		if (this.disabled) {
			return (short) 0x0000;
		}
		if (this.allDay) {
			// An all-day slot encodes as 0 and 144, which is 0x0090.
			beginTime10Minutes = 0;
			endTime10Minutes = SolmeriaPinTimeSlot.MaxTime;
		}
		else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.setTime(beginDate);
            Integer beginHours = cal.get(Calendar.HOUR_OF_DAY);
            Integer beginMinutes = cal.get(Calendar.MINUTE);
            Integer beginSeconds = cal.get(Calendar.SECOND);
            // Seconds are truncated to whole steps, e.g. 08:30:00 UTC gives 30600 / 600 = 51.
            beginTime10Minutes = ((((beginHours * 60 * 60) + (beginMinutes * 60) + (beginSeconds)) / 600));

            cal.setTime(endDate);
            Integer endHours = cal.get(Calendar.HOUR_OF_DAY);
            Integer endMinutes = cal.get(Calendar.MINUTE);
            Integer endSeconds = cal.get(Calendar.SECOND);
            endTime10Minutes = ((((endHours * 60 * 60) + (endMinutes * 60) + (endSeconds)) / 600));

			// avoid 0 end time
			if ((endTime10Minutes == 0) && (endTime10Minutes < beginTime10Minutes)) {
				// For example, a begin of 22:00 (132) and an end of 00:00 give 132 << 8 | 144,
				// which is 0x8490.
				endTime10Minutes = SolmeriaPinTimeSlot.MaxTime;
			}
		}

		int ret = 0;
		// beginTime byte
		ret += beginTime10Minutes;
		// The begin value goes into the high byte, e.g. 51 and 102 (17:00) give 0x3366.
		ret = (((short) ret) << 8);
		// endTime byte
		ret += endTime10Minutes;
		return (short) ret;
	}

	/**
	 * Returns a JSON object describing the slot.
	 * 
	 * @return The JSON object.
	 */
	public JSONObject toJSON() {
		// A null begin or end throws inside its try, so that key is left out of the object.
		JSONObject jSON = new JSONObject();
		try {
			jSON.put(kAllDayKey, this.allDay);
		} catch (JSONException e) {
		}
		try {
			jSON.put(kDisabledKey, this.disabled);
		} catch (JSONException e) {
		}
		try {
			jSON.put(kBeginTimeKey, (int) (this.beginTime.getTime() / 1000L));
		} catch (Exception e) {
		}
		try {
			jSON.put(kEndTimeKey, (int) (this.endTime.getTime() / 1000L));
		} catch (Exception e) {
		}
		return jSON;
	}
}
