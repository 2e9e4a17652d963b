/*
 * Holds the user settings and converts them to and from bytes: a 3-byte payload for sending, and a
 * device reply whose settings start after two leading bytes.
 */
package com.solmeria.passepartout.peripherals.givik;

import com.solmeria.passepartout.interfaces.IPeripheralUserConfiguration;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class GivikUserConfiguration implements IPeripheralUserConfiguration {

    public boolean buzzerOnEnabled, buzzerOnDisabled, buzzerOnMovementError, installedOn;
    public int autoCloseTime;

    public GivikUserConfiguration() {
        this.buzzerOnEnabled = false;
        this.buzzerOnDisabled = false;
        this.buzzerOnMovementError = false;
        this.autoCloseTime = 10;
    }

    public GivikUserConfiguration(ByteBuffer data) {
        this.initWithData(data);
    }

    public static GivikUserConfiguration buildDefaultConfiguration() {
        return new GivikUserConfiguration();
    }

    // IPeripheralUserConfiguration

    @Override
    public ByteBuffer getConfigurationData() {
        // The buzzer flags pack into bits 0..2; enabled and movement error both on gives 1 + 4 =
        // 5.
        byte buzzerOn = (byte)
                ((this.buzzerOnEnabled ? 1 : 0) +
                ((this.buzzerOnDisabled ? 2 : 0)) +
                ((this.buzzerOnMovementError ? 4 : 0)));

        int installedOn = this.installedOn ? 1 : 0;
        // Keeps only the low 8 bits, and values above 255 are refused before sending. For example,
        // 200 goes out as (byte)-56 and reads back as 200 through the & 0xFF in initWithData.
        byte autoCloseTime = (byte)this.autoCloseTime;

        return ByteBuffer.allocate(3).put(buzzerOn).put((byte)installedOn).put(autoCloseTime);
    }

    @Override
    public void initWithData(ByteBuffer data) {
        ((Buffer) data).position(2);
        byte buzzerOn = data.get();
        this.buzzerOnEnabled = (buzzerOn & 1) != 0;
        this.buzzerOnDisabled = (buzzerOn & 2) != 0;
        this.buzzerOnMovementError = (buzzerOn & 4) != 0;

        byte installedOn = data.get();
        this.installedOn = (installedOn & 1) != 0;
        this.autoCloseTime = data.get() & 0xFF; // unsigned
    }
}
