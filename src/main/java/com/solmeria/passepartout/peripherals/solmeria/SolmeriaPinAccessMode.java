package com.solmeria.passepartout.peripherals.solmeria;

/**
 * PIN access times mode:
 *   - 0 = daily
 *   - 1 = weekly
 */
public enum SolmeriaPinAccessMode {
    /**
     * Ordinal order matters: 0 is daily and 1 is weekly.
     */
    PinAccessModeDaily,
    PinAccessModeWeekly
}
