/*
 * Lists the kinds of access log entry, with a lookup from a stored integer back to its constant.
 */
package com.solmeria.passepartout.enums;

import com.solmeria.passepartout.utils.LogHelperLib;

public enum SCKAccessLogType {
    Access,
    AutoOpen,
    TocToc,
    Checkin,
    KeypadPin,
    SMSPin,
    CRLock_Job_Begin,
    CRLock_Door_Status_Invalid,
    CRLock_Lock_Status_Invalid,
    CRLock_Unlock,
    CRLock_Handle_Open,
    CRLock_Door_Open,
    CRLock_Door_Close,
    CRLock_Handle_Close,
    CRLock_Job_Close_Invalid_Door,
    CRLock_Job_Close_Invalid_Lock,
    CRLock_Job_Close,
    Close,
    ReaderPin,
    TwistAndOpen,
    ShakeAndOpen, ;

    /**
     * Uses the integer as an ordinal, so constant order is the encoding: 0 gives Access and 3
     * gives Checkin. A null, negative or too-large value throws inside the try, is logged, and
     * yields Access.
     */
    public static SCKAccessLogType valueOf(Integer value) {
        try {
            return values()[value];
        } catch (Exception e) {
            LogHelperLib.e("SCKAccessLogType", "Exception", e);
            return Access;
        }
    }
}
