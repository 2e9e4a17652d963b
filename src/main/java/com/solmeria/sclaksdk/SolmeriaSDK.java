package com.solmeria.sclaksdk;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;
import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.passepartout.enums.SolmeriaActionError;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.interfaces.SCKPeripheralEvaluationCallback;
import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.services.utils.PPLCentralManagerOptions;
import com.solmeria.passepartout.services.utils.PPLCentralManagerOptionsBuilder;
import com.solmeria.passepartout.utils.BleUtils;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.IApplicationControllerListener;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.AuthToken;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Peripherals;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.FeaturesManager;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

import hirondelle.date4j.DateTime;

import java.util.Date;
import java.util.List;

/**
 * The type Solmeria sdk.
 */
public class SolmeriaSDK {
    private static final String TAG = SolmeriaSDK.class.getCanonicalName();

    /**
     * The constant INSTANCE.
     */
    public static SolmeriaSDK INSTANCE;
    PeripheralUsageManager peripheralUsageManager = PeripheralUsageManager.getInstance();
    /**
     * The User.
     */
    public User user;
    private SCKApplicationController appController = null;

    /**
     * Creating the SDK also creates the application controller, which reads the facade's context,
     * so init(context) should run before the first getInstance.
     */
    public SolmeriaSDK() {
        this.appController = SCKApplicationController.getInstance();
    }

