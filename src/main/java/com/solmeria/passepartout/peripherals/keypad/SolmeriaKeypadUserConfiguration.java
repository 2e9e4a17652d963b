/*
 * Holds the keypad's LED and buzzer settings and converts them to and from the device byte layout;
 * the defaults turn every feature on at full LED power.
 */
package com.solmeria.passepartout.peripherals.keypad;

import com.solmeria.passepartout.interfaces.IPeripheralUserConfiguration;

import java.nio.ByteBuffer;

public class SolmeriaKeypadUserConfiguration implements IPeripheralUserConfiguration {
    public int ledPowerLevel;
    public boolean buzzerOn;
    public boolean ledOn;
    public boolean wrongPinFeedbackOn;
    public static final int KEYBOARD_MAX_LED_POWER_LEVEL = 50;
    public static final int KEYBOARD_MIN_LED_POWER_LEVEL = 0;

    public SolmeriaKeypadUserConfiguration() {
        buzzerOn = true;
        ledOn = true;
        wrongPinFeedbackOn = true;
        ledPowerLevel = KEYBOARD_MAX_LED_POWER_LEVEL;
    }

    public SolmeriaKeypadUserConfiguration(ByteBuffer buffer) {

        initWithData(buffer);
    }

    public static SolmeriaKeypadUserConfiguration buildDefaultConfiguration() {
        return new SolmeriaKeypadUserConfiguration();
    }

    @Override
    public ByteBuffer getConfigurationData() {
        byte ledPower = (byte) ledPowerLevel;
        byte buzzerByte = (byte) (buzzerOn ? 1 : 0);
        byte ledByte = (byte) (ledOn ? 2 : 0);
        byte wrongPinByte = (byte) (wrongPinFeedbackOn ? 4 : 0);
        // Bits 0 to 2 are buzzer, LED and wrong-PIN feedback, so all on gives 1 + 2 + 4 = 7. The
        // two-byte payload is LED power, then flags.
        byte flags = (byte) (buzzerByte + ledByte + wrongPinByte);
        return ByteBuffer.allocate(2)
                .put(ledPower)
                .put(flags);
    }

    @Override
    public void initWithData(ByteBuffer buffer) {
        // Reads the backing array at absolute indices 2 and 3, ignoring the buffer's position, so
        // the array needs at least four bytes; LED power is taken as a signed byte.
        byte[] array = buffer.array();
        ledPowerLevel = array[2];
        byte flags = array[3];
        buzzerOn = (flags & 0x01) != 0;
        ledOn = (flags & 0x02) != 0;
        wrongPinFeedbackOn = (flags & 0x04) != 0;
    }
}
