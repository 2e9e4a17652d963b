/*
 * Holds a driver device's user settings and converts them to and from the five-byte payload of the
 * configuration commands. initWithData reads the fields in the same order and byte positions that
 * getConfigurationData writes them, after skipping a two-byte header.
 */
package com.solmeria.passepartout.peripherals.sclakdriver;

import android.util.Log;

import com.solmeria.passepartout.interfaces.IPeripheralUserConfiguration;

import java.nio.ByteBuffer;

public class SolmeriaDriverUserConfiguration implements IPeripheralUserConfiguration {
    public enum SolmeriaDriverType {
        DriverTypeEngine,
        DriverTypeSolenoid,
        DriverTypeRelè
    }

    public SolmeriaDriverType driverType;

    public boolean buzzerOn;
    public boolean installedOn;
    public boolean wrongPinFeedbackOn;
    public int autoCloseTime;
    public int dtDriver;

    public SolmeriaDriverUserConfiguration() {
        super();
        autoCloseTime = 10;
        dtDriver = 20;
    }

    public SolmeriaDriverUserConfiguration(ByteBuffer data) {
        super();

        // inizializza l'oggetto con i bytes ricevuti
        initWithData(data);
    }

    public static SolmeriaDriverUserConfiguration buildDefaultConfiguration() {
        SolmeriaDriverUserConfiguration configuration = new SolmeriaDriverUserConfiguration();

        configuration.driverType = SolmeriaDriverType.DriverTypeEngine;
        configuration.buzzerOn = true;
        configuration.installedOn = false;
        configuration.wrongPinFeedbackOn = true;
        configuration.autoCloseTime = 10;
        configuration.dtDriver = 10;

        return configuration;
    }

    /**
     * Bytes da inviare allo solmeria contenenti la configurazione user
     *
     * @return ByteBuffer
     */
    @Override
    public ByteBuffer getConfigurationData() {
        // Driver type travels as the enum ordinal (0, 1, 2), the same index initWithData uses, so
        // reordering the enum changes the wire values. driverType must be set first, because
        // switching on null throws.
        int driverTypeInt = 0;

        switch (driverType) {
            case DriverTypeEngine:
                break;
            case DriverTypeSolenoid:
                driverTypeInt = 1;
                break;
            case DriverTypeRelè:
                driverTypeInt = 2;
                break;
        }

        // Bit 0 carries the buzzer and bit 2 the wrong-pin feedback. Both enabled gives 5; only
        // the buzzer gives 1.
        byte configMask = (byte) (
                (buzzerOn ? 1 : 0) +
                        (wrongPinFeedbackOn ? 4 : 0));

        int installedOnByte = installedOn ? 1 : 0;

        return ByteBuffer.allocate(5)
                .put((byte) driverTypeInt)
                .put(configMask)
                .put((byte) installedOnByte)// installedOn
                .put((byte) autoCloseTime)
                .put((byte) dtDriver);
    }

    /**
     * inizializza i dati della configurazione contenuti nel buffer
     * @param buff buffer da cui leggere i dati
     */
    @Override
    public void initWithData(ByteBuffer buff) {
        // The payload starts at offset 2, so the buffer needs at least 7 bytes.
        buff.position(2);// salto command e length

        byte driverTypeInt = buff.get();

        try {
            // A byte outside 0 to 2 throws and falls back to the engine type. This includes any
            // value at or above 0x80, which reads as negative.
            driverType = SolmeriaDriverType.values()[driverTypeInt];
        } catch (Exception ex) {
            Log.e("initWithData", "ILLEGAL STATE: invalid driver type");
            driverType = SolmeriaDriverType.DriverTypeEngine;
        }

        byte bitSettings = buff.get();

        buzzerOn = (bitSettings & 0x01) != 0;
        wrongPinFeedbackOn = (bitSettings & 0x04) != 0;

        byte installedByte = buff.get();
        installedOn = (installedByte & 0x01) != 0;

        // Masking with 0xFF reads each byte as 0 to 255, the same range
        // sendUserConfigurationCallback enforces before writing.
        autoCloseTime = buff.get() & 0xFF;
        dtDriver = buff.get() & 0xFF;
    }
}
