/*
 * Collects a 12-digit activation code in three 4-digit fields, verifies it as a coupon and then
 * either sends a user without an account through PIN/PUK entry and registration or completes the
 * activation. onCreateView inflates the layout once and reuses it, while onResume rebuilds
 * everything through initViews, which wires the code controller, picks up a code from the
 * launching intent and takes a one-shot location reading. Code edits flow through the controller's
 * listener into activationCode and updateButtonStatus. A click runs verifyActivationCode, then
 * proceedAfterVerification, then completeActivation, and the progressDialog created at
 * verification is shared by every later callback, which dismisses it or passes it on.
 */
package com.solmeria.solmeria.fragments;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.ActivateLockActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.NumericCodeController;
import com.solmeria.solmeria.facade.models.Coupon;
import com.solmeria.solmeria.facade.models.PrivilegeActivation;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.GPSTrackerService;
import com.solmeria.solmeria.utilities.GeoFinder;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SCKFacadeUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.sclaksdk.utilities.AlertUtils;

/**
 * Several members used here (activity, applicationController, privilegeActivationController,
 * sckFacade, uiPeripheral, setTooltipText and the icon setters) are inherited from
 * ActionbarFragment.
 */
public class ActivateLockFragment extends ActionbarFragment {

    /**
     * Intent extra holding a code to pre-fill; it is read in onCreateView and again in initViews.
     */
    public static final String EXTRA_CODE = "activation_code";
    /**
     * Intent extra that switches updateButtonStatus to the installer button style.
     */
    public static final String KEY_IS_INSTALLER = "isInstaller";
    private FontButton activateButton;
    private NumericCodeController codeController;
    /**
     * Latest code handed over by the controller's listener; set to "" when the controller reports
     * an invalid code, and sent to verifyCoupon on click.
     */
    private String activationCode;
    private boolean installerFlow;
    private GPSTrackerService gpsTracker;
    private ProgressDialog progressDialog;

    private GeoFinder.AddressListener addressListener;
    private GeoFinder geoFinder;
    private View rootView;

    private static final String TAG = ActivateLockFragment.class.getSimpleName();

    /**
     * Runs on every onResume, so listeners and the code controller are recreated each time and a
     * fresh location reading is taken on each resume.
     */
    private void initViews() {
        gestureListenerEnabled = true;
        LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.twelveDigitCodeMainLayout);
        mainLayout.setOnTouchListener(tooltipSwipeGestureListener);

        setTooltipText(getString(R.string.tooltip_insert_manually));

