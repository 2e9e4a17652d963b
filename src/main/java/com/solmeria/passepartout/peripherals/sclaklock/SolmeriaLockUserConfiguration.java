/*
 * Holds the lock's user settings and converts them to and from the device's bytes.
 * getConfigurationData packs the three feedback flags into one byte, followed by an installed
 * byte, and initWithData reads the same two bytes starting at offset 2 of a reply.
 */
package com.solmeria.passepartout.peripherals.sclaklock;

import com.solmeria.passepartout.interfaces.IPeripheralUserConfiguration;

import java.nio.ByteBuffer;

public class SolmeriaLockUserConfiguration implements IPeripheralUserConfiguration {
    public boolean buzzerOnLockEnabled;
    public boolean buzzerOnLockDisabled;
    public boolean wrongPinFeedbackOn;
    public boolean installedOn;

    public SolmeriaLockUserConfiguration(){

    }

    public SolmeriaLockUserConfiguration(ByteBuffer data){
        initWithData(data);
    }

    public static SolmeriaLockUserConfiguration buildDefaultConfiguration(){
        SolmeriaLockUserConfiguration luc = new SolmeriaLockUserConfiguration();
        luc.buzzerOnLockEnabled = true;
        luc.buzzerOnLockDisabled = true;
        luc.wrongPinFeedbackOn = true;
        luc.installedOn = true;
        return luc;
    }

    @Override
    public ByteBuffer getConfigurationData(){
        byte settings = 0;
        // Each flag has its own bit, so adding works like OR; with all three on the result is
        // 0x07.
        settings += buzzerOnLockEnabled?0x01:0x00;
        settings += buzzerOnLockDisabled?0x02:0x00;
        settings += wrongPinFeedbackOn?0x04:0x00;

        byte staticBytesValue = 0x00;
        staticBytesValue += installedOn ? 0x01:0x00;

        // For example, buildDefaultConfiguration yields the bytes 0x07 0x01.
        final ByteBuffer configurationData = ByteBuffer.allocate(2);
        configurationData.put(settings);
        configurationData.put(staticBytesValue);

        return configurationData;
    }

    @Override
    public void initWithData(ByteBuffer data){
        // Absolute position 2 skips the reply's first two bytes; the buffer needs at least four
        // bytes or get throws BufferUnderflowException.
        data.position(2);
        byte settings = data.get();

        this.buzzerOnLockEnabled = (settings&0x01)!=0;
        this.buzzerOnLockDisabled= (settings&0x02)!=0;
        this.wrongPinFeedbackOn = (settings&0x04)!=0;

        settings = data.get();
        this.installedOn = (settings&0x01)!=0;
    }

}
