package com.solmeria.solmeria.managers;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import com.multidots.fingerprintauth.FingerPrintAuthCallback;
import com.multidots.fingerprintauth.FingerPrintAuthHelper;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.solmeria.solmeria.fragments.FingerprintAuthenticationDialogFragment;
import com.solmeria.solmeria.utilities.LogHelperApp;

/**
 * Lazy singleton, not synchronized. Each login call overwrites the stored user key, listener and
 * dialog. It drives either FingerPrintAuthHelper or Samsung Pass.
 */
public class SCKFingerprintManager implements FingerPrintAuthCallback, SpassFingerprint.IdentifyListener {
    private static final String logTag = SCKFingerprintManager.class.getSimpleName();

    private SCKPasswordManager passwordManager;

    private boolean hardwareAvailable;

    private String userKey;
    private FingerPrintAuthHelper authHelper;
    private SpassFingerprint spassFingerprint;

    private static SCKFingerprintManager instance;

    public interface FoundFingerprintListener{
        void found(String password);
    }

    private FoundFingerprintListener foundListener;
    private FingerprintAuthenticationDialogFragment fingerprintDialog;

    private SCKFingerprintManager(){
    }

    public static SCKFingerprintManager getInstance(){

        if(instance==null){
            instance = new SCKFingerprintManager();
        }
        return instance;
    }

    public void doFingerprintLogin(@NonNull Context context,
                                   @NonNull String username,
                                   @NonNull FragmentManager fragmentManager,
                                   @Nullable FoundFingerprintListener listener){

        LogHelperApp.i(logTag, "fingerprint login begin");
        //prima controllo se l'hardware esiste
        hardwareAvailable = isFingerprintAvailable(context);
        // A new password manager is created on every login. The stored password is read with the
        // username as key.
        passwordManager = new SCKPasswordManager(context);

        //salvo la eventuale lister
        this.userKey = username;
        this.foundListener = listener;

        // This tests whether a backend object exists, not hardwareAvailable. A helper created by
        // an earlier call keeps this branch active.
        if(authHelper!=null || spassFingerprint!=null){
            //creo il dialog che indica all'utente che può mettere il dito sul sensore
            fingerprintDialog = new FingerprintAuthenticationDialogFragment();
            fingerprintDialog.show(fragmentManager, "dialog");
        }

        // If both backends exist, FingerPrintAuthHelper wins.
        if(authHelper!=null){
            authHelper.startAuth();
        }else if (spassFingerprint!=null){
            spassFingerprint.startIdentify(this);
        }
    }

    /**
     * The listener can receive null, because getPassword returns null when nothing decrypts for
     * this user.
     */
    private void completeFingerprintLogin(){

        fingerprintDialog.dismiss();

        String decryptedPassword = passwordManager.getPassword(userKey);

        if(foundListener != null)foundListener.found(decryptedPassword);
    }

    /*
    SISTEMA PER GESTIRE LA PRESENZA O MENO DI UN SENSORE FINGERPRINT
     */

    private boolean isFingerprintAvailable(@NonNull Context context) {

        boolean available = false;

        // Below API 23 no backend is created, so login shows no dialog and starts nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M Code

            /*
            questa classe fa parte della support library di Android e permette
            di semplificare le chiamate e gestire il fingerprint senza dover anche
            controllare la specifica versione delle api.
             */
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);

            available = fingerprintManager.isHardwareDetected();

            // Samsung Pass is tried only when the standard API finds no hardware. On success it
            // returns before the enrollment check. Its exceptions fall through to "not available".
            if(!available && SsdkVendorCheck.isSamsungDevice()){
                Spass mySpass = new Spass();
                try {
                    mySpass.initialize(context);
                    available = mySpass.isFeatureEnabled(0);
                    if(spassFingerprint == null) spassFingerprint = new SpassFingerprint(context);
                    return available;
                } catch (SsdkUnsupportedException e) {
                } catch (UnsupportedOperationException e) {
                }
            }

            // These calls go to this class's own callbacks, which do nothing.
            if (!available) {
                onNoFingerPrintHardwareFound();
                return false;
            }

            if (!fingerprintManager.hasEnrolledFingerprints()) {
                //The device does not have enrolled fingerprints.
                onNoFingerPrintRegistered();
                return false;
            }

            // The helper is created once and reused by later logins.
            if(authHelper == null)
                authHelper = FingerPrintAuthHelper.getHelper(context, this);
            return true;
        }
        else {
            //The device is running below API 23.
            onBelowMarshmallow();
            return false;
        }
    }

    // Callback methods from FingerPrintAuthCallback.
    @Override
    public void onAuthFailed(int errorCode, String errorMessage) {
        /* called when any authentication error occur
         * return error code and error message
         * Error Message is the message you might need to display to end user
         */
    }

    @Override
    public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {
        //chiamato quando l'autenticazione è avvenuta con successo
        //e il coretto finger è stato rilevato

        completeFingerprintLogin();
    }

    @Override
    public void onNoFingerPrintHardwareFound() {
        //chiamato quando il dispositivo su cui si sta lavorando non ha
        // il supporto hardware per fare un'autenticazione fingerprint
    }

    @Override
    public void onNoFingerPrintRegistered() {
        //chiamato quando il dispositivo non ha impronte rilevate nel sistema
    }

    @Override
    public void onBelowMarshmallow() {
        //chiamato quando si usa un'api inferiore alla 23
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onCompleted() {

    }

    /**
     * Any other result code leaves the dialog showing and never calls the listener.
     */
    @Override
    public void onFinished(int eventStatus) {
        // Samsung Pass identify result codes that complete the login
        if(eventStatus==0 || eventStatus==100) {
            completeFingerprintLogin();
        }

    }

    @Override
    public void onReady() {

    }
}