    /**
     * Configures the shared central manager for all known peripheral types. Connection is not
     * automatic, but authentication is once connected. Retry and RSSI threshold come from feature
     * flags read at the time of this call.
     */
    private void initBluetooth(@NonNull Context context) {

        PPLCentralManagerOptions options = new PPLCentralManagerOptionsBuilder()
                .setDeviceIdentifiers(SCKPeripheralType.allTypes())
                .setBtcodeRoot("4CE2F1")
                .setAutoAuthenticate(true)
                .setAutoConnect(false)
                .setShouldRetryConnection(true)
                .setShouldRetryAuthentication(true)
                .setShouldRetryCharacteristicWrite(true)
                .setShouldStopScanWhenSolmeria(true)
                .setMonitorLostPeripherals(true)
                .enableRetry(FeaturesManager.isRetryEnabled())
                .setRssiThreshold(FeaturesManager.getRssiThreshold())
                .build();
        PPLCentralManager centralManager = PPLCentralManager.getInstanceForApplication(context);

        if (!centralManager.setOptions(options)) LogHelperSdk.e(TAG, "Unable to initialize Bluetooth");
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static SolmeriaSDK getInstance() {
        // Lazy singleton; the public INSTANCE field is null until the first call.
        if (INSTANCE == null) {
            INSTANCE = new SolmeriaSDK();
        }

        return INSTANCE;
    }

    /**
     * Init.
     *
     * @param context the context
     */
    public static void init(@NonNull Context context) {

        // The facade receives the context before its account password is read for the secret
        // manager's master code.
        SCKFacade.getInstance().setContext(context);
        Prefs.getInstance().setContext(context);
        SecretManager.getInstance().setMasterCode(SCKFacade.getInstance().getAccountPassword());
        ServerDateManager.getInstance().setContext(context);
    }

    /**
     * Access control check with key.
     *
     * @param context                  the context
     * @param peripheral               the peripheral
     * @param now                      the now
     * @param accessControlCallback    the access control callback
     */
    public void accessControlCheckWithKey(@NonNull Context context,
                                          @NonNull Peripheral peripheral,
                                          @NonNull DateTime now,
                                          @Nullable AccessControlCallback accessControlCallback) {

        // A null activity is passed when the context is not an AppCompatActivity, for example an
        // application or service context.
        AppCompatActivity activity = context instanceof AppCompatActivity ? (AppCompatActivity) context : null;


        // This is the same usage that openPeripheral builds, but here it goes to
        // evaluatePeripheralUsage, which takes no Bluetooth callbacks, instead of
        // evaluateSolmeriaUsage.
        SCKPeripheralUsage usage = SCKPeripheralUsage.build(
                context,
                activity,
                SolmeriaCommand.SolmeriaCommandImpulse,
                SCKAccessLogType.Access,
                peripheral,
                true,
                false
        );

        peripheralUsageManager.evaluatePeripheralUsage(usage, new SCKPeripheralEvaluationCallback() {
            @Override
            public void callback(boolean result,
                                 Privilege privilege,
                                 SolmeriaActionError error,
                                 String pin) {
                // The privilege argument is dropped; callers see only result, error and pin.
                if (accessControlCallback != null) {
                    accessControlCallback.callback(result, error, pin);
                }
            }
        });

    }

    /**
     * Command peripheral.
     *
     * @param usage                    the usage
     * @param accessControlCallback    the access control callback
     * @param bluetoothResponseCallback the bluetooth response callback
     */
    public void commandPeripheral(@NonNull SCKPeripheralUsage usage,
                                  @Nullable AccessControlCallback accessControlCallback,
                                  @Nullable BluetoothResponseCallback bluetoothResponseCallback) {

        // The access callback relays the permission outcome and bluetoothResponseCallback relays
        // the first Bluetooth callback. Results from the third callback are ignored.
        peripheralUsageManager.evaluateSolmeriaUsage(
                usage,
                new SCKPeripheralEvaluationCallback() {
                    @Override
                    public void callback(boolean result,
                                         Privilege privilege,
                                         SolmeriaActionError error,
                                         String pin) {
                        if (accessControlCallback != null) {
                            accessControlCallback.callback(result, error, pin);
                        }
                    }
                },
                new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean result, BluetoothResponseException error) {
                        if (bluetoothResponseCallback != null) {
                            bluetoothResponseCallback.callback(result, error);
                        }
                    }
                },
                new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean result, BluetoothResponseException error) {

                    }
                }
        );
    }

    /**
     * Gets gson.
     *
     * @return the gson
     */
    @NonNull
    public Gson getGson() {
        return SCKFacade.gson;
    }

    /**
     * Gets peripheral with btcode.
     *
     * @param btcode the btcode
     * @return the peripheral with btcode
     */
    @Nullable
    public Peripheral getPeripheralWithBtcode(@NonNull String btcode) {
        return SCKFacade.getInstance().getPeripheralWithBtcode(btcode);
    }

    /**
     * Gets peripherals.
     *
     * @return the peripherals
     */
    @NonNull
    public List<Peripheral> getPeripherals() {
        return SCKFacade.getInstance().getPeripherals();
    }

    /**
     * Gets peripherals callback.
     *
     * @param context          the context
     * @param peripheralsCallback the peripherals callback
     */
    public void getPeripheralsCallback(@NonNull Context context, @Nullable PeripheralsCallback peripheralsCallback) {
        GetDataManager.getInstance()
                .getDataCallback(context, true, new IApplicationControllerListener() {
                    @Override
                    public void gotData(boolean started, boolean success, ResponseObject response) {
                        // Peripherals are read from the facade after the fetch whatever its
                        // outcome, so after a failed fetch the caller gets the list the facade
                        // already held.
                        List<Peripheral> peripherals = SCKFacade.getInstance().getPeripherals();
                        if (peripheralsCallback != null) {
                            // The first argument passed is the success flag, so false here signals
                            // a failed or rejected fetch.
                            peripheralsCallback.callback(success, peripherals, response);
                        }
                    }
                });
    }

    /**
     * Initialize without user.
     */
    public void initializeWithoutUser() {
        // Clears facade state so the SDK runs with no logged-in user.
        SCKFacade.getInstance().clear();
    }

    /**
     * Login with user name password.
     *
     * @param username      the username
     * @param password      the password
     * @param loginCallback the login callback
     */
    public void loginWithUserNamePassword(String username, String password, final LoginCallback loginCallback) {
        AuthToken.getAuthTokenCallback(username, password, new ResponseCallback() {
            @Override
            public void requestCallback(boolean result, Object response) {
                // The response is cast to AuthToken unchecked, so any other type throws
                // ClassCastException here.
                handleAuthToken(result, (AuthToken) response);
            }

            public void handleAuthToken(boolean result, AuthToken response) {
                // On failure the user field keeps its previous value, and that value is still
                // passed to loginCallback.
                if (result) {
                    user = SCKFacade.getInstance().getUser();
                }

                if (loginCallback != null) {
                    loginCallback.callback(result, user, response);
                }
            }

        });
    }

    /**
     * Open peripheral.
     *
     * @param context                  the context
     * @param peripheral                  the peripherals
     * @param accessControlCallback    the access control callback
     * @param bluetoothResponseCallback the bluetooth response callback
     */
    public void openPeripheral(@NonNull Context context,
                               @NonNull Peripheral peripheral,
                               @Nullable AccessControlCallback accessControlCallback,
                               @Nullable BluetoothResponseCallback bluetoothResponseCallback) {

        AppCompatActivity activity = context instanceof AppCompatActivity ? (AppCompatActivity) context : null;

        SCKPeripheralUsage usage = SCKPeripheralUsage.build(
                context,
                activity,
                SolmeriaCommand.SolmeriaCommandImpulse,
                SCKAccessLogType.Access,
                peripheral,
                true,
                false
        );

        commandPeripheral(usage, accessControlCallback, bluetoothResponseCallback);
    }

    /**
     * Provide api key.
     *
     * @param context   the context
     * @param apiKey    the api key
     * @param apiSecret the api secret
     */
    public void provideAPIKey(@NonNull Context context,
                              @NonNull String apiKey,
                              @NonNull String apiSecret) {

        // Fetches server time asynchronously. When it returns, with or without a fault, a
        // peripheral-updated broadcast goes out on the facade's context, which init must have set.
        ServerDateManager.getInstance().getNow(new ServerDateManager.IServerDateListener() {
            @Override
            public void gotServerDate(boolean fault, Date response) {
                final Intent intent = new Intent("kFacadePeripheralUpdatedNotification");
                SCKFacade.getInstance().getContext().sendBroadcast(intent);
            }
        });

        // Bluetooth checks and setup run immediately, not after the server date arrives.
        BleUtils.checkBleSupported(context);

        initBluetooth(context);
        // The SDK turns usage alerts off; callers get outcomes through the callbacks instead.
        peripheralUsageManager.setEnableAlerts(false);
    }

    /**
     * Sets app in background.
     *
     * @param isAppInBackground the is app in background
     */
    public void setAppInBackground(boolean isAppInBackground) {
        PeripheralUsageManager.getInstance().setAppInBackground(isAppInBackground);
    }

    /**
     * Sets peripherals.
     *
     * @param context          the context
     * @param peripherals the peripherals
     */
    public void setPeripherals(@NonNull Context context, @NonNull Peripherals peripherals) {

        // The facade's list is replaced first. Then every stored secret is removed and rebuilt
        // from the new list, so peripherals absent from it lose their secret.
        SCKFacade.getInstance().overridePeripherals(peripherals);

        if (peripherals != null) {

            SecretManager secretManager = SecretManager.getInstance();
            secretManager.removeAllSecrets(context);

            for (Peripheral peripheral : peripherals.list) {
                secretManager.setSecretForBtcode(context, peripheral.btcode, peripheral.secret_code);
            }

        }

    }

    /**
     * The interface Access control callback.
     */
    public interface AccessControlCallback {
        /**
         * Callback.
         *
         * @param result the result
         * @param error  the error
         * @param pin    the pin
         */
        void callback(boolean result, SolmeriaActionError error, String pin);
    }

    /**
     * The interface Login callback.
     */
    public interface LoginCallback {
        /**
         * Callback.
         *
         * @param result   the result
         * @param user     the user
         * @param response the response
         */
        void callback(boolean result, User user, ResponseObject response);
    }

    /**
     * The interface Peripherals callback.
     */
    public interface PeripheralsCallback {
        /**
         * Callback.
         *
         * @param result   the result
         * @param peripherals the peripherals
         * @param response    the response
         */
        void callback(boolean result, List<Peripheral> peripherals, ResponseObject response);
    }
}
