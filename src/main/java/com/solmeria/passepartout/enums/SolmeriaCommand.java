/*
 * Names the commands a peripheral can be sent; IPeripheral.getCommandByte maps each one to its
 * byte.
 */
package com.solmeria.passepartout.enums;

public enum SolmeriaCommand {
    SolmeriaCommandGetStatus,
    SolmeriaCommandImpulse,
    SolmeriaCommandActivate,
    SolmeriaCommandDeactivate,
    SolmeriaCommandOpen,
    SolmeriaCommandCloseAuto,
    SolmeriaCommandClose1Time,
    SolmeriaCommandCloseFull
}
