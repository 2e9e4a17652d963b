/*
 * Holds the Gear A user settings and converts them to and from the three-byte payload of the user
 * configuration commands. The payload is a feedback flag byte, then a flag byte for installation
 * and semi-automatic mode, then the auto-close time. getConfigurationData builds what
 * SolmeriaGearAPeripheral sends, and initWithData reads it back from a full response frame.
 */
package com.solmeria.passepartout.peripherals.sclakgear;

import com.solmeria.passepartout.interfaces.IPeripheralUserConfiguration;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SolmeriaGearAUserConfiguration implements IPeripheralUserConfiguration
{
    public boolean buzzerOnEnabled;
    public boolean buzzerOnDisabled;
    public boolean wrongPinFeedbackOn;
    public boolean lowBatteryFeedbackOn;
    public boolean installedOn;
    public int autoCloseTime;
    public boolean semiAutomaticMode;


    /******************************************************************************************
     *****************************************CONSTRUCTORS*************************************
     *****************************************************************************************/
    public SolmeriaGearAUserConfiguration()
    {
        // Only the auto-close time is preset; every flag starts false.
        autoCloseTime = 10;
    }
    public SolmeriaGearAUserConfiguration(ByteBuffer buffer)
    {
        // Every field, auto-close time included, comes from the buffer. The default of 10 is not
        // applied here.
        initWithData(buffer);
    }



    /**
     * The defaults encode as 0x0F, 0x00, 0x0A: all four feedback bits set, installedOn and
     * semiAutomaticMode off, and auto-close 10.
     */
    public static SolmeriaGearAUserConfiguration buildDefaultConfiguration()
    {
        SolmeriaGearAUserConfiguration ansaUserConfiguration = new SolmeriaGearAUserConfiguration();
        ansaUserConfiguration.buzzerOnEnabled = true;
        ansaUserConfiguration.buzzerOnDisabled = true;
        ansaUserConfiguration.wrongPinFeedbackOn = true;
        ansaUserConfiguration.lowBatteryFeedbackOn = true;
        ansaUserConfiguration.wrongPinFeedbackOn = true;
        ansaUserConfiguration.autoCloseTime = 10;

        return ansaUserConfiguration;
    }



    /******************************************************************************************
     ******************************CONFIGURATION INTERFACE METHODS******************************
     ******************************************************************************************/
    /***** From Swift-like to SolmeriaGear *****/
    @Override
    public ByteBuffer getConfigurationData()
    {
        // §BOOLEAN CONFIG 1§
        byte booleanConfig1 = (byte)0x00;
        byte buzzer_on      = (byte)(0x01 * (buzzerOnEnabled ? 1 : 0));
        byte buzzer_off     = (byte)(0x02 * (buzzerOnDisabled ? 1 : 0));
        byte wrong_feed     = (byte)(0x04 * (wrongPinFeedbackOn ? 1 : 0));
        byte low_bat_led    = (byte)(0x08 * (lowBatteryFeedbackOn ? 1 : 0));
        // Each flag has its own bit, so the sum equals an OR. For example, buzzerOnEnabled and
        // lowBatteryFeedbackOn alone give 0x01 + 0x08 = 0x09.
        booleanConfig1 += (byte)(buzzer_on + (0x01 * buzzer_off) + (0x01 * wrong_feed) + (0x01 * low_bat_led));

        // §BOOLEAN CONFIG 2§
        byte booleanConfig2 = (byte)0x00;
        byte installed_on   = (byte)(0x01 * (installedOn ? 1 : 0));
        byte semi_auto      = (byte)(0x02 * (semiAutomaticMode ? 1 : 0));
        // installedOn is bit 0 and semiAutomaticMode is bit 1, so both on gives 0x03.
        booleanConfig2 += (byte)(installed_on + (0x01 * semi_auto));

        // §AUTO CLOSE TIME§
        byte autoCloseTimeConfig = (byte)autoCloseTime;


        // §GET COMPLETE CONFIG DATA§
        byte[] fullConfig = new byte[3];
        return ByteBuffer.allocate(fullConfig.length)
                .put(booleanConfig1).put(booleanConfig2).put(autoCloseTimeConfig);
    }

    /***** From SolmeriaGear to Swift-like *****/
    @Override
    public void initWithData(ByteBuffer buffer)
    {
        // The buffer must hold the command and length bytes plus three payload bytes; a shorter
        // buffer throws BufferUnderflowException.
        byte byte0, byte1;
        ((Buffer) buffer).position(2); // ('0' is the command - '1' is the arguments length)

        // §BOOLEAN CONFIG 1§
        byte0 = buffer.get();
        // byte0 is widened to int before masking, so each test sees only its own bit. The shifts
        // move that bit to position 0 before the comparison with 0.
        buzzerOnEnabled = ((byte)0x01 & byte0) > 0;
        buzzerOnDisabled = (((byte)0x02 & byte0) >> 1) > 0;
        wrongPinFeedbackOn = (((byte)0x04 & byte0) >> 2) > 0;
        lowBatteryFeedbackOn = (((byte)0x08 & byte0) >> 3) > 0;

        // §BOOLEAN CONFIG 2§
        byte1 = buffer.get();
        installedOn = ((byte)0x01 & byte1) > 0;
        // No shift is needed, because any nonzero masked value is 2 and still passes > 0.
        semiAutomaticMode = (((byte)0x02 & byte1)) > 0;

        // §AUTO CLOSE TIME§
        autoCloseTime = buffer.get() & 0xFF;
    }
}
