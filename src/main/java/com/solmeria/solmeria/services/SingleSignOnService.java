/*
 * A Service that cannot be bound, since onBind always throws. startSingleSignOn hands the given
 * context to the SCKApplicationController singleton's singleSignOn, together with true and null.
 */
package com.solmeria.solmeria.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.solmeria.solmeria.controllers.SCKApplicationController;

public class SingleSignOnService extends Service {
    private static final String TAG = SingleSignOnService.class.getSimpleName();

    public SingleSignOnService() {}

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void startSingleSignOn(@NonNull Context context) {
        SCKApplicationController.getInstance().singleSignOn(context,true,null);
    }
}