        activateButton = (FontButton) rootView.findViewById(R.id.use12DigitCodeButton);
        activateButton.setText(getText(R.string.activate));
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.hideKeyBoard(getActivity());
                verifyActivationCode();
            }
        });
        initCodeController();

        // handle external activation code
        String externalActivationCode = activity.getIntent().getStringExtra(EXTRA_CODE);
        // Only a code of exactly 12 characters is inserted, matching the 3 fields of 4 characters
        // configured in initCodeController; any other length is ignored here.
        if (externalActivationCode != null && externalActivationCode.length() == 12) {
            LogHelperApp.i(TAG, "found activation code from external url. Set code and perform click");
            activationCode = externalActivationCode;
            codeController.insertCode(externalActivationCode);
            updateButtonStatus();
            LogHelperApp.i(TAG, "button is clickable??? " + activateButton.isClickable());
        }
        installerFlow = activity.getIntent().getBooleanExtra(KEY_IS_INSTALLER, false);

        // initialize location
        startLocationTracking();
    }

    /**
     * Shows the progress dialog and hands it to verifyCoupon; only a successful result continues
     * the flow, and the dialog stays open for the later steps to dismiss.
     */
    private void verifyActivationCode() {
        LogHelperApp.i(TAG, "activate code...");
        progressDialog = CustomProgressDialog.init(activity, getString(R.string.alert_verifying_message));
        progressDialog.show();
        privilegeActivationController.verifyCoupon(activity, activationCode, progressDialog, new ResponseCallback<Coupon>() {
            @Override
            public void requestCallback(boolean success, Coupon coupon) {
                handleCouponResult(success, coupon);
            }

            public void handleCouponResult(boolean success, Coupon coupon) {
                if(success){
                    proceedAfterVerification();
                }
            }
        });
    }

    /**
     * Configures 3 fields of 4 characters, so a full code is 12 digits. gotCode stores the
     * completed code and invalidCode clears it, and both refresh the button. The closing
     * updateButtonStatus makes the button start disabled unless the controller already holds a
     * valid code.
     */
    private void initCodeController() {
        NumericCodeController.CodeChangeListener changeListener = new NumericCodeController.CodeChangeListener() {
            @Override
            public void gotFocus() {
            }

            @Override
            public void gotCode(String code) {
                activationCode = code;
                updateButtonStatus();
            }

            @Override
            public void deletePressedOnFirstPart() {
            }

            @Override
            public void invalidCode() {
                activationCode = "";
                updateButtonStatus();
            }
        };
        // The field count is passed here and set again by setNumFields below, and init must run
        // after all the setters so they take effect.
        codeController = new NumericCodeController(activity, rootView.findViewById(R.id.twelveDigitCodeMainLayout), 3, false, null);
        codeController.setMaxChars(4);
        codeController.setNumFields(3);
        codeController.addListener(changeListener);
        codeController.setToggleKeyboardOnLoad(true);
        codeController.setToggleKeyboardAfterEdit(true);
        codeController.init(activity);
        codeController.setFocusOnFirstPart();
        updateButtonStatus();
    }

    /**
     * Validity comes from the controller's isValidCode, not from activationCode. installerFlow
     * only selects the styling helper, and setClickable(status) is what actually blocks clicks
     * while the code is invalid.
     */
    private void updateButtonStatus() {
        boolean status = codeController.isValidCode();

        if (installerFlow)
            CommonUtilities.changeInstallerButtonStatus(getResources(), activateButton, true, status, false, null);
        else
            CommonUtilities.changeButtonStatus(getResources(), activateButton, true, status, false, null);
        activateButton.setClickable(status);
    }

    /**
     * Takes one reading when canGetLocation is true, stores the coordinates on
     * applicationController, stops GPS, then reverse-geocodes them on the shared executor. When no
     * location is available, neither currLatLng nor currAddress is updated.
     */
    private void startLocationTracking() {
        geoFinder = new GeoFinder();
        addressListener = new GeoFinder.AddressListener() {

            @Override
            public void gotCoordsFromAddress(double lat, double lng) {
            }

            @Override
            public void gotAddressFromLocation(String address) {
                // A failed lookup arrives as a string containing "IO Exception" and is not stored,
                // so any previously saved address is kept.
                if (!address.contains("IO Exception")) {
                    applicationController.currAddress = address;

                    LogHelperApp.i(TAG, "saved peripheral location address");
                }
            }

            @Override
            public void errNoCoordsFromAddress() {
            }
        };
        geoFinder.addListener(addressListener);
        gpsTracker = new GPSTrackerService(activity);
        // check if GPS enabled

        if (gpsTracker.canGetLocation()) {
            gpsTracker.getLocation();

            LatLng coords = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
            applicationController.currLatLng = coords;
            LogHelperApp.i(TAG, "saved peripheral location");
            gpsTracker.stopUsingGPS();

            // A Location with an empty provider exists only to carry the coordinates into
            // getAddressFromLocation.
            Location fakeReferenceForGeolocationTake = new Location("");
            fakeReferenceForGeolocationTake.setLatitude(coords.latitude);
            fakeReferenceForGeolocationTake.setLongitude(coords.longitude);
            // after we've set up coords, request also address
            geoFinder.getAddressFromLocation(fakeReferenceForGeolocationTake, activity, applicationController.executorService);

        }
    }

    /**
     * Without an account, opens PIN/PUK entry for the coupon's privilege. The peripheral btcode is
     * passed only when the coupon is not of peripheral type, and an empty string is passed
     * otherwise. Once codesSet fires, the registration screen replaces this fragment whatever the
     * status. With an account, it goes straight to completeActivation.
     */
    private void proceedAfterVerification() {
        if (!sckFacade.hasAccount()) {
            InputPinOrPukFragment.present(activity,
                    privilegeActivationController.coupon.privilege,
                    activity.getFrameToReplace(),
                    true,
                    true,
                    false,
                    !privilegeActivationController.coupon.isTypePeripheral() ?
                            privilegeActivationController.coupon.peripheral.btcode :
                            "",
                    4,
                    new InputPinOrPukFragment.CodesManuallySetListener() {
                        @Override
                        public void codesSet(boolean status) {
                            replaceFragment(new RegisterFragment());
                        }
                    });
        } else {
            completeActivation();
        }
    }

    /**
     * A null coupon makes isPeripheral false and so takes the manualActivation branch.
     * Non-peripheral success passes the still-open dialog to getDataAndFinish, while failure
     * dismisses it and shows the server's response. The peripheral branch reloads the user
     * profile, dismisses the dialog first, then finishes installer activation or shows a login
     * alert.
     */
    private void completeActivation() {
        // try to get privilege

        boolean isPeripheral = privilegeActivationController.coupon != null && privilegeActivationController.coupon.isTypePeripheral();

        if (!isPeripheral) {
            privilegeActivationController.manualActivation(activity, new ResponseCallback<PrivilegeActivation>() {
                @Override
                public void requestCallback(boolean success, PrivilegeActivation activation) {
                    handleActivationResult(success, activation);
                }

                private void handleActivationResult(boolean success, PrivilegeActivation activation) {
                    if (success) {
                        applicationController.getDataAndFinish(activity, progressDialog);
                    } else {
                        AlertUtils.dismissDialog(progressDialog);
                        LogHelperApp.e(TAG, "cannot activate peripheral");
                        AlertUtils.sendServerResponseAlert(activation, activity.getString(R.string.alert_activate_privilege_title), activity, null);
                    }
                }
            }, R.id.content_lock_code_frame);
        } else {
            sckFacade.getUserProfileCallback(new ResponseCallback<User>() {
                @Override
                public void requestCallback(boolean success, User user) {
                    handleUserProfileResult(success, user);
                }

                private void handleUserProfileResult(boolean success, User user) {
                    AlertUtils.dismissDialog(progressDialog);
                    if (success) {
                        applicationController.finishInstallerActivation();
                    } else {
                        AlertUtils.sendServerResponseAlert(user, getString(R.string.title_login), activity);
                    }
                }
            });
        }
    }

    /**
     * Stores the btcode under "EXTRA_BTCODE", the key onCreate reads it back from.
     */
    public static ActivateLockFragment newInstance(String btcode) {
        Bundle bundle = new Bundle();
        ActivateLockFragment fragment = new ActivateLockFragment();
        bundle.putString("EXTRA_BTCODE", btcode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Requires creation through newInstance: without arguments getArguments() returns null and
        // this line throws.
        String btcode = args.getString("EXTRA_BTCODE");
        uiPeripheral = sckFacade.getPeripheralWithBtcode(btcode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A reused view must be detached from its previous parent before being returned, because
        // Android throws when adding a view that already has a parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_12_digit_code, container, false);
        // Seeds activationCode from the intent, though the listener and onResume may overwrite it
        // once the views are initialised.
        activationCode = activity.getIntent().getStringExtra(EXTRA_CODE);
        installerFlow = activity.getIntent().getBooleanExtra(KEY_IS_INSTALLER, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(getString(R.string.title_activate_lock));

        initViews();
        // The static SCKFacadeUtilities.ACTIVATIONCODE takes priority; otherwise a non-empty code
        // held by privilegeActivationController is inserted. The button is refreshed afterwards in
        // either case.
        if (SCKFacadeUtilities.ACTIVATIONCODE != null) {
            codeController.insertCode(SCKFacadeUtilities.ACTIVATIONCODE);
        } else {
            String activationCode = privilegeActivationController.getActivationCode();
            if (activationCode != null && activationCode.length() > 0) {
                codeController.insertCode(activationCode);
            }
        }
        updateButtonStatus();

        // When opened from the main screen, only a close cross on the right is shown; otherwise
        // only a back arrow on the left, with -1 passed for the unused slot.
        if (activity instanceof ActivateLockActivity && ((ActivateLockActivity) activity).fromMain) {
            setIconImage(-1);
            setOptionImage(R.drawable.cross_black);
        } else {
            setIconImage(R.drawable.left_arrow_black);
            setOptionImage(-1);
        }
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();
        // Closing the activity only applies in the fromMain case, matching the cross icon set in
        // onResume.
        if (activity instanceof ActivateLockActivity && ((ActivateLockActivity) activity).fromMain) {
            activity.finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops GPS even when startLocationTracking skipped its own stopUsingGPS because
        // canGetLocation was false.
        if (gpsTracker != null) {
            gpsTracker.stopUsingGPS();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
