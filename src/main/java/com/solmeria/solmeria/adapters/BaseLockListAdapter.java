/*
 * Provides the shared action that runs when a lock row is tapped: solmeriaAction checks its inputs
 * and registers a listener keyed by the lock's btcode on PeripheralUsageManager. The listener
 * disables the row's open button and lock image and blinks the image while the action runs.
 * solmeriaAction then picks a command by peripheral type: open, impulse, a toggle based on port-1
 * status (read first when unknown), or for Fleet peripherals a privilege check followed by a
 * connect, door/immobilizer command and status read chain. The activity field is shared by every
 * path, both for the blink animation and as the context given to SCKPeripheralUsage.build.
 */
package com.solmeria.solmeria.adapters;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.passepartout.enums.SolmeriaActionError;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.interfaces.SCKPeripheralEvaluationCallback;
import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.passepartout.peripherals.SolmeriaFleetPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.utils.BtcodeUtils;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.listeners.IManualSolmeriaActionListener;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;

/**
 * Base for lock list adapters. As shown it lists nothing (count 0, no views) and provides the
 * shared open and toggle flow in solmeriaAction.
 */
public class BaseLockListAdapter extends BaseAdapter {

    private static final String TAG = BaseLockListAdapter.class.getSimpleName();

    /**
     * Common marker type so section headers and lock rows can share one holder type.
     */
    public static class LockListHolder {}

    /**
     * Views of one lock row. solmeriaBTModel is the Bluetooth peripheral that solmeriaAction drives.
     */
    public static class LockListItemViewHolder extends LockListHolder {
        public RelativeLayout front;
        public LinearLayout back;
        public RelativeLayout locationLayout;
        public RelativeLayout lockGroup1Layout;
        public RelativeLayout lockGroup2Layout;
        public RelativeLayout lockGroup3Layout;
        public RelativeLayout lockGroup4Layout;
        public ImageView lockImageView;
        public FontTextView addressText;
        public FontTextView lockText;
        public FontTextView lockDescription;
        public FontButton moreButton;
        public FontButton openButton;
        public View lockColorView;
        public View lockGroup1Background;
        public View lockGroup2Background;
        public View lockGroup3Background;
        public View lockGroup4Background;
        public FontTextView lockGroup1Text;
        public FontTextView lockGroup2Text;
        public FontTextView lockGroup3Text;
        public FontTextView lockGroup4Text;
        public ImageView rightArrowImageView;
        public ImageView locationImageView;
        public View dividerView;
        public int colorRes;
        public Drawable drawable;

        public SolmeriaPeripheral solmeriaBTModel;
    }

    public static class LockListItemViewSectionHolder extends LockListHolder {
        public FontTextView titleText;
    }

    /**
     * Used as both arguments of SCKPeripheralUsage.build and for loading the blink animation. When
     * it is null the blink is skipped.
     */
    protected AppCompatActivity activity;

