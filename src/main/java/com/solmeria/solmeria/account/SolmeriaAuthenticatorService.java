/*
 * Bound service whose onCreate builds a SolmeriaAuthenticator and whose onBind hands that
 * authenticator's binder to the account manager.
 */
package com.solmeria.solmeria.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SolmeriaAuthenticatorService extends Service {

    private SolmeriaAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        authenticator = new SolmeriaAuthenticator(this);
    }
}
