/*
 * Holds the tag-presence reader's two feedback flags, which default to on, and converts them to
 * and from bytes using bits 0x01 and 0x02 of one settings byte.
 */
package com.solmeria.passepartout.peripherals.tagpresence;

import com.solmeria.passepartout.interfaces.IPeripheralUserConfiguration;

import java.nio.ByteBuffer;

public class SolmeriaTagPresenceUserConfiguration implements IPeripheralUserConfiguration {
    public boolean correctTagFeedbackOn = true;
    public boolean incorrectTagFeedbackOn = true;

    public SolmeriaTagPresenceUserConfiguration(){

    }

    public SolmeriaTagPresenceUserConfiguration(ByteBuffer data){
        initWithData(data);
    }

    public static SolmeriaTagPresenceUserConfiguration buildDefaultConfiguration(){
        SolmeriaTagPresenceUserConfiguration conf = new SolmeriaTagPresenceUserConfiguration();
        conf.correctTagFeedbackOn = true;
        conf.incorrectTagFeedbackOn = true;
        return conf;
    }

    @Override
    public ByteBuffer getConfigurationData(){
        byte settings = 0x00;
        settings += correctTagFeedbackOn?0x01:0x00;
        settings += incorrectTagFeedbackOn?0x02:0x00;

        // Three bytes are allocated and two written: a zero byte, then settings. With both flags
        // on the content is 0x00 0x03, and the third byte stays zero.
        final ByteBuffer configurationData = ByteBuffer.allocate(3);
        configurationData.put((byte)0x00);
        configurationData.put(settings);

        return configurationData;
    }

    @Override
    public void initWithData(ByteBuffer data){
        // Reads the settings byte at absolute index 3 of a device reply, skipping the first three
        // bytes.
        data.position(3);
        byte settings = data.get();

        this.correctTagFeedbackOn = (settings&0x01)!=0;
        this.incorrectTagFeedbackOn= (settings&0x02)!=0;
    }

}
