/*
 * A PIN keypad that opens Solmeria peripherals over Bluetooth. Peripherals are enabled in one of
 * two ways: setPeripherals and refreshPeripherals check a configured list against the central
 * manager, and proximityChanged passes scanned peripherals to handleDiscoveredPeripheral, which
 * needs a stored secret or fetches one through sckFacade. Both ways add to the same enabledBtcodes
 * and enabledPeripherals lists, which sortByRssi, connectCurrentPeripheral and
 * connectNextPeripheral then walk when an open key is pressed. onResume clears the PIN and all
 * tracking lists and, unless the screen comes from the carousel, starts the scan that onPause
 * stops.
 */
package com.solmeria.solmeria.fragments.tutorial;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.interfaces.BluetoothEventsListener;
import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.BaseActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.listeners.OnSwipeTouchListener;
import com.solmeria.solmeria.managers.AndroidPermissionsManager;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Virtual keypad. Digits build a PIN of at most six characters. The asterisk or A key sends an
 * impulse command with that PIN to enabled Solmeria peripherals, one at a time in ascending RSSI
 * order, and stops at the first success.
 */
public class TutorialVirtualKeyboardFragment extends ActionbarFragment implements BluetoothEventsListener {

    private static final String logTag = TutorialVirtualKeyboardFragment.class.getSimpleName();

    @BindView(R.id.solmeriaImageView)
    ImageView solmeriaLogo;
    @BindView(R.id.keyboardTitleTextView)
    FontTextView keyboardTitleTextView;
    @BindView(R.id.keyboardDescriptionTextView)
    FontTextView keyboardDescriptionTextView;
    @BindView(R.id.keyboardPinTextView)
    FontTextView keyboardPinTextView;
    @BindView(R.id.keyboardBtn_0)
    Button keybBtn0;
    @BindView(R.id.keyboardBtn_1)
    Button keybBtn1;
    @BindView(R.id.keyboardBtn_2)
    Button keybBtn2;
    @BindView(R.id.keyboardBtn_3)
    Button keybBtn3;
    @BindView(R.id.keyboardBtn_4)
    Button keybBtn4;
    @BindView(R.id.keyboardBtn_5)
    Button keybBtn5;
    @BindView(R.id.keyboardBtn_6)
    Button keybBtn6;
    @BindView(R.id.keyboardBtn_7)
    Button keybBtn7;
    @BindView(R.id.keyboardBtn_8)
    Button keybBtn8;
    @BindView(R.id.keyboardBtn_9)
    Button keybBtn9;
    @BindView(R.id.keyboardBtn_hash)
    Button keybBtnHash;
    @BindView(R.id.keyboardBtn_asterisk)
    Button openBtn1;
    @BindView(R.id.keyboardBtn_B)
    Button keybBtnB;
    @BindView(R.id.keyboardBtn_C)
    Button keybBtnC;
    @BindView(R.id.keyboardBtn_D)
    Button keybBtnD;
    @BindView(R.id.keyboardBtn_A)
    Button openBtn2;
    @BindView(R.id.virtualKeyboardContainerLayout)
    LinearLayout swipeLayout;

    private String pin;
    private Unbinder unbinder;

    /**
     * These two lists gain and lose the same peripherals together, but only their sizes are
     * compared. sortByRssi reorders enabledPeripherals alone, so positions do not match between
     * them.
     */
    private final List<String> enabledBtcodes = new ArrayList<>();
    private final List<PPLDiscoveredPeripheral> enabledPeripherals = new ArrayList<>();
    /**
     * Btcodes whose lookup failed or that may not use the keypad. handleDiscoveredPeripheral skips
     * them until onResume clears the list.
     */
    private final List<String> failedBtcodes = new ArrayList<>();
    /**
     * Btcodes with a lookup in flight, so repeated proximity events do not send duplicate
     * requests.
     */
    private final List<String> requestedBtcodes = new ArrayList<>();
    /**
     * The configured peripherals from setPeripherals. They are the source for autoclose times and
     * the only entries refreshPeripherals checks.
     */
    private final ArrayList<Peripheral> peripherals = new ArrayList<>();

