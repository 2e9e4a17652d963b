/*
 * Hosts the lock installation flow as a single fragment container. onCreate picks the first screen
 * from intent flags (add-lock launch, ENTR device, verified activation code) and from the
 * peripheral SCKFacade returns for the btCode extra. Back navigation finishes the activity once
 * only the first installer screen remains. Each resume checks location permission and then offers
 * to turn GPS on. Activity results are routed by request code to a relaunched installer, the main
 * screen, the peripherals list, the current PrivilegeDetailFragment or the overpanel callback, and
 * map touches are relayed to any OnMapDragListener that is set.
 */
package com.solmeria.solmeria.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.maps.model.LatLng;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.SCKApplication;
import com.solmeria.solmeria.callbacks.OnPermissionGrantedCallback;
import com.solmeria.solmeria.enums.PeripheralStatus;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.fragments.PeripheralsListFragment;
import com.solmeria.solmeria.fragments.StartInstallFragment;
import com.solmeria.solmeria.fragments.installer.InstallerStepsFragment;
import com.solmeria.solmeria.fragments.privileges.PrivilegeDetailFragment;
import com.solmeria.solmeria.managers.AndroidPermissionsManager;
import com.solmeria.solmeria.managers.OverpanelManager;
import com.solmeria.solmeria.managers.PINInstallationManager;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SmsSendObserver;
import com.solmeria.solmeria.view.SCKMapFrameLayout;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class InstallerActivity extends BluetoothActivity implements SmsSendObserver.SmsSendListener, SCKMapFrameLayout.UpdateMapAfterUserInteraction {
    public static final String KEY_FROM_LOGIN              = "KEY_FROM_LOGIN";
    /**
     * Result extra read for the Installer request code: true opens MainActivity on the lock
     * detail, false shows the peripherals list.
     */
    public static final String KEY_INSTALL_COMPLETED       = "installDone";
    public static final String KEY_CODE_VERIFIED           = "codeVerified";
    public static final String PRESENTED_FROM_ADD_LOCK     = "PRESENTED_FROM_ADD_LOCK";
    public static final String KEY_IS_ENTR = "isENTR";
    private static final String logTag = InstallerActivity.class.getSimpleName();

    public PINInstallationManager PIM = PINInstallationManager.getInstance();
    public boolean fromLogin;
    public boolean isENTR;


    private String btCode;
    /**
     * Looked up once in onCreate by btCode and stays null when the facade holds no peripheral for
     * that code; setInfo then changes nothing.
     */
    public Peripheral peripheral;


    private OverpanelManager overpanelManager;

    /**
     * Copies the place details entered during installation onto the held peripheral and marks it
     * installed; nothing is sent anywhere here. With no peripheral it logs and returns, and marker
     * must be non-null because its coordinates are read directly.
     */
    public void setInfo(final String name, final String desc, final String address, LatLng marker, final String timeZone) {
        if (peripheral == null) {
            LogHelperApp.e(logTag,"peripheral null");
            return;
        }
        peripheral.name       = name;
        peripheral.desc       = desc;
        peripheral.address    = address;
        peripheral.latitude   = marker.latitude;
        peripheral.longitude  = marker.longitude;
        peripheral.time_zone  = timeZone;
        peripheral.status     = PeripheralStatus.PeripheralStatusInstalled.getValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_installer);
        super.onCreate(savedInstanceState);
        overpanelManager = new OverpanelManager(this);
        Intent intent = getIntent();
        // Both flags default to false, so a launch without them falls through to the else branches
        // below.
        final boolean presentedFromAddLock = intent.getBooleanExtra(PRESENTED_FROM_ADD_LOCK, false);
        boolean codeVerified = intent.getBooleanExtra(KEY_CODE_VERIFIED, false);

        if (presentedFromAddLock) {
            setActionbar("", R.drawable.left_arrow_black,-1);
        }

        btCode = intent.getStringExtra("EXTRA_BTCODE");
        peripheral = SCKFacade.getInstance().getPeripheralWithBtcode(btCode);
        // Either source is enough: the stored peripheral's own ENTR flag or the caller's
        // KEY_IS_ENTR extra.
        isENTR = (peripheral != null && peripheral.isENTR()) || intent.getBooleanExtra(KEY_IS_ENTR, false);
        fromLogin = intent.getBooleanExtra(KEY_FROM_LOGIN, false);
        LogHelperApp.i(logTag,"activation code is verified? " + codeVerified);
        // Registers the container that later fragment swaps target.
        setCurrFrameToReplace(R.id.installerLayout);
        boolean isFragmentInBackStack;

        // The add-lock flag is tested first and wins: a launch with both PRESENTED_FROM_ADD_LOCK
        // and KEY_CODE_VERIFIED true still shows StartInstallFragment.
        if (presentedFromAddLock) {
            isFragmentInBackStack = false;
            setCurrFragment(new StartInstallFragment());
            // In this branch the launch flags and btCode are passed on as fragment arguments, so
            // the fragment decides what follows.
            Bundle args = new Bundle();
            args.putBoolean(PRESENTED_FROM_ADD_LOCK, true);
            args.putBoolean(KEY_FROM_LOGIN, fromLogin);
            args.putBoolean(KEY_IS_ENTR, isENTR);
            args.putString("EXTRA_BTCODE", btCode);
            getCurrFragment().setArguments(args);
        }
        else {
            if (isENTR) {
                // The steps fragment goes on the back stack; onBackPressed treats a stack holding
                // only this entry as the first screen and finishes.
                isFragmentInBackStack = true;
                // This uses the btCode extra, so an ENTR launch also works for a peripheral the
                // facade does not hold yet.
                setCurrFragment(InstallerStepsFragment.newInstance(!fromLogin, btCode, true));
            }
            else if (codeVerified) {

                // A verified code with a null or empty btCode has no lock to install, so the user
                // picks one from the peripherals list instead.
                if (btCode != null && btCode.length() > 0) {
                    isFragmentInBackStack = true;
                    setCurrFragment(InstallerStepsFragment.newInstance(true, btCode, false));
                }
                else {
                    isFragmentInBackStack = false;
                    setCurrFragment(new PeripheralsListFragment());
                }
            }
            else {
                isFragmentInBackStack = false;
                // Neither flag set: the install's entry screen in its standalone mode.
                setCurrFragment(new StartInstallFragment());
            }
        }

        // The class name serves as the tag and is the same string onBackPressed compares with
        // InstallerStepsFragment.class.getName().
        String tag = getCurrFragment().getClass().getName();

        replaceFragment(R.id.installerLayout, getCurrFragment(), tag, isFragmentInBackStack,false);

    }

    /**
     * Acts only on API 23 and above. If the GPS provider is off it shows an OK/Cancel alert, and
     * OK opens the system location settings under the ActivateGPS request code; Cancel, or a
     * provider that is already on, leaves everything as it is.
     */
    private void checkGps(final BluetoothActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager manager = (LocationManager) activity.getSystemService( Context.LOCATION_SERVICE );
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                LogHelperApp.e(logTag, "No BT SAMPLES received and GPS IS NOT ENABLED");
                String title    = activity.getString(R.string.gps_title);
                String message  = activity.getString(R.string.gps_bluetooth_scan_explanation);
                AlertUtils.sendOkCancelAlert(title,message,activity,new AlertUtils.OnYesClickListener() {
                    @Override
                    public void onClick(boolean positive) {
                        if (positive) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivityForResult(intent, RequestCode.ActivateGPS.ordinal());
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Does not call super, so the system default never runs, and while canGoBack is false the key
     * is ignored. The current fragment is told first; then the activity either finishes or pops
     * one entry.
     */
    public void onBackPressed() {
        LogHelperApp.i(logTag,"onBackPressed");

        if (canGoBack) {
            if (getCurrFragment() != null) {
                getCurrFragment().onActivityBackPressedEvent();
            }

            // Finishes when the back stack is empty or holds only the InstallerStepsFragment
            // entry. With the steps fragment plus one pushed screen the count is 2, so only a pop
            // happens.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0 || (getSupportFragmentManager().getBackStackEntryCount() == 1 && getSupportFragmentManager().getBackStackEntryAt(0).getName().equals(InstallerStepsFragment.class.getName()))) {
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                // A null or empty btCode skips the facade call.
                if (btCode != null && !btCode.isEmpty()) {
                    SCKFacade.getInstance().getPeripheralCallback(btCode, null, null);
                }
            }
            else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelperApp.i(logTag,"onresume");
        // Runs on every resume, so coming back from location settings checks GPS again; checkGps
        // is called whatever isGranted holds.
        AndroidPermissionsManager.checkLocationPermissions(this, new OnPermissionGrantedCallback() {
            @Override
            public void onPermissionGranted(boolean isGranted) {
                checkGps(InstallerActivity.this);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogHelperApp.d(logTag, "*** onActivityResult, request code: " + requestCode + ", result code: " + resultCode);
        // The outer switch is on resultCode; only RESULT_OK and RESULT_CANCELED are handled, and
        // any other code is dropped. Request codes are compared with RequestCode ordinals, so
        // launches must use those same ordinals.
        switch(resultCode){
            case Activity.RESULT_OK:
                if (requestCode == RequestCode.LockCode.ordinal()) {
                    LogHelperApp.d(logTag, "Result OK, request code LOCK CODE");
                    // Example: a lock-code result with isInstaller true, an ENTR flag and a btCode
                    // starts a new InstallerActivity with KEY_CODE_VERIFIED true, which onCreate
                    // sends to the steps fragment; isInstaller false goes to the main screen and
                    // closes this one.
                    boolean isInstaller = data.getBooleanExtra("isInstaller", false);
                    if (isInstaller) {
                        Intent intent = new Intent(this, InstallerActivity.class);
                        intent.putExtra(KEY_CODE_VERIFIED, true);
                        intent.putExtra(KEY_IS_ENTR, data.getBooleanExtra(KEY_IS_ENTR, false));
                        intent.putExtra("EXTRA_BTCODE", data.getStringExtra("EXTRA_BTCODE"));
                        startActivityForResult(intent, RequestCode.Installer.ordinal());
                    }
                    else {
                        startMain();
                        finish();
                    }
                }
                else if (requestCode == (RequestCode.Installer.ordinal())) {
                    LogHelperApp.d(logTag, "Result OK, request code INSTALLER");

                    boolean installationCompleted = data.getBooleanExtra(KEY_INSTALL_COMPLETED, false);
                    // The list replaces the current screen without a back-stack entry.
                    if(!installationCompleted){
                        setCurrFragment(new PeripheralsListFragment());
                        replaceFragment(R.id.installerLayout,getCurrFragment(),PeripheralsListFragment.class.getName(),false,false);
                    }else{
                        //Installation completed
                        Intent intent = new Intent(this, MainActivity.class);
                        // MainActivity is asked to open the lock detail, and this activity
                        // finishes so back does not return to the installer.
                        intent.putExtra("gotoLockDetail", true);
                        startActivity(intent);
                        finish();

                    }
                }
                else if (requestCode == RequestCode.SmsSent.ordinal()) {
                    // Assumes the current fragment is a PrivilegeDetailFragment whenever an SMS or
                    // email result arrives; any other fragment throws ClassCastException.
                    // As on cancel, a send the observer already reported stands.
                    if (!smsSent) {
                        PrivilegeDetailFragment privilegeDetailFragment = ((PrivilegeDetailFragment) getCurrFragment());
                        privilegeDetailFragment.smsSendResult(false);
                    }
                }
                else if (requestCode == RequestCode.EmailPrivilegeSent.ordinal()) {
                    // The application-wide flag is cleared on both OK and cancel, and the email
                    // result is reported as false in both cases.
                    SCKApplication.skipBackgroundMode = false;
                    PrivilegeDetailFragment privilegeDetailFragment = ((PrivilegeDetailFragment) getCurrFragment());
                    privilegeDetailFragment.emailSendResult(false);
                }
                else {
                    // Request codes not matched above go to the callback from getOverPanelCallback
                    // when one is set; with none the result is dropped.
                    OverPanelActivity.OverPanelCallback callback = getOverPanelCallback();
                    if (callback != null) {
                        callback.callback(requestCode, resultCode, data);
                    }
                }
                break;
            case Activity.RESULT_CANCELED:
                if (requestCode == RequestCode.EmailPrivilegeSent.ordinal()) {
                    SCKApplication.skipBackgroundMode = false;
                    PrivilegeDetailFragment privilegeDetailFragment = ((PrivilegeDetailFragment) getCurrFragment());
                    privilegeDetailFragment.emailSendResult(false);
                }
                else if (requestCode == RequestCode.SmsSent.ordinal()) {
                    // A cancel after the observer already reported a send only logs, so the
                    // earlier true result is not replaced by false.
                    if (smsSent) {
                        LogHelperApp.d(logTag, "InstallerActivity CANCEL result for " + requestCode);
                    }
                    else {
                        PrivilegeDetailFragment privilegeDetailFragment = ((PrivilegeDetailFragment) getCurrFragment());
                        privilegeDetailFragment.smsSendResult(false);
                    }

                }
                break;
        }
    }

    /**
     * Written only by onSmsSendEvent and read in onActivityResult; it keeps the last value
     * reported and is not cleared between sends here.
     */
    private boolean smsSent = false;
    @Override
    public void onSmsSendEvent(boolean sent) {

        // Stored before the fragment is told, so a result that reaches onActivityResult later sees
        // it; the cast needs the current fragment to be a PrivilegeDetailFragment.
        smsSent = sent;
        PrivilegeDetailFragment privilegeDetailFragment = ((PrivilegeDetailFragment) getCurrFragment());
        privilegeDetailFragment.smsSendResult(sent);
    }


    /**
     * Implemented by whichever screen needs to know when the user starts and stops dragging the
     * map; touchDown and touchUp below call it.
     */
    public interface OnMapDragListener {
        void mapTouched();
        void mapReleased();
    }
    /**
     * Null by default, and touch events are then ignored.
     */
    public OnMapDragListener mapDragListener;

    @Override
    public void touchDown() {
        if (mapDragListener != null) {
            mapDragListener.mapTouched();
        }
    }

    @Override
    public void touchUp() {
        if (mapDragListener != null) {
            mapDragListener.mapReleased();
        }
    }
}
