/*
 * Keeps one lazily created controller that binds a main-thread Handler and the shared static
 * facade, and passes the facade's context to PinManager. The first getInstance call also disables
 * all notifications. singleSignOn asks the facade for an auth token. When the token arrives and an
 * account exists, it only logs whether the account password is non-empty, then calls the caller's
 * callback if one was given.
 */
package com.solmeria.sclaksdk;

import android.os.Handler;
import android.os.Looper;

import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.generic.SCKVolleyFacade;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.utilities.SCKFacadeUtilities;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

/**
 * The type Application controller.
 */
public class SCKApplicationController {

    private static final String TAG = SCKApplicationController.class.getSimpleName();

    private static SCKApplicationController instance;
    /**
     * The Facade.
     */
    public static SCKFacade facade;

    /**
     * The Get data semaphore.
     */
    public boolean getDataSemaphore = false;

    /**
     * The Handler.
     */
    public Handler handler;
    /**
     * Is app went to bg boolean.
     */
    public boolean isAppWentToBg;

    public SCKApplicationController() {
        handler = new Handler(Looper.getMainLooper());

        // The static field is written here, so it stays null until the first controller is
        // constructed.
        facade = SCKFacade.getInstance();
        // Must follow the facade assignment above, because it reads the context from that facade.
        PinManager.getInstance ().setContext (facade.getContext ());
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static SCKApplicationController getInstance() {
        if (instance == null) {
            instance = new SCKApplicationController();
            // Runs only when getInstance creates the instance, not on later calls or direct
            // constructor use.
            SCKFacadeUtilities.disableAllNotifications();
        }

        return instance;
    }

    /**
     * Single sign on.
     */
    public void singleSignOn()
    {
        // Passing null is fine: the inner callback checks for null before calling.
        singleSignOn(null);
    }

    /**
     * Single sign on.
     *
     * @param gotAuthTokenCallback the got auth token callback
     */
    public void singleSignOn(final SCKVolleyFacade.GotAuthTokenCallback gotAuthTokenCallback)
    {
        LogHelperSdk.i(TAG, "single sign on started");

        facade.getAuthToken(new SCKVolleyFacade.GotAuthTokenCallback() {
            @Override
            public void gotAuthToken() {
                if (facade.hasAccount()) {
                    LogHelperSdk.i(TAG, "Got token, I have an account");

                    // getAccountPassword must not return null here, or isEmpty throws.
                    if (!facade.getAccountPassword().isEmpty()) {
                        LogHelperSdk.d(TAG, "secret manager master code set!");
                    } else {
                        LogHelperSdk.e(TAG, "cannot set secret manager master password, because cannot retrieve account password");
                    }

                }


                // Called whether or not an account exists, after the account logging.
                if (gotAuthTokenCallback != null) gotAuthTokenCallback.gotAuthToken();
            }
        });
    }
}
