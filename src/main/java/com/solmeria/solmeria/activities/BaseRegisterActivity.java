/*
 * Base for registration screens: it holds the entered account fields, an ENTR-installation flag
 * and an optional callback that fires once a user is logged in.
 */
package com.solmeria.solmeria.activities;

public abstract class BaseRegisterActivity extends BluetoothActivity {

    public boolean isENTRInstallation;
    public String emailText, passwordText, phoneText, nameText, surnameText;
    private OnUserLoggedCallback onUserLoggedCallback = null;

    public OnUserLoggedCallback getOnUserLoggedCallback() {
        return onUserLoggedCallback;
    }

    public void setOnUserLoggedCallback(OnUserLoggedCallback onUserLoggedCallback) {
        this.onUserLoggedCallback = onUserLoggedCallback;
    }

    /**
     * Single-method listener that the holder of this activity invokes after login.
     */
    public interface OnUserLoggedCallback {
        void callback();
    }

}
