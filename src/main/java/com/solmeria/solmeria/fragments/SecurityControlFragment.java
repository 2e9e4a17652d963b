/*
 * Builds the security screen for one lock, picked by its btcode: it shows the lock's PUK or ENTR
 * password, lets the user turn a keyboard PIN on or off, shows a guest's keyboard PIN and lets
 * admins reset the lock. onCreate gets two models from the btcode, the facade model uiPeripheral
 * and the Bluetooth model discoveredPeripheral. onCreateView finds the section views and loads the
 * request-PIN fields. Each onResume then recomputes the privilege flags and rebuilds the PUK,
 * reset and section content. Revealing a stored code needs the app account's password as held by
 * AccountManager. A reset runs resetAction, then verifyPasswordAndReset, then either serverReset
 * alone or pinPukReset over Bluetooth, which hands on to serverReset; the shared progressDialog is
 * closed at each end of that chain.
 */
package com.solmeria.solmeria.fragments;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.Request;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaUserConfiguration;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.NumericCodeController;
import com.solmeria.solmeria.controllers.PINNumericCodeController;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.Peripherals;
import com.solmeria.solmeria.facade.models.PinCode;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.PukCode;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.managers.PinPukUtils;
import com.solmeria.solmeria.managers.SCKFingerprintManager;
import com.solmeria.solmeria.managers.entr.ENTRController;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.utilities.TypefaceManager;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

/**
 * uiPeripheral, sckFacade, pinManager and activity are not declared in this class and are used as
 * inherited members. uiPeripheral is reassigned here whenever a switch handler refetches the
 * peripheral from the server.
 */
public class SecurityControlFragment extends ActionbarFragment {

    /**
     * Kept from onCreateView so that every section view is looked up under this one inflated root.
     */
    private View rootView;
    /**
     * Holds the ButterKnife binding made in onCreateView; onDestroy releases it through unbind.
     */
    private Unbinder unbinder;

    private final String logTag = SecurityControlFragment.class.getName();

    /**
     * Filled by ButterKnife.bind in onCreateView, so it can only be used after that call;
     * setupResetSection shows it to admins only.
     */
    @BindView(R.id.installerSettingsInitButtonSection) LinearLayout initButtonSection;

