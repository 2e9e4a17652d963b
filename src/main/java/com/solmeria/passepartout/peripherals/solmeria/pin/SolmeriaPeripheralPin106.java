/*
 * Models a revision-106 PIN record and converts it between a fixed 32-byte binary block and a JSON
 * object. pinWithData and toData are mirror codecs: a 16-bit flags word, three code bytes, a count
 * byte and the period-1 dates come first. After that comes either seven per-weekday time-slot
 * shorts (daily mode, flag bit 0) or the period-2 and period-3 dates plus three time slots, and
 * the block is padded with zeros to 32 bytes. pinWithJsonString and toJSON do the same for JSON,
 * with flag bits as FLAGn keys and dates as epoch seconds. parseFlags and flagToInt translate
 * between the flags word and the public fields, which are the state every path fills or reads.
 */
package com.solmeria.passepartout.peripherals.solmeria.pin;

import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPinTimeSlot;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPinWeekday;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPinWeekdayTimeSlot;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolmeriaPeripheralPin106 extends SolmeriaPeripheralPin {

    /**
     * Same string that toJSON writes under the "REV" key.
     */
    final static public String REVISION = "106";

    /**
     * Log entries from this class carry the simple name of SolmeriaPeripheralPin1, not of this
     * class.
     */
    private static final String logTag = SolmeriaPeripheralPin1.class.getSimpleName();

    /**
     * Stored in flag bit 0 and FLAG0; chooses which layout follows the period-1 dates in toData,
     * pinWithData, toJSON and pinWithJsonString.
     */
    public enum PinMode {
        PinMode3Periods,
        PinModeDaily
    }

    /**
     * Stored in flag bit 12 and FLAG12; this class only carries it through, it does not change any
     * layout here.
     */
    public enum PinTimePeriodMode {
        PinTimePeriodModeDaily,
        PinTimePeriodModeWeekly
    }

    /**
     * Raw flags word: set from the buffer by pinWithData, recomputed by toData through flagToInt,
     * and read back into the fields only by parseFlags.
     */
    private short flags;
    public boolean countEnabled;
    public boolean period1Enabled;
    public boolean period2Enabled;
    public boolean period3Enabled;
    public Date period1BeginDate;
    public Date period1EndDate;
    public Date period2BeginDate;
    public Date period2EndDate;
    public Date period3BeginDate;
    public Date period3EndDate;
    public SolmeriaPinTimeSlot period1TimeSlot;
    public SolmeriaPinTimeSlot period2TimeSlot;
    public SolmeriaPinTimeSlot period3TimeSlot;

    /**
     * Days encoded in flag bits 5-11 (Monday at bit 5 up to Sunday at bit 11); flagToInt tests
     * membership with contains, so order does not matter there.
     */
    public ArrayList<SolmeriaPinWeekday> weekdays = new ArrayList<SolmeriaPinWeekday>();
    /**
     * Per-weekday slots used only in daily mode; toData writes an entry for any day present here,
     * while toJSON also requires the day to be in weekdays.
     */
    public HashMap<SolmeriaPinWeekday, SolmeriaPinWeekdayTimeSlot> timeSlots = new HashMap<SolmeriaPinWeekday, SolmeriaPinWeekdayTimeSlot>();

    public PinMode pinMode = PinMode.PinMode3Periods;
    public PinTimePeriodMode timePeriodsMode = PinTimePeriodMode.PinTimePeriodModeDaily;
    public boolean denyAccessories;
    public boolean invalidCode;
    /**
     * Signed byte, so a JSON COUNT of 200 is kept as -56 and written to the block as the byte
     * 0xC8.
     */
    public byte count;

    /**
     * Starts in three-period mode with daily time periods, all flags false, no dates and empty
     * weekday collections.
     */
    public SolmeriaPeripheralPin106() {
        super();
        this.weekdays = new ArrayList<SolmeriaPinWeekday>();
        this.timeSlots = new HashMap<SolmeriaPinWeekday, SolmeriaPinWeekdayTimeSlot>();
        this.invalidCode = false;
    }

    /**
     * Gives the same state as the constructor; pinWithJsonString starts from it and returns it
     * as-is for null input.
     */
    public static SolmeriaPeripheralPin106 defaultPin() {
        return new SolmeriaPeripheralPin106();
    }

    // day in bits 11-15, month in bits 7-10, years since 2000 in bits 0-6
    private short dateToShort(Date date) {
        if (date == null)
            return 0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        short compressedDate = 0;

        Integer day = calendar.get(Calendar.DAY_OF_MONTH);
        Integer month = (1 + calendar.get(Calendar.MONTH));
        // Only years 2000 to 2127 fit the seven low bits.
        Integer year = calendar.get(Calendar.YEAR) - 2000;

        // Worked example: 15 March 2024 gives 15<<11 = 30720, plus 3<<7 = 384, plus 24, for 31128.
        // Days 16 and up pass bit 15, so the short goes negative (31 Dec 2030 is stored as -482),
        // and dateFromShort still recovers every field because it masks after shifting.
        compressedDate += day << 11;
        compressedDate += month << 7;
        compressedDate += year;
        return compressedDate;
    }

    /**
     * Decodes a three-period slot; the Monday argument is passed along but ignored because the
     * plain SolmeriaPinTimeSlot has no weekday.
     */
    private static SolmeriaPinTimeSlot timeSlotFromShort(short timeSlot) {
        return buildTimeSlot(timeSlot, SolmeriaPinWeekday.PinWeekdayMonday, false);
    }

    /**
     * Returns a SolmeriaPinWeekdayTimeSlot that carries the given weekday, typed as its
     * SolmeriaPinTimeSlot superclass.
     */
    public static SolmeriaPinTimeSlot timeSlotFromInt(short timeSlot, SolmeriaPinWeekday weekday) {
        return buildTimeSlot(timeSlot, weekday, true);
    }

    private static SolmeriaPinTimeSlot buildTimeSlot(short compressedTimeSlot, SolmeriaPinWeekday weekday, boolean isFromInt) {

        // High byte is the start and low byte the end, both in 10-minute units; the 0xFF mask
        // drops the sign extension from the shift. Example: 0x2A48 gives 42 and 72, that is 07:00
        // to 12:00.
        int begin10minutes = (compressedTimeSlot >> 8) & 0xFF;
        int end10minutes = compressedTimeSlot & 0xFF;

        // Units are multiples of 600 seconds, so the seconds fields below always come out as 0.
        int beginSecs = begin10minutes * 10 * 60;
        int endSecs = end10minutes * 10 * 60;

        // Only hour, minute and second are set, so both times carry the current date; a unit of
        // 144 asks for hour 24, which the lenient Calendar rolls into the next day.
        Calendar calendar = Calendar.getInstance();
        int beginHours = (int) Math.round(Math.floor(beginSecs / 3600));
        int beginMinutes = (int) Math.round(Math.floor((beginSecs / 60) % 60));
        int beginSeconds = beginSecs % 60;
        calendar.set(Calendar.HOUR_OF_DAY, beginHours);
        calendar.set(Calendar.MINUTE, beginMinutes);
        calendar.set(Calendar.SECOND, beginSeconds);
        Date beginTime = calendar.getTime();

        int endHours = (int) Math.round(Math.floor(endSecs / 3600));
        int endMinutes = (int) Math.round(Math.floor((endSecs / 60) % 60));
        int endSeconds = endSecs % 60;
        calendar.set(Calendar.HOUR_OF_DAY, endHours);
        calendar.set(Calendar.MINUTE, endMinutes);
        calendar.set(Calendar.SECOND, endSeconds);
        Date endTime = calendar.getTime();

        // The flag picks between the weekday-aware subclass and the plain slot type.
        if (isFromInt)
            return new SolmeriaPinWeekdayTimeSlot(beginTime, endTime, weekday);
        else
            return new SolmeriaPinTimeSlot(beginTime, endTime);
    }

    /**
     * Unpacks the dateToShort layout: year in the low 7 bits, month in bits 7-10, day in bits
     * 11-15, with masks applied after shifting so negative shorts decode correctly.
     */
    public static Date dateFromShort(int aDate, int aTime) {

        Calendar calendar = Calendar.getInstance();

        int year = aDate & 127;
        int month = (aDate & 0x780) >> 7;
        int day = (aDate >> 11) & 0x1F;

        calendar.set(Calendar.YEAR, 2000 + year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        // aTime counts 2-second steps: 21600 gives 43200 seconds, that is 12:00:00.
        int seconds = aTime * 2;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;

        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, secs);

        return calendar.getTime();
    }

    /**
     * Time part 0 yields midnight of the decoded day.
     */
    public static Date dateFromShort(short aCompressedDate) {
        return dateFromShort(aCompressedDate, 0);
    }

    // 0 is what toData writes for a missing date, so it reads back as null.
    private static Date optionalDateFromShort(short aCompressedDate) {
        return (0 == aCompressedDate) ? null : dateFromShort(aCompressedDate);
    }

    /**
     * Reads four bytes and widens them without sign, so 0xFFFFFFFF becomes 4294967295 rather than
     * -1.
     */
    public static long getUnsignedInt(ByteBuffer buffer) {
        return ((long) buffer.getInt() & 0xffffffffL);
    }

    /**
     * Writes only the low 32 bits of value.
     */
    public static void putUnsignedInt(ByteBuffer buffer, long value) {
        buffer.putInt((int) (value & 0xffffffffL));
    }

    /**
     * Returns null for a null buffer or a backing array other than 32 bytes; otherwise decodes
     * from position 0 regardless of the buffer's current position.
     */
    public static SolmeriaPeripheralPin106 pinWithData(ByteBuffer buffer) {
        if (null == buffer) {
            LogHelperLib.e(logTag, "ILLEGAL ARGUMENT: data");
            return null;
        }

        // Checks the backing array, not the remaining bytes, so a 32-byte array is accepted
        // whatever position or limit the buffer has.
        int dataLength = buffer.array().length;
        if (32 != dataLength) {
            LogHelperLib.e(logTag, "ILLEGAL ARGUMENT: data length: " + dataLength);
            return null;
        }

        ((Buffer) buffer).position(0);
        // Flags must be parsed before the branch below, because pinMode from bit 0 decides which
        // layout the rest of the block follows.
        SolmeriaPeripheralPin106 pin = new SolmeriaPeripheralPin106();

        pin.flags = buffer.getShort();
        pin.parseFlags();

        // Three code bytes here mean the following offsets match only if toData also wrote exactly
        // three.
        byte[] pinCode = new byte[3];
        buffer.get(pinCode, 0, 3);
        pin.code = pinCodeFromData(pinCode);
        pin.count = buffer.get();

        // Both layouts share the period-1 dates at bytes 6-9.
        pin.period1BeginDate = optionalDateFromShort(buffer.getShort());
        pin.period1EndDate = optionalDateFromShort(buffer.getShort());

        // Daily mode: bytes 10-23 are seven weekday slots.
        if (PinMode.PinModeDaily == pin.pinMode) {

            HashMap<SolmeriaPinWeekday, SolmeriaPinWeekdayTimeSlot> timeslots = new HashMap<SolmeriaPinWeekday, SolmeriaPinWeekdayTimeSlot>();
            // Slot i belongs to the i-th SolmeriaPinWeekday constant, the same index toData writes. A
            // zero value marks a day without a slot.
            for (int i = 0; i < 7; i++) {

                short timeSlot = buffer.getShort();
                if (timeSlot != 0) {
                    // Slot index maps straight to the enum constant, so reordering
                    // SolmeriaPinWeekday would shift every day.
                    SolmeriaPinWeekday weekday = SolmeriaPinWeekday.values()[i];
                    timeslots.put(weekday, SolmeriaPeripheralPin1.timeSlotFromIntWeekday(timeSlot, weekday));
                }
            }

            pin.timeSlots = timeslots;
            // Days with a slot are appended after the days parseFlags already took from bits 5-11,
            // so a day set in both places appears twice.
            pin.weekdays.addAll(timeslots.keySet());

        } else {

            // Three-period mode: bytes 10-17 are the period-2 and period-3 dates, then three slot
            // shorts at bytes 18-23.
            pin.period2BeginDate = optionalDateFromShort(buffer.getShort());
            pin.period2EndDate = optionalDateFromShort(buffer.getShort());

            pin.period3BeginDate = optionalDateFromShort(buffer.getShort());
            pin.period3EndDate = optionalDateFromShort(buffer.getShort());

            // Slot values here have no zero check, so a zero short still yields a slot object.
            pin.period1TimeSlot = timeSlotFromShort(buffer.getShort());
            pin.period2TimeSlot = timeSlotFromShort(buffer.getShort());
            pin.period3TimeSlot = timeSlotFromShort(buffer.getShort());
        }

        return pin;
    }

    /**
     * Any missing FLAGn or COUNT key, or a missing timeSlots array in daily mode, throws inside
     * the outer try; the pin is then returned with only the fields set before that point. The code
     * field is never read from JSON.
     */
    public static SolmeriaPeripheralPin106 pinWithJsonString(String jsonString) {

        SolmeriaPeripheralPin106 aPin = defaultPin();

        if (null == jsonString) {
            LogHelperLib.d(logTag, "ILLEGAL ARGUMENT: jsonString is NULL");
            return aPin;
        }

        try {

            JSONObject pinJIn = new JSONObject(jsonString);

            // Only the value 1 selects daily mode; any other number means three periods.
            aPin.pinMode = pinJIn.getInt("FLAG0") == 1 ? PinMode.PinModeDaily : PinMode.PinMode3Periods;
            aPin.countEnabled = (1 == pinJIn.getInt("FLAG1"));
            aPin.period1Enabled = (1 == pinJIn.getInt("FLAG2"));
            aPin.period2Enabled = (1 == pinJIn.getInt("FLAG3"));
            aPin.period3Enabled = (1 == pinJIn.getInt("FLAG4"));
            aPin.timePeriodsMode = pinJIn.getInt("FLAG12") == 1 ? PinTimePeriodMode.PinTimePeriodModeWeekly : PinTimePeriodMode.PinTimePeriodModeDaily;

            aPin.denyAccessories = (1 == pinJIn.getInt("FLAG13"));
            aPin.invalidCode = (1 == pinJIn.getInt("FLAG15"));
            // Narrowing cast keeps only the low 8 bits of COUNT.
            aPin.count = (byte) pinJIn.getInt("COUNT");

            try {
                if (pinJIn.has("INIT1")) {
                    int dt = pinJIn.getInt("INIT1");
                    // JSON dates are epoch seconds; the long cast keeps the multiply from
                    // overflowing int.
                    long millis = (long) dt * 1000;
                    aPin.period1BeginDate = new Date(millis);
                }
            } catch (Exception exc) {
                LogHelperLib.e(logTag, "INIT1 Exception", exc);
            }

            try {
                if (pinJIn.has("END1")) {
                    int dt = pinJIn.getInt("END1");
                    long millis = (long) dt * 1000;
                    aPin.period1EndDate = new Date(millis);
                }
            } catch (Exception exc) {
                LogHelperLib.e(logTag, "END1 Exception", exc);
            }

            // Weekday membership comes only from which timeSlots entries are present, because day
            // bits have no FLAG keys.
            if (PinMode.PinModeDaily == aPin.pinMode) {

                // One entry per weekday in declaration order; a null or missing entry leaves that
                // day without a slot.
                JSONArray timeSlotsJson = pinJIn.getJSONArray("timeSlots");
                HashMap<SolmeriaPinWeekday, SolmeriaPinWeekdayTimeSlot> timeslots = new HashMap<SolmeriaPinWeekday, SolmeriaPinWeekdayTimeSlot>();
                for (int i = 0; i < 7; i++) {
                    JSONObject timeSlotJson = timeSlotsJson.optJSONObject(i);
                    // optJSONObject returns null both for a JSON null and for an index past the
                    // array end, so a short array leaves later days empty.
                    if (null == timeSlotJson) continue;
                    SolmeriaPinWeekdayTimeSlot timeSlot = new SolmeriaPinWeekdayTimeSlot(timeSlotJson);
                    timeslots.put(SolmeriaPinWeekday.values()[i], timeSlot);
                }

                aPin.timeSlots = timeslots;
                aPin.weekdays.addAll(timeslots.keySet());

            } else {

                // These per-field catches take only JSONException, so other exceptions reach the
                // outer handler or the caller.
                try {
                    if (pinJIn.has("INIT2")) {
                        int dt = pinJIn.getInt("INIT2");
                        long millis = (long) dt * 1000;
                        aPin.period2BeginDate = new Date(millis);
                    }
                } catch (JSONException exc) {
                    LogHelperLib.e(logTag, "INIT2 Exception", exc);
                }

                try {
                    if (pinJIn.has("END2")) {
                        int dt = pinJIn.getInt("END2");
                        long millis = (long) dt * 1000;
                        aPin.period2EndDate = new Date(millis);
                    }
                } catch (JSONException exc) {
                    LogHelperLib.e(logTag, "END2 Exception", exc);
                }

                try {
                    if (pinJIn.has("INIT3")) {
                        int dt = pinJIn.getInt("INIT3");
                        long millis = (long) dt * 1000;
                        aPin.period3BeginDate = new Date(millis);
                    }
                } catch (JSONException exc) {
                    LogHelperLib.e(logTag, "INIT3 Exception", exc);
                }

                try {
                    if (pinJIn.has("END3")) {
                        int dt = pinJIn.getInt("END3");
                        long millis = (long) dt * 1000;
                        aPin.period3EndDate = new Date(millis);
                    }
                } catch (JSONException exc) {
                    LogHelperLib.e(logTag, "END3 Exception", exc);
                }

                // A failure on one slot is logged and skipped, leaving that slot null while the
                // others are still read.
                try {
                    if (pinJIn.has("TIME1")) {
                        JSONObject timeSlotJson = pinJIn.getJSONObject("TIME1");
                        aPin.period1TimeSlot = new SolmeriaPinTimeSlot(timeSlotJson);
                    }
                } catch (Exception exc) {
                    LogHelperLib.e(logTag, "TIME1 Exception", exc);
                }

                try {
                    if (pinJIn.has("TIME2")) {
                        JSONObject timeSlotJson = pinJIn.getJSONObject("TIME2");
                        aPin.period2TimeSlot = new SolmeriaPinTimeSlot(timeSlotJson);
                    }
                } catch (Exception exc) {
                    LogHelperLib.e(logTag, "TIME2 Exception", exc);
                }

                try {
                    if (pinJIn.has("TIME3")) {
                        JSONObject timeSlotJson = pinJIn.getJSONObject("TIME3");
                        aPin.period3TimeSlot = new SolmeriaPinTimeSlot(timeSlotJson);
                    }
                } catch (JSONException exc) {
                    LogHelperLib.e(logTag, "TIME3 Exception", exc);
                }
            }

        } catch (JSONException exc) {
            // The partly filled pin is still returned below.
            LogHelperLib.e(logTag, "INVALID PIN JSON MODEL: ", exc);
        }

        return aPin;
    }

    /**
     * Builds the word from the top down: each field is added at bit 0, then shifted left, so the
     * first value added ends at bit 15 after fifteen shifts in total.
     */
    public short flagToInt() {

        short flags = 0;
        flags += this.invalidCode ? 1 : 0; // bit 15

        // Shifting by two leaves bit 14 always zero.
        flags <<= 2;

        flags += this.denyAccessories ? 1 : 0; // bit 13

        flags <<= 1;

        flags += (this.timePeriodsMode == PinTimePeriodMode.PinTimePeriodModeWeekly) ? 1 : 0; // bit 12

        flags <<= 1;

        // Day bits come from the weekdays list, not from timeSlots.
        flags += this.weekdays.contains(SolmeriaPinWeekday.PinWeekdaySunday) ? 1 : 0; // sunday  // bit 11

        flags <<= 1;

        flags += this.weekdays.contains(SolmeriaPinWeekday.PinWeekdaySaturday) ? 1 : 0; // sat  // bit 10

        flags <<= 1;

        flags += this.weekdays.contains(SolmeriaPinWeekday.PinWeekdayFriday) ? 1 : 0; // fri  // bit 9

        flags <<= 1;

        flags += this.weekdays.contains(SolmeriaPinWeekday.PinWeekdayThursday) ? 1 : 0; // thu  // bit 8

        flags <<= 1;

        flags += this.weekdays.contains(SolmeriaPinWeekday.PinWeekdayWednesday) ? 1 : 0; // wed  // bit 7

        flags <<= 1;

        flags += this.weekdays.contains(SolmeriaPinWeekday.PinWeekdayTuesday) ? 1 : 0; // tue  // bit 6

        flags <<= 1;

        flags += this.weekdays.contains(SolmeriaPinWeekday.PinWeekdayMonday) ? 1 : 0; // mon  // bit 5

        flags <<= 1;

        flags += this.period3Enabled ? 1 : 0; // period 3  // bit 4

        flags <<= 1;

        flags += this.period2Enabled ? 1 : 0; // period 2  // bit 3

        flags <<= 1;

        flags += this.period1Enabled ? 1 : 0; // period 1  // bit 2

        flags <<= 1;

        flags += this.countEnabled ? 1 : 0; // count enabled  // bit 1

        flags <<= 1;

        // Example: daily mode with count enabled and only Monday gives bits 0, 1 and 5, that is
        // 35; with invalidCode set the short turns negative.
        flags += (this.pinMode == PinMode.PinModeDaily) ? 1 : 0; // pinMode  // bit 0

        return flags;
    }

    /**
     * Mirror of flagToInt; bit 14 is ignored. Every field is overwritten and weekdays is replaced,
     * so any previous values are lost.
     */
    private void parseFlags() {

        short flags = this.flags;

        // Works for bit 15 too, because the short is sign-extended to int before masking.
        this.pinMode = ((1 == (flags & (int) Math.pow(2, 0))) ? PinMode.PinModeDaily : PinMode.PinMode3Periods);
        this.countEnabled = (0 != (flags & (int) Math.pow(2, 1)));
        this.period1Enabled = (0 != (flags & (int) Math.pow(2, 2)));
        this.period2Enabled = (0 != (flags & (int) Math.pow(2, 3)));
        this.period3Enabled = (0 != (flags & (int) Math.pow(2, 4)));

        this.weekdays = new ArrayList<SolmeriaPinWeekday>();
        if (0 != (flags & (int) Math.pow(2, 5))) {
            this.weekdays.add(SolmeriaPinWeekday.PinWeekdayMonday);
        }
        if (0 != (flags & (int) Math.pow(2, 6))) {
            this.weekdays.add(SolmeriaPinWeekday.PinWeekdayTuesday);
        }
        if (0 != (flags & (int) Math.pow(2, 7))) {
            this.weekdays.add(SolmeriaPinWeekday.PinWeekdayWednesday);
        }
        if (0 != (flags & (int) Math.pow(2, 8))) {
            this.weekdays.add(SolmeriaPinWeekday.PinWeekdayThursday);
        }
        if (0 != (flags & (int) Math.pow(2, 9))) {
            this.weekdays.add(SolmeriaPinWeekday.PinWeekdayFriday);
        }
        if (0 != (flags & (int) Math.pow(2, 10))) {
            this.weekdays.add(SolmeriaPinWeekday.PinWeekdaySaturday);
        }
        if (0 != (flags & (int) Math.pow(2, 11))) {
            this.weekdays.add(SolmeriaPinWeekday.PinWeekdaySunday);
        }

        this.timePeriodsMode = ((0 != (flags & (int) Math.pow(2, 12))) ? PinTimePeriodMode.PinTimePeriodModeWeekly : PinTimePeriodMode.PinTimePeriodModeDaily);
        this.denyAccessories = (0 != (flags & (int) Math.pow(2, 13)));
        this.invalidCode = (0 != (flags & (int) Math.pow(2, 15)));
    }

    /**
     * Packs weekdays with Monday as 1 up to Sunday as 64, the flag bits 5-11 moved down by five;
     * Monday and Friday give 17.
     */
    public byte weekdayByte() {

        int tot = 0;

        for (SolmeriaPinWeekday weekday : this.weekdays) {
            switch (weekday) {
                case PinWeekdayMonday:
                    tot += 1;
                    break;
                case PinWeekdayTuesday:
                    tot += 2;
                    break;
                case PinWeekdayWednesday:
                    tot += 4;
                    break;
                case PinWeekdayThursday:
                    tot += 8;
                    break;
                case PinWeekdayFriday:
                    tot += 16;
                    break;
                case PinWeekdaySaturday:
                    tot += 32;
                    break;
                case PinWeekdaySunday:
                    tot += 64;
                    break;
            }
        }

        // At most 127, so the cast never turns negative unless a day is listed more than once.
        return (byte) tot;
    }

    /**
     * Writes the 32-byte big-endian block that pinWithData reads back. It also overwrites the
     * flags field with the freshly computed word as a side effect.
     */
    @Override
    public ByteBuffer toData() {

        // Allocation fixes the size, so the two layouts must each use exactly 24 bytes before the
        // padding.
        ByteBuffer buffer = ByteBuffer.allocate(32);
        buffer.order(ByteOrder.BIG_ENDIAN);

        // Flags
        this.flags = this.flagToInt();
        // Flags are recomputed from the public fields at every call, so direct edits to those
        // fields are always reflected.
        buffer.putShort(this.flags);

        // Code
        buffer.put(SolmeriaPeripheralPin.pinCodeWithString(this.code));

        // Count
        buffer.put(this.count);

        // Period1
        buffer.putShort((this.period1BeginDate != null) ? dateToShort(this.period1BeginDate) : 0);
        // Null dates are written as 0, which pinWithData reads back as null.
        buffer.putShort((this.period1EndDate != null) ? dateToShort(this.period1EndDate) : 0);

        // Daily mode: seven slot shorts in enum order, 14 bytes.
        if (PinMode.PinModeDaily == this.pinMode) {

            for (int w = 0; w < 7; w++) {

                SolmeriaPinWeekday weekday = SolmeriaPinWeekday.values()[w];
                SolmeriaPinWeekdayTimeSlot timeSlot = this.timeSlots.get(weekday);

                // A day without a slot writes 0, the value pinWithData skips when reading.
                buffer.putShort((timeSlot != null) ? timeSlot.timeSlotToShort() : 0);
            }
        } else {
            // Period2
            buffer.putShort((this.period2BeginDate != null) ? dateToShort(this.period2BeginDate) : 0);
            buffer.putShort((this.period2EndDate != null) ? dateToShort(this.period2EndDate) : 0);

            // Period3
            buffer.putShort((this.period3BeginDate != null) ? dateToShort(this.period3BeginDate) : 0);
            buffer.putShort((this.period3EndDate != null) ? dateToShort(this.period3EndDate) : 0);

            // Time slots
            buffer.putShort((this.period1TimeSlot != null) ? this.period1TimeSlot.timeSlotToShort() : 0);
            // Three-period branch: four dates and three slots, also 14 bytes.
            buffer.putShort((this.period2TimeSlot != null) ? this.period2TimeSlot.timeSlotToShort() : 0);
            buffer.putShort((this.period3TimeSlot != null) ? this.period3TimeSlot.timeSlotToShort() : 0);
        }

        // Zeros
        byte[] zeroBytes = new byte[8];
        // Padding from byte 24 to 32 fills the buffer exactly.
        buffer.put(zeroBytes);

        ((Buffer) buffer).position(0);

        // The buffer is rewound before return so callers read from byte 0.
        return buffer;
    }

    /**
     * JSON counterpart of toData: FLAGn keys mirror the flag bit numbers, weekday bits are
     * expressed through the timeSlots array, and the PIN code is not included.
     */
    @Override
    public String toJSON() {

        JSONObject result = new JSONObject();

        try {
            result.put("REV", "106");

            // A null mode writes 0, so it reads back as three-period mode.
            result.put("FLAG0", (this.pinMode == null || this.pinMode != PinMode.PinModeDaily) ? 0 : 1);
            result.put("FLAG1", this.countEnabled ? 1 : 0);
            result.put("FLAG2", this.period1Enabled ? 1 : 0);
            result.put("FLAG3", this.period2Enabled ? 1 : 0);
            result.put("FLAG4", this.period3Enabled ? 1 : 0);
            result.put("FLAG12", (this.timePeriodsMode == null || this.timePeriodsMode != PinTimePeriodMode.PinTimePeriodModeWeekly) ? 0 : 1);
            result.put("FLAG13", this.denyAccessories ? 1 : 0);
            result.put("FLAG15", this.invalidCode ? 1 : 0);

            // Written as the signed byte, so values above 127 appear negative.
            result.put("COUNT", this.count);

            // Epoch milliseconds divided down to whole seconds, dropping any fraction.
            if (null != this.period1BeginDate)
                result.put("INIT1", this.period1BeginDate.getTime() / 1000);

            if (null != this.period1EndDate)
                result.put("END1", this.period1EndDate.getTime() / 1000);

            // Each branch writes only the keys pinWithJsonString reads for the same mode.
            if (PinMode.PinModeDaily == this.pinMode) {
                JSONArray timeSlots = new JSONArray();
                // One entry per weekday in declaration order, null where the day is not in
                // weekdays or has no slot.
                for (SolmeriaPinWeekday weekday : SolmeriaPinWeekday.values()) {
                    SolmeriaPinWeekdayTimeSlot timeSlot = this.timeSlots.get(weekday);
                    // A slot is written only when its day is also in weekdays, so an orphan slot
                    // becomes null and is lost on the next read.
                    if (null != timeSlot && this.weekdays.contains(weekday))
                        timeSlots.put(timeSlot.toJSON());
                    else
                        timeSlots.put(JSONObject.NULL);
                }

                // Always seven entries, so indices line up with the seven-entry loop in
                // pinWithJsonString.
                result.put("timeSlots", timeSlots);
            } else {
                if (null != this.period2BeginDate)
                    result.put("INIT2", this.period2BeginDate.getTime() / 1000);

                if (null != this.period2EndDate)
                    result.put("END2", this.period2EndDate.getTime() / 1000);

                if (null != this.period3BeginDate)
                    result.put("INIT3", this.period3BeginDate.getTime() / 1000);

                if (null != this.period3EndDate)
                    result.put("END3", this.period3EndDate.getTime() / 1000);

                if (null != this.period1TimeSlot)
                    result.put("TIME1", this.period1TimeSlot.toJSON());

                if (null != this.period2TimeSlot)
                    result.put("TIME2", this.period2TimeSlot.toJSON());

                if (null != this.period3TimeSlot)
                    result.put("TIME3", this.period3TimeSlot.toJSON());
            }

        } catch (JSONException e) {
        }

        // A JSONException is swallowed silently, so the string may lack keys that come after the
        // failure.
        return result.toString();
    }
}
