/*
 * Represents one PIN access log entry, either decoded from a device reply or filled with random
 * values by buildRandom. The buffer constructor splits a type byte into a flag and a type, turns a
 * day-and-minute pair into a Date through SolmeriaPeripheralPin106.dateFromShort, and turns three
 * PIN bytes into text through SolmeriaPeripheralPin.pinCodeFromData. The getters expose the
 * results, which nothing else in the class changes after construction.
 */
package com.solmeria.passepartout.peripherals.solmeria;

import com.solmeria.passepartout.interfaces.BleResult;
import com.solmeria.passepartout.peripherals.solmeria.pin.SolmeriaPeripheralPin;
import com.solmeria.passepartout.peripherals.solmeria.pin.SolmeriaPeripheralPin106;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Random;

@SuppressWarnings("ALL")
public class SolmeriaPinAccessLog extends BleResult {

    /**
     * The constructor maps the type nibble values 0 to 3 onto these constants in declaration
     * order.
     */
    public enum SCKPinAccessLogType {
        SCKPinAccessLogType_OK,
        SCKPinAccessLogType_KO_PIN_NOT_FOUND,
        SCKPinAccessLogType_KO_INVALID_FROM_ACCESSORY,
        SCKPinAccessLogType_KO_INVALID_TIME
    }

    public boolean isInvalidCode() {
        return invalidCode;
    }

    public Date getLogDate() {
        return logDate;
    }

    public SCKPinAccessLogType getLogType() {
        return logType;
    }

    public String getPinCode() {
        return pinCode;
    }

    private boolean invalidCode;
    private Date logDate;
    private SolmeriaPinAccessLog.SCKPinAccessLogType logType;
    private String pinCode;

    private SolmeriaPinAccessLog() {
    }

    public static SolmeriaPinAccessLog buildRandom() {
        Random random = new Random();
        SolmeriaPinAccessLog ret = new SolmeriaPinAccessLog();
        ret.invalidCode = false;
        // nextInt(4) can pick any of the four log types.
        ret.logType = SolmeriaPinAccessLog.SCKPinAccessLogType.values()[random.nextInt(4)];
        ret.logDate = new Date(random.nextLong());
        // nextInt(8999) yields 0 to 8998, so the PIN is a four-digit string from 1000 to 9998.
        ret.pinCode = String.valueOf((random.nextInt(8999) + 1000));
        return ret;
    }

    /**
     * Layout from offset 3: one type byte, two 16-bit words for days and minutes, then three PIN
     * bytes, ten bytes in all.
     */
    public SolmeriaPinAccessLog(ByteBuffer data) {
        super();

        ((Buffer) data).position(3);

        byte logTypeByte = data.get();
        // bit 7 flags an invalid code, the low 4 bits hold the log type
        this.invalidCode = 0 != ((int) Math.pow(2, 7) & logTypeByte);
        // Nibble values 4 to 15 match no branch below, so logType stays null.
        logTypeByte = (byte)(logTypeByte & 15);

        if(logTypeByte == 0){
            this.logType = SCKPinAccessLogType.SCKPinAccessLogType_OK;
        } else if(logTypeByte == 1){
            this.logType = SCKPinAccessLogType.SCKPinAccessLogType_KO_PIN_NOT_FOUND;
        } else if(logTypeByte == 2){
            this.logType = SCKPinAccessLogType.SCKPinAccessLogType_KO_INVALID_FROM_ACCESSORY;
        } else if(logTypeByte == 3){
            this.logType = SCKPinAccessLogType.SCKPinAccessLogType_KO_INVALID_TIME;
        }
        // Masking with 0xFFFF reads the shorts as unsigned, so 0xFFFF becomes 65535 and not -1.
        int dateInDays = 0xFFFF & data.getShort();
        int dateInMinutes = 0xFFFF & data.getShort();
        this.logDate = SolmeriaPeripheralPin106.dateFromShort(dateInDays,dateInMinutes);

        byte pin[] = new byte[3];
        data.get(pin, 0, 3);
        this.pinCode = SolmeriaPeripheralPin.pinCodeFromData(pin);
    }
}