    /**
     * Loads the half_blinking animation on each call and does nothing while activity is null.
     */
    private void startBlinkAnimation(ImageView view) {
        if (activity != null) {
            view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.half_blinking));
        }
    }

    private void stopBlinkAnimation(ImageView view) {
        view.clearAnimation();
    }

    @Override
    public int getCount() {
        // Returning 0 makes a list using this class directly show no rows; getItem, getItemId and
        // getView return null or 0 to match.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Requires a peripheral with a btcode that BtcodeUtils accepts and a non-null holder.
     * Otherwise it logs and returns before registering anything. The listener is registered before
     * any usage is evaluated below, so it is in place when the action starts.
     */
    public void solmeriaAction(@Nullable final Peripheral facadePeripheral, @Nullable final LockListItemViewHolder holder) {
        if (facadePeripheral == null || !BtcodeUtils.isBtcodeValid(facadePeripheral.btcode)) {
            LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: peripheral");
            return;
        } else if (holder == null) {
            LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: holder");
            return;
        }

        final FontButton openButton = holder.openButton;
        final ImageView lockImage = holder.lockImageView;
        // holder.solmeriaBTModel may not be set yet; the facade btcode is used then.
        final SolmeriaPeripheral solmeriaPeripheral = holder.solmeriaBTModel;

        // The key is the row model's btcode when present, else the facade's btcode, the same
        // choice the status fallback inside the listener relies on.
        PeripheralUsageManager.getInstance().addManualSolmeriaActionListener(solmeriaPeripheral != null ? solmeriaPeripheral.btcode : facadePeripheral.btcode, new IManualSolmeriaActionListener() {

            @Override
            public void manualSolmeriaActionStarted() {
                // Disabling both the button and the image blocks a second tap while this action is
                // running.
                LogHelperApp.d(TAG, "disable button");
                openButton.setEnabled(false);
                openButton.setClickable(false);
                lockImage.setEnabled(false);
                lockImage.setClickable(false);
                startBlinkAnimation(lockImage);
            }

            @Override
            public void manualSolmeriaActionPaused() {
                // Pause and resume only stop and restart the blink; the controls stay disabled
                // throughout.
                stopBlinkAnimation(lockImage);
            }

            @Override
            public void manualSolmeriaActionResumed() {
                startBlinkAnimation(lockImage);
            }

            @Override
            public void manualSolmeriaActionFinished(boolean connected, SCKPeripheralUsage usage) {
                // A successful status read does not end the action. It is followed by a toggle built
                // from the port-1 status just read, and the controls stay disabled until that
                // toggle finishes.
                if (connected && usage.command == SolmeriaCommand.SolmeriaCommandGetStatus) {
                    // Without a row model, the status is on the peripheral the read used.
                    SolmeriaPeripheral statusPeripheral = solmeriaPeripheral != null ? solmeriaPeripheral : (SolmeriaPeripheral) usage.discoveredPeripheral;
                    // An active port 1 gives Deactivate and an inactive one Activate. For example,
                    // a status read that reports port 1 on sends Deactivate.
                    SolmeriaCommand command = statusPeripheral.isPort1Status() ? SolmeriaCommand.SolmeriaCommandDeactivate : SolmeriaCommand.SolmeriaCommandActivate;
                    // Built with the same arguments as the direct toggle further down, so both the
                    // status-first path and the cached-status path send the same usage.
                    SCKPeripheralUsage newPeripheralUsage = SCKPeripheralUsage.build(activity, activity, command, SCKAccessLogType.Access, facadePeripheral, true, false);
                    PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(newPeripheralUsage);
                } else {
                    // Any other finish re-enables the controls and stops the blink. This covers a
                    // failed connection and any command other than a status read.
                    LogHelperApp.d(TAG, "enable button");
                    openButton.setEnabled(true);
                    openButton.setClickable(true);
                    lockImage.setEnabled(true);
                    lockImage.setClickable(true);
                    stopBlinkAnimation(lockImage);
                }
            }
        });

        // For ENTR peripherals only the listener is registered; no usage is evaluated here.
        if (!facadePeripheral.peripheral_type_code.equals(Peripheral.getENTRType())) {

            if (!facadePeripheral.isSolmeriaFleet()) {

                SCKPeripheralUsage peripheralUsage;

                // Gear A and Gear R always get Open, whatever their status.
                if (facadePeripheral.isSolmeriaGearA() || facadePeripheral.isSolmeriaGearR()) {

                    peripheralUsage = SCKPeripheralUsage.build(activity, activity, SolmeriaCommand.SolmeriaCommandOpen, SCKAccessLogType.Access, facadePeripheral, true, false);
                    PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(peripheralUsage);

                } else if (facadePeripheral.isLatching()) {

                    // Latching locks need the current port-1 state to choose the toggle. When it
                    // is unknown a status read is sent, and the listener then sends the toggle.
                    // When it is known, the toggle is sent directly.
                    if (solmeriaPeripheral == null || solmeriaPeripheral.port1Status == null) {
                        peripheralUsage = SCKPeripheralUsage.build(activity, activity, SolmeriaCommand.SolmeriaCommandGetStatus, SCKAccessLogType.Access, facadePeripheral, false, false);
                        PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(peripheralUsage);
                    } else {
                        SolmeriaCommand toggleCommand = solmeriaPeripheral.isPort1Status() ? SolmeriaCommand.SolmeriaCommandDeactivate : SolmeriaCommand.SolmeriaCommandActivate;
                        SCKPeripheralUsage toggleUsage = SCKPeripheralUsage.build(activity, activity, toggleCommand, SCKAccessLogType.Access, facadePeripheral, true, false);
                        PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(toggleUsage);
                    }

                } else {
                    // Every other non-Fleet type gets a single Impulse.
                    peripheralUsage = SCKPeripheralUsage.build(activity, activity, SolmeriaCommand.SolmeriaCommandImpulse, SCKAccessLogType.Access, facadePeripheral, true, false);
                    PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(peripheralUsage);
                }
            } else {

                // Fleet peripherals are driven directly over Bluetooth here, not through
                // evaluateSolmeriaUsage. The manager is only asked whether the user has root or a
                // privilege.
                SCKPeripheralUsage peripheralUsage = SCKPeripheralUsage.build(activity, facadePeripheral);
                PeripheralUsageManager.getInstance().evaluatePeripheralUsage(peripheralUsage, new SCKPeripheralEvaluationCallback() {
                    @Override
                    public void callback(boolean rootOrPrivilege, Privilege privilege, SolmeriaActionError solmeriaActionError, String errorDetails) {
                        // The error and details arguments are not used. Without root or a
                        // privilege the callback does nothing.
                        if (rootOrPrivilege) {

                            startBlinkAnimation(lockImage);

                            // For Fleet peripherals the row's model must be a
                            // SolmeriaFleetPeripheral, or this cast throws ClassCastException.
                            final SolmeriaFleetPeripheral peripheral = (SolmeriaFleetPeripheral) solmeriaPeripheral;

                            // Of the three callbacks, the first and third reset the semaphores for
                            // this btcode when result is false. The second starts the command
                            // chain on success, and every failure branch stops the blink.
                            peripheral.connectCallback(new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean result, BluetoothResponseException error) {
                                    if (!result) {
                                        PeripheralUsageManager.getInstance().resetSemaphores(peripheral.btcode);
                                        stopBlinkAnimation(lockImage);
                                    }
                                }
                            }, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean result, BluetoothResponseException error) {
                                    if (result) {

                                        // The door command is always Activate. The immobilizer
                                        // gets Activate only when the boolean setting
                                        // immobilizer_installed is true, otherwise None.
                                        peripheral.commandDoorImmobilizerCallback(SolmeriaFleetPeripheral.SolmeriaAMCommand.SolmeriaAMCommandActivate,
                                                (facadePeripheral.getBooleanPeripheralSettingWithKey("immobilizer_installed") ? SolmeriaFleetPeripheral.SolmeriaAMCommand.SolmeriaAMCommandActivate : SolmeriaFleetPeripheral.SolmeriaAMCommand.SolmeriaAMCommandNone),
                                                new BluetoothResponseCallback() {
                                                    @Override
                                                    public void callback(boolean result, BluetoothResponseException error) {
                                                        if (result) {
                                                            peripheral.readStatusesCallback(new BluetoothResponseCallback() {
                                                                @Override
                                                                public void callback(boolean result, BluetoothResponseException error) {
                                                                    // The link is closed and the semaphores reset
                                                                    // after the status read, whatever its result.
                                                                    peripheral.disconnect();
                                                                    stopBlinkAnimation(lockImage);
                                                                    PeripheralUsageManager.getInstance().resetSemaphores(peripheral.btcode);
                                                                }
                                                            });
                                                        } else {
                                                            // A failed door/immobilizer command still
                                                            // disconnects, stops the blink and resets the
                                                            // semaphores, the same cleanup as after a status
                                                            // read.
                                                            peripheral.disconnect();
                                                            stopBlinkAnimation(lockImage);
                                                            PeripheralUsageManager.getInstance().resetSemaphores(peripheral.btcode);
                                                        }
                                                    }
                                                });

                                    } else {
                                        // On this failure only the blink is stopped; no disconnect
                                        // or semaphore reset happens in this branch.
                                        stopBlinkAnimation(lockImage);
                                    }
                                }
                            }, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean result, BluetoothResponseException error) {
                                    if (!result) {
                                        PeripheralUsageManager.getInstance().resetSemaphores(peripheral.btcode);
                                    }
                                    // The blink is stopped whatever the result; the semaphores are
                                    // reset only on failure.
                                    stopBlinkAnimation(lockImage);
                                }
                            });
                        }
                    }
                });
            }
        }
    }
}
