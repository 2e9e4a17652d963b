/*
 * Shows one Givi lock page in the carousel: its connection status, a lock toggle, and auto-open
 * and twist (shake) toggles, all driven by the GivikPeripheral taken from solmeriaBTModel.
 * onCreateView binds the views and loads the model, connecting it when idle. onResume then sets
 * callbacks on the app-wide PPLCentralManager and PPLBeaconManager, and onPause clears them.
 * Connection, authentication, action and disconnection events call reloadUI, which draws the
 * enabled or the grayed-out layout depending on whether the peripheral is authenticated. Lock taps
 * and shakes go through performLockAction, and the "lock_status" peripheral setting that every
 * toggle and the button drawing read is written only after a successful Bluetooth response. The
 * auto-open and twist toggles need location permission, save the peripheral flags to the facade
 * cache, and start or stop RSSI polling or shake listening.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.passepartout.enums.SolmeriaActionError;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.interfaces.SCKPeripheralEvaluationCallback;
import com.solmeria.passepartout.managers.ShakeAndOpenAnalyzer;
import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.callbacks.PeripheralResponseCallback;
import com.solmeria.passepartout.peripherals.callbacks.PeripheralUsageResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.givik.GivikPeripheral;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.SCKApplication;
import com.solmeria.solmeria.callbacks.OnPermissionGrantedCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.managers.AndroidPermissionsManager;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.sclaksdk.managers.PPLBeaconManager;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class GivikCarouselPageFragment extends SolmeriaCarouselPageFragment {

    /**
     * Also the key for the authentication callback, so the same string must be passed to
     * removeCentralizedAuthenticationCallback for it to be removed.
     */
    private static final String LOG_TAG = "com.solmeria.solmeria.fragments.carousel.GivikCarouselPageFragment";

    /**
     * Set by loadBTModel only when solmeriaBTModel is a GivikPeripheral; while it is null,
     * reloadUI and updateStatusText treat the page as not connected.
     */
    private GivikPeripheral givikPeripheral;
    private ImageView lockImage;
    private ImageView twistImage;
    private ImageView autoOpenImage;
    private FontTextView lockStatusText;
    private FontTextView autoOpenText;
    private FontTextView twistText;

    /**
     * Undoes what printDisconnected applied to the auto-open control: it clears the gray tint,
     * re-enables the image, makes the text white and picks the on or off icon. The isAdded guard
     * avoids getResources on a detached fragment.
     */
    private void updateAutoOpenUI(boolean autoOpenEnabled) {
        if (!isAdded()) {
            return;
        }

        autoOpenText.setTextColor(getResources().getColor(R.color.white));

        autoOpenImage.setEnabled(true);
        autoOpenImage.setColorFilter(null);
        autoOpenImage.setImageResource(autoOpenEnabled ? R.drawable.ic_givi_auto_open_on : R.drawable.ic_givi_auto_open_off);
    }

    /**
     * Both enabling and disabling go through the location permission check. On denial the icon
     * shows off, but peripheral.auto_open keeps its value.
     */
    private void requestAutoOpen(final boolean enabled) {

        AndroidPermissionsManager.checkLocationPermissions(activity, new OnPermissionGrantedCallback() {
            @Override
            public void onPermissionGranted(boolean granted) {
                if (granted) {
                    setAutoOpen(enabled);
                } else {
                    updateAutoOpenUI(false);
                }
            }
        });
    }

    private void setAutoOpen(boolean enabled) {
        if (peripheral.auto_open != (enabled ? 1 : 0)) { //if the old setting is different from the new one, submit the peripheral update
            GetDataManager.getInstance().addPeripheralUpdate(peripheral.btcode);
        }
        // The flag is stored as 1 or 0, and auto_open_proximity is set to 1 whichever way the
        // toggle goes.
        peripheral.auto_open = (enabled ? 1 : 0);
        peripheral.auto_open_proximity = 1;

        // startAutoOpenPolling does nothing until the peripheral is authenticated; the
        // authentication callback starts polling later if auto-open is on by then.
        if(enabled) {
            startAutoOpenPolling();
        }
        else {
            // Disabling also drops the btcode from the beacon manager's auto-open handling before
            // stopping the RSSI poll.
            PPLBeaconManager beaconManager = PPLBeaconManager.getInstanceForApplication(this.activity);
            beaconManager.removeFromAutoOpen(this.peripheral.btcode);
            stopAutoOpenPolling();
        }

        // The cache is written after both fields change, so a later reload of the peripheral sees
        // the new setting.
        SCKFacade.getInstance().updatePeripheralCache(peripheral, false);
        updateAutoOpenUI(enabled);
    }

    /**
     * Grays out and disables the auto-open, twist, lock button and lock image controls with an
     * SRC_IN tint. updateAutoOpenUI, updateTwistUI and updateLockButton reverse this once the
     * peripheral is authenticated.
     */
    private void printDisconnected() {
        if (!isAdded()) {
            return;
        }

        LogHelperApp.i(LOG_TAG, "printDisconnected");

        updateStatusText();

        int inactiveColor = getResources().getColor(R.color.dark_gray);

        autoOpenImage.setEnabled(false);
        autoOpenImage.setImageResource(R.drawable.ic_givi_auto_open_off);
        autoOpenImage.setColorFilter(new PorterDuffColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN));

        if (this.autoOpenText != null) {
            this.autoOpenText.setTextColor(inactiveColor);
        }

        twistImage.setEnabled(false);
        twistImage.setImageResource(R.drawable.ic_givi_twist_to_open_off);
        twistImage.setColorFilter(new PorterDuffColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN));

        if (this.twistText != null) {
            this.twistText.setTextColor(inactiveColor);
        }

        if(lockButton != null) {
            this.lockButton.setEnabled(false);
            this.lockButton.setColorFilter(new PorterDuffColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN));
        }
        if(lockImage != null) {
            this.lockImage.setEnabled(false);
            this.lockImage.setColorFilter(new PorterDuffColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * The begin-connection, disconnection and action callbacks are single fields on app-wide
     * singletons, so each assignment replaces whatever handler was there before. Only the
     * disconnection callback compares discoveredPeripheral with this page's peripheral.
     */
    private void registerCallbacks() {

        LogHelperApp.i(LOG_TAG, "registerCallbacks");

        final PPLBeaconManager beaconManager = PPLBeaconManager.getInstanceForApplication(SCKApplication.getInstance());

        final PPLCentralManager centralManager = PPLCentralManager.getInstanceForApplication(SCKApplication.getInstance());

        centralManager.centralizedBeginConnectionCallback = new PeripheralResponseCallback() {
            @Override
            public void callback(PPLDiscoveredPeripheral discoveredPeripheral, boolean success, BluetoothResponseException mainThreadException) {
                if (!success) {
                    return;
                }

                if (!isAdded()) {
                    return;
                }

                // Shows the connecting text in upper case, while updateStatusText later sets the
                // same string without changing its case.
                lockStatusText.setText(getString(R.string.connecting).toUpperCase());
            }
        };

        centralManager.addCentralizedAuthenticationCallback(LOG_TAG, new PeripheralResponseCallback() {
            @Override
            public void callback(PPLDiscoveredPeripheral discoveredPeripheral, boolean success, BluetoothResponseException mainThreadException) {
                if (!success) {
                    return;
                }

                if (!isAdded()) {
                    return;
                }

                // Polling and shake listening both need an authenticated peripheral, so this is
                // where features enabled before the connection actually start.
                if (peripheral.isAutoOpenEnabled()) {
                    startAutoOpenPolling();
                }
                if (peripheral.isShakeAndOpenEnabled()) {
                    startShakeAndOpenListening();
                }

                reloadUI(false /* updateBTModel */);
            }
        });

        beaconManager.centralizedPeripheralActionCallback = new PeripheralUsageResponseCallback() {
            @Override
            public void callback(PPLDiscoveredPeripheral discoveredPeripheral,
                                 SCKPeripheralUsage lastAccessLog, boolean success,
                                 BluetoothResponseException mainThreadException) {
                if (!success) {
                    return;
                }

                if (!isAdded()) {
                    return;
                }

                reloadUI(false /* updateBTModel */);
            }
        };

        // Unlike the other callbacks, this runs even when success is false, so polling and
        // listening stop on any disconnection report of this page's peripheral.
        centralManager.centralizedDisconnectionCallback = new PeripheralResponseCallback() {
            @Override
            public void callback(PPLDiscoveredPeripheral discoveredPeripheral, boolean success, BluetoothResponseException mainThreadException) {
                if (!isAdded()) {
                    return;
                }

                // This is an identity comparison, so only the exact object loaded by loadBTModel
                // matches.
                if (givikPeripheral == null || discoveredPeripheral != givikPeripheral) {
                    return;
                }

                if (peripheral.isAutoOpenEnabled()) {
                    stopAutoOpenPolling();
                }

                if (peripheral.isShakeAndOpenEnabled()) {
                    stopShakeAndOpenListening();
                }

                reloadUI(false /* updateBTModel */);
            }
        };

        // Registered only if loadBTModel, which runs in onCreateView before onResume, found a
        // Givik peripheral. On success only the lock image refreshes, through reloadStatusesUI.
        if (givikPeripheral != null) {
            givikPeripheral.setGetInOutCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean success, BluetoothResponseException error) {
                    if (success) {
                        reloadStatusesUI();
                    }
                }
            });
        }
    }

    /**
     * Reverses every registration in registerCallbacks. Because it runs in onPause, a paused page
     * no longer receives these events.
     */
    private void unregisterCallbacks() {

        LogHelperApp.i(LOG_TAG, "unregisterCallbacks");

        PPLCentralManager centralManager = PPLCentralManager.getInstanceForApplication(SCKApplication.getInstance());
        centralManager.centralizedBeginConnectionCallback = null;
        centralManager.centralizedDisconnectionCallback = null;
        centralManager.removeCentralizedAuthenticationCallback(LOG_TAG);

        PPLBeaconManager.getInstanceForApplication(SCKApplication.getInstance()).centralizedPeripheralActionCallback = null;

        if (givikPeripheral != null) {
            givikPeripheral.unsetGetInOutCallback();
        }
    }

    /**
     * Starts from "not connected", and authentication takes priority over connecting. For example,
     * isAuthenticated false with isConnecting true gives "connecting", and a null givikPeripheral
     * keeps "not connected".
     */
    private void updateStatusText() {
        int resId = R.string.not_connected;
        FontTextView view = lockStatusText;

        if (givikPeripheral != null) {
            if (givikPeripheral.isAuthenticated) {
                resId = R.string.connected;
                view = lockStatusText;
            } else if (givikPeripheral.isConnecting() || givikPeripheral.isAuthenticating) {
                resId = R.string.connecting;
                view = lockStatusText;
            }
        }

        view.setText(getString(resId));
    }

    /**
     * Used by reloadUI once the peripheral is authenticated; each toggle image is redrawn from the
     * peripheral's current flags.
     */
    private void printEnabled() {
        if (!isAdded()) {
            return;
        }

        updateStatusText();

        updateAutoOpenUI(peripheral.isAutoOpenEnabled());

        updateTwistUI(peripheral.isShakeAndOpenEnabled());
    }

    /**
     * The lock status reported by the device wins over the cached setting. Unlocking and Unknown
     * draw the closed icon and Locking draws the open one, so the icon keeps the state from before
     * the motion until it finishes. Error draws closed and shows an alert on every refresh. Any
     * other value returns early and leaves the image as it was.
     */
    private void updateLockButton() {

        if (!isAdded()) {
            return;
        }

        lockImage.setEnabled(true);
        lockImage.setColorFilter(null);

        boolean locked = true;

        if (givikPeripheral != null && givikPeripheral.status != null) {
            switch (givikPeripheral.status.lockStatus) {
                case GivikStatusLocked:
                case GivikStatusUnlocking:
                case GivikStatusUnknown:
                    locked = true;
                    break;

                case GivikStatusUnlocked:
                case GivikStatusLocking:
                    locked = false;
                    break;

                case GivikStatusError:
                    locked = true;
                    AlertUtils.sendAlert("Givi", getString(R.string.givik_lock_status_error_message), activity);
                    break;

                default:
                    return;
            }
        }
        else {
            // With no device status, the "lock_status" setting is used, where true means open. If
            // the key is absent it defaults to false, so locked is true and the closed icon is
            // drawn.
            locked = !peripheral.getBooleanPeripheralSettingWithKey("lock_status", false);
        }

        lockImage.setImageResource(locked ? R.drawable.ic_givi_lock_closed : R.drawable.ic_givi_lock_open);
    }

    private void startAutoOpenPolling() {

        Log.i(LOG_TAG, "startAutoOpenPolling");

        // Does nothing unless the peripheral is authenticated, so calling it before the connection
        // finishes has no effect.
        if (givikPeripheral.isAuthenticated) {
            givikPeripheral.startPollRssiForOpenCloseCallback(new GivikPeripheral.GivikPollRssiCallback() {
                @Override
                public void callback(boolean farEnough) {

                    Log.d(LOG_TAG, "manageGivikBackgroundOpenClose for peripheral " + givikPeripheral.btcode + " far reached: " + farEnough);

                    // A report of being far enough away closes the lock and logs Close; otherwise
                    // it opens and logs AutoOpen.
                    SolmeriaCommand solmeriaCommand = farEnough ? SolmeriaCommand.SolmeriaCommandCloseAuto : SolmeriaCommand.SolmeriaCommandOpen;
                    SCKAccessLogType loggedAction = farEnough ? SCKAccessLogType.Close : SCKAccessLogType.AutoOpen;

                    // Built with no UI context and marked as from the background, unlike the usage
                    // built for a tap in performLockAction.
                    SCKPeripheralUsage usage = SCKPeripheralUsage.build(
                            GivikCarouselPageFragment.this.activity,
                            null,
                            solmeriaCommand,
                            loggedAction,
                            GivikCarouselPageFragment.this.peripheral,
                            false /* withUI */,
                            true /* fromBackground */);

                    PPLBeaconManager beaconManager = PPLBeaconManager.getInstanceForApplication(GivikCarouselPageFragment.this.activity);
                    beaconManager.startOpeningActionWithBtcode(givikPeripheral, loggedAction, usage, 1);
                }
            });
        }
    }

    private void stopAutoOpenPolling() {

        Log.i(LOG_TAG, "stopAutoOpenPolling");

        if (givikPeripheral.isAuthenticated) {
            givikPeripheral.stopPollRssi();
        }
    }

    /**
     * The analyzer is a singleton tied to the application context, so any running listener is
     * stopped first and only this page's listener stays active.
     */
    private void startShakeAndOpenListening() {
        ShakeAndOpenAnalyzer shakeAndOpenAnalyzer = ShakeAndOpenAnalyzer.getInstance(activity.getApplicationContext());

        if (shakeAndOpenAnalyzer.isListening()) {
            shakeAndOpenAnalyzer.stopListening();
        }

        shakeAndOpenAnalyzer.startListening(new ShakeAndOpenAnalyzer.ShakeAndOpenAnalyzerListener() {
            @Override
            public void onShake() {
                // A shake uses the same rule as a tap: it opens when "lock_status" is false or
                // missing, and closes otherwise.
                boolean shouldOpen = !peripheral.getBooleanPeripheralSettingWithKey("lock_status", false);

                performLockAction(shouldOpen);
            }
        });
    }

    private void stopShakeAndOpenListening() {
        ShakeAndOpenAnalyzer shakeAndOpenAnalyzer = ShakeAndOpenAnalyzer.getInstance(activity.getApplicationContext());

        if (shakeAndOpenAnalyzer.isListening()) {
            shakeAndOpenAnalyzer.stopListening();
        }
    }

    /**
     * Stores the btcode, the position and the peripheral version code in the arguments Bundle
     * under the keys given here.
     */
    public static GivikCarouselPageFragment newInstance(@NonNull String btcode, int position, @NonNull String peripheralVersionCode) {
        Bundle args = new Bundle();
        GivikCarouselPageFragment frag = new GivikCarouselPageFragment();

        args.putString("EXTRA_BTCODE", btcode);
        args.putString("peripheral_version_code", peripheralVersionCode);
        args.putInt("position", position);

        frag.setArguments(args);

        return frag;
    }


    /**
     * Nothing happens here; lock actions come from the click listeners set in initButtonListeners.
     */
    @Override
    public void carouselButtonPressed() {
        // NOOP
    }

    /**
     * open true sends the Open command and logs Access; false sends CloseAuto and logs Close. The
     * usage is built with the activity as its UI context, withUI true and fromBackground false.
     */
    void performLockAction(final boolean open) {
        LogHelperApp.i(LOG_TAG, "performAction " + (open ? "open" : "close"));

        // Blocks repeated taps while the action runs. It is re-enabled when the action is denied or
        // gets its Bluetooth response.
        this.lockImage.setEnabled(false);

        this.createActionListener();

        SCKPeripheralUsage usage = SCKPeripheralUsage.build(
                this.activity,
                this.activity,
                open ? SolmeriaCommand.SolmeriaCommandOpen : SolmeriaCommand.SolmeriaCommandCloseAuto,
                open ? SCKAccessLogType.Access : SCKAccessLogType.Close,
                this.peripheral, true, false);

        // The evaluation and Bluetooth response callbacks act. "lock_status" is written only
        // after a successful action, so a failed one leaves the cached state as it was.
        PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(usage, new SCKPeripheralEvaluationCallback() {
            @Override public void callback(boolean success,
                                           Privilege privilege,
                                           @Nullable SolmeriaActionError actionError,
                                           @Nullable String info) {

                if (!isAdded()) {
                    return;
                }

                // A denied evaluation re-enables the lock image so the user can tap again.
                if (!success) {
                    lockImage.setEnabled(true);
                }
            }
        }, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException mainThreadException) {

                if (!isAdded()) {
                    return;
                }

                lockImage.setEnabled(true);

                // For example, with "lock_status" false a tap sends open=true, and after success
                // the setting becomes true, so the next tap sends a close. On failure the setting
                // is unchanged and the next tap retries the same direction.
                if (success) {
                    peripheral.setBooleanPeripheralSettingWithKey("lock_status", open);

                    reloadUI(false /* updateBTModel */);
                }
            }
        }, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean finalSuccess, BluetoothResponseException finalError) {
                if (!isAdded()) {
                    return;
                }
            }
        });
    }

    /**
     * The lock button and the lock image share the same toggle rule. The auto-open and twist taps
     * request the opposite of the peripheral's current flag.
     */
    @Override
    public void initButtonListeners() {

        this.lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean open = !peripheral.getBooleanPeripheralSettingWithKey("lock_status", false);

                performLockAction(open);
            }
        });

        this.lockImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean open = !peripheral.getBooleanPeripheralSettingWithKey("lock_status", false);
                performLockAction(open);
            }
        });

        this.autoOpenImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean autoOpenEnabled = peripheral.isAutoOpenEnabled();
                requestAutoOpen(!autoOpenEnabled);
            }
        });

        this.twistImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean shakeAndOpenEnabled = peripheral.isShakeAndOpenEnabled();
                requestShakeAndOpen(!shakeAndOpenEnabled);
            }
        });
    }

    /**
     * Uses the same location permission gate as requestAutoOpen. On denial the icon shows off, but
     * peripheral.shake_and_open keeps its value.
     */
    private void requestShakeAndOpen(final boolean enabled) {

        AndroidPermissionsManager.checkLocationPermissions(activity, new OnPermissionGrantedCallback() {
            @Override
            public void onPermissionGranted(boolean granted) {
                if (granted) {
                    setShakeAndOpen(enabled);
                } else {
                    updateTwistUI(false);
                }
            }
        });
    }

    /**
     * Restores the active look of the twist control after printDisconnected and picks the on or
     * off icon.
     */
    private void updateTwistUI(boolean shakeAndOpenEnabled) {
        if (!isAdded()) {
            return;
        }

        twistText.setTextColor(getResources().getColor(R.color.white));

        twistImage.setEnabled(true);
        twistImage.setColorFilter(null);
        twistImage.setImageResource(shakeAndOpenEnabled ? R.drawable.ic_givi_twist_to_open_on : R.drawable.ic_givi_twist_to_open_off);
    }

    /**
     * Follows the same steps as setAutoOpen: it queues a peripheral update only when the flag
     * really changes, then writes the flag and the cache.
     */
    private void setShakeAndOpen(boolean enabled) {
        if (peripheral.shake_and_open != (enabled ? 1 : 0)) {
            GetDataManager.getInstance().addPeripheralUpdate(peripheral.btcode);
        }
        peripheral.shake_and_open = (enabled ? 1 : 0);

        if (enabled) {
            // Listening starts only for an authenticated peripheral; otherwise the authentication
            // callback starts it later.
            if (givikPeripheral.isAuthenticated) {
                startShakeAndOpenListening();
            }
        }
        else {
            // Disabling shake-to-open also removes the btcode from the beacon manager's auto-open,
            // just as disabling auto-open does.
            PPLBeaconManager beaconManager = PPLBeaconManager.getInstanceForApplication(this.activity);
            beaconManager.removeFromAutoOpen(this.peripheral.btcode);
            stopShakeAndOpenListening();
        }

        SCKFacade.getInstance().updatePeripheralCache(peripheral, false);
        updateTwistUI(enabled);
    }

    /**
     * Reads solmeriaBTModel after super.loadBTModel(). An idle Givik peripheral is connected
     * straight away, which leads to the begin-connection and authentication callbacks.
     */
    @Override
    public void loadBTModel() {
        super.loadBTModel();

        if (solmeriaBTModel instanceof GivikPeripheral) {
            givikPeripheral = (GivikPeripheral) solmeriaBTModel;
            if (givikPeripheral != null && givikPeripheral.isIdle()) {
                Log.i(LOG_TAG, "givik auto connect from carousel");
                givikPeripheral.connect();
            }
        }
    }

    /**
     * Sets the progress bar to a 0 to 100 range with a transparent track. On API 21 and later this
     * uses a background tint; earlier versions replace the background layer of the LayerDrawable,
     * and if the cast fails the error is logged and the bar is left as it was.
     */
    @Override
    protected void loadButtonLayout(ViewGroup container, LayoutInflater inflater) {
        this.lockButton = (ImageView) container.findViewById(R.id.solmeriaImageButton);
        this.lockLogoButton = (ImageView) container.findViewById(R.id.solmeriaFlashImageButton);
        this.solmeriaProgressBar = (ProgressBar) container.findViewById(R.id.solmeriaProgressBar);
        this.solmeriaProgressBar.setProgress(0);
        this.solmeriaProgressBar.setMax(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.solmeriaProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.transparent)));
        } else {
            try {
                LayerDrawable layerDrawable = (LayerDrawable) this.solmeriaProgressBar.getProgressDrawable();
                Drawable drawable = new ColorDrawable(getResources().getColor(android.R.color.transparent));
                layerDrawable.setDrawableByLayerId(android.R.id.background, drawable);
                this.solmeriaProgressBar.setProgressDrawable(layerDrawable);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error while loading drawable", e);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The views are bound before loadBTModel, so they exist when a connection triggers the
        // callbacks.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_lock_givik_carousel_page, container, false /* attachToRoot */);
        this.lockImage = (ImageView) rootView.findViewById(R.id.lockImageView);
        this.autoOpenImage = (ImageView) rootView.findViewById(R.id.autoOpenImageView);
        this.twistImage = (ImageView) rootView.findViewById(R.id.twistImageView);
        this.lockStatusText = (FontTextView) rootView.findViewById(R.id.lockCarouselStatusTextView);
        this.autoOpenText = (FontTextView) rootView.findViewById(R.id.autoOpenTextView);
        this.twistText = (FontTextView) rootView.findViewById(R.id.twistTextView);

        // This is a static field, so the value applies to every GivikPeripheral instance in the
        // process, not just this page's.
        GivikPeripheral.RSSI_POLLING_FREQUENCY = 1;

        // If loading the model throws, the error is logged and the view is still built and
        // returned.
        try {
            this.loadBTModel();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception", e);
        }

        this.setLayoutElements(rootView);
        this.loadButtonLayout(rootView, inflater);

        return rootView;
    }

    /**
     * Unregistering on pause stops the shared managers from calling into a page that is not in the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d(LOG_TAG, "givik onPause");

        unregisterCallbacks();
    }

    /**
     * Callbacks are registered here rather than in onCreateView, so they are set again each time
     * the page returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(LOG_TAG, "givik onResume");

        registerCallbacks();
    }

    /**
     * The button stays enabled and clickable; only a gray SRC_IN tint over the closed icon marks
     * it as disabled.
     */
    @Override
    protected void printDisabledButton() {
        this.lockButton.setEnabled(true);
        this.lockButton.setColorFilter(null);

        int disabledColor = getResources().getColor(R.color.solmeria_button_disabled_gray);

        this.lockButton.setImageResource(R.drawable.ic_givi_closed);
        this.lockButton.setColorFilter(new PorterDuffColorFilter(disabledColor, PorterDuff.Mode.SRC_IN));
    }

    /**
     * Both arguments are ignored; the button always shows the untinted closed icon.
     */
    @Override
    public void printEnabledButtonBorder(int colorRes, int buttonDrawableRes) {
        this.lockButton.setEnabled(true);
        this.lockButton.setColorFilter(null);

        this.lockButton.setImageResource(R.drawable.ic_givi_closed);
    }

    /**
     * Both arguments are ignored; the icon follows the cached "lock_status" setting, where true
     * draws the open icon.
     */
    @Override
    protected void printEnabledButtonFull(int colorRes, int buttonDrawableRes) {
        this.lockButton.setEnabled(true);
        this.lockButton.setColorFilter(null);

        boolean open = peripheral.getBooleanPeripheralSettingWithKey("lock_status", false);

        this.lockButton.setImageResource(open ? R.drawable.ic_givi_opened : R.drawable.ic_givi_closed);
    }

    /**
     * Only the lock image is refreshed here; the status text and toggles are left as they are.
     */
    @Override
    public void reloadStatusesUI() {
        updateLockButton();
    }

    /**
     * Returns before super.reloadUI when detached, since these callbacks can arrive after the
     * fragment leaves its activity.
     */
    @Override
    public void reloadUI(boolean updateBTModel) {

        if (!isAdded()) {
            return;
        }

        super.reloadUI(updateBTModel);

        LogHelperApp.i(LOG_TAG, "reloadUI");

        if(lockNameText != null) {
            lockNameText.setText(peripheral.name);
        }

        // An authenticated peripheral draws the enabled layout. A null, connecting or disconnected
        // one draws the grayed-out layout.
        boolean enableUI = (givikPeripheral != null && givikPeripheral.isAuthenticated);

        if (enableUI) {
            printEnabled();
        } else {
            printDisconnected();
        }
    }
}
