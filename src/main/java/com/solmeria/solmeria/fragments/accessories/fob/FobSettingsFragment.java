/*
 * Pairs one fob remote with the accessory held in AccessoriesActivity, or unpairs it. The
 * peripheral comes from newInstance or, after recreation, from sckFacade by btcode. The Bluetooth
 * fob object is read from AccessoriesActivity.fobToConfigure, and connectToFob connects to it on
 * every resume with scanning stopped. The confirm button runs legacyPairing or unpair, chosen by
 * whether the accessory's paired_peripherals_btcodes contains the btcode. Both PUT a btcode list
 * to the accessory's pair endpoint, refresh the peripheral, disconnect and pop back to
 * AccessoriesListFragment; only pairing first writes the secret code to the fob over Bluetooth.
 * Either back path cancels the connection and restarts scanning.
 */
package com.solmeria.solmeria.fragments.accessories.fob;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.volley.Request;
import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.sclakfob.SolmeriaFobPeripheral;
import com.solmeria.passepartout.peripherals.sclakfob.SolmeriaFobPeripheralButton;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.AccessoriesActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.PairedPeripheralBtCodes;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.accessories.AccessoriesListFragment;
import com.solmeria.solmeria.fragments.accessories.PairableSolmeriaPeripheralsFragment;
import com.solmeria.solmeria.managers.InstallationManager;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class FobSettingsFragment extends ActionbarFragment {

    /**
     * Tag passed to LogHelperApp and Log for every message from this screen.
     */
    private static final String logTag = FobSettingsFragment.class.getSimpleName();

    public Peripheral peripheral;

    public HashMap <Integer, SolmeriaFobPeripheralButton> remoteButtons = new HashMap<>();

    private View contentView;
    private ListView buttonsListView;
    private FontTextView userLabelTextView;
    private ImageView userIconImageView;
    private CheckBox enableCheckBox;
    private SeekBar validityTimeSeekBar;
    private FontTextView validityTimeTextView;
    private LinearLayout validityLayout,pairWithItemLayout;
    private FontTextView pairWithItemTextView;
    /**
     * One dialog slot shared by connectToFob, connectAuth, legacyPairing, unpair and back
     * handling. Each starter overwrites it, and callbacks read the field when they run, so they
     * close whichever dialog is current at that moment.
     */
    private ProgressDialog progressDialog;
    private FontButton confirmButton;

    /**
     * peripheral is held in the field, and its btcode in the Bundle. onCreateView reads
     * peripheral.btcode.
     */
    public static FobSettingsFragment newInstance(@NonNull Peripheral peripheral) {
        Bundle args = new Bundle();
        // The key must match the one onCreateView reads when the peripheral field is null after
        // recreation.
        args.putString("EXTRA_BTCODE", peripheral.btcode);
        FobSettingsFragment fragment = new FobSettingsFragment();
        fragment.setArguments(args);
        fragment.peripheral = peripheral;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment that the system recreates finds its peripheral again by the btcode.
        if (peripheral == null) peripheral = sckFacade.getPeripheralWithBtcode(getArguments().getString("EXTRA_BTCODE"));

        // Inflate the layout for this fragment
        if (contentView != null) {
            // if we have a view saved... remove it from its parents;
            ViewGroup parent = (ViewGroup) contentView.getParent();
            // The kept view may still hang on its previous container, and Android refuses to add a
            // view that already has a parent.
            if (parent != null)
                parent.removeView(contentView);

            return contentView;
        }

        contentView = inflater.inflate(R.layout.fragment_remote_settings, container, false);

        buttonsListView = (ListView) contentView.findViewById(R.id.remoteButtonsListView);

        View userCardView = contentView.findViewById(R.id.selectedRemoteUser);
        userLabelTextView = userCardView.findViewById(R.id.userLabelTextView);
        userIconImageView = (ImageView) userCardView.findViewById(R.id.iconImageView);
        // The layout carries two variants; this screen always shows oldFirmwareLinear and hides
        // newFWScrollView, so the pairing row is looked up inside the visible variant.
        contentView.findViewById(R.id.newFWScrollView).setVisibility(View.GONE);
        contentView.findViewById(R.id.oldFirmwareLinear).setVisibility(View.VISIBLE);

        pairWithItemLayout = (LinearLayout) contentView.findViewById(R.id.oldFirmwareLinear).findViewById(R.id.pairWithItemLinearLayout);
        pairWithItemTextView = pairWithItemLayout.findViewById(R.id.pairWithItemTextView);

        // The row shows the btcode of the peripheral being paired; onResume writes the same value
        // again.
        pairWithItemTextView.setText(peripheral.btcode);

// Sets the component of the layout clickable and makes it get redirected to the Pair with component Layout
        pairWithItemLayout.setClickable(true);
        pairWithItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces this screen with PairableSolmeriaPeripheralsFragment, built for the
                // same peripheral.
                replaceFragment(PairableSolmeriaPeripheralsFragment.newInstance(peripheral, true), PairableSolmeriaPeripheralsFragment.class.getName(), true, true);
            }
        });

        // Because a saved view is returned early on later calls, isPaired and the button label are
        // computed only when the view is first built, from the accessory shared through
        // AccessoriesActivity.
        isPaired = AccessoriesActivity.accessory.paired_peripherals_btcodes.contains(peripheral.btcode);

        confirmButton = (FontButton)contentView.findViewById(R.id.confirmButton);
        confirmButton.setText(getString(isPaired ? R.string.unpair : R.string.pair));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Neither branch flips isPaired. Both finish, on success, by popping back to
                // AccessoriesListFragment instead of updating this screen.
                if (!isPaired) {
                    startPairing();
                } else {
                    unpair();
                }
            }
        });

        // The fob may still be null here; connectToFob checks for that, logs and returns.
        fob = AccessoriesActivity.fobToConfigure;

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.remote_control), R.drawable.left_arrow_black, -1, this);
        // Rewrites the pairing row whenever a fob is set; the peripheral field itself is not
        // reassigned here, so the text stays the same btcode.
        if (AccessoriesActivity.fobToConfigure != null) {
            pairWithItemTextView.setText(peripheral.btcode);
        }
        // The fob is read again because fobToConfigure can change while another screen is on top.
        // Each resume then opens a fresh connection and shows its dialog.
        fob = AccessoriesActivity.fobToConfigure;
        connectToFob();

    }

    int fobIndex = 0;
    /**
     * True when the accessory already lists this peripheral's btcode; set in onCreateView and read
     * by the confirm button.
     */
    boolean isPaired = false;
    private int pairingState = 0;
    /**
     * All Bluetooth calls go through this object. cancelConnectionAndScan uses it without a null
     * check, so it must be set before either back handler runs.
     */
    private SolmeriaFobPeripheral fob;
    private int validityTimeValue;

    @Override
    public void onActionBarBackPressed() {
        super.onActionBarBackPressed();
        // Both back paths end here, so the connection is dropped and scanning resumes whichever
        // way the user leaves.
        cancelConnectionAndScan();
    }

    @Override
    public void onActivityBackPressedEvent() {
        super.onActivityBackPressedEvent();

        // A connection or pairing may still be running; closing its dialog keeps it from staying
        // over the screen being returned to.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        cancelConnectionAndScan();
    }

    private void cancelConnectionAndScan() {
        // Cancelling comes first, then startScan(false) resumes the scan that connectToFob and
        // connectAuth stopped before connecting.
        fob.cancelConnection();
        SCKBluetoothScannerManager.getInstance().startScan(false);
    }

    private View.OnClickListener checkBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isChecked = enableCheckBox.isChecked();
        }
    };

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            validityTimeSeekBar.setEnabled(!isChecked);
            validityLayout.setAlpha(!isChecked ? 0.5f : 1.0f);
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            validityTimeValue = progress + 1;
            final float timetoShow = (float) validityTimeValue / 10;

            LogHelperApp.d(logTag, "progress " + validityTimeValue + " timetoShow " + timetoShow + " sec " +
                    "validity time " + validityTimeValue);

            String spaceStr = " ";
            String validityTimeFront = getString(R.string.auto_close_time_desc) + ":" + spaceStr;
            validityTimeTextView.setText(TextUtils.concat(validityTimeFront, " ",
                    Html.fromHtml("<font color=\"#7a2a8e\">" + timetoShow + "</font>")));

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private void startPairing() {
        // The only pairing route on this screen: the confirm button calls this when isPaired is
        // false.
        legacyPairing();
    }

    private void connectToFob() {
        if (fob == null) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: fob is null");
            return;
        }

        LogHelperApp.i(logTag, "FW version: " + fob.firmwareVersion);

        // The dialog stays up until the callback passed second to connectCallback closes it.
        progressDialog = CustomProgressDialog.init(getActivity(), "connecting");
        progressDialog.show();

        // Scanning is stopped before connecting. The callback passed third, the position
        // connectAuth marks as the disconnect callback, restarts it, and so do both back handlers.
        SCKBluetoothScannerManager.getInstance().stopScan();
        fob.connectCallback(null, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean result, BluetoothResponseException bluetoothErrorException) {
                // The dialog closes on any result. The failure alert is sent only while the
                // fragment is attached, because it needs the hosting activity.
                AlertUtils.dismissDialog(progressDialog);
                if (!result && isAdded()) {
                    AlertUtils.dismissDialog(progressDialog);
                    AlertUtils.sendAlert(activity.getString(R.string.alert_generic_error_title), "Connect Failure", activity);

                }
            }
        }, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean result, BluetoothResponseException bluetoothErrorException) {
                // Scanning restarts even when the fragment is detached; isAdded guards only the
                // dialog and the alert.
                SCKBluetoothScannerManager.getInstance().startScan(false);
                if (!isAdded()) {
                    return;
                }
                AlertUtils.dismissDialog(progressDialog);
                AlertUtils.sendAlert(activity.getString(R.string.alert_generic_error_title), "Connect Failure", activity);
            }
        });
    }

    /**
     * Stores fob.pairedSecret in SecretManager under the fob's btcode, then connects with three
     * callbacks. The second callback, on success, asks the fob for its paired btcode and ignores
     * the answer. Every outcome is reported through setTitle rather than an alert.
     */
    public void connectAuth() {

        LogHelperApp.i(logTag, "FW version: " + fob.firmwareVersion);

        progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.connecting));
        progressDialog.show();

        String secretString = fob.pairedSecret;
        LogHelperApp.d(logTag, "secret from server: " + secretString);
        // This runs before connectCallback, so the secret is already stored for this btcode when
        // the connection starts.
        SecretManager.getInstance().setSecretForBtcode(getContext(), fob.btcode, secretString);


        SCKBluetoothScannerManager.getInstance().stopScan();
        fob.connectCallback(
                new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean result, BluetoothResponseException bluetoothErrorException) {
                        // On success the dialog stays open; the second callback closes it.
                        if (result) {
                            Log.i(logTag, "openActionCallback success");

                        } else {
                            Log.i(logTag, "openActionCallback failure");
                            AlertUtils.dismissDialog(progressDialog);
                            setTitle("openActionCallback failure");
                        }
                    }
                },
                new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean result, BluetoothResponseException bluetoothErrorException) {

                        // The second callback closes the dialog whatever the result, so success
                        // and failure both leave no dialog open.
                        AlertUtils.dismissDialog(progressDialog);
                        if (result) {

                            fob.getPairedBtcodeCallback(new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean result, BluetoothResponseException bluetoothErrorException) {
                                }
                            });
                        } else {

                            setTitle("auth failed");
                        }

                    }
                },
                //disconnect callback
                new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean result, BluetoothResponseException bluetoothErrorException) {

                        // Closes the dialog and restarts the scan stopped at the start of
                        // connectAuth, whether the disconnect succeeded or not.
                        AlertUtils.dismissDialog(progressDialog);
                        SCKBluetoothScannerManager.getInstance().startScan(false);

                        if (result) {
                            setTitle("disconnect success");
                        } else {
                            setTitle("disconnect failed");
                        }

                    }
                });
    }

    /**
     * Runs in two stages. First the peripheral's btcode and secret code are written to the fob
     * over Bluetooth. Only if that succeeds is the pairing sent to the server, and after the
     * server accepts it the peripheral is fetched again. Each failure closes the dialog and shows
     * an alert; the alerts for server failures appear only while the fragment is attached.
     */
    public void legacyPairing() {

        progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.title_pairing));
        progressDialog.show();

        LogHelperApp.i(logTag, "BTCODE to pair: " + peripheral.btcode + "Secret to pair " + peripheral.secret_code);
        fob.setSecretCodeCallback(peripheral.btcode, peripheral.getSecretCode(),
                new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean result, BluetoothResponseException bluetoothErrorException) {
                        if (result) {

                            LogHelperApp.i(logTag, "setSecretCodeWithCallback success");

                            // Pairing sends a list holding only this btcode, while unpair sends
                            // the accessory's whole list minus it. Both pass String.valueOf(1) as
                            // the second value.
                            PairedPeripheralBtCodes pairedPeripheralBtCodes = new PairedPeripheralBtCodes(
                                    new ArrayList<String>() {{
                                        add(peripheral.btcode);
                                    }}, String.valueOf(1));

                            // The accessory id is formatted into the path; for example, id 42
                            // gives "/accessories/42/pair".
                            String url = String.format("/accessories/%s/pair", AccessoriesActivity.accessory.id);

                            HashMap<String, String> paramsMap = pairedPeripheralBtCodes.toHashMap();
                            SCKFacade.getInstance().gsonCallback(url, Request.Method.PUT, paramsMap, ResponseObject.class,
                                    new ResponseCallback() {
                                        @Override
                                        public void requestCallback(boolean result, Object object) {
                                            handlePairResponse(result, (ResponseObject) object);
                                        }

                                        public void handlePairResponse(boolean result, ResponseObject pairResponseObj) {
                                            if (!result) {
                                                AlertUtils.dismissDialog(progressDialog);
                                                if (isAdded()) {
                                                    AlertUtils.sendAlert(getString(R.string.alert_generic_error_title), "Pair Failure", activity);
                                                }
                                                return;
                                            }

                                            // Reached only after the server accepted the pair
                                            // request; this fetches the peripheral again by the
                                            // field's btcode.
                                            sckFacade.getPeripheralCallback(peripheral.btcode, new ResponseCallback() {
                                                @Override
                                                public void requestCallback(boolean result, Object object) {
                                                    handlePeripheralResponse(result, (Peripheral) object);
                                                }


                                                // The parameter shadows the field, so inside this
                                                // method peripheral is the server's response and not
                                                // the peripheral being configured.
                                                public void handlePeripheralResponse(boolean result, Peripheral peripheral) {
                                                    // disconnectionCallback is cleared before
                                                    // disconnect, so no handler registered on the fob
                                                    // runs for this intentional disconnect.
                                                    fob.disconnectionCallback = null;
                                                    fob.disconnect();
                                                    // The fob's btcode is recorded as installed whatever
                                                    // the refresh returned and even if the fragment has
                                                    // been detached.
                                                    InstallationManager.getInstance().addInstalledPeripheralBtcode(fob.btcode);
                                                    if (isAdded()) {

                                                        AlertUtils.dismissDialog(progressDialog);

                                                        // The success alert appears when the refresh
                                                        // succeeded or the returned peripheral's error_code
                                                        // equals 161. Otherwise only the dialog closes and
                                                        // the screen stays put.
                                                        if (result || peripheral.error_code.equals(161)) {
                                                            AlertUtils.sendAlert(getString(R.string.remote_control), getString(R.string.alert_pair_message_success), activity, new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    // Confirming the alert pops the back stack to
                                                                    // AccessoriesListFragment, which also removes this
                                                                    // settings screen.
                                                                    activity.popFragmentBackStack(AccessoriesListFragment.class.getName());
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });
                        } else {
                            AlertUtils.dismissDialog(progressDialog);
                            LogHelperApp.i(logTag, "setSecretCodeWithCallback failure");

                            // The alert shows the exception's message, or "unknown exception" when
                            // the callback passes none.
                            AlertUtils.sendAlert("Pair peripheral", "Bluetooth Failure with exception: " + (bluetoothErrorException == null ? "unknown exception" : bluetoothErrorException.getMessage()), activity, null);

                        }
                    }
                });

    }

    /**
     * Unpairing is done only on the server, with no Bluetooth write. It PUTs the accessory's
     * paired list without this btcode, drops the btcode from the shared list after success,
     * refreshes the peripheral and disconnects the fob.
     */
    public void unpair() {

        progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.unpair));
        progressDialog.show();
        ArrayList<String> Pairedbtcodes = new ArrayList<String>();

        if (AccessoriesActivity.accessory.paired_peripherals_btcodes == null) {
            // With no list on the accessory, an empty list is sent.
            Pairedbtcodes = new ArrayList<String>();
        } else {
            Pairedbtcodes = new ArrayList<String>(AccessoriesActivity.accessory.paired_peripherals_btcodes);
            // The btcode is removed from a copy, so AccessoriesActivity.accessory keeps listing it
            // until the server confirms the unpair.
            Pairedbtcodes.remove(peripheral.btcode);
        }
        // For example, if the list is [A, B] and B is unpaired, the PUT carries [A].
        PairedPeripheralBtCodes pairedPeripheralBtCodes = new PairedPeripheralBtCodes(Pairedbtcodes, String.valueOf(1));

        String url = String.format("/accessories/%s/pair", AccessoriesActivity.accessory.id);

        HashMap<String, String> paramsMap = pairedPeripheralBtCodes.toHashMap();
        SCKFacade.getInstance().gsonCallback(url, Request.Method.PUT, paramsMap, ResponseObject.class,
                new ResponseCallback() {
                    @Override
                    public void requestCallback(boolean result, Object object) {
                        handleUnpairResponse(result, (ResponseObject) object);
                    }

                    public void handleUnpairResponse(boolean result, ResponseObject ResponseObj) {
                        if (!result) {
                            AlertUtils.dismissDialog(progressDialog);
                            if (isAdded()) {
                                AlertUtils.sendAlert(getString(R.string.alert_generic_error_title), "Unpair Failure", activity);
                            }
                            return;
                        }
                        // Once the shared list no longer has the btcode, a newly built settings
                        // screen computes isPaired as false.
                        if (AccessoriesActivity.accessory.paired_peripherals_btcodes != null) {
                            AccessoriesActivity.accessory.paired_peripherals_btcodes.remove(peripheral.btcode);
                        }
                        // This moves on to the peripheral refresh only after the server accepted the unpair.
                        sckFacade.getPeripheralCallback(peripheral.btcode, new ResponseCallback() {
                            @Override
                            public void requestCallback(boolean result, Object object) {
                                handlePeripheralResponse(result, (Peripheral) object);
                            }

                            public void handlePeripheralResponse(boolean result, Peripheral peripheral) {
                                fob.disconnectionCallback = null;
                                // Same intentional disconnect as after pairing: the callback is
                                // cleared first so no handler runs.
                                fob.disconnect();

                                // The refresh result is not checked; the success alert and the pop
                                // back to AccessoriesListFragment happen whenever the fragment is
                                // still attached.
                                if (isAdded()) {

                                    AlertUtils.dismissDialog(progressDialog);
                                    AlertUtils.sendAlert(getString(R.string.remote_control), getString(R.string.alert_unpair_message_success), activity, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            activity.popFragmentBackStack(AccessoriesListFragment.class.getName());
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
    }

}
