/*
 * Converts a peripheral's user configuration to and from a ByteBuffer.
 */
package com.solmeria.passepartout.interfaces;

import java.nio.ByteBuffer;

public interface IPeripheralUserConfiguration {

    ByteBuffer getConfigurationData();

    void initWithData(ByteBuffer data);
}
