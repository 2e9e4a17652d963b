/*
 * Gear R variant of the three-byte user configuration. It keeps the Gear A feedback flag byte and
 * auto-close time, but bit 0x02 of the second byte carries commandButtonsEnabled.
 * getConfigurationData builds the payload, and initWithData reads it from a full frame that starts
 * with the command and length bytes.
 */
package com.solmeria.passepartout.peripherals.sclakgear;

import com.solmeria.passepartout.interfaces.IPeripheralUserConfiguration;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SolmeriaGearRUserConfiguration implements IPeripheralUserConfiguration
{
    public boolean buzzerOnEnabled;
    public boolean buzzerOnDisabled;
    public boolean wrongPinFeedbackOn;
    public boolean lowBatteryFeedbackOn;
    public boolean installedOn;
    public int autoCloseTime;
    public boolean commandButtonsEnabled;


    /******************************************************************************************
     *****************************************CONSTRUCTORS*************************************
     *****************************************************************************************/
    public SolmeriaGearRUserConfiguration()
    {
        // Only the auto-close time is preset; every flag starts false.
        autoCloseTime = 10;
    }
    public SolmeriaGearRUserConfiguration(ByteBuffer buffer)
    {
        // Every field, auto-close time included, comes from the buffer.
        initWithData(buffer);
    }



    /**
     * The defaults encode as 0x0F, 0x02, 0x0A: four feedback bits, command buttons on with
     * installedOn off, and auto-close 10.
     */
    public static SolmeriaGearRUserConfiguration buildDefaultConfiguration()
    {
        SolmeriaGearRUserConfiguration ansaUserConfiguration = new SolmeriaGearRUserConfiguration();
        ansaUserConfiguration.buzzerOnEnabled = true;
        ansaUserConfiguration.buzzerOnDisabled = true;
        ansaUserConfiguration.wrongPinFeedbackOn = true;
        ansaUserConfiguration.lowBatteryFeedbackOn = true;
        ansaUserConfiguration.commandButtonsEnabled = true;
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
        // The bits don't overlap, so the sum acts as an OR. For example, all four flags give 1 + 2
        // + 4 + 8 = 0x0F.
        booleanConfig1 += (byte)(buzzer_on + (0x01 * buzzer_off) + (0x01 * wrong_feed) + (0x01 * low_bat_led));

        // §BOOLEAN CONFIG 2§
        byte booleanConfig2 = (byte)0x00;
        byte installed_on           = (byte)(0x01 * (installedOn ? 1 : 0));
        byte external_general_switch   = (byte)(0x02 * (commandButtonsEnabled ? 1 : 0));
        // installedOn is bit 0 and commandButtonsEnabled is bit 1, so both on gives 0x03.
        booleanConfig2 += (byte)(installed_on + (0x01 * external_general_switch));

        // §AUTO CLOSE TIME§
        byte autoCloseTimeConfig = (byte)autoCloseTime;


        // §GET COMPLETE CONFIG DATA§
        byte[] fullConfig = new byte[3];
        // autoCloseTime is not range-checked here; the cast above keeps only its low 8 bits.
        return ByteBuffer.allocate(fullConfig.length)
                .put(booleanConfig1).put(booleanConfig2).put(autoCloseTimeConfig);
    }

    /***** From SolmeriaGear to Swift-like *****/
    @Override
    public void initWithData(ByteBuffer buffer)
    {
        // The buffer needs at least five bytes, command and length included; fewer throws
        // BufferUnderflowException.
        byte byte0, byte1;
        ((Buffer) buffer).position(2); // ('0' is the command - '1' is the arguments length)

        // §BOOLEAN CONFIG 1§
        byte0 = buffer.get();
        // Each mask keeps a single bit, so after the shift a set bit tests as 1.
        buzzerOnEnabled = ((byte)0x01 & byte0) > 0;
        buzzerOnDisabled = (((byte)0x02 & byte0) >> 1) > 0;
        wrongPinFeedbackOn = (((byte)0x04 & byte0) >> 2) > 0;
        lowBatteryFeedbackOn = (((byte)0x08 & byte0) >> 3) > 0;

        // §BOOLEAN CONFIG 2§
        byte1 = buffer.get();
        installedOn = ((byte)0x01 & byte1) > 0;
        // This uses the same bit that the Gear A layout uses for semiAutomaticMode.
        commandButtonsEnabled = (((byte)0x02 & byte1)) > 0;

        // §AUTO CLOSE TIME§
        autoCloseTime = buffer.get() & 0xFF;
    }
}
