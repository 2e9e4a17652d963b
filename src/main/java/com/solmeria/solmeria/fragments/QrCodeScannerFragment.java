/*
 * Runs the screen for entering or scanning a code, covering the scan-to-open, web-login and
 * badge-pairing scan modes. Codes come in two ways. A 3-field numeric entry feeds activationCode,
 * and the Activate button sends that code. The camera pipeline (detector, tracker factory,
 * CameraSource, preview) calls onDetectedQrCode, which splits the scanned URL into a code and a
 * btcode. Both paths meet in handleScannedCode, which stores the code on the mode's
 * SCKQrCodeScannerManager and either starts a scan-to-open or login request or pairs a badge. The
 * lifecycle methods build the camera source and start the preview on resume, stop it on pause, and
 * release the camera and GPS on stop.
 */
package com.solmeria.solmeria.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.ActivateLockActivity;
import com.solmeria.solmeria.barcode.BarcodeTracker;
import com.solmeria.solmeria.barcode.BarcodeTrackerFactory;
import com.solmeria.solmeria.camera.CameraSource;
import com.solmeria.solmeria.camera.CameraSourcePreview;
import com.solmeria.solmeria.controllers.NumericCodeController;
import com.solmeria.solmeria.facade.models.Badge;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.managers.SCKBadgeManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.GPSTrackerService;
import com.solmeria.solmeria.utilities.GeoFinder;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SCKFacadeUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.sclaksdk.enums.QrCodeScanMode;
import com.solmeria.sclaksdk.managers.SCKQrCodeScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Receives barcode detections through BarcodeTracker.BarcodeGraphicTrackerCallback; the tracker
 * factory built in createCameraSource is given this fragment as that callback.
 */
@SuppressWarnings("ConstantConditions")
public class QrCodeScannerFragment extends ActionbarFragment implements BarcodeTracker.BarcodeGraphicTrackerCallback {
    //region VARIABLES
    private static final String LOG_TAG = "QrCodeScannerFragment";

    /**
     * Argument key used only by the single-string newInstance; onCreate still reads it to look up
     * a peripheral by btcode.
     */
    @Deprecated
    private static final String EXTRA_BTCODE = "EXTRA_BTCODE";
    /**
     * Set in onCreateView and released in onDestroyView, which clears the bound view fields.
     */
    private Unbinder unbinder;
    @BindView(R.id.codeScanLayout) LinearLayout codeScanLayout;
    @BindView(R.id.codeDigitLayout) LinearLayout codeDigitLayout;
    @BindView(R.id.couponCodeLayout) LinearLayout couponCodeLayout;
    @BindView(R.id.codeScanButton) FontButton codeScanButton;

    // Qr Scan API
    @BindView(R.id.preview) CameraSourcePreview preview;
    private ProgressDialog progressDialog;
    private NumericCodeController numericCodeController;
    /**
     * The code the Activate button sends. It holds the entered code when all fields are valid, ""
     * after invalid input, or the 12-character intent extra.
     */
    private String activationCode;
    private boolean isInstaller;
    /**
     * Torch state; it survives pause and resume because onResume rebuilds the camera source with
     * this value.
     */
    private boolean flashOn;
    /**
     * Limits this screen to one permission request once Android says a rationale should be shown.
     */
    private boolean cameraPermissionRequested;
    private GPSTrackerService gpsTrackerService;
    private GeoFinder geoFinder;
    private GeoFinder.AddressListener addressListener;

    // CAMERA (QR CODE RECOGNITION)
    private CameraSource cameraSource;
    /**
     * The host activity, cast in onAttach; it receives scan results and badge-pairing outcomes.
     */
    private SCKQrCodeScannerManager.ScanToOpenInterface scanToOpenListener;
    /**
     * Shared manager chosen by scan mode in onCreate; setupViews and every dispatch depend on it,
     * so the fragment must be created with arguments.
     */
    private SCKQrCodeScannerManager qrCodeScannerManager;
    /**
     * Looked up by id from the arguments, not passed directly, so only the id travels in the
     * Bundle.
     */
    private Privilege privilege;
    /**
     * An existing badge to re-pair, deserialized from the arguments; when null, a new Badge is
     * built from privilege instead.
     */
    private Badge badge;
    /**
     * Created lazily on the first pairing attempt and reused after that.
     */
    private SCKBadgeManager badgeManager;
    // endregion


