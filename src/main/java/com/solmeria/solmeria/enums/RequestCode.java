/*
 * Identifies which request a result belongs to. The constants carry no values, so only name and
 * ordinal tell them apart, and reordering them changes each ordinal.
 */
package com.solmeria.solmeria.enums;

public enum RequestCode {
    LockCode,
    QrCode,
    Login,
    ActivationCode,
    SetAdmin,
    RegisterUser,
    Installer,
    AddGuest,
    AddKeyboardRemote,
    GetPhoneContact,
    InvitationChoice,
    LockMore,
    BlockingAlert,
    Payment,
    EnableBluetooth,
    OTAU,
    SmsSent,
    EmailPrivilegeSent,
    EmailOperativeCodeSent,
    SearchLocation,
    SetRemoteUser,
    SetKeyboardUser,
    ConfigureRemote,
    EmailEditingValidation,
    PeripheralInstallation,
    PeripheralReplacement,
    ENTRInstallation,
    LockGroup,
    ActivateGPS
}
