/*
 * Lists the failure reasons an action on a peripheral can end with. Each constant carries a fixed
 * English description, and toString prints it after the constant's ordinal.
 */
package com.solmeria.passepartout.enums;

public enum SolmeriaActionError {
    GenericError("generic error"),
    NoPrivilegeForPeripheral("user has no privilege targeting the evaluated peripheral"),
    PrivilegeDisabled("privilege disabled"),
    PrivilegeAppDisabled("privilege disabled app access"),
    PrivilegeExpired("privilege expired"),
    PrivilegePendingAcceptance("privilege pending acceptance"),
    DisabledByAdmin("peripheral disabled (by admin)"),
    CalendarRestriction("privilege has calendar restrictions. cannot activate now"),
    GettingData("evaluation cancelled while getting data"),
    ConnectionInsecure("connection with server is insecure. check internet connection"),
    SolmeriaNotNearby("peripheral not nearby"),
    SolmeriaCommunicationError("peripheral BLE communication error"),
    SecurityLevelCheckNotPassed("security level check not passed. connect to server and update data"),
    OneTimeAccess("one time access has been enabled and an access has been made. request the sender a new access"),
    EntryphoneInvalid("entryphone validation code is invalid. request a new access"),
    EntryphoneDenied("entryphone access has been denied by host"),
    BackgroundCannotProceed("cannot proceed to activate in background");

    /**
     * Fixed per constant by the constructor, and public and final, so callers read it directly.
     */
    public final String errorDescription;

    private SolmeriaActionError(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    @Override
    public String toString() {
        // The ordinal follows declaration order, so inserting a constant renumbers every later
        // one; PrivilegeDisabled prints as "SolmeriaActionError #2: privilege disabled".
        return "SolmeriaActionError #"+this.ordinal()+": "+this.errorDescription;
    }
}
