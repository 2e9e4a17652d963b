/*
 * Holds a lock's user settings: LED power, buzzer, LED and wrong-PIN feedback flags, installed
 * state and auto-close time. getConfigurationData packs them into four bytes starting at offset 0,
 * while initWithData reads the same four bytes after a two-byte offset.
 */
package com.solmeria.passepartout.peripherals.solmeria;

import com.solmeria.passepartout.interfaces.IPeripheralUserConfiguration;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SolmeriaUserConfiguration implements IPeripheralUserConfiguration {
    /**
     * 0x32 is 50 and is written unchanged as the LED power byte.
     */
    public static final int LED_POWER_ON = 0x32;
    public static final int LED_POWER_OFF = 0;

    public boolean buzzerOn;
    public boolean installedOn;
    public boolean ledOn;
    public boolean wrongPinFeedbackOn;
    public int ledPowerLevel;
    public int autoCloseTime;

    /**
     * Only autoCloseTime gets a value here, 10, so every flag starts false and LED power starts at
     * 0.
     */
    public SolmeriaUserConfiguration(){
        super();
        this.autoCloseTime = 10;
    }

    public SolmeriaUserConfiguration(ByteBuffer configurationData){
        super();
        this.initWithData(configurationData);
    }

    public static SolmeriaUserConfiguration buildDefaultConfiguration(){
        SolmeriaUserConfiguration newConf = new SolmeriaUserConfiguration();
        newConf.ledPowerLevel = LED_POWER_ON;
        newConf.buzzerOn = true;
        newConf.ledOn = true;
        newConf.installedOn = true;
        newConf.wrongPinFeedbackOn = true;

        return newConf;
    }

    @Override
    public ByteBuffer getConfigurationData(){
        byte ledPowerByte =(byte) this.ledPowerLevel;
        // Each flag is a bit: buzzer is 1, LED is 2 and wrong-PIN feedback is 4, so buzzer plus
        // LED gives 3.
        byte settingsByte = (byte)(((this.buzzerOn) ? (byte)1 : (byte)0) +
                                ((this.ledOn) ? (byte)2 : (byte)0)+
                                ((this.wrongPinFeedbackOn) ? (byte)4 : (byte)0));
        byte installedByte =(byte)((this.installedOn ? (byte)1 : (byte)0));

        // Values from 0 to 255 survive the round trip because initWithData masks with 0xFF.
        byte autoCloseByte =(byte) this.autoCloseTime;

        return ByteBuffer.allocate(4).put(ledPowerByte).put(settingsByte).put(installedByte).put(autoCloseByte);
    }

    @Override
    public void initWithData(ByteBuffer data){
        ((Buffer) data).position(2);

        // Read as a signed byte, so a stored value above 127 comes back negative.
        this.ledPowerLevel = data.get();

        byte settings = data.get();

        this.buzzerOn = (settings & (byte)1) != 0;
        this.ledOn = (settings & (byte)2) != 0;
        this.wrongPinFeedbackOn = (settings & (byte)4) != 0;

        this.installedOn = ((byte)1 & data.get()) != 0;
        // If the reply stops after the installed byte, the underflow is caught and autoCloseTime
        // keeps its earlier value. That value is 0 when the object is built through the ByteBuffer
        // constructor.
        try{
            this.autoCloseTime = data.get() & 0xFF;
        } catch (Exception e){

        }
    }

}
