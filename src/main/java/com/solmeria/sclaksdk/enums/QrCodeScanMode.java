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

    /**
     * Wire codes are not ordinals: INSTALLER is 0 although UNKNOWN is declared first. Any int
     * outside 0..4, negatives included, yields UNKNOWN.
     */
    public static QrCodeScanMode fromInt(int i)
    {
        QrCodeScanMode m = QrCodeScanMode.UNKNOWN;
        switch (i)
        {
            case 0:
                m = INSTALLER;
            break;
            case 1:
                m = ACTIVATE_PRODUCT;
            break;
            case 2:
                m = SCAN_TO_OPEN;
            break;
            case 3:
                m = WEB_LOGIN;
            break;
            case 4:
                m = BADGE;
            break;
            default:
                m = UNKNOWN;
                break;
        }
        return m;
    }
    /**
     * UNKNOWN falls through to -1, so fromInt(toInt(m)) returns m for every constant.
     */
    public int toInt()
    {
        int i = -1;
        switch (this)
        {
            case INSTALLER:
                i = 0;
                break;
            case ACTIVATE_PRODUCT:
                i = 1;
                break;
            case SCAN_TO_OPEN:
                i = 2;
                break;
            case WEB_LOGIN:
                i = 3;
                break;
            case BADGE:
                i = 4;
                break;
        }
        return i;
    }
}