    /**
     * Rejects a whole inserted chunk when any character in it is whitespace. Returning "" replaces
     * the source range with nothing, while returning null keeps the input as typed. For example,
     * pasting "ab c" inserts nothing, but "abc" goes in unchanged. Only the manual ENTR password
     * field uses it.
     */
    InputFilter whitespaceFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (Character.isWhitespace(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Plain text code the PUK section works with: the PUK stored for this btcode or, for a guest
     * on an ENTR lock, the guest privilege's PIN. initPukLayout and fillPukController refill it,
     * and the reveal dialog inserts it into the fields.
     */
    private String pukCode = "";
    private boolean awaitingPukInput = false; // if waiting for user to insert manually puk

    /**
     * Created by verifyPasswordAndReset and closed later from callbacks in resetFailure,
     * serverReset and the refused-PUK path of pinPukReset, which is why it is a field and not a
     * local.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by loadRequestPin from the UsePeripheral privilege; a non-null value means the
     * request-PIN switch starts checked.
     */
    private String pinCodeId;
    /**
     * Set only after the typed password matches the account password. resetAction reuses it on the
     * next reset instead of prompting, and still sends it through verifyPasswordAndReset, which
     * compares it again.
     */
    private String resetPassword;

    /**
     * Bluetooth model for the same btcode, resolved in onCreate. sendPukToPeripheral and
     * pinPukReset cast it to the peripheral subtype they need and stop early when it is null.
     */
    private PPLDiscoveredPeripheral discoveredPeripheral = null;
    private PeripheralGroup peripheralGroup = null;



    /**
     * Factory method that builds this fragment.
     */
    public static SecurityControlFragment newInstance(final String btcode) {
        // The btcode is the only argument, and onCreate reads it back under the same EXTRA_BTCODE
        // key. The fragment must therefore be built here, because without these arguments
        // getArguments returns null in onCreate.
        final Bundle args = new Bundle();

        final SecurityControlFragment frag = new SecurityControlFragment();
        args.putString("EXTRA_BTCODE", btcode);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Resolves both models before any view exists, because onCreateView already reads uiPeripheral
     * settings. The Bluetooth lookup uses uiPeripheral.btcode, so the facade must already hold a
     * peripheral for the argument.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = this.getArguments();

        this.uiPeripheral = sckFacade.getPeripheralWithBtcode(args.getString("EXTRA_BTCODE"));
        this.discoveredPeripheral = PPLCentralManager.getInstanceForApplication(activity).getOrRestorePeripheralWithBtcode(uiPeripheral.btcode);
    }

    /**
     * The three sections reuse one item layout, so ids such as pinPukCodeLayoutItem,
     * sectionTitleTextView and pinPukSettingsSwitch appear in each of them; each lookup is
     * therefore scoped to its own section view.
     */
    private View securityCodeSection;
    private LinearLayout pinPukCodeLayout;

    private FontEditText passwordEditText;
    private FontButton reinsertEntrButton;

    private TextView pinPukHelpText;

    /**
     * Recomputed from uiPeripheral on every onResume; initPukLayout, updateHelpText and
     * setupResetSection branch on them.
     */
    private boolean isAdmin;
    private boolean isOwner;
    private boolean isGuest;

    /**
     * Built only in the non-ENTR branch of initPukLayout and rebuilt on each resume, so it stays
     * null for ENTR locks; the guest PIN focus handler checks for that null.
     */
    private NumericCodeController pukController;

    private View requestPinSection;

    private FrameLayout requestPinCodeFrame;
    private CheckBox requestPinSwitch;
    private View requestPinLayout;
    /**
     * Built once per view by initRequestPinLayout and filled by loadRequestPin and by the switch's
     * checked branch.
     */
    private PINNumericCodeController requestPinController;

    private View guestKeyboardPinSection;
    private FrameLayout guestCodeFrame;
    /**
     * Built only when uiPeripheral.isOnlyGuest is true, through initGuestKeyboardPinLayout.
     */
    private PINNumericCodeController guestPinController;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the view is returned to the fragment machinery instead
        // of being added to container here.
        rootView = inflater.inflate(R.layout.fragment_security_control, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        securityCodeSection = rootView.findViewById(R.id.securityCodeSection);
        // Goes from the section to its item and then to the inner fields layout; the PUK digit
        // controller, the ENTR password field and the reinsert button all live in that inner
        // layout.
        pinPukCodeLayout = (LinearLayout) securityCodeSection.findViewById(R.id.pinPukCodeLayoutItem).findViewById(R.id.pinPukFieldsMainLayout);
        passwordEditText = (FontEditText) pinPukCodeLayout.findViewById(R.id.passwordEditText);
        reinsertEntrButton = (FontButton) pinPukCodeLayout.findViewById(R.id.reinsertENTRButton);
        pinPukHelpText = (TextView) securityCodeSection.findViewById(R.id.pinPukCodeHelpText);
        requestPinSection = rootView.findViewById(R.id.requestPinSection);
        requestPinCodeFrame = (FrameLayout) requestPinSection.findViewById(R.id.pinPukCodeLayoutItem).findViewById(R.id.codeFrame);
        requestPinSwitch = (CheckBox) requestPinSection.findViewById(R.id.pinPukSettingsSwitch);
        guestKeyboardPinSection = rootView.findViewById(R.id.guestKeyboardPinSection);
        guestCodeFrame = (FrameLayout) guestKeyboardPinSection.findViewById(R.id.pinPukCodeLayoutItem).findViewById(R.id.codeFrame);
        // Builds the request-PIN fields once per created view; loadRequestPin, called at its end,
        // sets their content and the switch from the UsePeripheral privilege.
        initRequestPinLayout();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases the ButterKnife binding, after which initButtonSection must not be used.
        unbinder.unbind();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setActionbar(getString(R.string.security_control), R.drawable.left_arrow_black, null, this);

        // The flags come from the current uiPeripheral on each resume, so a model refreshed by the
        // switch handlers is picked up the next time the fragment resumes. They must be set before
        // the next three calls, which branch on them.
        this.isAdmin = uiPeripheral.isPrivilegeAdmin();
        this.isOwner = uiPeripheral.isPrivilegeOwner();
        this.isGuest = uiPeripheral.isPrivilegeGuest();

        initPukLayout();
        setupResetSection();
        // Runs on each resume, so the switch listener is replaced and the guest PIN fields are
        // rebuilt every time.
        configureSections();
        // Scanning is stopped while this screen is active; the Bluetooth failure paths in
        // pinPukReset start it again.
        SCKBluetoothScannerManager.getInstance().stopScan();
    }

    /**
     * Sets the titles and texts of the three sections, builds the guest PIN fields when needed and
     * attaches the request-PIN switch listener. It is called from onResume, after initPukLayout
     * and setupResetSection.
     */
    private void configureSections() {
        // set section titles

        TextView pinPukSectionTitleTextView = (FontTextView) securityCodeSection.findViewById(R.id.sectionTitleTextView);
        pinPukSectionTitleTextView.setText(this.getString(R.string.puk).toUpperCase());

        TextView keyboardPinSectionTitleTextView = (FontTextView) requestPinSection.findViewById(R.id.sectionTitleTextView);
        keyboardPinSectionTitleTextView.setText(this.getString(R.string.keyboard).toUpperCase());
        // Only the request-PIN section keeps its switch. The PUK and guest sections hide theirs
        // with INVISIBLE, which still keeps the space the switch takes in the row.
        CheckBox dropdownCheckBox = (CheckBox) securityCodeSection.findViewById(R.id.pinPukSettingsSwitch);
        dropdownCheckBox.setVisibility(View.INVISIBLE);

        TextView guestKeyboardPinSectionTitleTextView = (FontTextView) guestKeyboardPinSection.findViewById(R.id.sectionTitleTextView);
        guestKeyboardPinSectionTitleTextView.setText(this.getString(R.string.keyboard).toUpperCase());
        CheckBox guestKeyboardDropdownCheckBox = (CheckBox) guestKeyboardPinSection.findViewById(R.id.pinPukSettingsSwitch);
        guestKeyboardDropdownCheckBox.setVisibility(View.INVISIBLE);

        // keyboard pin
        TextView guestKeyboardPinSectionItemTitleTextView = (FontTextView) guestKeyboardPinSection.findViewById(R.id.pinPukTextView);
        guestKeyboardPinSectionItemTitleTextView.setText( this.getString(R.string.here_pin_title).toUpperCase() );
        TextView guestKeyboardPinSectionItemDescrTextView = (FontTextView) guestKeyboardPinSection.findViewById(R.id.pinPukDescriptionTextView);
        guestKeyboardPinSectionItemDescrTextView.setText( this.getString(R.string.here_pin_description) );

        // For any user who is not only a guest, guestPinController is never built and the guest
        // section keeps its fields unset.
        if (this.uiPeripheral.isOnlyGuest()) {
            this.initGuestKeyboardPinLayout();
        }

        // Checking the box requests a new PIN code, links it to the user's privilege that allows
        // UsePeripheral, shows it deciphered and then refreshes the peripheral. Unchecking deletes
        // that privilege's PIN code and hides the keyboard layout. The listener also fires when
        // setChecked changes the state from code; loadRequestPin runs before it is attached.
        this.requestPinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each branch opens a dialog, and every terminal callback below dismisses it,
                // whether the chain completes or stops at a failed step.
                if (isChecked) {
                    // 1) get new pin code and save into model
                    final CustomProgressDialog dialog = CustomProgressDialog.init(activity, getString(R.string.getting_pin));
                    dialog.show();
                    // The steps run in order: the PIN code must exist on the server before the
                    // privilege can point to it, and the peripheral is fetched again only after
                    // the link is saved, so the refreshed model carries the link.
                    sckFacade.getAvailablePinCodeCallback(uiPeripheral.btcode, new ResponseCallback<PinCode>() {
                        @Override
                        public void requestCallback(boolean success, PinCode pinCode) {
                            if (success) {
                                // local model update
                                final Privilege ownerPriv = uiPeripheral.can(PrivilegeAction.UsePeripheral, null).privilege;
                                // The local privilege gets the new id before the privilege
                                // update request below is sent. It keeps that id even if the
                                // request fails.
                                ownerPriv.pin_code_id = pinCode.id;

                                // 2) update on server
                                final Privilege priv = new Privilege(ownerPriv.id);
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("pin_code_id", pinCode.id);
                                // Resource path is /privileges/<owner privilege id>/pin_code, with
                                // pin_code_id as the only parameter.
                                sckFacade.gsonCallback(String.format("/privileges/%s/pin_code",priv.id), Request.Method.PUT, params, ResponseObject.class, new ResponseCallback<ResponseObject>() {
                                    @Override
                                    public void requestCallback(boolean success, ResponseObject response) {
                                        if (success) {
                                            // The fields appear only once the server accepts the
                                            // link. The returned code is enciphered, so it is
                                            // deciphered with AES using this lock's PUK read in
                                            // plain form, the same way loadRequestPin reads a
                                            // saved PIN.
                                            requestPinLayout.setVisibility(View.VISIBLE);
                                            String puk = pinManager.PUKForBtcode(uiPeripheral.btcode, PinManager.CipherType.CipherTypeNone);
                                            String decipheredPin = pinManager.decypherPINWithPUK(pinCode.code, puk, PinManager.CipherType.CipherTypeAES);
                                            requestPinController.insertCode(decipheredPin);

                                            // 3) update peripheral model
                                            sckFacade.getPeripheralCallback(uiPeripheral.btcode, null, new ResponseCallback<Peripheral>() {
                                                @Override
                                                public void requestCallback(boolean success, Peripheral peripheral) {
                                                    AlertUtils.dismissDialog(dialog);
                                                    if (success) {
                                                        // Replacing uiPeripheral means later can() lookups,
                                                        // including the deletion in the unchecked branch,
                                                        // read the server's pin_code_id instead of the one
                                                        // set locally above.
                                                        uiPeripheral = peripheral;
                                                    } else {
                                                        // A failed refresh leaves the old uiPeripheral in
                                                        // place; the PIN fields stay visible with the new
                                                        // code.
                                                        AlertUtils.sendServerResponseAlert(peripheral, peripheral.error_message, activity, null);
                                                    }
                                                }
                                            });
                                        } else {
                                            AlertUtils.dismissDialog(dialog);
                                            // Reached when the privilege update fails; the PIN
                                            // code from step 1 has already been created by then.
                                            AlertUtils.sendServerResponseAlert(response, response.error_message, activity, null);
                                        }
                                    }
                                });
                            } else {
                                AlertUtils.dismissDialog(dialog);
                                // Reached when no PIN code could be obtained; nothing was changed
                                // locally or on the server at this point.
                                AlertUtils.sendServerResponseAlert(pinCode, pinCode.error_message, activity, null);
                            }
                        }
                    });
                } else {
                    // show loading dialog
                    final CustomProgressDialog dialog = CustomProgressDialog.init(activity, getString(R.string.updating));
                    dialog.show();

                    // Before any refresh, this privilege may still carry the id the checked branch
                    // wrote into it.
                    final Privilege ownerPriv = uiPeripheral.can(PrivilegeAction.UsePeripheral, null).privilege;
                    // Deletion uses the pin_code_id of that privilege as currently held in
                    // uiPeripheral.
                    sckFacade.deletePinCodeCallback(ownerPriv.pin_code_id, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean success, ResponseObject response) {
                            // The fields are hidden as soon as the deletion succeeds, before the
                            // model refresh, so a failed refresh leaves them hidden with the old
                            // model still in place.
                            if (success) {
                                // hide keyboard
                                requestPinLayout.setVisibility(View.GONE);

                                // update peripheral model
                                sckFacade.getPeripheralCallback(uiPeripheral.btcode, null, new ResponseCallback<Peripheral>() {
                                    @Override
                                    public void requestCallback(boolean success, Peripheral peripheral) {
                                        AlertUtils.dismissDialog(dialog);
                                        if (success) {
                                            uiPeripheral = peripheral;
                                        } else {
                                            // Both failure alerts in this branch pass the screen
                                            // title as their message, while the checked branch
                                            // passes the response's error_message.
                                            AlertUtils.sendServerResponseAlert(peripheral, getString(R.string.security_control), activity, null);
                                        }
                                    }
                                });
                            } else {
                                AlertUtils.dismissDialog(dialog);
                                AlertUtils.sendServerResponseAlert(response, getString(R.string.security_control), activity, null);
                            }
                        }
                    });
                }
            }
        });

        // set content info text
        TextView pinPukTextView = (FontTextView) securityCodeSection.findViewById(R.id.pinPukTextView);
        pinPukTextView.setText( this.getString(R.string.here_puk_title).toUpperCase() );
        TextView keyboardPinTextView = (FontTextView) requestPinSection.findViewById(R.id.pinPukTextView);
        // This title is set straight from the resource id and is not upper-cased, unlike the other
        // item titles in this method.
        keyboardPinTextView.setText(R.string.request_pin_code);
        TextView pinPukDescrTextView = (FontTextView) securityCodeSection.findViewById(R.id.pinPukDescriptionTextView);
        pinPukDescrTextView.setText( this.getString(R.string.here_puk_description) );
        TextView keyboardPinDescrTextView = (FontTextView) requestPinSection.findViewById(R.id.pinPukDescriptionTextView);
        keyboardPinDescrTextView.setText(R.string.request_pin_code_description);
    }

    /**
     * Sends puk to peripheral. If in range, it also checks with key and proceeds with server
     * and bluetooth communication workflow.
     *
     * @param puk     String containing user puk
     */
    private void sendPukToPeripheral(@NonNull final String puk) {
        // Returns after logging when the Bluetooth model is missing, so nothing is sent and no
        // alert is shown.
        if (discoveredPeripheral == null) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: null discoveredPeripheral");
            return;
        }

        // if peripheral is in range perform full workflow, else just call server
        if (discoveredPeripheral instanceof SolmeriaPeripheral && (discoveredPeripheral.isDiscovered() || discoveredPeripheral.isAuthenticated)) {
            // The lock counts as in range when the model is the castable subtype and is either
            // discovered or already authenticated; only then is the PUK sent over Bluetooth before
            // it is saved. The verifying alert closes once sendPUK answers.
            final SolmeriaDialog dialog = AlertUtils.sendAlert("PUK", getString(R.string.alert_verifying_message), activity, null);
            final SolmeriaPeripheral peripheral = (SolmeriaPeripheral) discoveredPeripheral;
            peripheral.connectAuthCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean success, BluetoothResponseException e) {
                    if (success) {
                        // sendPUK is sent only after connectAuthCallback reports success, so the
                        // lock is connected and authenticated when it receives the PUK.
                        peripheral.sendPUK(puk, new BluetoothResponseCallback() {
                            @Override
                            public void callback(boolean success, BluetoothResponseException e) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // When the lock accepts the PUK, it is disconnected and the PUK is
                                // stored locally and posted by savePukToServer.
                                if (success) {
                                    peripheral.disconnect();
                                    savePukToServer(puk);
                                }
                                else { // failed
                                    // errorCode 1 clears the typed digits so the user can enter
                                    // the PUK again. errorCode 2 tries setPUK with the same value
                                    // and saves the PUK if that succeeds. For any other code,
                                    // nothing further happens here.
                                    if (e.errorCode == 1) { // invalid puk
                                        peripheral.disconnect();
                                        pukController.clearCode();
                                        AlertUtils.sendAlert("PUK", getString(R.string.puk_invalid_try_again), getContext(), null);
                                    }
                                    else if (e.errorCode == 2) { // invalid state
                                        peripheral.setPUK(puk, new BluetoothResponseCallback() {
                                            @Override
                                            public void callback(boolean success, BluetoothResponseException e) {
                                                if (success) {
                                                    savePukToServer(puk);
                                                } else {
                                                    AlertUtils.sendAlert("PUK","Bluetooth Failure with exception: "+(e.getMessage()!=null?e.getMessage():"unknown error"),activity,null);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    } else { // failed
                        // A failed connection shows the exception message, or "unknown exception"
                        // when it has none, and sends nothing to the lock or the server.
                        AlertUtils.sendAlert("PUK", "Bluetooth Failure with exception: " + (e.getMessage() != null ? e.getMessage() : "unknown exception"), activity, null);
                    }
                }
            });
        } else {
            // When the lock is out of range, the user may save the PUK to the server without
            // checking it against the lock; Cancel does nothing.
            AlertUtils.sendOkCancelAlert("PUK", getString(R.string.solmeria_not_nearby_proceed_anyway), getActivity(), new AlertUtils.OnYesClickListener() {
                @Override
                public void onClick(boolean result) {
                    if (result) savePukToServer(puk);
                }
            });
        }
    }


    /**
     * Stores the PUK locally and, if that succeeds, posts it to the server.
     *
     * @param puk the inserted puk
     */
    private void savePukToServer(@NonNull final String puk) {
        // The PUK is first stored locally in plain form under the btcode, and nothing is posted
        // unless setPUK returns true. The AES form read back right after goes as the
        // accountPassword argument, together with the plain PUK.
        if (PinManager.getInstance().setPUK(puk, uiPeripheral.btcode, PinManager.CipherType.CipherTypeNone)) {
            String accountPassword = PinManager.getInstance().PUKForBtcode(uiPeripheral.btcode, PinManager.CipherType.CipherTypeAES);
            PukCode.postPukCodeCallback(uiPeripheral.id, accountPassword, puk, new ResponseCallback<ResponseObject>() {
                @Override
                public void requestCallback(boolean success, ResponseObject response) {
                    // A successful post shows nothing; only a failed post raises an alert.
                    if (!success) {
                        AlertUtils.sendServerResponseAlert(response, activity.getString(R.string.puk), activity);
                    }
                }
            });
        }
    }

    /**
     * Sets up the reset section in the lock configuration view
     */
    private void setupResetSection() {
        // only admins can see reset section
        boolean canErase = this.isAdmin;
        // Admin status alone decides. Owners and guests never see the section, so resetAction can
        // be reached only by admins through the button wired below.
        this.initButtonSection.setVisibility(canErase ? View.VISIBLE : View.GONE);

        if (canErase) {
            initButtonSection.setVisibility(View.VISIBLE);
            // set content info text
            LinearLayout content = (LinearLayout) this.initButtonSection.findViewById(R.id.sectionHeader);
            TextView pinPukTextView = (FontTextView) content.findViewById(R.id.sectionTitleTextView);
            pinPukTextView.setText(this.getString(R.string.reset).toUpperCase());

            TextView pinPukDescrTextView = (FontTextView) this.initButtonSection.findViewById(R.id.sectionDescriptionTextView);
            pinPukDescrTextView.setVisibility(View.VISIBLE);
            pinPukDescrTextView.setText(this.getString(R.string.reset_description));

            FontButton pinPukButton = (FontButton) this.initButtonSection.findViewById(R.id.sectionButton);
            pinPukButton.setVisibility(View.VISIBLE);
            pinPukButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetAction();
                }
            });
        }
    }

    /**
     * Verifies password input by user and starts reset on confirmation
     *
     * @param password entered password
     */
    private void verifyPasswordAndReset(String password) {

        // Connectivity is checked first, so offline no password is compared and no progress dialog
        // opens; the alert's click listener does nothing.
        if (!ConnectivityUtils.connectionIsOn(getContext())) {
            AlertUtils.sendAlert(getContext().getString(R.string.reset), activity.getString(R.string.alert_no_internet_connection), activity, new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            return;
        }

        // The entered password must equal the one AccountManager stores for the app account. With
        // no account, pwd is "" and the check fails because acc is null, whatever was typed.
        android.accounts.Account acc = sckFacade.getSolmeriaAccount();
        AccountManager accManager = AccountManager.get(activity);
        String pwd = acc != null ? accManager.getPassword(acc) : "";

        if (acc != null && password.equals(pwd)) {
            // Remembered only after a match, so resetAction can reuse it next time instead of
            // asking again.
            resetPassword = password;
            LogHelperApp.d(logTag + " #PeripheralReset", "Reset Started");
            // Stored in the progressDialog field because the reset ends in callbacks that close
            // it: resetFailure, serverReset and the refused-PUK path in pinPukReset.
            progressDialog = CustomProgressDialog.init(activity, getString(R.string.reset_alert_progress));
            progressDialog.show();

            // For example, an ENTR lock, or a lock without PIN/PUK support, goes straight to the
            // server reset. A PIN/PUK lock is first reset over Bluetooth with its stored plain
            // PUK.
            if (this.uiPeripheral.isENTR() || !this.uiPeripheral.isPinPukSupported()) {
                serverReset();
            } else {
                // PinPuk or keypad
                String puk = PinManager.getInstance().PUKForBtcode(this.uiPeripheral.btcode, PinManager.CipherType.CipherTypeNone);
                pinPukReset(puk);
            }
        } else {
            AlertUtils.sendAlert(activity.getString(R.string.reset), activity.getString(R.string.alert_disable_device_wrong_pwd), activity, null);
        }
    }


    /**
     * Fills the puk field with valid value
     */
    private void fillPukController() {
        // Reads the plain PUK again. If it is null or empty, the fields stay empty and the help
        // text says who can provide the PUK.
        this.pukCode = pinManager.PUKForBtcode(this.uiPeripheral.btcode, PinManager.CipherType.CipherTypeNone);
        if (this.pukCode != null && !this.pukCode.isEmpty()) {
            this.pukController.insertCode(this.pukCode);
            this.pukController.clearFocus();
        } else {
            LogHelperApp.w(logTag,"cannot set keyboard PIN/PUK for "+uiPeripheral.btcode+" because empty or null");

            // cant recover puk
            updateHelpText();
        }
    }

    /**
     * Updates help puk text
     */
    private void updateHelpText() {
        // The help text is made visible even when none of the three flags is set; in that case its
        // text is left as it was.
        pinPukHelpText.setVisibility(View.VISIBLE);

        // Checked in the order admin, owner, guest, so a user with several flags gets the admin
        // text.
        if (this.isAdmin) {
            List<Privilege> privileges = uiPeripheral.getSentPrivileges();
            User user = sckFacade.getUser();
            Privilege ownerPriv = null;
            // Looks for the first owner privilege the user sent to someone else: the holder's
            // user_id must be set and differ from the current user's id. For example, with sent
            // privileges [owner for the current user, guest for B, owner for C], C is picked and
            // named in the text. With no such entry, the admin text is used.
            for (Privilege priv : privileges) {
                if (priv.isPrivilegeOwner() && priv.user_id != null && priv.user_id.compareTo(user.id) != 0) {
                    ownerPriv = priv;
                    break;
                }
            }

            if (ownerPriv == null) {
                pinPukHelpText.setText(R.string.puk_help_text_admin);
            } else {
                String nameOrEmail = ownerPriv.getFullName();
                pinPukHelpText.setText(String.format(Locale.getDefault(), getString(R.string.puk_help_text), nameOrEmail));
            }
        } else if (this.isOwner) {
            // An owner is pointed to the sender of their own owner privilege, and a guest to the
            // sender of their guest privilege.
            String nameOrEmail = uiPeripheral.getPrivilegeForGroupTag(GroupTags.Owner.getValue()).sender.getNameOrEmail();
            pinPukHelpText.setText(String.format(Locale.getDefault(), getString(R.string.puk_help_text), nameOrEmail));
        } else if (this.isGuest) {
            String nameOrEmail = uiPeripheral.getPrivilegeForGroupTag(GroupTags.Guest.getValue()).sender.getNameOrEmail();
            pinPukHelpText.setText(String.format(Locale.getDefault(), getString(R.string.puk_help_text), nameOrEmail));
        }

    }

    /**
     * Masks the ENTR password and makes the field read-only until the account password is
     * confirmed through a tap.
     */
    private void lockPasswordField() {
        this.passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // setInputType with a password variation can change the typeface, so the app font is
        // applied again after it.
        TypefaceManager.applyFont(this.passwordEditText, null, android.R.attr.editTextStyle);
        // Because the field is not focusable, a tap reaches the click listener instead of editing
        // the text; the field stays non-focusable after it is revealed.
        this.passwordEditText.setFocusable(false);
        this.passwordEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertUtils.sendAlertWithConfirmPassword("ENTR", "", getString(R.string.password), activity, new AlertUtils.OnYesPasswordClickListener() {
                    @Override
                    public void onClick(boolean result, String password) {
                        if (result) {
                            android.accounts.Account acc = sckFacade.getSolmeriaAccount();
                            if (acc == null) LogHelperApp.e(logTag,"account is NULL, cannot get password");
                            AccountManager accManager = AccountManager.get(activity);
                            String pwd = acc!=null?accManager.getPassword(acc):"";

                            // On a match, the text switches to the visible-password variation and
                            // the listener is removed, so the password stays shown without asking
                            // again.
                            if (acc != null && password.equals(pwd)) {
                                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                passwordEditText.setOnClickListener(null);
                            } else {
                                AlertUtils.sendAlert("ENTR", activity.getString(R.string.alert_disable_device_wrong_pwd), activity, null);
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * Sets up the guest keyboard PIN field
     */
    public void initGuestKeyboardPinLayout() {

        // The guest PIN has a masked field of one character for each digit of the lock's PINs
        // (pin_code_digits, four when unset). The keyboard is not opened on load or after edits.
        int numChars = uiPeripheral.getIntPeripheralSettingWithKey("pin_code_digits", 4);
        // One masked field is built per PIN digit. For example, a pin_code_digits setting of 6
        // gives six fields.
        final View layout = PinPukUtils.getPinFieldView(activity, numChars, guestCodeFrame);
        // The frame is cleared before adding, because configureSections calls this on every resume
        // and would otherwise stack a new row of fields each time.
        guestCodeFrame.removeAllViews();
        guestCodeFrame.addView(layout);
        final LinearLayout mainField = (LinearLayout) guestCodeFrame.findViewById(R.id.pinPukFieldsMainLayout);

        mainField.setVisibility(View.VISIBLE);
        // Each field holds one character and is masked. The keyboard does not toggle on load or
        // after edits, and the fields keep their colour while edited.
        this.guestPinController = new PINNumericCodeController(activity, mainField, numChars, true, uiPeripheral.peripheral_type.code);
        this.guestPinController.setChangeColorOnEdit(false);
        this.guestPinController.setArePasswordFields(true);
        this.guestPinController.setMaxChars(1);
        this.guestPinController.setToggleKeyboardOnLoad(false);
        this.guestPinController.setToggleKeyboardAfterEdit(false);
        this.guestPinController.init(activity);
        // Starts empty; the focus handler below only unmasks the fields.
        this.guestPinController.clearCode();
        this.guestPinController.addListener(new NumericCodeController.CodeChangeListener() {
            @Override
            public void gotCode(String code) {
            }

            @Override
            public void invalidCode() {
            }

            @Override
            public void deletePressedOnFirstPart() {
            }

            @Override
            public void gotFocus() {
                // Revealing the guest PIN needs a valid PUK in pukController. On an ENTR lock,
                // where pukController is null, the fields therefore never unmask.
                if (pukController != null && pukController.isValidCode()) {
                    if (guestPinController.isHidden()) {
                        AlertUtils.sendAlertWithConfirmPassword(activity.getString(R.string.here_pin_title),
                                String.format(getString(R.string.insert_password_to), getString(R.string.show_pin)),
                                getString(R.string.password),
                                activity,
                                new AlertUtils.OnYesPasswordClickListener() {
                                    @Override
                                    public void onClick(boolean result, String password) {
                                        if (result) {
                                            android.accounts.Account acc = sckFacade.getSolmeriaAccount();
                                            if (acc == null) LogHelperApp.e(logTag,"account is NULL, cannot get password");
                                            AccountManager accManager = AccountManager.get(activity);
                                            String pwd = acc != null ? accManager.getPassword(acc) : "";

                                            if (acc != null && password.equals(pwd)) {
                                                // Only the masking is turned off here; no code is
                                                // inserted.
                                                guestPinController.setArePasswordFields(false);
                                            } else {
                                                AlertUtils.sendAlert(activity.getString(R.string.here_pin_title), activity.getString(R.string.alert_disable_device_wrong_pwd), activity, null);
                                            }
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Sets up puk section when lock config is opened
     */
    public void initPukLayout() {

        // The section is shown only for ENTR or PIN/PUK locks. It is not hidden here, so for other
        // locks its visibility comes from the layout.
        boolean canSeeInfo = this.uiPeripheral.isENTR() || this.uiPeripheral.isPinPukSupported();
        if (canSeeInfo) {
            securityCodeSection.setVisibility(View.VISIBLE);
        }

        // The plain PUK is read for every lock type first; the guest case below replaces it.
        this.pukCode = pinManager.PUKForBtcode(this.uiPeripheral.btcode, PinManager.CipherType.CipherTypeNone);

        if (this.uiPeripheral.isENTR()) {

            // if current user is guest use the pin of the guest privilege
            if (this.isGuest) {
                // For a guest on an ENTR lock, the shown value is that guest privilege's PIN, read
                // in plain form.
                Privilege guestPriv = this.uiPeripheral.getPrivilegeForGroupTag(GroupTags.Guest.getValue());
                this.pukCode = this.pinManager.PINForBtcode(this.uiPeripheral.btcode, guestPriv.id, PinManager.CipherType.CipherTypeNone);
            }

            // ENTR locks use the text password row instead of the digit fields.
            this.pinPukCodeLayout.findViewById(R.id.passwordLinearLayout).setVisibility(View.VISIBLE);
            this.pinPukCodeLayout.findViewById(R.id.fieldsLinearLayout).setVisibility(View.GONE);

            // A stored value is shown only when it is non-empty and passes isValidEntrPassword; it
            // is then masked and locked behind the account password.
            if (!TextUtils.isEmpty(this.pukCode) && ENTRController.isValidEntrPassword(this.pukCode)) {
                this.passwordEditText.setText(this.pukCode);
                this.lockPasswordField();
            } else { // no valid password stored
                // let the user insert the password manually
                this.updateHelpText();

                // With no valid stored value, the reinsert button appears, and the field is
                // emptied and left editable as plain text. Whitespace is blocked, so a pasted
                // value cannot carry spaces.
                this.reinsertEntrButton.setVisibility(View.VISIBLE);
                this.passwordEditText.setText("");
                this.passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                this.passwordEditText.setHint(WordUtils.capitalize(this.getString(R.string.entr_password)));
                this.passwordEditText.setFilters(new InputFilter[]{whitespaceFilter});

                this.reinsertEntrButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The typed value must pass the same rule before the user is asked to
                        // confirm. resetPuk then runs with the progress dialog, and on success the
                        // button is hidden and the field locked like a stored password.
                        if (ENTRController.isValidEntrPassword(passwordEditText.getText().toString())) {
                            AlertUtils.sendOkCancelAlert(getString(R.string.entr_password), String.format(getString(R.string.entr_password_confirm_question), passwordEditText.getText()), activity, new AlertUtils.OnYesClickListener() {
                                @Override
                                public void onClick(boolean result) {
                                    if (result) {
                                        final CustomProgressDialog dialog = CustomProgressDialog.init(activity, getString(R.string.waiting));
                                        dialog.show();
                                        PinPukUtils.getInstance().resetPuk(passwordEditText.getText().toString(), uiPeripheral, dialog, activity, new PinPukUtils.PinPukUtilityListener() {
                                            @Override
                                            public void gotResult(boolean success) {
                                                if (success) {
                                                    reinsertEntrButton.setVisibility(View.GONE);
                                                    lockPasswordField();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            // An invalid value only shows the password rules; nothing is sent.
                            AlertUtils.sendAlert(getString(R.string.entr_password), getString(R.string.entr_password_rules), activity, null);
                        }
                    }
                });
            }
        } else {

            // Non-ENTR locks use four masked PUK fields of one character each, with no keyboard
            // toggling on load or after edits.
            int numChars = 4;
            this.pukController = new NumericCodeController(activity, this.pinPukCodeLayout, numChars);
            this.pukController.setChangeColorOnEdit(false);
            this.pukController.setArePasswordFields(true);
            this.pukController.setMaxChars(1);
            this.pukController.setToggleKeyboardOnLoad(false);
            this.pukController.setToggleKeyboardAfterEdit(false);
            this.pukController.init(activity);
            this.pukController.clearCode();
            this.pukController.addListener(new NumericCodeController.CodeChangeListener() {
                @Override
                public void gotCode(String code) {
                    // puk inserted by the user, send it to the peripheral

                    if (awaitingPukInput) {
                        sendPukToPeripheral(code);
                        awaitingPukInput = false;
                    }
                }

                @Override
                public void invalidCode() {
                }

                @Override
                public void deletePressedOnFirstPart() {
                }

                @Override
                public void gotFocus() {

                    // A focus on the fields leads to one of two paths. With no valid code held,
                    // InputPinOrPukFragment is presented in content_frame for the PUK privilege
                    // with 4 digits. With a valid code still masked, the account password unmasks
                    // it.
                    if (!pukController.isValidCode()) { // ask the user to insert the puk manually
                        Privilege pukPrivilege = uiPeripheral.getPUKPrivilege();

                        // The listener is empty, so nothing here reacts when that fragment sets
                        // the PUK; the fields are refilled only when initPukLayout runs again on
                        // the next resume.
                        InputPinOrPukFragment.present(activity, pukPrivilege, R.id.content_frame, true, true, false, false, uiPeripheral.btcode, 4, new InputPinOrPukFragment.PukManuallySetListener() {
                            @Override
                            public void pukWasSet(boolean wasManual) {
                            }
                        });
                    } else if (pukController.isHidden()) {

                        AlertUtils.sendAlertWithConfirmPassword(activity.getString(R.string.here_puk_title),
                                String.format(getString(R.string.insert_password_to), getString(R.string.show_puk)),
                                getString(R.string.password),
                                activity,
                                new AlertUtils.OnYesPasswordClickListener() {
                                    @Override
                                    public void onClick(boolean result, String password) {
                                        if (result) {
                                            android.accounts.Account acc = sckFacade.getSolmeriaAccount();
                                            if (acc == null) LogHelperApp.e(logTag,"account is NULL, cannot get password");
                                            AccountManager accManager = AccountManager.get(activity);
                                            String pwd = acc != null ? accManager.getPassword(acc) : "";

                                            if (acc != null && password.equals(pwd)) {
                                                // Unmasks the fields and inserts pukCode, the plain
                                                // value read when this layout was built.
                                                pukController.setArePasswordFields(false);
                                                pukController.insertCode(pukCode);
                                            } else {
                                                AlertUtils.sendAlert(activity.getString(R.string.here_puk_title), activity.getString(R.string.alert_disable_device_wrong_pwd), activity, null);
                                            }
                                        }
                                    }
                                });
                    }
                }
            });

            // Runs after the listener is attached, filling the fields from the stored PUK or
            // showing the help text.
            fillPukController();
        }
    }

    /**
     * Called once from onCreateView; unlike the guest fields, the frame is not cleared before
     * addView.
     */
    public void initRequestPinLayout() {

        // a field for each digit of the lock's PINs (pin_code_digits, four when unset)
        int numChars = uiPeripheral.getIntPeripheralSettingWithKey("pin_code_digits", 4);
        final View layout = PinPukUtils.getPinFieldView(activity, numChars, requestPinCodeFrame);
        requestPinCodeFrame.addView(layout);
        this.requestPinLayout = requestPinCodeFrame.findViewById(R.id.pinPukFieldsMainLayout);

        this.requestPinController = new PINNumericCodeController(activity, this.requestPinLayout, numChars, true, uiPeripheral.peripheral_type_code);
        this.requestPinController.setChangeColorOnEdit(false);
        // Unlike the PUK and guest controllers, setArePasswordFields is not called here.
        this.requestPinController.setMaxChars(1);
        this.requestPinController.setToggleKeyboardOnLoad(false);
        this.requestPinController.setToggleKeyboardAfterEdit(false);
        this.requestPinController.init(activity);
        this.requestPinController.clearCode();
        this.requestPinController.addListener(new NumericCodeController.CodeChangeListener() {
            @Override
            public void gotCode(String code) {
            }

            @Override
            public void invalidCode() {
            }

            @Override
            public void deletePressedOnFirstPart() {
            }

            @Override
            public void gotFocus() {
            }
        });
        // Loads the current state right after the controller exists, because loadRequestPin
        // inserts into it.
        loadRequestPin();
    }

    /**
     * The switch and fields follow the privilege that allows UsePeripheral. The PIN itself is read
     * from that privilege and deciphered with the PUK.
     */
    public void loadRequestPin() {
        Privilege opPrivilege = this.uiPeripheral.can(PrivilegeAction.UsePeripheral, null).privilege;

        // With no privilege allowing UsePeripheral, the fields are hidden and the switch is not
        // touched.
        if (opPrivilege != null) {
            pinCodeId = opPrivilege.pin_code_id;
            // pin_code_id decides the state, while pin_code holds the enciphered PIN, which is
            // deciphered with the plain PUK.
            if (pinCodeId != null) {
                requestPinLayout.setVisibility(View.VISIBLE);

                String puk = pinManager.PUKForBtcode(uiPeripheral.btcode, PinManager.CipherType.CipherTypeNone);
                String encryptedPin = opPrivilege.pin_code;
                String decipheredPin = pinManager.decypherPINWithPUK(encryptedPin, puk, PinManager.CipherType.CipherTypeAES);
                requestPinController.insertCode(decipheredPin);
            }

            // This runs before configureSections attaches the switch's listener, so this
            // setChecked starts no server request.
            requestPinSwitch.setChecked(pinCodeId != null);
            requestPinLayout.setVisibility(pinCodeId != null ? View.VISIBLE : View.GONE);

        } else {
            requestPinLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Resets a PIN/PUK lock over Bluetooth with the given PUK, then hands on to serverReset. Every
     * failure ends by closing progressDialog.
     */
    public void pinPukReset(@NonNull final String puk) {

        LogHelperApp.d(logTag + " #PeripheralReset", "KeypadPin/Puk Reset");

        // A missing or non-Solmeria peripheral model cannot be reset over Bluetooth; this reports a
        // reset failure at once.
        if (discoveredPeripheral == null || !(discoveredPeripheral instanceof SolmeriaPeripheral)) {
            LogHelperApp.e(logTag, "peripheral model not discovered");
            resetFailure();
            return;
        }
        final SolmeriaPeripheral peripheral = (SolmeriaPeripheral) discoveredPeripheral;

        LogHelperApp.d(logTag + " #PeripheralReset", "connecting");
        // The steps run in order inside nested callbacks: connect and authenticate, resetWithPuk,
        // send the default user configuration, disconnect, then serverReset. Once the lock reports
        // the reset, a failure in the configuration or disconnect step is only logged, and the
        // server reset still runs.
        peripheral.connectAuthCallback(new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException e) {
                if (success) {
                    LogHelperApp.d(logTag + " #PeripheralReset", "Connected. Resetting with puk");
                    peripheral.resetWithPuk(puk, false, new BluetoothResponseCallback() {
                        @Override
                        public void callback(boolean success, BluetoothResponseException e) {
                            if (success) {
                                LogHelperApp.d(logTag + " #PeripheralReset", "Resetted. setting default configuration");
                                SolmeriaUserConfiguration solmeriaConfig = SolmeriaUserConfiguration.buildDefaultConfiguration();
                                peripheral.sendUserConfigurationCallback(solmeriaConfig, new BluetoothResponseCallback() {
                                    @Override
                                    public void callback(boolean success, BluetoothResponseException e) {
                                        if (success) {
                                            LogHelperApp.d(logTag + " #PeripheralReset", "Configuration send. Disconnecting");
                                            peripheral.disconnectCallback(new BluetoothResponseCallback() {
                                                @Override
                                                public void callback(boolean success, BluetoothResponseException e) {
                                                    LogHelperApp.d(logTag + " #PeripheralReset", success ? "Disconnected. Start server reset" : "Disconnection failure. Skipping...");
                                                    serverReset();
                                                }
                                            });
                                        } else {
                                            LogHelperApp.d(logTag + " #PeripheralReset", "Set default configuration failure. Skipping...");
                                            serverReset();
                                        }
                                    }
                                });
                            } else {
                                LogHelperApp.d(logTag + " #PeripheralReset", "Reset failure. checking reason");
                                peripheral.disconnect();
                                if (e != null) {
                                    // errorCode 1 or 2 means the lock refused the stored PUK. The
                                    // progress dialog closes and a question is shown, but both
                                    // answers only log, so no server reset happens and
                                    // resetFailure is not called.
                                    if (e.errorCode == 1 || e.errorCode == 2) {
                                        LogHelperApp.d(logTag + " #PeripheralReset", "Reason puk state invalid. requesting puk");
                                        AlertUtils.dismissDialog(progressDialog);
                                        AlertUtils.sendOkCancelAlert(getString(R.string.reset), getString(R.string.puk_code_not_valid_reinsert_question), activity, new AlertUtils.OnYesClickListener() {
                                            @Override
                                            public void onClick(boolean result) {
                                                LogHelperApp.d(logTag + " #PeripheralReset", "Reset failure. finished");
                                            }
                                        });

                                        return;
                                    }
                                }

                                // Any other failure starts the scan again, since onResume stopped
                                // it, and shows the reset error.
                                SCKBluetoothScannerManager.getInstance().startScan(false);
                                resetFailure();
                            }
                        }
                    });
                } else {
                    // A failed connection takes the same path: the scan starts again and the reset
                    // error is shown.
                    SCKBluetoothScannerManager.getInstance().startScan(false);
                    resetFailure();
                }
            }
        });
    }

    /**
     * Starts a reset after the user confirms. It uses the remembered password when there is one;
     * otherwise it asks for the password or for a fingerprint login.
     */
    public void resetAction() {
        AlertUtils.sendOkCancelAlert(getString(R.string.reset), getString(R.string.reset_alert_message), activity, new AlertUtils.OnYesClickListener() {
            @Override
            public void onClick(boolean result) {
                if (result) {
                    // The remembered password still goes through verifyPasswordAndReset, so the
                    // connectivity check and the account comparison run again.
                    if (SecurityControlFragment.this.resetPassword!= null) {
                        verifyPasswordAndReset(SecurityControlFragment.this.resetPassword);
                    } else {
                        AlertUtils.sendAlertWithConfirmPassword(getString(R.string.reset), getString(R.string.insert_password), getString(R.string.password), activity, new AlertUtils.OnYesPasswordClickListener() {
                            @Override
                            public void onClick(boolean result, String password) {
                                if (result) {
                                    verifyPasswordAndReset(password);
                                }
                            }
                        }, new View.OnClickListener() {
                            // The second button runs a fingerprint login for the current username,
                            // and a password it finds goes through the same verification as a
                            // typed one.
                            @Override
                            public void onClick(View view) {
                                SCKFingerprintManager.getInstance().doFingerprintLogin(getContext(), sckFacade.getUsername(), getFragmentManager(), new SCKFingerprintManager.FoundFingerprintListener() {
                                    @Override
                                    public void found(String foundPassword) {
                                        verifyPasswordAndReset(foundPassword);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Closes the shared progress dialog and shows the generic reset error; it is used by the
     * Bluetooth failure paths of pinPukReset.
     */
    public void resetFailure() {
        LogHelperApp.d(logTag + " #PeripheralReset", "Reset Failure");
        AlertUtils.dismissDialog(progressDialog);
        AlertUtils.sendAlert(getString(R.string.reset), getString(R.string.reset_alert_error), activity, null);
    }

    public void serverReset() {
        LogHelperApp.d(logTag + " #PeripheralReset", "Server Reset started");
        // The server reset is addressed by btcode and sent as PUT with no parameters.
        String resource = String.format("/peripherals/%s/reset", uiPeripheral.btcode);

        sckFacade.gsonCallback(resource, Request.Method.PUT, null, ResponseObject.class, new ResponseCallback<ResponseObject>() {
            @Override
            public void requestCallback(boolean success, ResponseObject error) {
                if (success) {

                    // After a successful reset, the peripheral list is reloaded. The success alert
                    // follows whether or not that reload succeeded, and its button opens the first
                    // menu item.
                    SCKFacade.getInstance().getPeripheralsCallback(new ResponseCallback<Peripherals>() {
                        @Override
                        public void requestCallback(boolean success, Peripherals peripherals) {
                            AlertUtils.dismissDialog(progressDialog);
                            // The dialog is closed before this check, so it closes even when the
                            // fragment is detached. isAdded guards getString and the alert, which
                            // need an attached fragment.
                            if (!isAdded()) {
                                return;
                            }
                            AlertUtils.sendAlert(getString(R.string.reset), getString(R.string.reset_success), activity, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    MainActivity mainActivity = getMainActivity();
                                    if (mainActivity != null) {
                                        mainActivity.openMenuItemAtIndex(0);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    LogHelperApp.e(logTag,"peripheral reset error: " + error);
                    // When detached, the error is only logged; closing the dialog and showing the
                    // alert need the fragment attached.
                    if (isAdded()) {
                        AlertUtils.dismissDialog(progressDialog);
                        AlertUtils.sendServerResponseAlert(error, getString(R.string.security_control), activity);
                    }
                }
            }
        });
    }

    public void setPeripheralGroup(PeripheralGroup peripheralGroup) {
        this.peripheralGroup = peripheralGroup;
    }
}
