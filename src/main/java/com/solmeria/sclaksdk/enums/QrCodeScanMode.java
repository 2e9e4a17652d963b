/*
 * Maps QR scan modes to and from integer codes. fromInt turns 0 to 4 into INSTALLER,
 * ACTIVATE_PRODUCT, SCAN_TO_OPEN, WEB_LOGIN and BADGE, and turns any other value into UNKNOWN.
 * toInt reverses this, so converting a mode to an int and back gives the same mode.
 */
package com.solmeria.sclaksdk.enums;

public enum QrCodeScanMode
{
    UNKNOWN,
    INSTALLER,
    ACTIVATE_PRODUCT,
    SCAN_TO_OPEN,
    WEB_LOGIN,
    BADGE;

    public static final String TAG = QrCodeScanMode.class.getSimpleName();

    public static QrCodeScanMode fromInt(int code)
    {
        QrCodeScanMode mode = QrCodeScanMode.UNKNOWN;
        switch (code)
        {
            case 0:
                mode = INSTALLER;
            break;
            case 1:
                mode = ACTIVATE_PRODUCT;
            break;
            case 2:
                mode = SCAN_TO_OPEN;
            break;
            case 3:
                mode = WEB_LOGIN;
            break;
            case 4:
                mode = BADGE;
            break;
            default:
                mode = UNKNOWN;
                break;
        }
        return mode;
    }
    public int toInt()
    {
        // UNKNOWN has no case below, so it keeps -1. fromInt(-1) falls to the default branch and
        // gives UNKNOWN again.
        int code = -1;
        switch (this)
        {
            case INSTALLER:
                code = 0;
                break;
            case ACTIVATE_PRODUCT:
                code = 1;
                break;
            case SCAN_TO_OPEN:
                code = 2;
                break;
            case WEB_LOGIN:
                code = 3;
                break;
            case BADGE:
                code = 4;
                break;
        }
        return code;
    }
}
