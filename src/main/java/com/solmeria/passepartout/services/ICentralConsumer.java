/*
 * Exposes a component's service binding calls, so a central service can be bound and unbound
 * through it, with a callback once bound.
 */
package com.solmeria.passepartout.services;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface ICentralConsumer 
{
	public void onICentralServiceBound();
    public boolean bindService(Intent centralIntent, ServiceConnection centralConnection, int bind_auto_create);
    public void unbindService(ServiceConnection businessConnection);
    public Context getApplicationContext();
}
