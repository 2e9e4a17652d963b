package com.solmeria.passepartout.models;

import com.solmeria.passepartout.enums.SolmeriaCommand;

/**
 * Internal model to manage a specific solmeria usage
 */
@SuppressWarnings({"UnusedReturnValue", "unused"})
public class PPLPeripheralUsage {

    /**
     * solmeria commands
     */
    public SolmeriaCommand command;

    /**
     * sCTO command mask
     */
    public Byte customCommandMask = null;

    /**
     * sAuto autoclose time request
     */
    public Integer customAutocloseTime = null;
}
