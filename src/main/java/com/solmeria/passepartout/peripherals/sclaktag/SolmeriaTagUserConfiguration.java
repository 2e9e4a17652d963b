/*
 * Holds the tag's user settings in a two-byte wire form. The first is a static byte whose bit 0x01
 * is battery mode, then a settings byte with the three feedback flags in bits 0x01, 0x02 and 0x04.
 */
package com.solmeria.passepartout.peripherals.sclaktag;

import com.solmeria.passepartout.interfaces.IPeripheralUserConfiguration;

import java.nio.ByteBuffer;

public class SolmeriaTagUserConfiguration implements IPeripheralUserConfiguration {
    public boolean correctTagFeedbackOn;
    public boolean incorrectTagFeedbackOn;
    public boolean incorrectPinFeedbackOn;
    public boolean batteryModeOn;

    public SolmeriaTagUserConfiguration(ByteBuffer data){
        initWithData(data);
    }

    @Override
    public ByteBuffer getConfigurationData(){
        byte settings = 0;
        settings += correctTagFeedbackOn?0x01:0x00;
        settings += incorrectTagFeedbackOn?0x02:0x00;
        settings += incorrectPinFeedbackOn?0x04:0x00;

        byte staticBytesValue = 0x00;
        staticBytesValue += batteryModeOn ? 0x01:0x00;

        final ByteBuffer configurationData = ByteBuffer.allocate(2);
        // The static byte goes first here, the reverse of the lock configuration; battery mode
        // plus correct-tag feedback gives 0x01 0x01.
        configurationData.put(staticBytesValue);
        configurationData.put(settings);

        return configurationData;
    }

    @Override
    public void initWithData(ByteBuffer data){
        // Reads the backing array by absolute index and ignores position, so it needs an
        // array-backed buffer such as ByteBuffer.wrap returns.
        byte[] array = data.array();
        byte bytes = array[2];
        this.batteryModeOn = (bytes&0x01)==0x01;

        bytes = array[3];
        this.correctTagFeedbackOn = (bytes&0x01)!=0;
        this.incorrectTagFeedbackOn= (bytes&0x02)!=0;
        this.incorrectPinFeedbackOn = (bytes&0x04)!=0;
    }

}
