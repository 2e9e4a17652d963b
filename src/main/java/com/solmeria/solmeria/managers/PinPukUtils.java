/*
 * Helpers for PIN and PUK entry screens: a static method inflates the PIN field layout for a digit
 * count, and a singleton runs two reset flows. resetPuk, and resetPin when given a privilege with
 * an id, first store the new code in PinManager, then post a ciphered form to the server, and
 * report through PinPukUtilityListener. Both dismiss the passed progress dialog before reporting.
 * On a failure they show an alert and call the listener with false only when that alert is
 * clicked.
 */
package com.solmeria.solmeria.managers;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PinCodes;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.PukCode;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.utilities.SCKFacadeUtilities;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;

public class PinPukUtils {

    private static final String TAG = PinPukUtils.class.getName();
    private static PinPukUtils instance;
    /**
     * Used only to post PIN codes in resetPin; PUK posts go through PukCode instead.
     */
    private SCKFacade facade;

    private SCKApplicationController applicationController;

    // ---------------------------------------------------------------------------------------------
    // SINGLETON CONTROLS -------
    // ---------------------------------------------------------------------------------------------

    private PinPukUtils () {
        // Both dependencies are fetched once here from their own singletons and kept for the life
        // of the instance.
        this.applicationController = SCKApplicationController.getInstance ();
        this.facade = SCKFacade.getInstance ();
    }

    /**
     * Provide singleton instance
     *
     * @return returns PinPukUtils instance
     */
    public static PinPukUtils getInstance () {
        if (instance == null) {
            instance = new PinPukUtils ();
        }
        return instance;
    }

    // ---------------------------------------------------------------------------------------------
    // CALLBACK LISTENER ---------------------------------
    // ---------------------------------------------------------------------------------------------

    public interface PinPukUtilityListener {
        /**
         * Receives true only after the server accepts the code. It receives false after a local
         * store failure or a server error, once the user clicks the alert.
         */
        void gotResult (boolean result);
    }

