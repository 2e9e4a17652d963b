/*
 * Reads and writes the app passcode and its on/off flag in Prefs under "appPasscode" and
 * "activatePasscode"; the setters also update the app settings object from SettingsUtilities. When
 * nothing is stored, reads fall back to a fixed default code and to disabled.
 */
package com.solmeria.sclaksdk.managers;

import android.support.annotation.NonNull;

import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.solmeria.utilities.SettingsUtilities;

/**
 * This is a singleton class.
 */
public class SCKSecurityCodeManager {
    private static final String TAG = SCKQrCodeScannerManager.class.getName();

    private static SCKSecurityCodeManager instance; // singleton

    private SCKSecurityCodeManager() {
    }

    public static SCKSecurityCodeManager getInstance() {
        if (instance == null) {
            instance = new SCKSecurityCodeManager();
        }
        return instance;
    }


    public String getSecurityCode() {
        // Returns the fixed default until setSecurityCode stores a value.
        return Prefs.getInstance().getStringFromPrefs("appPasscode", "4321");
    }

    public boolean isUsePasscode() {
        return Prefs.getInstance().getBoolFromPrefs("activatePasscode", false);
    }

    /**
     * Storing a code also turns the passcode on, in both the settings object and Prefs.
     */
    public void setSecurityCode(@NonNull String securityCode) {
        SettingsUtilities.getInstance().getAppSettings().setUsePasscode(true);
        SettingsUtilities.getInstance().getAppSettings().setAppPasscode(securityCode);
        Prefs.getInstance().saveBoolToPrefs("activatePasscode", true);
        Prefs.getInstance().saveStringToPrefs("appPasscode", securityCode);
    }

    /**
     * Changes only the flag; the stored code is kept for later re-enabling.
     */
    public void setUsePasscode(boolean usePasscode) {
        SettingsUtilities.getInstance().getAppSettings().setUsePasscode(usePasscode);
        Prefs.getInstance().saveBoolToPrefs("activatePasscode", usePasscode);
    }
}
