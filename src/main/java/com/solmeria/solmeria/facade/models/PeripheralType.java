/*
 * Describes a peripheral type returned by the server and answers questions about what it supports.
 * Integer flags count as true only when they are exactly 1, so null or any other value means
 * false. LED and buzzer support come from comparing code against the type codes that Peripheral
 * provides.
 */
package com.solmeria.solmeria.facade.models;

import java.util.ArrayList;

public class PeripheralType extends ResponseObject
{
    public final static String INTEGRATED_KEYPAD_TYPE = "50001";
    public final static String INTEGRATED_TAG_READER_TYPE = "50002";

    public String id;
    public String name;
    public String code;
    public String beacon_uuid;
    public ArrayList<String> supported_accessories;
    public Integer pairable;
    public Integer has_battery;

    public String fw_code;

    public boolean isPairable()
    {
        return (null != pairable && 1 == pairable);
    }

    public boolean supportsAccessories()
    {
        // Requires supported_accessories to be set; an empty list gives false.
        return (supported_accessories.size() > 0);
    }

    /**
     * Linear scan with equals, so matching is exact and case-sensitive, and a null accessoryType
     * never matches.
     */
    public boolean supportsAccessoryWithType(String accessoryType)
    {
        for (String type : supported_accessories)
        {
            if (type.equals(accessoryType))
            {
                return true;
            }
        }

        return false;
    }

    public boolean hasBattery()
    {
        return (null != has_battery && 1 == has_battery);
    }

    /**
     * Only the solmeria and keypad type codes have an LED. A null code never does.
     */
    public boolean hasLed()
    {
        if (null == code)
        {
            return false;
        }

        return (Peripheral.getSolmeriaType().equals(code)
                || Peripheral.getKeypadType().equals(code));
    }

    /**
     * True for the nine type codes listed; a null code returns false before any comparison is
     * made.
     */
    public boolean hasBuzzer()
    {
        if (null == code)
        {
            return false;
        }

        return (Peripheral.getSolmeriaType().equals(code)
                || Peripheral.getUlockType().equals(code)
                || Peripheral.getKeypadType().equals(code)
                || Peripheral.getSolmeriaBatteryType().equals(code)
                || Peripheral.getHandleType().equals(code)
                || Peripheral.getHandleKeybType().equals(code)
                || Peripheral.getHandleTagType().equals(code)
                || Peripheral.getSolmeriaTagType().equals(code)
                || Peripheral.getSolmeriaLockType().equals(code));
    }
}
