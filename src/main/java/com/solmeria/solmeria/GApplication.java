/*
 * Stores itself in a static field during onCreate and gives itself to SCKFacade as the context. As
 * a result, getInstance returns null until onCreate has run.
 */
package com.solmeria.solmeria;

import android.support.multidex.MultiDexApplication;

import com.solmeria.solmeria.facade.SCKFacade;

public class GApplication extends MultiDexApplication {

    //  This instance is set in onCreate method
    private static GApplication instance;

    public static GApplication getInstance() {
        return instance;
    }

    public int getNotificationIcon() {
        return -1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SCKFacade.getInstance().setContext(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
