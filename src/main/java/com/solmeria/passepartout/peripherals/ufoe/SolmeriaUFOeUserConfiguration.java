/*
 * Holds the UFOe user settings and converts them to and from bytes. getConfigurationData writes
 * three bytes: a bitmask of the three feedback flags, the installed flag, then dtOnOut.
 * initWithData reads those same three fields after skipping two leading bytes of the device reply.
 */
package com.solmeria.passepartout.peripherals.ufoe;

import com.solmeria.passepartout.interfaces.IPeripheralUserConfiguration;

import java.nio.ByteBuffer;

public class SolmeriaUFOeUserConfiguration implements IPeripheralUserConfiguration {

	//region members

	public boolean buzzerOnEnabled;
	public boolean buzzerOnDisabled;
	public boolean wrongPinFeedbackOn;

    public boolean installedOn;

    /**
     * Only the low byte is sent, so values 0 to 255 round-trip; putInt writes big-endian, so 10
     * becomes 00 00 00 0A and index 3 yields 10.
     */
    public int dtOnOut;

	//endregion


	//region init

	public SolmeriaUFOeUserConfiguration(){

	}

	public SolmeriaUFOeUserConfiguration(ByteBuffer configurationdata){

		this.initWithData(configurationdata);
	}

	/**
	 * Defaults: every flag off and dtOnOut 10.
	 */
	public static SolmeriaUFOeUserConfiguration buildDefaultConfiguration(){

		SolmeriaUFOeUserConfiguration defaultUserConfiguration = new SolmeriaUFOeUserConfiguration();

		defaultUserConfiguration.buzzerOnEnabled = false;
		defaultUserConfiguration.buzzerOnDisabled = false;
        defaultUserConfiguration.installedOn = false;
        defaultUserConfiguration.wrongPinFeedbackOn = false;
        defaultUserConfiguration.dtOnOut = 10;

		return defaultUserConfiguration;
	}

	//endregion


	//region public methods

	@Override
	public ByteBuffer getConfigurationData() {

        ByteBuffer buffer = ByteBuffer.allocate(3);

        byte isEnabled = 0x01;
        byte isDisabled = 0x02;
        byte isWrongEnabled = 0x04;

        byte compoundFirstByte = 0x00;
        // Each flag adds its own bit, so all three set gives 0x01 + 0x02 + 0x04 = 0x07, and none
        // set gives 0x00.
        compoundFirstByte += this.buzzerOnEnabled ? isEnabled : 0;
        compoundFirstByte += this.buzzerOnDisabled ? isDisabled : 0;
        compoundFirstByte += this.wrongPinFeedbackOn ? isWrongEnabled : 0;

        buffer.put(compoundFirstByte); // first byte
 
        byte falseByte = 0x00;

        byte trueByte = 0x01;
        buffer.put(this.installedOn ? trueByte : falseByte); // second byte

        // lowest byte of dtOnOut
        buffer.put(ByteBuffer.allocate(4).putInt(this.dtOnOut).array()[3]);

        return buffer;
	}


	/**
	 * Moves the caller's buffer to absolute position 2 and reads on from there, so the buffer must
	 * hold at least five bytes or a BufferUnderflowException is thrown.
	 */
	@Override
	public void initWithData(ByteBuffer data) {

        // the first two bytes are skipped
        data.position(2);

        byte first = data.get();
        this.buzzerOnEnabled = (first & 0x01) != 0;
        this.buzzerOnDisabled = (first & 0x02) != 0;
        this.wrongPinFeedbackOn = (first & 0x04) != 0;

        byte second = data.get();
        this.installedOn = (second & 0x01) != 0;

        byte third = data.get();

        // dtOnOut is an unsigned byte (0..255)
        this.dtOnOut = third & 0xFF;
	}

    //endregion
}
