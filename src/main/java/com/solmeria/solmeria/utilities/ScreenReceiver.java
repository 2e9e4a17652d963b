/*
 * Tracks whether the display is on from screen-off and screen-on broadcasts and passes the current
 * state to every registered listener. The flag and the listener list are static, so all receiver
 * instances and callers share them.
 */
package com.solmeria.solmeria.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class ScreenReceiver extends BroadcastReceiver
{
	private static ArrayList<IScreenReceiverListener> listeners = new ArrayList<>();
	public static boolean isScreenOn = true;

	/**
	 * A listener that is already registered is not added again, so it is called at most once per
	 * broadcast.
	 */
	public static synchronized void addListener(IScreenReceiverListener listener) { synchronized (listeners) { if(!listeners.contains(listener)) listeners.add(listener); } }
	public static synchronized void removeListener(IScreenReceiverListener listener) { synchronized (listeners) { if(listeners.contains(listener)) listeners.remove(listener); } }
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// For any other action the flag keeps its value, but listeners are still called with it.
		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
		{
			isScreenOn = false;
		}
		else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
		{
			isScreenOn = true;
		}
		for(IScreenReceiverListener listener : listeners)
		{
			listener.DisplayChanged(isScreenOn);
		}
	}
}
