/*
 * Exposes a component's service start and stop calls, with onICentralServiceStarted as the notice
 * after starting.
 */
package com.solmeria.passepartout.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public interface ICentralServiceStarter
{
    public void onICentralServiceStarted();
    public ComponentName startService(Intent service);
    public boolean stopService(Intent name);
    public Context getApplicationContext();
}