    /**
     * Turns btcodes into discovered peripheral objects for proximityChanged and
     * refreshPeripherals.
     */
    private final PPLCentralManager centralManager = PPLCentralManager.getInstanceForApplication(activity);

    /**
     * Index into enabledPeripherals of the peripheral being tried. sortByRssi resets it to 0 and
     * connectNextPeripheral advances it.
     */
    private int peripheralIndex;
    /**
     * Read from the arguments in onCreateView. When true, there is no scanning or permission
     * check, the keys start disabled, and back uses the default handling.
     */
    private boolean fromCarousel;

    BaseActivity baseActivity;

    public TutorialVirtualKeyboardFragment() {
    }

    @SuppressLint("ValidFragment")
    public TutorialVirtualKeyboardFragment(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    /**
     * Linear search of the configured list. A btcode found only through proximity scanning is not
     * in the list and gets the default of 10.
     */
    private int getAutocloseTimeForBtcode(String btcode) {
        for (Peripheral p : peripherals) {
            if (btcode.equals(p.btcode)) return p.getAutocloseTime();
        }
        return 10;
    }

    /**
     * Keeps only the last six digits. For example, "123456" plus 7 becomes "1234567", which is cut
     * to "234567". onResume sets pin to "" before any key can be pressed.
     */
    private void appendDigit(int digit) {
        pin += String.valueOf(digit);
        if (pin.length() > 6) pin = pin.substring(1);
        if (keyboardPinTextView != null) keyboardPinTextView.setText(pin);
    }

    private void handleDiscoveredPeripheral(final PPLDiscoveredPeripheral peripheral) {
        // Only the Solmeria type is admitted, which lets connectCurrentPeripheral cast every
        // enabled entry to SolmeriaPeripheral.
        if (peripheral.getType() != SCKPeripheralType.Solmeria) return;

        final String btcode = peripheral.btcode;
        if (enabledBtcodes.contains(btcode)) return;

        if (failedBtcodes.contains(btcode)) return;

        final SecretManager secretManager = SecretManager.getInstance();
        // A secret already held for the btcode enables the peripheral at once, without asking the
        // server.
        if (secretManager.secretForBtcode(activity, btcode) != null) {
            enabledBtcodes.add(btcode);
            enabledPeripherals.add(peripheral);
            setKeysEnabled(true);
        } else {
            if (requestedBtcodes.contains(btcode)) return;

            requestedBtcodes.add(btcode);
            // Every outcome other than a keyboard-enabled result whose temporary secret was stored
            // falls through to failedBtcodes, so the peripheral is not retried before the next
            // onResume.
            sckFacade.getPeripheralCallback(btcode, false, new ResponseCallback() {
                public void handlePeripheralResult(boolean success, Peripheral result) {
                    if (success) {
                        requestedBtcodes.remove(btcode);
                        if (result.isVirtualKeyboardEnabled()) {
                            boolean secretOk = secretManager.setTemporarySecretForBtcode(btcode, result.getSecretCode());
                            if (secretOk) {
                                enabledBtcodes.add(btcode);
                                enabledPeripherals.add(peripheral);
                                setKeysEnabled(true);
                                return;
                            }
                        }
                    } else {
                        LogHelperApp.e(logTag, "get peripheral error");
                    }
                    failedBtcodes.add(btcode);
                }

                @Override
                public void requestCallback(boolean success, Object response) {
                    // The response is cast to Peripheral and handled by the method above.
                    handlePeripheralResult(success, (Peripheral) response);
                }
            });
        }
    }

    /**
     * Each view is null-checked because proximity and server callbacks can arrive before
     * ButterKnife binds the views or after onDestroyView unbinds them. B, C and D have no click
     * behaviour, but their enabled state is still set.
     */
    private void setKeysEnabled(boolean enabled) {
        if (openBtn1 != null) openBtn1.setEnabled(enabled);
        if (openBtn2 != null) openBtn2.setEnabled(enabled);

        if (keybBtn0 != null) keybBtn0.setEnabled(enabled);
        if (keybBtn1 != null) keybBtn1.setEnabled(enabled);
        if (keybBtn2 != null) keybBtn2.setEnabled(enabled);
        if (keybBtn3 != null) keybBtn3.setEnabled(enabled);
        if (keybBtn4 != null) keybBtn4.setEnabled(enabled);
        if (keybBtn5 != null) keybBtn5.setEnabled(enabled);
        if (keybBtn6 != null) keybBtn6.setEnabled(enabled);
        if (keybBtn7 != null) keybBtn7.setEnabled(enabled);
        if (keybBtn8 != null) keybBtn8.setEnabled(enabled);
        if (keybBtn9 != null) keybBtn9.setEnabled(enabled);
        if (keybBtnB != null) keybBtnB.setEnabled(enabled);
        if (keybBtnC != null) keybBtnC.setEnabled(enabled);
        if (keybBtnD != null) keybBtnD.setEnabled(enabled);
        if (keybBtnHash != null) keybBtnHash.setEnabled(enabled);
    }

    private void sortByRssi() {
        peripheralIndex = 0;
        // Orders by RSSI value, lowest first. For example, -50, -80 and -65 become -80, -65, -50,
        // and the -80 peripheral is tried first.
        Collections.sort(enabledPeripherals, new Comparator<PPLDiscoveredPeripheral>() {
            private int compareRssi(PPLDiscoveredPeripheral lhs, PPLDiscoveredPeripheral rhs) {
                Integer lhsRssi = lhs.getRssi();
                Integer rhsRssi = rhs.getRssi();
                return lhsRssi.compareTo(rhsRssi);
            }

            @Override
            public int compare(PPLDiscoveredPeripheral lhs, PPLDiscoveredPeripheral rhs) {
                return compareRssi(lhs, rhs);
            }
        });
        // Starts the attempt chain at index 0 only if something is enabled. With nothing enabled,
        // pressing open does nothing.
        if (enabledBtcodes.size() > 0) connectCurrentPeripheral();
    }

    /**
     * Connects with authentication and then sends the impulse command with the current PIN and
     * that peripheral's autoclose time. A successful command ends the chain; a failed connection
     * or a failed command moves on through connectNextPeripheral.
     */
    private void connectCurrentPeripheral() {
        final SolmeriaPeripheral peripheral = (SolmeriaPeripheral) enabledPeripherals.get(peripheralIndex);
        final int autocloseTime = getAutocloseTimeForBtcode(peripheral.btcode);
        peripheral.connectAuthCallback(new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException e) {
                if (success) {
                    peripheral.solmeriaCommandWithPin(SolmeriaCommand.SolmeriaCommandImpulse, autocloseTime, pin, true, false, new BluetoothResponseCallback() {
                        @Override
                        public void callback(boolean success, BluetoothResponseException e) {
                            // Disconnects after every command, successful or not, before any next
                            // peripheral is tried.
                            peripheral.disconnect();
                            if (success == false) {
                                connectNextPeripheral();
                            }
                        }
                    });
                } else {
                    connectNextPeripheral();
                }
            }
        });
    }

    /**
     * Stops once the index reaches the last enabled peripheral. For example, with three enabled, a
     * failure at index 2 ends the chain because 2 >= 2. Otherwise it moves one step on and retries
     * after 300 ms on the handler.
     */
    private void connectNextPeripheral() {
        if (peripheralIndex >= enabledBtcodes.size() - 1) {
            LogHelperApp.i(logTag, "reached end of feasible peripherals");
        } else {
            peripheralIndex += 1;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectCurrentPeripheral();
                }
            }, 300);
        }
    }

    /**
     * For each configured peripheral: if it may use the keypad and is found and available, it is
     * added when not already present. Otherwise it is removed from both lists when present.
     * Entries that do not change hit continue and skip setKeysEnabled. The keys are disabled only
     * when a removal leaves no enabled btcodes, and an addition always enables them.
     */
    private void refreshPeripherals() {
        for (Peripheral peripheral : peripherals) {
            SolmeriaPeripheral discPeripheral = centralManager.getOrRestorePeripheralWithBtcode(peripheral.btcode);
            boolean enabled = true;
            if (peripheral.isVirtualKeyboardEnabled() && discPeripheral != null && isPeripheralAvailable(discPeripheral)) {
                if (enabledBtcodes.contains(peripheral.btcode)) continue;
                enabledBtcodes.add(peripheral.btcode);
                enabledPeripherals.add(discPeripheral);
            } else {
                if (!enabledBtcodes.contains(peripheral.btcode)) continue;
                enabledBtcodes.remove(peripheral.btcode);
                // The matching entry is found by btcode because, after sorting, its position in
                // enabledPeripherals need not match enabledBtcodes.
                for (int i = 0; i < enabledPeripherals.size(); i++) {
                    if (peripheral.btcode.equals(enabledPeripherals.get(i).btcode)) {
                        enabledPeripherals.remove(i);
                        break;
                    }
                }
                if (enabledBtcodes.size() != 0) continue;
                enabled = false;
            }
            setKeysEnabled(enabled);
        }
    }

    /**
     * The flag is stored in the arguments and read back in onCreateView, so it survives recreation
     * through the empty constructor.
     */
    public static TutorialVirtualKeyboardFragment newInstance(boolean fromCarousel) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("from_carousel", fromCarousel);
        TutorialVirtualKeyboardFragment fragment = new TutorialVirtualKeyboardFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Bound to the hash key. It clears the PIN and its display without touching the enabled
     * peripherals.
     */
    public void cancel() {
        pin = "";
        if (keyboardPinTextView != null) {
            keyboardPinTextView.setText(pin);
        }
    }

    /**
     * Discovery changes are ignored; scanned peripherals reach this screen through
     * proximityChanged.
     */
    @Override
    public void discoveryChanged(String btCode, boolean discovered) {}

    /**
     * With the proximity setting off, every peripheral counts as available, even null. With it on,
     * null or undiscovered-and-idle peripherals are rejected. Any exception, for example while
     * reading the settings, counts as unavailable.
     */
    public boolean isPeripheralAvailable(PPLDiscoveredPeripheral peripheral) {
        try {
            if (SettingsUtilities.getInstance().getAppSettings().isUseProximity()) {
                if (peripheral == null) return false;
                if (!peripheral.isDiscovered()) {
                    if (peripheral.isIdle()) return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Standalone, it closes the whole activity with a slide-out animation. From the carousel, it
     * leaves the default back handling in place.
     */
    @Override
    public void onActionBarBackPressed() {
        if (!fromCarousel) {
            activity.finish();
            activity.overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
        } else {
            super.onActionBarBackPressed();
        }
    }

    @OnClick({R.id.keyboardBtn_0, R.id.keyboardBtn_1, R.id.keyboardBtn_2, R.id.keyboardBtn_3, R.id.keyboardBtn_4, R.id.keyboardBtn_5, R.id.keyboardBtn_6, R.id.keyboardBtn_7, R.id.keyboardBtn_8, R.id.keyboardBtn_9, R.id.keyboardBtn_hash, R.id.keyboardBtn_asterisk, R.id.keyboardBtn_A, R.id.keyboardBtn_B, R.id.keyboardBtn_C, R.id.keyboardBtn_D})
    public void onClickKeyboardButton(Button button) {
        // B, C and D are bound but have no case, so pressing them does nothing.
        switch (button.getId()) {
            case R.id.keyboardBtn_0:
                appendDigit(0);
                break;
            case R.id.keyboardBtn_1:
                appendDigit(1);
                break;
            case R.id.keyboardBtn_2:
                appendDigit(2);
                break;
            case R.id.keyboardBtn_3:
                appendDigit(3);
                break;
            case R.id.keyboardBtn_4:
                appendDigit(4);
                break;
            case R.id.keyboardBtn_5:
                appendDigit(5);
                break;
            case R.id.keyboardBtn_6:
                appendDigit(6);
                break;
            case R.id.keyboardBtn_7:
                appendDigit(7);
                break;
            case R.id.keyboardBtn_8:
                appendDigit(8);
                break;
            case R.id.keyboardBtn_9:
                appendDigit(9);
                break;
            // Both open keys try the enabled peripherals with the PIN as typed so far; the PIN is
            // not cleared afterwards.
            case R.id.keyboardBtn_asterisk:
            case R.id.keyboardBtn_A:
                sortByRssi();
                break;
            case R.id.keyboardBtn_hash:
                cancel();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_tutorial_virtual_keyboard, container, false);
        // Views are bound here and unbound in onDestroyView. Between those calls, fields such as
        // keyboardPinTextView are set.
        unbinder = ButterKnife.bind(this, view);
        keyboardTitleTextView.setText(R.string.virtual_keyboard_head);
        keyboardDescriptionTextView.setText(R.string.virtual_keyboard_desc);
        swipeLayout.setOnTouchListener(swipeListener);


        // Read before onResume, which depends on this flag to choose between scanning and disabled
        // keys.
        fromCarousel = getArguments().getBoolean("from_carousel", false);
        if (!fromCarousel) AndroidPermissionsManager.checkLocationPermissions(activity, null);
        return view;
    }

    /**
     * Only a left swipe acts, behaving like the back button. Every handler returns false.
     */
    OnSwipeTouchListener swipeListener = new OnSwipeTouchListener() {
        @Override
        public boolean onSwipeTop() {
            LogHelperApp.d(logTag, "swipe info UP");
            return false;
        }

        @Override
        public boolean onSwipeRight() {
            LogHelperApp.d(logTag, "swipe info RIGHT");
            return false;
        }

        @Override
        public boolean onSwipeLeft() {
            LogHelperApp.d(logTag, "swipe info LEFT");
            onActionBarBackPressed();
            return false;
        }

        @Override
        public boolean onSwipeBottom() {
            LogHelperApp.d(logTag, "swipe info DOWN");
            return false;
        }
    };

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    /**
     * Stops only the scan that onResume started, which happens only outside the carousel.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!fromCarousel)
            SCKBluetoothScannerManager.getInstance().stopScan();
    }

    /**
     * The reset lets previously failed or pending btcodes be tried again each time the screen
     * returns. In the carousel the keys stay disabled until handleDiscoveredPeripheral or
     * refreshPeripherals enables a peripheral.
     */
    @Override
    public void onResume() {
        super.onResume();
        pin = "";
        keyboardPinTextView.setText(pin);
        enabledBtcodes.clear();
        enabledPeripherals.clear();
        failedBtcodes.clear();
        requestedBtcodes.clear();
        if (!fromCarousel) {
            hideActionbar();
            SCKBluetoothScannerManager.getInstance().startScan(false);
            setKeysEnabled(true);
        } else
            setKeysEnabled(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void proximityChanged(String btCode, Integer rssi) {
        // The rssi argument is not used. Handling is posted to the handler, so list updates run
        // there one after another, and btcodes the manager cannot resolve are dropped.
        final PPLDiscoveredPeripheral peripheral = centralManager.getOrRestorePeripheralWithBtcode(btCode);
        if (peripheral != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleDiscoveredPeripheral(peripheral);
                }
            });
        }
    }

    /**
     * A null or empty argument leaves the configured list empty. Enabled entries whose btcodes are
     * missing from the new list stay enabled, because refreshPeripherals only walks the new list.
     */
    public void setPeripherals(ArrayList<Peripheral> keyboardPeripherals) {
        peripherals.clear();
        if (keyboardPeripherals != null && keyboardPeripherals.size() > 0) {
            peripherals.addAll(keyboardPeripherals);
        }
        refreshPeripherals();
    }
}
