/*
 * Runs a six-step quick installation of a peripheral and reports the outcome through one
 * SCKPeripheralInstallationCallback. performQuickInstall first waits for a location fix from an
 * SCKLocationManager, then chains server calls in nested callbacks: it activates the peripheral
 * and stores its secret, marks it installed with the fix's coordinates and a name, grants the
 * current user administrator and then owner privileges, fetches the refreshed peripheral, and
 * finally posts an installation record. Each step starts only when the previous one reports
 * success, and the first failure ends the chain with success false. State lives in a lazily
 * created singleton, so installPeripheral, callback and location are shared between calls and
 * overwritten by each new install.
 */
package com.solmeria.sclaksdk.managers;

import android.app.Activity;
import android.location.Location;
import android.support.annotation.NonNull;

import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PeripheralStatus;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.InstallationPost;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralActivationResponse;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

import java.util.ArrayList;

public class SCKPeripheralInstallationManager {

    private static final String logTag = SCKPeripheralInstallationManager.class.getSimpleName();

    private static SCKPeripheralInstallationManager instance;

    /**
     * The peripheral being installed. It is replaced by the server's copy after activation and
     * again after the final fetch, and it is the object sent to the callback on success.
     */
    private Peripheral installPeripheral;
    /**
     * Only read and written through its accessors here; performQuickInstall leaves it unchanged.
     */
    private boolean quickInstalling;
    private SCKPeripheralInstallationCallback callback;
    private SCKLocationManager locationManager;
    /**
     * First fix received for the current install; null until it arrives and reset to null by each
     * performQuickInstall.
     */
    private Location location;

    public interface SCKPeripheralInstallationCallback {

        void onInstallationCompleted(boolean success, ResponseObject responseObject);

    }


    private SCKPeripheralInstallationManager() {

    }

    /**
     * Final step: builds an installation record from the signed-in user's id, primary email and
     * phone, plus a one-element btcodes list holding the installed peripheral's btcode, and posts
     * it. Only the success flag comes from the post; the result handed to the callback is
     * installPeripheral, the model refreshed in step six, not the post's response.
     */
    private void postInstallation() {
        LogHelperSdk.d(logTag, "Start postInstallation...");
        SCKFacade facade = SCKFacade.getInstance();
        InstallationPost installationPost = new InstallationPost();
        installationPost.installer_id = facade.getUser().id;
        installationPost.admin_email = facade.getUser().getPrimaryEmail();
        installationPost.admin_phone = facade.getUser().phone_number;
        installationPost.btcodes = new ArrayList<>();
        installationPost.btcodes.add(installPeripheral.btcode);
        InstallationPost.postInstallationCallback(installationPost, new ResponseCallback<ResponseObject>() {
            @Override
            public void requestCallback(boolean success, ResponseObject result) {
                callback.onInstallationCompleted(success, installPeripheral);
            }
        });
    }

    /**
     * Creates the shared instance on first call, without locking; every later call returns the
     * same object.
     */
    public static SCKPeripheralInstallationManager getInstance() {
        if(instance == null) {
            instance = new SCKPeripheralInstallationManager();
        }
        return instance;
    }

    public Peripheral getInstallPeripheral() {
        return installPeripheral;
    }

    public boolean isQuickInstalling() {
        return quickInstalling;
    }

