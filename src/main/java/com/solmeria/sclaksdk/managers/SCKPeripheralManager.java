/*
 * Resets a peripheral on the server by btcode and then refreshes the user's peripheral list. A
 * local connectivity check comes first, so with no network the callback receives a failure built
 * on the device and no request is made. The class is a lazily created singleton that holds no
 * state of its own.
 */
package com.solmeria.sclaksdk.managers;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.solmeria.facade.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.ServerError;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripherals;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.LogHelperFacade;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

public class SCKPeripheralManager {

    private static final String TAG = SCKPeripheralManager.class.getSimpleName();

    private static SCKPeripheralManager instance;

    private SCKPeripheralManager() {

    }

    /**
     * Creates the instance on first call, without locking; later calls return the same object.
     */
    public static SCKPeripheralManager getInstance() {
        if(instance == null) {
            instance = new SCKPeripheralManager();
        }
        return instance;
    }

    public void resetPeripheral(@NonNull final String btcode, @NonNull final ResponseCallback<ResponseObject> callback) {
        LogHelperSdk.d(TAG + " #PeripheralReset", "removePeripheral started for btocde: " + btcode);
        SCKFacade sckFacade = SCKFacade.getInstance();
        // With no connection, the callback gets false and a ResponseObject carrying the
        // no-internet error code and a localized message, and nothing reaches the server.
        if (!ConnectivityUtils.connectionIsOn(sckFacade.getContext())) {
            LogHelperFacade.w(TAG, "cannot call server, connection is turned off");
            ResponseObject response = new ResponseObject();
            if (callback != null) {
                response.error_code = ServerError.No_internet_connection.getCode();
                response.error_message = sckFacade.getContext().getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, response);
            }
            return;
        }
        // call server for peripheral reset
        sckFacade.gsonCallback(String.format("/peripherals/%s/reset", btcode),
                Request.Method.PUT, null, ResponseObject.class, new ResponseCallback<ResponseObject>() {
                    @Override
                    public void requestCallback(boolean success, ResponseObject result) {
                        // On success the reset's own response is dropped, and the callback instead
                        // receives the outcome and result of the peripheral-list reload. A failed
                        // reload therefore reports false even though the reset succeeded.
                        if (success) {
                            // update peripherals list
                            SCKFacade.getInstance().getPeripheralsCallback(new ResponseCallback<Peripherals>() {
                                @Override
                                public void requestCallback(boolean success, Peripherals result) {
                                    callback.requestCallback(success, result);
                                }
                            });
                        } else {
                            LogHelperSdk.e(TAG, "removePeripheral error: " + result);
                            callback.requestCallback(false, result);
                        }
                    }
                });
    }
}
