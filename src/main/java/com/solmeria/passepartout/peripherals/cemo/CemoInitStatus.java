package com.solmeria.passepartout.peripherals.cemo;

/**
 * State of the init lock
 */
public enum CemoInitStatus {
    /**
     * The init lock is not yet initialized
     */
    InitStatusNotInitialized,
    /**
     * The init lock has initialized itself and is ready to operate
     */
    InitStatusReady,
    /**
     * The init lock is initializing itself
     */
    InitStatusInitializing,
    /**
     * The init lock cannot initializie itself since the door is not closed
     */
    InitStatusErrorDoorNotClosed,
    /**
     * The init lock cannot initialize itself since there is a key inserted in the lock
     */
    InitStatusErrorKeyInserted,
    /**
     * The init lock cannot initialize itself since it is moving
     */
    InitStatusErrorMoving,
    /**
     * The init lock cannot initialize itself since it is in a limit condition
     */
    InitStatusErrorLimitReached
}
