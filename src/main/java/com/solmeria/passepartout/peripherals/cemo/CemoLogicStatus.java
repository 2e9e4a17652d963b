package com.solmeria.passepartout.peripherals.cemo;

/**
 * Logic state of the init lock
 */
public enum CemoLogicStatus {
    /**
     * Logic state not initialized
     */
    LogicStatusNotInitialized,
    /**
     * Logic state not reset
     */
    LogicStatusNotReset,
    /**
     * Logic state day mode
     */
    LogicStatusDayMode,
    /**
     * Logic state night mode
     */
    LogicStatusNightMode
}
