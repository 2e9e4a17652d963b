/*
 * Peripheral states, each with a numeric code from getValue that differs from its ordinal.
 */
package com.solmeria.solmeria.enums;

public enum PeripheralStatus {

    PeripheralStatusUnknown(-1),
    PeripheralStatusAdded(0),
    PeripheralStatusUninstalled(3),
    PeripheralStatusInstalling(6),
    PeripheralStatusInstalled(9);

    /**
     * The codes are spaced out, e.g. PeripheralStatusInstalled is ordinal 4 but value 9.
     */
    private int value;

    PeripheralStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
