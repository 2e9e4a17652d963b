/*
 * Models one PIN entry with its access rules and converts it between a 32-byte record, JSON and
 * public fields. pinWithData reads the record in this order: flags, packed code, weekday byte, use
 * count, two packed dates, seven time-slot shorts and seven bytes of week bits; toData writes the
 * same layout. flagToBools and flagToInt map the flags short to and from the booleans, access mode
 * and weekday list, and the date, slot and week helpers do the same for their own fields. The raw
 * date shorts read from a record are kept so that toData can write them back unchanged.
 */
package com.solmeria.passepartout.peripherals.solmeria.pin;

import android.support.annotation.NonNull;

import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPinAccessMode;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPinWeekday;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPinWeekdayTimeSlot;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolmeriaPeripheralPin1 extends SolmeriaPeripheralPin
{
    private static final String logTag = SolmeriaPeripheralPin1.class.getSimpleName();

    public boolean validCode;
    public boolean denyKeyboard;
    public SolmeriaPinAccessMode accessMode;
    public ArrayList<SolmeriaPinWeekday> weekdays = new ArrayList<>();
    public boolean accessTimeSlots;
    public boolean accessTillEnd;
    public boolean accessFromStart;
    public boolean accessCountLimit;
    public boolean accessWeeks;
    public byte count;
    public Date beginDate;
    public Date endDate;
    public HashMap<SolmeriaPinWeekday, SolmeriaPinWeekdayTimeSlot> timeSlots = new HashMap<>();
    public ArrayList<Integer> weeks = new ArrayList<>();

    /**
     * Raw flags short, which toData rebuilds from the booleans before writing.
     */
    private short flags;
    /**
     * These shorts hold exactly what pinWithData read and stay zero on a pin built any other way.
     * dateShortFor writes them back when the matching date is null or unchanged.
     */
    private short beginDateShort;
    private short endDateShort;

    public SolmeriaPeripheralPin1()
    {
        super();
        accessMode = SolmeriaPinAccessMode.PinAccessModeDaily;
    }

    /**
     * Only validCode differs from a plain new instance, and pinWithJsonString starts from this
     * pin.
     */
    public static SolmeriaPeripheralPin1 defaultPin()
    {
        SolmeriaPeripheralPin1 pin = new SolmeriaPeripheralPin1();
        pin.validCode = true;

        return pin;
    }

    // day in bits 11-15, month in bits 7-10, years since 2000 in bits 0-6
    public static Date dateFromShort(short value)
    {
        Calendar cal = Calendar.getInstance();
        // 0x7918 decodes to year 24 + 2000, month index 2 and day 15. The stored month is the
        // zero-based Calendar index, the same one dateToShort writes.
        cal.set(Calendar.YEAR, (value & 0x7f) + 2000);
        cal.set(Calendar.MONTH, (value & 0x0780) >> 7);
        cal.set(Calendar.DAY_OF_MONTH, (value & 0xf800) >> 11);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        return cal.getTime();
    }

    public static short dateToShort(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        Integer day = cal.get(Calendar.DAY_OF_MONTH);
        Integer month = cal.get(Calendar.MONTH);
        Integer year = cal.get(Calendar.YEAR) - 2000;

        // Each += narrows back to short, so days 16 to 31 give a negative result with the same
        // bits. 15 March 2024 gives (15<<11) + (2<<7) + 24 = 31000.
        short time = 0;
        time += day << 11;
        time += month << 7;
        time += year;

        return time;
    }

    // high byte: begin, low byte: end, both in steps of ten minutes
    public static SolmeriaPinWeekdayTimeSlot timeSlotFromIntWeekday(short value, SolmeriaPinWeekday weekday)
    {
        // Each unit is ten minutes, so 0x3666 gives 54*600 = 32400 s and 102*600 = 61200 s, which
        // are 09:00 and 17:00.
        Integer time_init = ((value >> 8) & 0xff) * 10 * 60;
        Integer time_end = (value & 0xff) * 10 * 60;

        LogHelperLib.i(logTag, "time_init: " + time_init + " time_end: " + time_end);

        // Both times are set on a calendar for the current day, so the slot's dates carry today's
        // date.
        Calendar cal = Calendar.getInstance();
        // time_init / 3600 is already integer division, so 32400 gives hour 9, minute 0 and second
        // 0.
        Integer init_h = (int) Math.round(Math.floor(time_init / 3600));
        Integer init_m = (int) Math.round(Math.floor(time_init / 60) % 60);
        Integer init_s = time_init % 60;

        cal.set(Calendar.HOUR_OF_DAY, init_h);
        cal.set(Calendar.MINUTE, init_m);
        cal.set(Calendar.SECOND, init_s);

        Date date_init = cal.getTime();

        Integer end_h = (int) Math.round(Math.floor(time_end / 3600));
        Integer end_m = (int) Math.round(Math.floor(time_end / 60) % 60);
        Integer end_s = time_end % 60;

        cal.set(Calendar.HOUR_OF_DAY, end_h);
        cal.set(Calendar.MINUTE, end_m);
        cal.set(Calendar.SECOND, end_s);

        Date date_end = cal.getTime();
        return new SolmeriaPinWeekdayTimeSlot(date_init, date_end, weekday);
    }

    // beginDate goes in the high byte, endDate in the low byte
    public static short timeSlotToIntBeginEnd(Date beginDate, Date endDate)
    {
        // Times are truncated to whole ten-minute steps, so 09:05 -> 54. A begin of 09:00 and an
        // end of 17:00 give (54<<8)+102 = 0x3666.
        Calendar cal = Calendar.getInstance();
        cal.setTime(endDate);
        Integer h = cal.get(Calendar.HOUR_OF_DAY);
        Integer m = cal.get(Calendar.MINUTE);
        Integer s = cal.get(Calendar.SECOND);
        Integer end_time = (h*3600 + m*60 + s)/(10*60);
        cal.setTime(beginDate);
        h = cal.get(Calendar.HOUR_OF_DAY);
        m = cal.get(Calendar.MINUTE);
        s = cal.get(Calendar.SECOND);
        Integer begin_time = (h*3600 + m*60 + s)/(10*60);
        short time = 0;
        time += begin_time << 8;
        time += end_time;
        return time;
    }

    /**
     * Reads four bytes in the buffer's order, big-endian unless changed, and masks away the sign,
     * so FF FF FF FF gives 4294967295 rather than -1.
     */
    public static long getUnsignedInt(ByteBuffer buff) {
        return 0xffffffffL & buff.getInt();
    }

    /**
     * Only the low 32 bits of value are written.
     */
    public static void putUnsignedInt(ByteBuffer buff, long value) {
        buff.putInt((int) (value & 0xffffffffL));
    }

    public static SolmeriaPeripheralPin1 pinWithData(ByteBuffer data) {

        if(null == data) {
            LogHelperLib.e(logTag, "ILLEGAL ARGUMENT: data");
            return null;
        }

        // The check uses the full length of the backing array, not the remaining bytes, and
        // reading restarts at position 0. The layout is 2+3+1+1+2+2+14+7 = 32 bytes.
        int len = data.array().length;
        if(32 == len) {
            data.position(0);

            SolmeriaPeripheralPin1 pin = new SolmeriaPeripheralPin1();

            // pin.flags
            pin.flags = data.getShort();
            // flagToBools also rebuilds weekdays from bits 5 to 11 before the slot days are merged
            // in below.
            pin.flagToBools();

            // pin.code
            byte[] code_data = new byte[3];
            data.get(code_data, 0, 3);
            pin.code = SolmeriaPeripheralPin.pinCodeFromData(code_data);

            // weekday byte, also carried in the flags
            data.get();

            // pin.count
            pin.count = data.get();

            // pin.beginDate
            pin.beginDateShort = data.getShort();
            pin.beginDate = dateFromShort(pin.beginDateShort);

            // pin.endDate
            pin.endDateShort = data.getShort();
            pin.endDate = dateFromShort(pin.endDateShort);

            // pin.timeSlots
            HashMap<SolmeriaPinWeekday, SolmeriaPinWeekdayTimeSlot> timeSlots = new HashMap<>();
            for (int i = 0; i < 7; i++) {
                short time = data.getShort();
                // Zero counts as no slot for that day.
                if(time != 0) {
                    // Day i follows the SolmeriaPinWeekday declaration order; toData writes the slots
                    // in the same order.
                    SolmeriaPinWeekday weekdayDay = SolmeriaPinWeekday.values()[i];
                    SolmeriaPinWeekdayTimeSlot newTimeSlot = timeSlotFromIntWeekday(time, weekdayDay);
                    timeSlots.put(weekdayDay, newTimeSlot);
                }
            }
            pin.timeSlots = timeSlots;
            // Days that have a slot but no flag bit are appended after the flagged days, so
            // weekdays becomes the union of both without duplicates.
            ArrayList<SolmeriaPinWeekday> weekslots = new ArrayList<>(timeSlots.keySet());
            weekslots.removeAll(pin.weekdays);
            pin.weekdays.addAll(weekslots);

            // pin.weeks
            byte[] weeks_data = new byte[7];
            data.get(weeks_data, 0, 7);
            pin.weeksFromData(weeks_data);

            return pin;
        }

        LogHelperLib.e(logTag, "ILLEGAL ARGUMENT: data length: " + len);
        return null;
    }

    @NonNull
    public static SolmeriaPeripheralPin1 pinWithJsonString(String jsonString) {
        // Starting from defaultPin means a null string gives a pin with validCode true and every
        // other field at its constructor default.
        SolmeriaPeripheralPin1 pin = defaultPin();

        if(null == jsonString) {
            LogHelperLib.d(logTag, "ILLEGAL ARGUMENT: jsonString is NULL");
            return pin;
        }

        // Keys are read in order with the throwing getters. A JSONException on a missing or
        // mistyped key returns the pin with only the earlier keys applied.
        try {
            JSONObject json = new JSONObject(jsonString);
            pin.validCode = json.getBoolean("validCode");
            pin.denyKeyboard = json.getBoolean("denyKeyboard");
            // accessMode is the enum ordinal that toJSON writes.
            pin.accessMode = SolmeriaPinAccessMode.values()[json.getInt("accessMode")];
            pin.accessTimeSlots = json.getBoolean("accessTimeSlots");
            pin.accessTillEnd = json.getBoolean("accessTillEnd");
            pin.accessFromStart = json.getBoolean("accessFromStart");
            pin.accessCountLimit = json.getBoolean("accessCountLimit");
            pin.accessWeeks = json.getBoolean("accessWeeks");
            // The cast keeps the low eight bits, so 200 becomes -56.
            pin.count = (byte) json.getInt("count");

            // pin.beginDate
            // Dates are expected in the packed form that dateToShort produces; toJSON leaves out a
            // null date, so a missing one stays null.
            if(json.has("beginDate")) pin.beginDate = dateFromShort((short) json.getInt("beginDate"));

            // pin.endDate
            if(json.has("endDate")) pin.endDate = dateFromShort((short) json.getInt("endDate"));

            JSONArray jsonSlots = json.getJSONArray("timeSlots");
            HashMap<SolmeriaPinWeekday, SolmeriaPinWeekdayTimeSlot> timeSlots = new HashMap<>();
            // One slot entry per weekday in declaration order; a null or missing entry leaves that
            // day without a slot.
            for (int i = 0; i < 7; i++) {
                JSONObject jsonSlot = jsonSlots.optJSONObject(i);
                if(null == jsonSlot) continue;
                SolmeriaPinWeekdayTimeSlot slot = new SolmeriaPinWeekdayTimeSlot(jsonSlot);
                timeSlots.put(SolmeriaPinWeekday.values()[i], slot);
            }
            pin.timeSlots = timeSlots;
            ArrayList<SolmeriaPinWeekday> weekslots = new ArrayList<>(timeSlots.keySet());
            // Unlike pinWithData, weekdays here comes only from the days that have slots, because
            // the JSON carries no flags.
            pin.weekdays.addAll(weekslots);

            JSONArray jsonWeeks = json.getJSONArray("weeks");
            for (int i = 0; i < jsonWeeks.length(); i++) {
                // add(i, ...) with i equal to the current size appends, so the array's order is
                // kept.
                pin.weeks.add(i, jsonWeeks.getInt(i));
            }

        } catch (JSONException e) {
            return pin;
        }

        return pin;
    }

    /**
     * Bit 0 time slots, 1 count limit, 2 from start, 3 till end, 4 weekly mode, 5 to 11 weekdays
     * from Monday to Sunday, 12 weeks, 13 deny keyboard.
     */
    public void flagToBools()
    {
        // Each Math.pow result cast to short is the single-bit mask for that position.
        accessTimeSlots = ((flags & (short)(Math.pow(2,0))) == (short)(Math.pow(2,0)));
        accessCountLimit = ((flags & (short)(Math.pow(2,1))) == (short)(Math.pow(2,1)));
        accessFromStart = ((flags & (short)(Math.pow(2,2))) == (short)(Math.pow(2,2)));
        accessTillEnd = ((flags & (short)(Math.pow(2,3))) == (short)(Math.pow(2,3)));
        accessMode = (((flags & (short)(Math.pow(2,4))) == (short)(Math.pow(2,4)))? SolmeriaPinAccessMode.PinAccessModeWeekly:SolmeriaPinAccessMode.PinAccessModeDaily);
        // Clearing first replaces any earlier list with the days from the flag bits, in order from
        // Monday.
        weekdays.clear();
        if((flags & (short)(Math.pow(2,5))) == (short)(Math.pow(2,5))) weekdays.add(SolmeriaPinWeekday.PinWeekdayMonday);
        if((flags & (short)(Math.pow(2,6))) == (short)(Math.pow(2,6))) weekdays.add(SolmeriaPinWeekday.PinWeekdayTuesday);
        if((flags & (short)(Math.pow(2,7))) == (short)(Math.pow(2,7))) weekdays.add(SolmeriaPinWeekday.PinWeekdayWednesday);
        if((flags & (short)(Math.pow(2,8))) == (short)(Math.pow(2,8))) weekdays.add(SolmeriaPinWeekday.PinWeekdayThursday);
        if((flags & (short)(Math.pow(2,9))) == (short)(Math.pow(2,9))) weekdays.add(SolmeriaPinWeekday.PinWeekdayFriday);
        if((flags & (short)(Math.pow(2,10))) == (short)(Math.pow(2,10))) weekdays.add(SolmeriaPinWeekday.PinWeekdaySaturday);
        if((flags & (short)(Math.pow(2,11))) == (short)(Math.pow(2,11))) weekdays.add(SolmeriaPinWeekday.PinWeekdaySunday);
        accessWeeks = ((flags & (short)(Math.pow(2,12))) == (short)(Math.pow(2,12)));
        denyKeyboard = ((flags & (short)(Math.pow(2,13))) == (short)(Math.pow(2,13)));
        // Bit 15 is tested against the int 32768. Because flags is sign-extended, a set bit still
        // leaves a non-zero result.
        validCode = 0 != (flags & (int)(Math.pow(2,15)));
    }

    public short flagToInt()
    {
        // Builds from the top bit down, and each shift moves the earlier values up. validCode gets
        // two shifts before denyKeyboard, so it ends at bit 15, bit 14 stays 0 and denyKeyboard
        // lands at bit 13, matching flagToBools. validCode with Monday and timeSlots gives 0x8021.
        short flags = 0;
        flags=(short)(flags<<2);
        flags+=(validCode?1:0);
        flags=(short)(flags<<2);
        flags+=(denyKeyboard?1:0);
        flags=(short)(flags<<1);
        flags+=(accessWeeks?1:0);
        flags=(short)(flags<<1);
        flags+=(weekdays.contains(SolmeriaPinWeekday.PinWeekdaySunday)?1:0);
        flags=(short)(flags<<1);
        flags+=(weekdays.contains(SolmeriaPinWeekday.PinWeekdaySaturday)?1:0);
        flags=(short)(flags<<1);
        flags+=(weekdays.contains(SolmeriaPinWeekday.PinWeekdayFriday)?1:0);
        flags=(short)(flags<<1);
        flags+=(weekdays.contains(SolmeriaPinWeekday.PinWeekdayThursday)?1:0);
        flags=(short)(flags<<1);
        flags+=(weekdays.contains(SolmeriaPinWeekday.PinWeekdayWednesday)?1:0);
        flags=(short)(flags<<1);
        flags+=(weekdays.contains(SolmeriaPinWeekday.PinWeekdayTuesday)?1:0);
        flags=(short)(flags<<1);
        flags+=(weekdays.contains(SolmeriaPinWeekday.PinWeekdayMonday)?1:0);
        flags=(short)(flags<<1);
        flags+=(accessMode == SolmeriaPinAccessMode.PinAccessModeWeekly?1:0);
        flags=(short)(flags<<1);
        flags+=(accessTillEnd?1:0);
        flags=(short)(flags<<1);
        flags+=(accessFromStart?1:0);
        flags=(short)(flags<<1);
        flags+=(accessCountLimit?1:0);
        flags=(short)(flags<<1);
        flags+=(accessTimeSlots?1:0);
        return flags;
    }

    private static short dateShortFor(Date date, short stored) {
        // Keeps the stored short when the date is null or still encodes the same as the stored
        // short decoded, so an untouched date goes out bit for bit. Any other date is re-encoded,
        // and a fresh pin with a null date writes 0.
        if(null == date || dateToShort(date) == dateToShort(dateFromShort(stored))) return stored;
        return dateToShort(date);
    }

    @Override
    public ByteBuffer toData() {
        // Same 32-byte layout that pinWithData reads.
        ByteBuffer data = ByteBuffer.allocate(32);
        flags = flagToInt();
        data.putShort(flags);
        // pinCodeWithString returns a buffer at position 0, so put copies its three bytes. With a
        // null code every charAt throws, which gives FF FF FF.
        data.put(SolmeriaPeripheralPin.pinCodeWithString(code));
        // The weekday byte uses a different bit order from the flags, and pinWithData skips it
        // when reading.
        data.put(weekdayByte());
        data.put(count);
        // Written from beginDate and endDate, or from the stored shorts when a date is null or
        // still matches them.
        data.putShort(dateShortFor(beginDate, beginDateShort));
        data.putShort(dateShortFor(endDate, endDateShort));

        // Every day in timeSlots is written whether or not it is listed in weekdays. A day without
        // a slot writes 0, which pinWithData reads as no slot.
        for(int i = 0; i < 7; i++) {
            SolmeriaPinWeekday dayOfTheWeek = SolmeriaPinWeekday.values()[i];
            SolmeriaPinWeekdayTimeSlot slot = timeSlots.get(dayOfTheWeek);
            short _time = 0;
            if(null != slot)
                _time = timeSlotToIntBeginEnd(slot.beginTime, slot.endTime);
            data.putShort(_time);
        }
        data.put(weeksToData());
        data.position(0);
        return data;
    }

    @Override
    public String toJSON() {
        JSONObject json = new JSONObject();
        // A null date is left out. Any exception stops the filling, and the keys added so far are
        // still returned.
        try {
            json.put("validCode", validCode);
            json.put("denyKeyboard", denyKeyboard);
            // The ordinal goes out so that pinWithJsonString can index it back into values().
            if(null != accessMode) json.put("accessMode", accessMode.ordinal());
            json.put("accessTimeSlots", accessTimeSlots);
            json.put("accessTillEnd", accessTillEnd);
            json.put("accessFromStart", accessFromStart);
            json.put("accessCountLimit", accessCountLimit);
            json.put("accessWeeks", accessWeeks);
            json.put("count", count);
            // Dates are written as the packed short, not as text.
            if(null != beginDate) json.put("beginDate", dateToShort(beginDate));
            if(null != endDate) json.put("endDate", dateToShort(endDate));

            JSONArray slots = new JSONArray();
            // One entry per weekday in declaration order, null where the day is not listed or has
            // no slot.
            for(SolmeriaPinWeekday dayOfTheWeek : SolmeriaPinWeekday.values()) {
                SolmeriaPinWeekdayTimeSlot slot = timeSlots.get(dayOfTheWeek);
                if(null != slot && weekdays.contains(dayOfTheWeek))
                    slots.put(slot.toJSON());
                else
                    slots.put(JSONObject.NULL);
            }
            json.put("timeSlots", slots);
            // weeks is written in list order.
            json.put("weeks", new JSONArray(weeks));

        } catch (Exception e) {
        }
        return json.toString();
    }

    /**
     * Monday is bit 0, up to Saturday at bit 5 and Sunday at bit 6, so Monday and Friday give
     * 0x11.
     */
    public byte weekdayByte() {
        byte b = 0;
        for(SolmeriaPinWeekday w : weekdays) {
            switch(w) {
                case PinWeekdaySunday:      b += 0x40; break;
                case PinWeekdayMonday:      b += 0x01; break;
                case PinWeekdayTuesday:     b += 0x02; break;
                case PinWeekdayWednesday:   b += 0x04; break;
                case PinWeekdayThursday:    b += 0x08; break;
                case PinWeekdayFriday:      b += 0x10; break;
                case PinWeekdaySaturday:    b += 0x20; break;
            }
        }
        return b;
    }

    public void weeksFromData(byte[] _weeks_data) {
        ArrayList<Integer> _weeks = new ArrayList<>();
        ByteBuffer weeksdata = ByteBuffer.wrap(_weeks_data);
        // Weeks 0 to 31 are the first four bytes, big-endian, and weeks 32 to 55 the last three.
        // Bytes 00 00 00 05 00 00 01 give weeks [0, 2, 32].
        long weekbools_pin1 = getUnsignedInt(weeksdata);
        for (int shift = 48; shift >= 32; shift -= 8) {
            weekbools_pin1 |= (weeksdata.get() & 0xffL) << shift;
        }
        // Only bits 0 to 53 become weeks, so bits 54 and 55, the top of the fifth byte, are not
        // reported.
        for(int i = 0; i < 54; i++)    {
            long pow = 1;
            pow = (pow << (i & 0xff));
            if((pow&weekbools_pin1)==pow)  {
                _weeks.add(i);
            }
        }
        // The parsed list replaces weeks as a whole.
        weeks = _weeks;
    }

    public ByteBuffer weeksToData() {
        long bools = 0;
        for(int i : weeks)  {
            // One bit for each week: [0, 2] -> 5.
            bools |= 1L << i;
        }
        ByteBuffer weeksData = ByteBuffer.allocate(7);
        // Bits 0 to 31 become the first four bytes.
        putUnsignedInt(weeksData,bools);
        // Weeks 32 to 55 go in the last three bytes, as weeksFromData reads them.
        for (int shift = 48; shift >= 32; shift -= 8) {
            weeksData.put((byte) (bools >>> shift));
        }
        // The position is reset so that toData's put copies all seven bytes.
        weeksData.position(0);
        return weeksData;
    }

}
