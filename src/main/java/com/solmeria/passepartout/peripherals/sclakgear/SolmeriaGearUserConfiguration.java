/*
 * Gear user settings in the four-byte payload used by SolmeriaGearPeripheral. The bytes are LED
 * power, a flag byte for buzzer, LED and wrong-PIN feedback, a flag byte for installation and
 * inverted rotation, and the auto-close time. getConfigurationData writes them in that order.
 * initWithData reads them back from a response frame whose payload starts at index 2.
 */
package com.solmeria.passepartout.peripherals.sclakgear;

import com.solmeria.passepartout.interfaces.IPeripheralUserConfiguration;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SolmeriaGearUserConfiguration implements IPeripheralUserConfiguration
{
    /**
     * These are written as-is into the LED byte, so 50 goes out as 0x32.
     */
    public static final int LED_POWER_ON  = 50;
    public static final int LED_POWER_OFF = 0;

    public int ledPowerLevel;
    public boolean buzzerOn;
    public boolean ledOn;
    public boolean installedOn;
    public boolean wrongPinFeedbackOn;
    public boolean invertRotation;
    public int autoCloseTime;


    /******************************************************************************************
     *****************************************CONSTRUCTORS*************************************
     *****************************************************************************************/
    public SolmeriaGearUserConfiguration()
    {
        autoCloseTime = 10;
    }
    public SolmeriaGearUserConfiguration(ByteBuffer buffer)
    {
        initWithData(buffer);
    }



    /**
     * The defaults encode as 0x32, 0x07, 0x01, 0x0A: LED 50, buzzer, LED and wrong-PIN feedback
     * on, installed, no inverted rotation, and the constructor's auto-close 10.
     */
    public static SolmeriaGearUserConfiguration buildDefaultConfiguration()
    {
        SolmeriaGearUserConfiguration ansaUserConfiguration = new SolmeriaGearUserConfiguration();
        ansaUserConfiguration.ledPowerLevel = LED_POWER_ON;
        ansaUserConfiguration.buzzerOn = true;
        ansaUserConfiguration.ledOn = true;
        ansaUserConfiguration.installedOn = true;
        ansaUserConfiguration.wrongPinFeedbackOn = true;

        return ansaUserConfiguration;
    }



    /******************************************************************************************
     ******************************CONFIGURATION INTERFACE METHODS******************************
     ******************************************************************************************/
    /***** From Swift-like to SolmeriaGear *****/
    @Override
    public ByteBuffer getConfigurationData()
    {
        byte led = (byte)ledPowerLevel;

        // §BOOLEAN CONFIG 1§
        byte booleanConfig1 = (byte)0x00;
        byte buzzerOnMask  = (byte)(0x01 * (buzzerOn ? 1 : 0));
        byte ledOnMask     = (byte)(0x02 * (ledOn ? 1 : 0));
        byte wrongFeedbackMask = (byte)(0x04 * (wrongPinFeedbackOn ? 1 : 0));
        // The bits are distinct, so the sum acts as an OR. For example, buzzer and wrong-PIN
        // feedback alone give 0x01 + 0x04 = 0x05.
        booleanConfig1 += (byte)(buzzerOnMask + (0x01 * ledOnMask) + (0x01 * wrongFeedbackMask));

        // §BOOLEAN CONFIG 2§
        byte booleanConfig2 = (byte)0x00;
        byte installedOnMask           = (byte)(0x01 * (installedOn ? 1 : 0));
        byte invertRotationMask    = (byte)(0x80 * (invertRotation ? 1 : 0));   // TODO: CHECK INVERT ROTATION MASK
        // The 0x80 mask casts to byte -128, and with installed set the sum is 1 + (-128) = -127.
        // That is 0x81, so both bits survive the addition.
        booleanConfig2 += (byte)(installedOnMask + invertRotationMask);

        byte autoCloseTimeConfig = (byte)autoCloseTime;

        // §GET COMPLETE CONFIG DATA§
        byte[] fullConfig = new byte[4];
        return ByteBuffer.allocate(fullConfig.length)
                .put(led).put(booleanConfig1).put(booleanConfig2).put(autoCloseTimeConfig);
    }

    /***** From SolmeriaGear to Swift-like *****/
    @Override
    public void initWithData(ByteBuffer buffer)
    {
        // Reads four payload bytes after the command and length bytes; only the last one may be
        // missing.
        byte byte0;
        ((Buffer) buffer).position(2); // ('0' is the command - '1' is the arguments length)

        // LED (from byte #0)
        ledPowerLevel = buffer.get();

        // §BOOLEAN CONFIG 1§: buzz_on, led_on, wrong_feed, flags.4, flags.5, flags.6, flags.7, flags.8
        byte0 = buffer.get();
        buzzerOn = (byte)0x01 == ((byte)0x01 & byte0);
        ledOn = (byte)0x02 == ((byte)0x02 & byte0);
        wrongPinFeedbackOn = (byte)0x04 == ((byte)0x04 & byte0);

        // §BOOLEAN CONFIG 2§: installed, invert, flags.3, flags.4, flags.5, flags.6, flags.7, flags.8
        byte0 = buffer.get();
        installedOn = ((byte)0x01 & byte0) > 0;
        // This test needs equality rather than > 0. With bit 7 set, byte0 widens to a negative int
        // and the masked value is -128. For example, 0x81 masks to 0xFFFFFF80, which equals
        // (byte)0x80.
        invertRotation       = (byte)0x80 == ((byte)0x80 & byte0);

        // Auto close time
        try
        {
            // If the frame ends before this byte, the BufferUnderflowException is swallowed and
            // autoCloseTime keeps its earlier value. That value is 0 for an object built by the
            // buffer constructor, which skips the default of 10.
            autoCloseTime = buffer.get() & 0xFF;
        } catch (Exception exception){/* the auto close time byte may be missing */}
    }
}