    // ---------------------------------------------------------------------------------------------
    // START METHODS -------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    public static View getPinFieldView (Context context, int numberOfDigit, ViewGroup parentView) {
        // Maps 4, 5 and 6 digits to their own layouts; any other count, such as 3 or 8, keeps the
        // rectangle layout set below. The view is inflated with attachToRoot false, so parentView
        // only supplies layout parameters and the caller must add the view itself.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        int descriptiveView = R.layout.component_rectangle_pin_fields;
        switch (numberOfDigit) {
            case 4:
                descriptiveView = R.layout.component_4_digit_pin_fields;
                break;
            case 5:
                descriptiveView = R.layout.component_5_digit_pin_fields;
                break;
            case 6:
                descriptiveView = R.layout.component_6_digit_pin_fields;
                break;
        }
        // Inflate the layout.
        return inflater.inflate (descriptiveView, parentView, false);
    }

    /**
     * Stores the plain PIN locally for this peripheral and privilege, then posts one AES-ciphered
     * PIN to the server under the privilege id. The local store must succeed before anything is
     * sent, and the server result decides what the listener gets.
     */
    public void resetPin (final String PIN,
                          final Privilege privilege,
                          final Peripheral peripheral,
                          final ProgressDialog dialog,
                          final AppCompatActivity activity,
                          final PinPukUtilityListener listener) {
        boolean stored;
        // Without a privilege or its id the method only logs. The listener is not called and the
        // dialog is left as it is, so callers should check both before calling.
        if (privilege != null && privilege.id != null) {
            stored = PinManager.getInstance ().setPIN (PIN, peripheral.btcode, privilege.id, PinManager.CipherType.CipherTypeNone);
            if (!SCKFacadeUtilities.BUILD_PRODUCTION) {
                LogHelperApp.d (TAG, "writing on PinManager PIN for btcode " + peripheral.btcode + " result: " + stored);
            }
            if (!stored) {
                LogHelperApp.e (TAG, "cannot write PIN on PinManager");
                if (dialog != null && dialog.isShowing ()) {
                    dialog.dismiss ();
                }
                String title = activity.getString (R.string.title_pin_code);
                String message = activity.getString (R.string.alert_generic_error);
                AlertUtils.sendAlert (title, message, activity, new View.OnClickListener () {
                    @Override
                    public void onClick (View v) {
                        if (listener != null) {
                            listener.gotResult (false);
                        }
                    }
                });
            } else {
                ArrayList<String> pin_codes = new ArrayList<> ();
                // PinManager ciphers the plain PIN with AES, with null passed as the PUK argument.
                // The list sent to the server holds just this one value.
                final String cipheredOperativePin = PinManager.getInstance ().cypherPINWithPUK (PIN, null, PinManager.CipherType.CipherTypeAES);
                pin_codes.add (cipheredOperativePin); // one pin
                facade.postUserPinCodesCallback (String.valueOf (privilege.id), pin_codes, new ResponseCallback () {
                    public void handleResponse (boolean success, PinCodes responseObject) {
                        // Dismissal comes first, so the dialog is gone before the listener runs or
                        // an alert is shown.
                        if (dialog != null && dialog.isShowing ()) {
                            dialog.dismiss ();
                        }
                        if (success) {
                            if (listener != null) {
                                listener.gotResult (true);
                            }
                        } else {
                            // A null response or message logs an empty detail; the alert below
                            // still receives the response as it is.
                            LogHelperApp.e (TAG, activity.getString (R.string.title_pin_code) + " server error: "
                                    + (responseObject == null || responseObject.error_message == null ? "" : responseObject.error_message));
                            String title = activity.getString (R.string.title_pin_code);
                            AlertUtils.sendServerResponseAlert (responseObject, title, activity, new View.OnClickListener () {
                                @Override
                                public void onClick (View v) {
                                    if (listener != null) {
                                        listener.gotResult (false);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void requestCallback (boolean success, Object responseObject) {
                        this.handleResponse (success, (PinCodes) responseObject);
                    }
                });
            }
        } else {
            LogHelperApp.e (TAG, "ILLEGAL ARGUMENT: privilege");
        }
    }


    /**
     * Same flow as resetPin but for the peripheral's PUK. No privilege is needed, the plain value
     * is stored under the btcode, and the server post uses the peripheral id.
     */
    public void resetPuk (final String PUK,
                          final Peripheral peripheral,
                          final ProgressDialog dialog,
                          final AppCompatActivity activity,
                          final PinPukUtilityListener listener) {
        // setPUK's boolean result decides whether anything is sent; false shows the generic error
        // alert instead.
        boolean stored = PinManager.getInstance ().setPUK (PUK, peripheral.btcode, PinManager.CipherType.CipherTypeNone);
        if (!SCKFacadeUtilities.BUILD_PRODUCTION) {
            LogHelperApp.d (TAG, "writing on PinManager PUK for btcode " + peripheral.btcode + " result: " + stored);
        }
        if (!stored) {
            LogHelperApp.e (TAG, "cannot write PUK on PinManager");
            if (dialog != null && dialog.isShowing ()) {
                dialog.dismiss ();
            }
            String title = activity.getString (R.string.title_puk_code);
            String message = activity.getString (R.string.alert_generic_error);
            AlertUtils.sendAlert (title, message, activity, new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    if (listener != null) {
                        listener.gotResult (false);
                    }
                }
            });
        } else {
            // set also on server
            String PUK_ENCODED = PinManager.getInstance ().PUKForBtcode (peripheral.btcode, PinManager.CipherType.CipherTypeAES);
            // The AES form is read back from PinManager after the plain PUK is stored, and the
            // post carries both forms.
            PukCode.postPukCodeCallback (peripheral.id, PUK_ENCODED, PUK, new ResponseCallback () {
                public void handleResponse (boolean success, ResponseObject responseObject) {
                    if (dialog != null && dialog.isShowing ()) {
                        dialog.dismiss ();
                    }
                    if (success) {
                        if (listener != null) {
                            listener.gotResult (true);
                        }
                    } else {
                        LogHelperApp.e (TAG, activity.getString (R.string.title_puk_code) + " server error: " +
                                (responseObject == null || responseObject.error_message == null ? "" : responseObject.error_message));
                        String title = activity.getString (R.string.title_puk_code);
                        AlertUtils.sendServerResponseAlert (responseObject, title, activity, new View.OnClickListener () {
                            @Override
                            public void onClick (View v) {
                                if (listener != null) {
                                    listener.gotResult (false);
                                }
                            }
                        });
                    }
                }

                @Override
                public void requestCallback (boolean result, Object data) {
                    // The raw reply is cast to ResponseObject so that handleResponse can read its
                    // error_message.
                    this.handleResponse (result, (ResponseObject) data);
                }
            });
        }
    }
}