    //region LIFECYCLES
    @Override public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement ScanToOpenInterface. Otherwise the cast fails, is logged,
            // and is rethrown with a clearer message, so attaching fails at once.
            this.scanToOpenListener = (SCKQrCodeScannerManager.ScanToOpenInterface) context;
        } catch (ClassCastException e) {
            String message = "Error: " + context.toString() + " must implement ScanToOpenInterface.";
            LogHelperApp.e(LOG_TAG, message);
            throw new ClassCastException(message);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        if (extras != null) {
            // Legacy
            String btcode = extras.getString(EXTRA_BTCODE);
            // Without EXTRA_BTCODE the key is missing and the lookup gets a null btcode.
            this.uiPeripheral = this.sckFacade.getPeripheralWithBtcode(btcode);

            // The single-string factory stores no mode, so this falls back to UNKNOWN; that mode
            // reaches the "Not implemented yet" branch of handleScannedCode.
            int iQrCodeScanMode = extras.getInt(QrCodeScanMode.TAG, QrCodeScanMode.UNKNOWN.toInt());
            qrCodeScannerManager = SCKQrCodeScannerManager.getInstance(QrCodeScanMode.fromInt(iQrCodeScanMode));
            String privilegeId = extras.getString("privilege_id");
            if (privilegeId != null) this.privilege = this.sckFacade.getPrivilegeWithId(privilegeId);
            // Null when the factory got no badge.
            this.badge = (Badge) extras.getSerializable("badge");
        }
    }

    @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qr_code_scanner, container, false);
        this.unbinder = ButterKnife.bind(this, view);

        // Read here as well as in readIntentExtras, so the Activate button has a code even before
        // onResume fills the fields.
        this.activationCode = activity.getIntent().getStringExtra("activation_code");
        this.isInstaller = activity.getIntent().getBooleanExtra("isInstaller", false);
        this.setupViews();

        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onResume() {
        super.onResume();

        // The torch icon is the right action-bar button, handled by onRightButtonClicked.
        setActionbar(getString(R.string.title_activate_lock), R.drawable.left_arrow_black, R.drawable.torch, this);
        // When opened from the main screen the back icon becomes a cross; popBack then finishes
        // the activity instead of going back.
        if (activity instanceof ActivateLockActivity && ((ActivateLockActivity) activity).fromMain) {
            setIconImage(R.drawable.cross_black);
        }

        // The camera source is only built once permission is granted; otherwise cameraSource stays
        // as before (null on first run) and startPreview skips starting.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            this.createCameraSource(true, this.flashOn);
        } else {
            // handles the requesting of the camera permission.
            this.requestCameraPermission();
        }

        // fill code if possible
        this.readIntentExtras();
        // A global ACTIVATIONCODE takes priority over the privilege controller's code; an empty
        // controller code inserts nothing.
        if (SCKFacadeUtilities.ACTIVATIONCODE != null) {
            this.numericCodeController.insertCode(SCKFacadeUtilities.ACTIVATIONCODE);
        } else {
            String activationCode = this.privilegeActivationController.getActivationCode();
            if (activationCode != null && activationCode.length() > 0) {
                this.numericCodeController.insertCode(activationCode);
            }
        }
        // Refreshed after any code insertion so the button's state and clickability match the
        // filled fields.
        this.updateScanButton();

        this.startPreview();
    }

    @Override public void onRightButtonClicked() {
        super.onRightButtonClicked();

        // flash
        this.flashOn = !this.flashOn;
        // Flash mode is fixed when the CameraSource is built, so toggling the torch means
        // rebuilding the source and restarting the preview.
        this.createCameraSource(true, flashOn);
        this.startPreview();
    }

    @Override public void popBack() {
        if (activity instanceof ActivateLockActivity && ((ActivateLockActivity) activity).fromMain) {
            activity.finish();
        } else {
            super.popBack();
        }
    }

    @Override public void onPause() {
        super.onPause();
        // Null when the views are unbound; stopping here pairs with startPreview in onResume.
        if (preview != null) preview.stop();
    }

    @Override public void onStop() {
        super.onStop();

        if (this.gpsTrackerService != null) this.gpsTrackerService.stopUsingGPS();
        // Releases the camera fully on stop, while onPause only stops the preview.
        if (this.preview != null) this.preview.release();
    }

    @Override public void onDestroyView() {
        // Clears the bound views; later calls that use codeScanButton or preview, such as
        // updateScanButton, would then see null fields.
        this.unbinder.unbind();
        super.onDestroyView();
    }
    //endregion

    //region SETUP
    private void setupViews() {
        this.gestureListenerEnabled = true;

        this.codeScanButton.setText(getText(R.string.activate));
        setTooltipText(getString(R.string.tooltip_insert_manually));

        this.setupCodeController();

        // Qr Scan API
        switch (this.qrCodeScannerManager.getQrCodeScanMode()) {
            case BADGE:
            case WEB_LOGIN:
                this.codeDigitLayout.setVisibility(View.GONE);
                break;
            default:
                this.codeDigitLayout.setVisibility(View.VISIBLE);
                break;
        }

        this.progressDialog = CustomProgressDialog.init(activity, getString(R.string.alert_verifying_message));

        this.codeScanButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // hide the keyboard
                CommonUtilities.hideKeyBoard(getActivity());

                // The typed code has no btcode, so an empty string is sent to match the
                // scanned-URL path.
                handleScannedCode(activationCode, "");
            }
        });
    }

    private void handleScannedCode(@Nullable String qrCode, @Nullable String btcode) {
        // Both values are stored on the shared manager before dispatch; the request calls below
        // are given only the activity and the listener.
        this.qrCodeScannerManager.setQrCode(qrCode);
        this.qrCodeScannerManager.setBtcode(btcode);

        switch (this.qrCodeScannerManager.getQrCodeScanMode()) {
            case SCAN_TO_OPEN:
                this.qrCodeScannerManager.startScanToOpenRequest(activity, this.scanToOpenListener);
                break;
            case WEB_LOGIN:
                this.qrCodeScannerManager.startScanToLoginRequest(activity, this.scanToOpenListener);
                break;
            case BADGE:
                this.setupBadgeFromQrCode(qrCode);
                break;
            default:
                // Posted to the UI thread so the toast works whichever thread calls this, the
                // detector callback included.
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Toast.makeText(activity, "Not implemented yet", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }

    /**
     * Pairs a scanned badge QR with a privilege. It returns early, only logging, when the code is
     * empty, when neither a badge nor a privilege is known, or when the badge has no privilege_id.
     * Example: newInstance(BADGE, privilege) leaves badge null, so a new Badge gets privilege.id
     * and then the scanned qr_code.
     */
    public void setupBadgeFromQrCode(@Nullable final String qrCode) {
        if (TextUtils.isEmpty(qrCode)) {
            LogHelperSdk.e(LOG_TAG, "ILLEGAL ARGUMENT: badge qrcode is empty");
            return;
        }

        // stop previewing
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                stopPreview();
            }
        });

        // badge paring
        Badge badgeToPair;
        if (this.badge == null) {
            if (this.privilege == null) {
                LogHelperSdk.e(LOG_TAG, "ILLEGAL STATE: null privilege with null badge. privilege is mandatory");
                return;
            } else {
                badgeToPair = new Badge();
                badgeToPair.privilege_id = privilege.id;
            }
        } else {
            if (this.badge.privilege_id == null) {
                LogHelperSdk.e(LOG_TAG, "ILLEGAL STATE: null privilege_id on badge. privilege_id is mandatory");
                return;
            } else {
                badgeToPair = this.badge;
            }
        }
        badgeToPair.qr_code = qrCode;

        if (this.badgeManager == null) {
            // Needs the activity, so it is built at first use rather than in onCreate.
            this.badgeManager = new SCKBadgeManager(activity);
        }
        this.badgeManager.setupBadge(activity, badgeToPair, false, new SCKBadgeManager.WriteBadgeCallback() {
            @Override public void callback(boolean cancelled, final Badge badge, boolean success) {
                // On success the cached privilege gets the badge's id and object so later screens
                // see the pairing. If the fragment is detached, the alert is skipped because
                // getString needs an attached fragment.
                if (success) {
                    // update cached privilege
                    if (privilege != null) {
                        privilege.badge_id = badge.id;
                        privilege.badge = badge;
                        sckFacade.updatePrivilegeCache(privilege, true);
                    }
                    // pair with this badge
                    if (!isAdded()) return;
                    AlertUtils.sendAlert(getString(R.string.solmeria_reader),
                            String.format(Locale.getDefault(),
                                    getString(R.string.badge_paired_success), badge.serial_code),
                            activity,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Success is reported only after the user dismisses the alert;
                                    // failure (below) is reported right away.
                                    if (scanToOpenListener != null)
                                        scanToOpenListener.onQrCodeFinished(qrCodeScannerManager.getQrCodeScanMode(), true, badge);
                                }
                            });
                } else {
                    if (scanToOpenListener != null)
                        scanToOpenListener.onQrCodeFinished(qrCodeScannerManager.getQrCodeScanMode(), false, badge);
                }
            }

            @Override public void onAdapterDisabled() {
            }
        });
    }

    private void readIntentExtras() {
        // SELF SCAN
        String activationCode = activity.getIntent().getStringExtra("activation_code");
        // 12 matches the entry layout of 3 fields with 4 characters each, so only a complete code
        // from an external link is inserted.
        if (activationCode != null && activationCode.length() == 12) {
            LogHelperApp.i(LOG_TAG, "found activation code from external url. Set code and perform click");
            this.activationCode = activationCode;
            this.numericCodeController.insertCode(this.activationCode);
            this.updateScanButton();
            LogHelperApp.i(LOG_TAG, "button is clickable??? " + this.codeScanButton.isClickable());
        }

        // INSTALLER INFO
        isInstaller = activity.getIntent().getBooleanExtra("isInstaller", false);

        // Location is captured for every mode except SCAN_TO_OPEN and stored on the application
        // controller.
        if (this.qrCodeScannerManager.getQrCodeScanMode() != QrCodeScanMode.SCAN_TO_OPEN) setupLocation();
    }

    private void setupLocation() {
        geoFinder = new GeoFinder();
        addressListener = new GeoFinder.AddressListener() {
            @Override public void gotAddressFromLocation(String address) {
                // SET THIS ADDRESS FOR PERIPHERAL
                if (!address.contains("IO Exception")) {
                    applicationController.currAddress = address;
                    LogHelperApp.i(LOG_TAG, "saved peripheral location address");
                }
            }

            @Override public void gotCoordsFromAddress(double startLatitude, double startLongitude) {
            }

            @Override public void errNoCoordsFromAddress() {
            }
        };
        geoFinder.addListener(addressListener);

        gpsTrackerService = new GPSTrackerService(activity);
        // Takes one fix, saves it as currLatLng, then stops GPS at once; the address is looked up
        // later on the shared executor and saved through the listener.
        if (gpsTrackerService.canGetLocation()) {
            gpsTrackerService.getLocation();
            LatLng ll = new LatLng(gpsTrackerService.getLatitude(), gpsTrackerService.getLongitude());

            // SET THIS LOCATION FOR PERIPHERAL
            applicationController.currLatLng = ll;
            LogHelperApp.i(LOG_TAG, "saved peripheral location");

            gpsTrackerService.stopUsingGPS();

            // Get address
            Location location = new Location("");
            location.setLatitude(ll.latitude);
            location.setLongitude(ll.longitude);
            geoFinder.getAddressFromLocation(location, activity, applicationController.executorService);
        }
    }

    private void setupCodeController() {
        NumericCodeController.CodeChangeListener codeChangeListener = new NumericCodeController.CodeChangeListener() {
            @Override public void gotFocus() {
            }

            @Override public void gotCode(String code) {
                // A complete code replaces activationCode and enables the button; invalidCode
                // resets it to "" and disables it.
                activationCode = code;
                updateScanButton();
            }

            @Override public void invalidCode() {
                activationCode = "";
                updateScanButton();
            }

            @Override public void deletePressedOnFirstPart() {
            }
        };

        // The code splits into 3 fields of up to 4 characters, set here and again below before
        // init builds the fields.
        this.numericCodeController = new NumericCodeController(
                activity,
                codeScanLayout,
                3,
                false,
                null);
        this.numericCodeController.setMaxChars(4);
        this.numericCodeController.setNumFields(3);
        this.numericCodeController.addListener(codeChangeListener);
        this.numericCodeController.setToggleKeyboardOnLoad(false);
        this.numericCodeController.setToggleKeyboardAfterEdit(true);
        this.numericCodeController.init(activity);
        this.numericCodeController.setFocusOnFirstPart();
        this.updateScanButton();
    }

    private void updateScanButton() {
        // The button is styled by installer mode but is clickable only when the fields hold a
        // valid code.
        boolean codeCompleted = this.numericCodeController.isValidCode();

        if (this.isInstaller) {
            CommonUtilities.changeInstallerButtonStatus(getResources(), this.codeScanButton, true, codeCompleted, false, null);
        } else {
            CommonUtilities.changeButtonStatus(getResources(), this.codeScanButton, true, codeCompleted, false, null);
        }

        this.codeScanButton.setClickable(codeCompleted);
    }
    //endregion

    //region INSTANCES
    public static QrCodeScannerFragment newInstance(@NonNull QrCodeScanMode mode) {
        return newInstance(mode, null, null);
    }

    public static QrCodeScannerFragment newInstance(@NonNull QrCodeScanMode mode, @NonNull Privilege privilege) {
        return newInstance(mode, privilege, null);
    }

    public static QrCodeScannerFragment newInstance(@NonNull QrCodeScanMode mode, @NonNull Badge badge) {
        return newInstance(mode, null, badge);
    }

    /**
     * Every typed factory ends here. The mode is stored as an int, the privilege only by id
     * (looked up again in onCreate), and the badge as a Serializable.
     */
    public static QrCodeScannerFragment newInstance(@NonNull QrCodeScanMode mode, @Nullable Privilege privilege, @Nullable Badge badge) {
        Bundle args = new Bundle();
        QrCodeScannerFragment qrCodeScannerFragment = new QrCodeScannerFragment();

        args.putInt(QrCodeScanMode.TAG, mode.toInt());
        if (privilege != null) args.putString("privilege_id", privilege.id);
        if (badge != null) args.putSerializable("badge", badge);

        qrCodeScannerFragment.setArguments(args);
        return qrCodeScannerFragment;
    }

    @Deprecated
    public static QrCodeScannerFragment newInstance(String btCode) {
        Bundle args = new Bundle();
        QrCodeScannerFragment qrCodeScannerFragment = new QrCodeScannerFragment();

        args.putString(EXTRA_BTCODE, btCode);
        qrCodeScannerFragment.setArguments(args);
        return qrCodeScannerFragment;
    }
    //endregion

    //region CAMERA (QR CODE RECOGNITION)
    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = activity.getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
		// graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
			// and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(LOG_TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Passing a null receiver returns the sticky low-storage broadcast if one is active; a
            // non-null result means storage is low.
            boolean hasLowStorage = activity.registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(activity, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w(LOG_TAG, getString(R.string.low_storage_error));
            }
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // Creates the camera source, requesting a preview as large as the display.
        CameraSource.Builder builder = new CameraSource.Builder(context, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
                .setRequestedFps(24.0f);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Without autoFocus the focus mode is null, and a null flash mode below turns the
            // torch off.
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        cameraSource = builder.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null).build();
    }

    /**
     * Starts or restarts the camera source, if it exists, after checking that
     * Google Play services are available.
     */
    private void startPreview() {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity.getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            // Shows a dialog when Play services are not usable but still tries the preview below.
            GoogleApiAvailability.getInstance().getErrorDialog(activity, code, 9001).show();
        }

        if (cameraSource != null) {
            try {
                preview.start(cameraSource);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Unable to start camera source.", e);
                // After a failed start the source is released and set to null, so later
                // startPreview calls skip the camera until onResume or the torch button builds a
                // new one.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Stops the camera.
     */
    private void stopPreview() {
        preview.stop();
    }

    /**
     * Requests the camera permission, once per screen when a rationale should be shown.
     */
    private void requestCameraPermission() {
        Log.w(LOG_TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When a rationale should be shown, only this screen's first request is made; after a
        // denial here the activity's rationale alert asks again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA) && cameraPermissionRequested) {
            return;
        }

        cameraPermissionRequested = true;
        ActivityCompat.requestPermissions(activity, permissions, 2);
    }

    @Override public void onDetectedQrCode(@NonNull Barcode barcode) {
        LogHelperApp.i(LOG_TAG, "onQrcodeDetected");

        String qrCode = barcode.displayValue;
        String btcode = "";
        // URL must be:
        // http://<domain>/<qrCode>/<btcode>
        try {
            Uri uri = Uri.parse(qrCode);
            List<String> segments = uri.getPathSegments();
            if (segments != null && segments.size() > 0) {
                qrCode = segments.get(0);
                if (segments.size() > 1) btcode = segments.get(1);
            } else if (segments.size() == 0) {
            }
        } catch (Exception ex) {
            // A value that cannot be parsed is dropped without dispatch.
            LogHelperApp.e(LOG_TAG, "QrCode URL malformed.", ex);
            return;
        }

        // Covers a URL with no path segments whose display value was empty, as well as an empty
        // first segment.
        if (TextUtils.isEmpty(qrCode)) {
            LogHelperApp.e(LOG_TAG, "ILLEGAL STATE: null qrcode");
            return;
        }

        this.handleScannedCode(qrCode, btcode);
    }
    //endregion
}
