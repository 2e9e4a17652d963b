/*
 * Drives the installation of a nearby ENTR lock, from scan to connection, server registration,
 * account check, installer privilege, code backup and status update. A scan either picks the owned
 * lock or shows pairing instructions. The connection yields the lock id, which is used to fetch
 * the matching peripheral from the server, or to create it when the lookup fails with error_code
 * 19. Each later step starts the next one from its callback: runInstallAction,
 * registerOrLoginIfNeeded, createInstallerPrivilegeIfNeeded, backupPasswordAndOSDB,
 * checkPeripheralStatus and finishEntrInstallation. They share the peripheral, lockId and
 * progressDialog fields. Most failures dismiss the dialog and show an alert.
 */
package com.solmeria.solmeria.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Request;
import com.melvelia.multilocksdk.objects.Lock;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.PeripheralStatus;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.CodeBackup;
import com.solmeria.solmeria.facade.models.ENTRPostResponseObject;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.fragments.RegisterFragment;
import com.solmeria.solmeria.fragments.entr.ENTRInstallationScanFragment;
import com.solmeria.solmeria.fragments.entr.ENTRPairingInstructionsFragment;
import com.solmeria.solmeria.fragments.entr.ENTRPasswordFragment;
import com.solmeria.solmeria.managers.AndroidPermissionsManager;
import com.solmeria.solmeria.managers.entr.ENTRController;
import com.solmeria.solmeria.managers.entr.ENTRScanCallback;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ENTRInstallationActivity extends BaseRegisterActivity {
    /**
     * Shared controller singleton, set in the constructor. Scanning, connecting, the install
     * action, password and OSDB saving, and the install lock name all go through it.
     */
    public ENTRController entrController;
    /**
     * Id of the connected lock, set on the UI thread in handleLockConnection. It is later used as
     * the btcode when the peripheral and the installer privilege are created on the server.
     */
    String lockId;
    /**
     * Built on the first startInstallation call and reused by later calls, so a restart scans with
     * the same callback object.
     */
    private ENTRScanCallback scanCallback;

    /**
     * Attached to alerts that end the flow: dismissing them returns RESULT_CANCELED to the caller
     * and closes the activity.
     */
    View.OnClickListener cancelClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Needs peripheral to be set already. On success the chain continues with the account check.
     * On failure only the generic connection error is shown; error and sdkError are not inspected.
     */
    private void runInstallAction() {
        LogHelperApp.i(logTag+" #ENTRProcedure","ENTR server installation completed on server. setting ENTR owner now");
        entrController.installActionCallback(ENTRInstallationActivity.this, peripheral, new ENTRController.ENTROperationCallback() {
            @Override
            public void callback(boolean success, ENTRController.ENTRActionError error, com.melvelia.multilocksdk.objects.Error sdkError) {
                if (success) {
                    registerOrLoginIfNeeded();
                } else {
                    AlertUtils.dismissDialog(progressDialog);
                    ENTRInstallationActivity.this.showErrorAlert(ENTRInstallationActivity.this.getString(R.string.entr_connection_error));
                }
            }
        });
    }

    /**
     * Base log tag; the installation steps append " ENTRProcedure" or " #ENTRProcedure" to it.
     */
    private String logTag=ENTRInstallationActivity.class.getSimpleName();

    /**
     * The body is posted with runOnUiThread because every branch dismisses the dialog, shows
     * alerts or starts server calls whose callbacks show alerts.
     */
    private void handleLockConnection(final Lock connectedLock) {
        LogHelperApp.i(logTag+" #ENTRProcedure","onEntrLockConnection");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lockId = connectedLock.getId();
                LogHelperApp.d(logTag, "lock unique id: " + lockId);
                // A null or empty id stops the flow here, and the alert's listener cancels the
                // activity.
                if (lockId == null || lockId.length() == 0) {
                    LogHelperApp.e(logTag, "FATAL ERROR: lockUniqueId");
                    AlertUtils.dismissDialog(progressDialog);
                    AlertUtils.sendAlert("ENTR", getString(R.string.entr_connection_error)+"\nreason: connectedLock.getId() returned null result", ENTRInstallationActivity.this,cancelClickListener);
                } else {
                    facade.getPeripheralCallback(lockId, new ResponseCallback<Peripheral>() {
                        @Override
                        public void requestCallback(boolean success, Peripheral peripheral) {
                            if (success) {
                                ENTRInstallationActivity.this.peripheral = peripheral;
                                // Only peripherals that are uninstalled or still installing go on.
                                // For example, an installed peripheral shows its btcode followed
                                // by the already-installed text and cancels when the alert is
                                // dismissed.
                                if (peripheral.status != PeripheralStatus.PeripheralStatusUninstalled.getValue() && peripheral.status != PeripheralStatus.PeripheralStatusInstalling.getValue()) {
                                    AlertUtils.dismissDialog(progressDialog);
                                    AlertUtils.sendAlert("ENTR", peripheral.btcode + " " + getString(R.string.already_installed), ENTRInstallationActivity.this,cancelClickListener);
                                    return;
                                }
                                runInstallAction();
                            } else {
                                // Only a failed lookup with error_code 19 registers the lock
                                // through POST /peripherals, with type and version code "entr" and
                                // the lock id as btcode. Any other failure shows the server
                                // response instead.
                                if (peripheral.error_code != null && peripheral.error_code == 19){
                                    HashMap<String, String> params=new HashMap<>();
                                    params.put("peripheral_type_code","entr");
                                    params.put("peripheral_version_code","entr");
                                    params.put("btcode",lockId);
                                    facade.gsonCallback("/peripherals", Request.Method.POST, params, ENTRPostResponseObject.class, new ResponseCallback<ENTRPostResponseObject>() {
                                        @Override
                                        public void requestCallback(boolean success, ENTRPostResponseObject response) {
                                            if (success) {
                                                ENTRInstallationActivity.this.peripheral = response.peripheral;
                                                // A successful POST whose response has no peripheral
                                                // is still treated as a server error, because the
                                                // later steps read fields of peripheral.
                                                if (ENTRInstallationActivity.this.peripheral==null) {
                                                    AlertUtils.sendAlert(getString(R.string.title_installation),"Server Error",ENTRInstallationActivity.this,cancelClickListener);
                                                    AlertUtils.dismissDialog(progressDialog);
                                                }else {
                                                    runInstallAction();
                                                }
                                            } else {
                                                AlertUtils.dismissDialog(progressDialog);
                                                AlertUtils.sendAlert(getString(R.string.title_installation),"Server Error",ENTRInstallationActivity.this,cancelClickListener);
                                            }
                                        }
                                    });
                                }else {
                                    AlertUtils.dismissDialog(progressDialog);
                                    AlertUtils.sendServerResponseAlert(peripheral, "ENTR", ENTRInstallationActivity.this);
                                }
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * A null or empty message falls back to "ENTR Error", so the alert never has an empty body.
     */
    private void showErrorAlert(String message) {
        AlertUtils.sendAlert("ENTR", message == null || message.isEmpty() ? "ENTR Error" : message, ENTRInstallationActivity.this, cancelClickListener);
    }

    /**
     * Dismissed through AlertUtils.dismissDialog at each point where the chain stops or finishes.
     */
    private CustomProgressDialog progressDialog=null;

    /**
     * Server record of the lock being installed. It is replaced by the lookup result, by the POST
     * response, and by the cached copy after privilege creation. checkPeripheralStatus also
     * changes its status in place.
     */
    private Peripheral peripheral=null;

    /**
     * Singleton used for every server request and cache update in this activity.
     */
    private SCKFacade facade =SCKFacade.getInstance();

    /**
     * Needs a privilege for the backup; without one, it logs, shows a cancelling alert and returns
     * before any backup or status step. PUK and PIN are added only when non-empty, so the list
     * sent may be empty.
     */
    public void backupPasswordAndOSDB() {
        String btcode = peripheral.btcode;
        Privilege privilege = CodeBackup.queryPrivilegeForBackup(peripheral);
        if (privilege==null) {
            LogHelperApp.e(logTag +" ENTRProcedure","ERROR while querying for privilege for server backup");
            AlertUtils.dismissDialog(progressDialog);
            AlertUtils.sendAlert(getString(R.string.title_installation),"Server Error",ENTRInstallationActivity.this,cancelClickListener);
            return;
        }
        ArrayList<CodeBackup> backups = new ArrayList<CodeBackup>();
        // The controller's password and OSDB are each saved with the flag false before the
        // matching PUK and PIN lookups; the backups sent hold only the AES PUK and PIN values read
        // from PinManager.
        entrController.savePassword(entrController.entrPassword, false);
        String puk = PinManager.getInstance().PUKForBtcode(btcode, PinManager.CipherType.CipherTypeAES);
        if (!TextUtils.isEmpty(puk)) {
            backups.add(CodeBackup.createPeripheralPUKCodeBackup(privilege.id, btcode, puk));
        }
        entrController.saveOSDB(entrController.entrOSDB, false);
        String pin = PinManager.getInstance().PINForBtcode(btcode, privilege.id, PinManager.CipherType.CipherTypeAES);
        if (!TextUtils.isEmpty(pin)) {
            backups.add(CodeBackup.createPeripheralPinCodeBackup(privilege.id, btcode, pin));
        }

        // The backup outcome is only logged or alerted. checkPeripheralStatus runs in both cases,
        // so a failed backup does not stop the installation.
        CodeBackup.backupCodesCallback(backups, new ResponseCallback<ResponseObject>() {
            @Override
            public void requestCallback(boolean success, ResponseObject response) {
                if (success) {
                    LogHelperApp.d(logTag +" ENTRProcedure", "saved ENTR password and OSDB on server");
                } else {
                    LogHelperApp.e(logTag +" ENTRProcedure", "ERROR while saving ENTR password and OSDB on server: " + response);
                    AlertUtils.sendServerResponseAlert(response, getString(R.string.alert_server_error_generic_error), ENTRInstallationActivity.this);
                }
                checkPeripheralStatus();
            }
        });
    }

    /**
     * If the peripheral is already installing, the server update is skipped and the flow finishes
     * at once. Otherwise a minimal update is sent with id, btcode, installing status and, when
     * set, the controller's install lock name as hex_code.
     */
    public void checkPeripheralStatus(){
        if (peripheral.status == PeripheralStatus.PeripheralStatusInstalling.getValue()) {
            finishEntrInstallation();
        } else {
            Peripheral statusUpdate=new Peripheral(peripheral.id);
            statusUpdate.btcode =peripheral.btcode;
            // The local peripheral is marked installing before the request, so it keeps that
            // status even if the update fails.
            statusUpdate.status =peripheral.status = PeripheralStatus.PeripheralStatusInstalling.getValue();
            if (entrController.installLockName!=null) {
                statusUpdate.hex_code=entrController.installLockName;
            }
            facade.updatePeripheralCallback(statusUpdate, new ResponseCallback<Peripheral>() {
                @Override
                public void requestCallback(boolean success, Peripheral response) {
                    AlertUtils.dismissDialog(progressDialog);
                    if (success) {
                        ENTRInstallationActivity.this.finishEntrInstallation();
                    } else {
                        AlertUtils.sendServerResponseAlert(response, "ENTR", ENTRInstallationActivity.this);
                    }
                }
            });
        }
    }

    public void createInstallerPrivilegeIfNeeded(){
        // The TestPeripheral right is taken as proof that an installer privilege already exists,
        // and the flow goes straight to the backup step.
        if (peripheral.can(PrivilegeAction.TestPeripheral).can) {
            LogHelperApp.d(logTag +" ENTRProcedure", "found installer privilege already exist");
            backupPasswordAndOSDB();
        } else {
            LogHelperApp.d(logTag +" ENTRProcedure", "creating installer privilege ...");
            HashMap<String, String> params = new HashMap<>();
            User me = facade.getUser();
            // A missing user or missing name fields are sent as empty strings rather than skipping
            // the request.
            params.put("user_name", me!=null && me.name != null ? me.name : "");
            params.put("user_surname", me!=null && me.surname != null ? me.surname : "");
            params.put("btcode", lockId);
            params.put("group_tag", "installer");
            params.put("user_id", me != null ? me.id : "");
            facade.gsonCallback("/privileges", Request.Method.POST, params, Privilege.class, new ResponseCallback<Privilege>() {

                @Override
                public void requestCallback(boolean success, Privilege response) {
                    if (success) {
                        // The privilege cache is updated before the peripheral is reloaded by
                        // btcode. If the cache then has no peripheral, the flow stops with an
                        // alert.
                        facade.updatePrivilegeCache(response, true);
                        peripheral = facade.getPeripheralWithBtcode(peripheral.btcode);
                        if (peripheral==null) {
                            AlertUtils.sendAlert(getString(R.string.title_installation),"Error after the creation of Installer key: null Peripheral",ENTRInstallationActivity.this,cancelClickListener);
                            AlertUtils.dismissDialog(progressDialog);
                            return;
                        }
                        LogHelperApp.d(logTag +" ENTRProcedure", "installer privilege created");
                        backupPasswordAndOSDB();
                    } else {
                        AlertUtils.dismissDialog(progressDialog);
                        LogHelperApp.e(logTag + " ENTRProcedure", "ERROR while creating installer privilege: " + response);
                        AlertUtils.sendServerResponseAlert(response, "ENTR", ENTRInstallationActivity.this);
                    }
                }
            });
        }
    }

    /**
     * Stores the peripheral in the cache with the flag true. It then returns RESULT_OK with
     * EXTRA_BTCODE and the isInstaller and isENTR flags, which InstallationCategoriesActivity
     * reads for the ENTRInstallation request.
     */
    public void finishEntrInstallation() {
        facade.updatePeripheralCache(peripheral, true);
        AlertUtils.dismissDialog(progressDialog);
        Intent resultCodeIntent = new Intent();
        resultCodeIntent.putExtra("EXTRA_BTCODE", peripheral.btcode);
        resultCodeIntent.putExtra("isInstaller",true);
        resultCodeIntent.putExtra("isENTR",true);
        setResult(RESULT_OK, resultCodeIntent);
        finish();
    }

    public ENTRInstallationActivity() {
        // The controller is fetched at construction, so it is ready before onCreate starts the
        // scan.
        this.entrController = ENTRController.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class runs with the content view
        // already in place.
        setContentView(R.layout.activity_entr);
        super.onCreate(savedInstanceState);

        this.setActionbar("ENTR" ,R.drawable.back_arrow_black, -1);

        // The scan fragment is placed under the pairing-instructions fragment's class name, the
        // same tag used when the instructions replace it.
        replaceFragment(R.id.entr_installation_frame, ENTRInstallationScanFragment.newInstance(),ENTRPairingInstructionsFragment.class.getName(), false, false);
        // Any scan already running in the SDK scanner manager is stopped before the controller
        // starts its own.
        SCKBluetoothScannerManager.getInstance().stopScan();
        startInstallation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location permission is checked on every resume, because Bluetooth LE scanning on Android
        // depends on it.
        AndroidPermissionsManager.checkLocationPermissions(this,null);
    }

    /**
     * Without an account, the dialog is dismissed and the registration form is shown. The rest of
     * the chain is deferred to the logged-in callback. Both paths cache the peripheral with the
     * flag false before the privilege step.
     */
    public void registerOrLoginIfNeeded() {
        if (!this.facade.hasAccount()) {
            AlertUtils.dismissDialog(progressDialog);
            LogHelperApp.d(logTag +" ENTRProcedure", "presenting registration form");
            RegisterFragment registerFragment = RegisterFragment.newInstance(true);
            setOnUserLoggedCallback(new BaseRegisterActivity.OnUserLoggedCallback() {
                @Override
                public void callback() {
                    facade.updatePeripheralCache(peripheral, false);
                    createInstallerPrivilegeIfNeeded();
                }
            });
            replaceFragment(registerFragment);
        } else {
            facade.updatePeripheralCache(peripheral, false);
            createInstallerPrivilegeIfNeeded();
        }
    }

    /**
     * Goes back to the scan fragment and scans again, reusing the existing scan callback.
     */
    public void restartInstallation(){
        replaceFragment(R.id.entr_installation_frame, ENTRInstallationScanFragment.newInstance(),ENTRPairingInstructionsFragment.class.getName(), false, false);
        startInstallation();
    }

    public void startInstallation() {
        // Controller callbacks and cached locks are cleared so that results from an earlier scan
        // do not carry into this one.
        entrController.resetCallbacks();
        entrController.removeCachedLocks();
        if (scanCallback == null) {
            scanCallback = new ENTRScanCallback(2) {
                @Override
                public void devicesFound(Lock ownedLock, List<Lock> pairinglocks, List<Lock> allDevices) {

                    // Scan results that arrive after the activity started finishing are dropped,
                    // so no fragment is replaced on a closing activity.
                    if (isFinishing()){
                        return;
                    }

                    if (ownedLock==null) {
                        ENTRPairingInstructionsFragment fragment=ENTRPairingInstructionsFragment.newInstance();
                        // With no owned lock, more than one nearby device gives
                        // MultipleNearbyDevices. For example, 3 devices gives that error, while 0
                        // or 1 gives NoDevicesFound.
                        ENTRController.ENTRActionError error= allDevices.size()>1 ? ENTRController.ENTRActionError.MultipleNearbyDevices : ENTRController.ENTRActionError.NoDevicesFound;
                        fragment.setErrorToHandle(error);
                        replaceFragment(R.id.entr_installation_frame, fragment, ENTRPairingInstructionsFragment.class.getName(), false, false);
                    } else {
                        entrController.connectCallback(ENTRInstallationActivity.this, ownedLock, new ENTRController.ConnectedToLockCallback() {
                            @Override
                            public void connectedToLock(boolean success, Lock connectedLock, ENTRController.ENTRActionError error, com.melvelia.multilocksdk.objects.Error sdkError) {
                                if (success) {
                                    ENTRInstallationActivity.this.handleLockConnection(connectedLock);
                                } else {
                                    // An AdminPasswordRequired error opens the password screen.
                                    // Every other error shows the pairing instructions with both
                                    // the controller error and the SDK error.
                                    switch (error){
                                        case AdminPasswordRequired:
                                            replaceFragment(R.id.entr_installation_frame, ENTRPasswordFragment.newInstance(),ENTRPasswordFragment.class.getName(), false, false);
                                            break;
                                        default:
                                            ENTRPairingInstructionsFragment fragment=ENTRPairingInstructionsFragment.newInstance();
                                            fragment.setErrorToHandle(error);
                                            fragment.SDKError=sdkError;
                                            replaceFragment(R.id.entr_installation_frame, fragment,ENTRPairingInstructionsFragment.class.getName(), false, false);
                                            break;
                                    }
                                }
                            }
                        });
                    }

                }
            };
        }
        entrController.scanCallback(ENTRInstallationActivity.this, this.scanCallback);
    }

}
