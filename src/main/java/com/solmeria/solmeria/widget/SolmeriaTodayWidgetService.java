/*
 * Android service that gives a home-screen widget's RemoteViews collection its row factory.
 */
package com.solmeria.solmeria.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.solmeria.passepartout.utils.LogHelperLib;

public class SolmeriaTodayWidgetService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory (Intent intent)
    {
        LogHelperLib.i ("SolmeriaToday", "SolmeriaTodayWidgetService onGetViewFactory: create SolmeriaTodayRemoteViewsFactory");
        // Uses the application context rather than the service itself.
        return new SolmeriaTodayRemoteViewsFactory (this.getApplicationContext (), intent);
    }
}