    /**
     * Assumes a signed-in user in SCKFacade, since later steps read the user's id, name, email and
     * phone. The method returns at once, and completion is reported only through installCallback
     * from within the server callbacks.
     */
    public void performQuickInstall(@NonNull Peripheral adv,
                                    @NonNull final String activationCode,
                                    @NonNull final Activity activity,
                                    @NonNull final SCKPeripheralInstallationCallback installCallback) {

        installPeripheral = adv;
        this.callback = installCallback;
        // Cleared so the guard in onLocationChanged accepts the first fix of this install rather
        // than treating an earlier call's fix as already received.
        location = null;

        // Captured from the peripheral as passed in, before activation replaces installPeripheral;
        // the privileges and the final fetch use these values.
        final int peripheralId = installPeripheral.id;
        final String btcode = installPeripheral.btcode;
        final SCKFacade facade = SCKFacade.getInstance();

        LogHelperSdk.i(logTag, "1/6. get GPS location");
        locationManager = new SCKLocationManager(activity, new SCKLocationManager.SCKLocationListener() {

            // Stops the location manager before anything else, which unregisters updates and ends
            // its thread so later fixes do not start a second activation. The guard below also
            // ignores any call once location is already set.
            @Override
            public void onLocationChanged(Location previousLocation, Location newLocation) {
                // only the first location is used
                locationManager.stop();
                if(location != null) {
                    return;
                }
                location = newLocation;

                // 2. Activate the peripheral
                LogHelperSdk.i(logTag, "2/6. activate peripheral");
                facade.activatePeripheralCallback(btcode, activationCode, new ResponseCallback<PeripheralActivationResponse>() {
                    @Override
                    public void requestCallback(boolean success, final PeripheralActivationResponse activationResponse) {
                        if(success) {
                            // Replaces the caller's model with the activated one, and its secret
                            // code is stored locally against the btcode before any further server
                            // call.
                            installPeripheral = activationResponse.getPeripheral();
                            SecretManager.getInstance().setSecretForBtcode(activity,
                                    btcode, installPeripheral.getSecretCode());
                            // 3. update peripheral name & status
                            LogHelperSdk.i(logTag, "3/6. Update peripheral status and properties");
                            // A fresh model carrying only the fields to change, so the rest of the
                            // full peripheral is not sent with the update.
                            Peripheral updatePeripheral = new Peripheral();
                            updatePeripheral.id = installPeripheral.id;
                            updatePeripheral.btcode = installPeripheral.btcode;
                            updatePeripheral.status = PeripheralStatus.PeripheralStatusInstalled.getValue();
                            updatePeripheral.latitude = location.getLatitude();
                            updatePeripheral.longitude = location.getLongitude();
                            // Names the peripheral after its type's name.
                            updatePeripheral.name = installPeripheral.peripheral_type.name;
                            facade.updatePeripheralCallback(updatePeripheral, true, new ResponseCallback<Peripheral>() {
                                @Override
                                public void requestCallback(boolean success, Peripheral result) {
                                    if (success) {
                                        // 4. create an admin privilege
                                        // to this peripheral for self
                                        LogHelperSdk.i(logTag, "4/6. create admin privilege for self");
                                        // The administrator and owner privileges differ only in
                                        // group_tag. Both carry the user's name and surname and
                                        // target the peripheral through its "id" field, using the
                                        // id captured before activation.
                                        Privilege adminPrivilege = new Privilege();
                                        adminPrivilege.user_name = facade.getUser().name;
                                        adminPrivilege.user_surname = facade.getUser().surname;
                                        adminPrivilege.target_field = "id";
                                        adminPrivilege.target_value = String.valueOf(peripheralId);
                                        adminPrivilege.group_tag = GroupTags.Administrator.getValue();
                                        adminPrivilege.user_id = "0";
                                        Privilege.createPrivilegeCallback(activity, adminPrivilege, new ResponseCallback<Privilege>() {
                                            @Override
                                            public void requestCallback(boolean success, Privilege result) {
                                                if (success) {
                                                    // 5. create an owner privilege
                                                    // to this peripheral for self
                                                    LogHelperSdk.i(logTag, "5/6. create owner privilege for self");
                                                    // Created only after the administrator privilege
                                                    // succeeds, so a failure here leaves the
                                                    // administrator privilege already in place on the
                                                    // server.
                                                    Privilege ownerPrivilege = new Privilege();
                                                    ownerPrivilege.user_name = facade.getUser().name;
                                                    ownerPrivilege.user_surname = facade.getUser().surname;
                                                    ownerPrivilege.target_field = "id";
                                                    ownerPrivilege.target_value = String.valueOf(peripheralId);
                                                    ownerPrivilege.group_tag = GroupTags.Owner.getValue();
                                                    ownerPrivilege.user_id = "0";
                                                    Privilege.createPrivilegeCallback(activity, ownerPrivilege, new ResponseCallback<Privilege>() {
                                                        @Override
                                                        public void requestCallback(boolean success, Privilege result) {
                                                            if (success) {
                                                                // 6. get updated peripheral model from server
                                                                LogHelperSdk.i(logTag, "6/6. get updated peripheral model from server");
                                                                // Reloads the peripheral by btcode so
                                                                // postInstallation and the callback see the model as
                                                                // the server holds it after the update and both
                                                                // privileges.
                                                                facade.getPeripheralCallback(btcode, true, new ResponseCallback<Peripheral>() {
                                                                    @Override
                                                                    public void requestCallback(boolean success, Peripheral result) {
                                                                        if (success) {
                                                                            installPeripheral = result;
                                                                            // post installation to the server
                                                                            postInstallation();
                                                                        } else {
                                                                            // Each failure path passes the failed step's own
                                                                            // result object, so its type depends on which step
                                                                            // failed: a Peripheral here, and a Privilege or
                                                                            // PeripheralActivationResponse in the branches
                                                                            // above.
                                                                            installCallback.onInstallationCompleted(false, result);
                                                                        }
                                                                    }
                                                                });
                                                            } else {
                                                                installCallback.onInstallationCompleted(false, result);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    installCallback.onInstallationCompleted(false, result);
                                                }
                                            }
                                        });
                                    } else {
                                        installCallback.onInstallationCompleted(false, result);
                                    }
                                }
                            });
                        } else {
                            installCallback.onInstallationCompleted(false, activationResponse);
                        }
                    }
                });
            }

            // Left empty; stopping, including the stop issued from onLocationChanged, needs no
            // action here.
            @Override
            public void onStopped(boolean success, String errorMessage, Location lastLocation) {

            }

            @Override
            public void onGpsStatusChanged(boolean enabled) {

            }

            @Override
            public void onNetworkStatusChanged(boolean enabled) {

            }
        });

        // 1. Get location
        locationManager.start();

    }

    public void setInstallPeripheral(Peripheral installPeripheral) {
        this.installPeripheral = installPeripheral;
    }

    public void setQuickInstalling(boolean quickInstalling) {
        this.quickInstalling = quickInstalling;
    }
}
