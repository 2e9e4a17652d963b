/*
 * Shows the settings screen for a keypad accessory linked to one peripheral. It has an owner-only
 * section for requesting a keypad PIN, a keypad settings entry that works only with proximity
 * enabled, a PIN settings entry and an unpair button. The peripheral and accessory are handed over
 * by newInstance, and onCreate reloads them from the SCKFacade using the btcodes kept in the
 * arguments. ButterKnife binds the annotated views in onCreateView and releases them in
 * onDestroyView, and onViewCreated builds the sections. The PIN switch and the unpair button send
 * server requests, and each callback stops before touching views once the fragment is no longer
 * added.
 */
package com.solmeria.solmeria.fragments.accessories.keypad;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.Request;
import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.AccessoriesActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.PINNumericCodeController;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Accessory;
import com.solmeria.solmeria.facade.models.PairedPeripheralBtCodes;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.accessories.AccessoriesListFragment;
import com.solmeria.solmeria.fragments.accessories.AccessoryPairingFragment;
import com.solmeria.solmeria.fragments.peripherals.PeripheralPinSettingsFragment;
import com.solmeria.solmeria.managers.PinPukUtils;
import com.solmeria.solmeria.models.AppSettings;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class KeypadMainFragment extends ActionbarFragment {

    private static final String TAG = KeypadMainFragment.class.getSimpleName();

    /**
     * Filled from newInstance and replaced in onCreate by the facade's copy. unpairAction does not
     * read this field; it works on AccessoriesActivity.accessory instead.
     */
    private Accessory accessory;

    private Unbinder unbinder;

    /**
     * Kept so that setupSections can reach section layouts that are not bound through ButterKnife.
     */
    private View rootView;
    private AppSettings appSettings;
    /**
     * Frame that holds the PIN digit fields. It is assigned in setupSections, so
     * initRequestPinLayout and the switch callbacks rely on setupSections having run first.
     */
    private FrameLayout pinCodeLayout;

    /**
     * These bound views exist only between onCreateView and onDestroyView, because unbind sets
     * them back to null.
     */
    @BindView(R.id.keypadInvitesHeader)
    LinearLayout keypadInvitesHeader;

    @BindView(R.id.keypadInvites)
    LinearLayout keypadInvites;

    @BindView(R.id.unpairButton)
    FontButton unpairButton;

    @BindView(R.id.pairSettingsHeader)
    LinearLayout pairSettingsHeader;

    @BindView(R.id.keypadPinSettings)
    LinearLayout keypadPinSettings;

    /**
     * Both btcodes go into the arguments so onCreate can look the objects up again when the
     * fragment is recreated. The fields are also set directly for a fragment that is used straight
     * away.
     */
    public static KeypadMainFragment newInstance(@NonNull Peripheral peripheral,
                                                 @NonNull Accessory accessory){

        Bundle args = new Bundle();
        args.putString("EXTRA_BTCODE", peripheral.btcode);
        args.putString("EXTRA_ACCESSORY_BTCODE", accessory.btcode);

        KeypadMainFragment fragment = new KeypadMainFragment();
        fragment.setArguments(args);
        fragment.uiPeripheral = peripheral;
        fragment.accessory = accessory;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        String btCode = getArguments().getString("EXTRA_BTCODE");

        // When an argument is present, the facade lookup replaces whatever newInstance stored.
        // When the argument is absent, the value from newInstance stays.
        if (btCode != null) uiPeripheral = sckFacade.getPeripheralWithBtcode(btCode);

        String btCodeAccessory = getArguments().getString("EXTRA_ACCESSORY_BTCODE");

        if (btCodeAccessory != null) {

            accessory = sckFacade.getAccessoryWithBtcode(btCodeAccessory);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState){

        rootView = inflater.inflate(R.layout.fragment_keypad_main, container, false);

        // The Unbinder is kept so onDestroyView can release these bindings.
        unbinder = ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onDestroyView(){

        // The views are unbound before the parent's teardown, so the fields stop referring to the
        // destroyed view hierarchy.
        unbinder.unbind();

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState){

        super.onViewCreated(view, savedInstanceState);

        String toolbarTitle = "KEYLINE " + getString(R.string.keyboard).toUpperCase();

        setActionbar(toolbarTitle ,R.drawable.left_arrow_black, -1, this);

        this.appSettings = SettingsUtilities.getInstance().getAppSettings();

        setupSections();
    }

    /**
     * Builds every section from the current uiPeripheral and appSettings. It is called again after
     * a failed PIN request so the switch and fields match the stored privilege. The PIN section
     * shows only for an owner that also has an Owner privilege; otherwise it is hidden.
     */
    private void setupSections() {

        View pinSettingsSectionLayout = rootView.findViewById(R.id.requestPinSection);

        boolean isOwner = uiPeripheral.isPrivilegeOwner();

        pinSettingsSectionLayout.setVisibility(isOwner ? View.VISIBLE : View.GONE);

        CheckBox pinSwitch = pinSettingsSectionLayout.findViewById(R.id.pinPukSettingsSwitch);

        View pinCodeLayoutItem = pinSettingsSectionLayout.findViewById(R.id.pinPukCodeLayoutItem);

        pinCodeLayout = pinCodeLayoutItem.findViewById(R.id.codeFrame);

        FontTextView titleTextView = pinSettingsSectionLayout.findViewById(R.id.sectionTitleTextView);
        titleTextView.setText(getString(R.string.keyboard).toUpperCase());

        FontTextView pinPukTextView = pinSettingsSectionLayout.findViewById(R.id.pinPukTextView);
        pinPukTextView.setText(R.string.request_pin_code);

        FontTextView pinPukDescriptionTextView = pinSettingsSectionLayout.findViewById(R.id.pinPukDescriptionTextView);
        pinPukDescriptionTextView.setText(R.string.request_pin_code_description);

        // A null Owner privilege hides the PIN section even when isPrivilegeOwner returned true.
        Privilege ownerPrivilege = uiPeripheral.getPrivilegeForGroupTag(GroupTags.Owner.getValue());

        if (ownerPrivilege != null){

            String pinCodeId = ownerPrivilege.pin_code_id;

            boolean hasPinCodeId = !TextUtils.isEmpty(pinCodeId);

            if (hasPinCodeId){
                String clearPinCode = ownerPrivilege.getClearPinCode();

                initRequestPinLayout(clearPinCode);

                pinCodeLayout.setVisibility(View.VISIBLE);
            }

            // setChecked runs before the listener below is attached, so drawing the saved state
            // does not send a request. Callers that redraw first detach the previous listener.
            pinSwitch.setChecked(hasPinCodeId);
            pinCodeLayout.setVisibility(hasPinCodeId ? View.VISIBLE : View.GONE);

        }else{

            pinSettingsSectionLayout.setVisibility(View.GONE);
        }

        pinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                onPinSwitchChanged(buttonView, isChecked);
            }
        });

        View settingsSectionHeaderView = rootView.findViewById(R.id.keypadSettingsHeader);
        FontTextView settingsTitleTextView = settingsSectionHeaderView.findViewById(R.id.sectionTitleTextView);
        settingsTitleTextView.setText(getString(R.string.settings));

        View keypadSettingsItemView = rootView.findViewById(R.id.keypadSettings);
        FontTextView keypadSettingsDescriptionTextView = keypadSettingsItemView.findViewById(R.id.descriptionTextView);
        ImageView keypadSettingsArrowImage = keypadSettingsItemView.findViewById(R.id.arrowImageView);

        // With proximity off, a note is added to the description and the arrow is hidden. This
        // matches settingsAction, which ignores taps in that case.
        String descriptionText = appSettings.isUseProximity()
                                 ? getString(R.string.keyboard_settings_description)
                                 : getString(R.string.keyboard_settings_description) + "\n\n" + getString(R.string.proximity_disabled);

        if (!appSettings.isUseProximity()) keypadSettingsArrowImage.setVisibility(View.GONE);
        else keypadSettingsArrowImage.setVisibility(View.VISIBLE);

        keypadSettingsDescriptionTextView.setText(descriptionText);

        FontTextView keypadPinSettingsTextView = keypadPinSettings.findViewById(R.id.descriptionTextView);
        keypadPinSettingsTextView.setText(getString(R.string.keypad_pin_settings_description));

        FontTextView pairSettingsTitleTextView = pairSettingsHeader.findViewById(R.id.sectionTitleTextView);
        pairSettingsTitleTextView.setText(getString(R.string.unpair).toUpperCase());

        unpairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                unpairAction();
            }
        });
    }

    /**
     * Rebuilds the PIN fields to match clearPinCode. A null code gives zero fields. A
     * four-character code gives pinCodeLength 4, and the controller then fills the fields with
     * that code.
     */
    public void initRequestPinLayout(@Nullable final String clearPinCode){

        int pinCodeLength = 0;

        if(clearPinCode != null) pinCodeLength = clearPinCode.length();

        pinCodeLayout.setVisibility(View.VISIBLE);

        // Old fields are removed first, so repeated calls replace the PIN view instead of adding a
        // second one.
        pinCodeLayout.removeAllViews();

        pinCodeLayout.addView(PinPukUtils.getPinFieldView(activity,
                                                          pinCodeLength,
                                                          pinCodeLayout));

        View pinCodeViewItem = pinCodeLayout.findViewById(R.id.pinPukFieldsMainLayout);

        // The controller works on the view just added, found by pinPukFieldsMainLayout, so it must
        // be created after addView.
        PINNumericCodeController numericCodeController = new PINNumericCodeController(
                activity,
                pinCodeViewItem,
                pinCodeLength,
                true,
                uiPeripheral.peripheral_type_code);

        // With these settings the fields only display the code: no color change on edit, and the
        // keyboard opens neither on load nor after an edit.
        numericCodeController.setChangeColorOnEdit(false);
        numericCodeController.setMaxChars(1);
        numericCodeController.setToggleKeyboardOnLoad(false);
        numericCodeController.setToggleKeyboardAfterEdit(false);
        numericCodeController.init(activity);
        // Clearing before inserting leaves only clearPinCode in the fields.
        numericCodeController.clearCode();
        numericCodeController.insertCode(clearPinCode);
    }

    @OnClick(R.id.keypadPinSettings)
    public void pinSettingsAction(){

        replaceFragment(PeripheralPinSettingsFragment.newInstance(uiPeripheral, peripheralGroup));
    }

    @OnClick(R.id.keypadSettings)
    public void settingsAction(){

        // Does nothing while proximity is disabled, which matches the missing arrow set in
        // setupSections.
        if (!appSettings.isUseProximity()) return;

        replaceFragment(AccessoryPairingFragment.newInstance(uiPeripheral,
                                                             SCKPeripheralType.SolmeriaKeypad,
                                                             false,
                                                             false));
    }

    /**
     * Sends the accessory's paired list without this peripheral to the server. For example, a list
     * [A, B] with uiPeripheral A sends [B], and a null list sends an empty one. After success it
     * reloads the peripheral and returns to the accessories list.
     */
    public void unpairAction(){

        LogHelperApp.i(TAG, "unpairAction");

        final CustomProgressDialog dialog = CustomProgressDialog.init(getActivity(), getString(R.string.unpair));
        dialog.show();

        ArrayList<String> btCodes;

        if (AccessoriesActivity.accessory.paired_peripherals_btcodes == null) {

            btCodes = new ArrayList<String>();

        } else {

            // The btcode is removed from a copy, so the shared accessory keeps listing it until
            // the server confirms the unpair.
            btCodes = new ArrayList<String>(AccessoriesActivity.accessory.paired_peripherals_btcodes);
            btCodes.remove(uiPeripheral.btcode);
        }

        // The PUT goes to the pair endpoint of AccessoriesActivity.accessory's id, with the list
        // converted to request parameters.
        PairedPeripheralBtCodes codes = new PairedPeripheralBtCodes(btCodes, "1");
        String url = String.format("/accessories/%s/pair", AccessoriesActivity.accessory.id);

        HashMap<String, String> params = codes.toHashMap();

        SCKFacade.getInstance().gsonCallback(url, Request.Method.PUT, params, ResponseObject.class,
                                             new ResponseCallback<ResponseObject>() {
                                                 @Override
                                                 public void requestCallback(boolean success, ResponseObject model) {

                                                     // The shared list is updated before the isAdded
                                                     // check, so it changes even if the user has already
                                                     // left this screen.
                                                     if (success && AccessoriesActivity.accessory.paired_peripherals_btcodes != null) {
                                                         AccessoriesActivity.accessory.paired_peripherals_btcodes.remove(uiPeripheral.btcode);
                                                     }

                                                     if (!KeypadMainFragment.this.isAdded()) return;

                                                     if (success){

                                                         // The peripheral is reloaded after the unpair. A
                                                         // failed reload keeps the old uiPeripheral, but the
                                                         // success alert is still shown.
                                                         sckFacade.getPeripheralCallback(uiPeripheral.btcode,
                                                                                         new ResponseCallback<Peripheral>() {
                                                                                             @Override
                                                                                             public void requestCallback(boolean success, Peripheral model) {

                                                                                                 if (!KeypadMainFragment.this.isAdded()) return;

                                                                                                 if (success) uiPeripheral = model;

                                                                                                 AlertUtils.dismissDialog(dialog);

                                                                                                 AlertUtils.sendAlert(getString(R.string.keyboard),
                                                                                                                      getString(R.string.alert_unpair_message_success),
                                                                                                                      activity,
                                                                                                                      new View.OnClickListener() {
                                                                                                                          @Override
                                                                                                                          public void onClick(View v) {

                                                                                                                              // Confirming the alert pops the back stack to
                                                                                                                              // AccessoriesListFragment.
                                                                                                                              activity.popFragmentBackStack(AccessoriesListFragment.class.getName());
                                                                                                                          }
                                                                                                                      });
                                                                                             }
                                                                                         });
                                                     }
                                                     else{

                                                         AlertUtils.dismissDialog(dialog);

                                                         AlertUtils.sendServerResponseAlert(model,
                                                                                            getString(R.string.alert_generic_error_title),
                                                                                            activity);
                                                     }
                                                 }
                                             });
    }

    /**
     * Handles the switch. Checking it asks the server to generate a keypad PIN for the owner
     * privilege and shows that PIN. Unchecking it deletes the privilege's PIN code. Without an
     * Owner privilege the switch is forced off and no request is sent.
     */
    private void onPinSwitchChanged(final CompoundButton buttonView, boolean isChecked) {

        final Privilege ownerPrivilege = uiPeripheral.getPrivilegeForGroupTag(GroupTags.Owner.getValue());

        if (ownerPrivilege == null){

            buttonView.setChecked(false);
            return;
        }

        final String ownerPrivilegeId = ownerPrivilege.id;

        if (isChecked){

            final CustomProgressDialog progressDialog = CustomProgressDialog.init(activity, getString(R.string.getting_pin));
            progressDialog.show();

            String url = String.format("/privileges/%s/", ownerPrivilegeId);

            HashMap<String,String> params = new HashMap<>();
            params.put("generate_keypad_pin", "1");

            sckFacade.gsonCallback(url,
                                   Request.Method.PUT,
                                   params,
                                   Privilege.class,
                                   new ResponseCallback<Privilege>() {
                                       @Override
                                       public void requestCallback(boolean success, Privilege model) {

                                           // If the fragment was removed during the request, the
                                           // callback returns without dismissing the dialog or
                                           // touching any view.
                                           if (!KeypadMainFragment.this.isAdded()) return;

                                           AlertUtils.dismissDialog(progressDialog);

                                           if (success){

                                               // The new PIN id and code are copied into the
                                               // privilege object held by uiPeripheral, so
                                               // setupSections sees them later. The facade cache is
                                               // then updated with the server's model.
                                               ownerPrivilege.pin_code_id = model.pin_code_id;
                                               ownerPrivilege.pin_code = model.pin_code;

                                               sckFacade.updatePrivilegeCache(model, true);

                                               // The PIN is stored for this peripheral's btcode and
                                               // the owner privilege id. It is shown only if
                                               // storing succeeds, by reading it back with
                                               // CipherTypeNone.
                                               boolean isPinSet =
                                                       PinManager.getInstance().setPIN(ownerPrivilege.pin_code,
                                                                                       uiPeripheral.btcode,
                                                                                       ownerPrivilegeId,
                                                                                       PinManager.CipherType.CipherTypeAES);
                                               if (isPinSet) {

                                                   String clearPinCode = PinManager.getInstance().PINForBtcode(uiPeripheral.btcode,
                                                                                                               PinManager.CipherType.CipherTypeNone);

                                                   initRequestPinLayout(clearPinCode);
                                               }

                                           }
                                           else {

                                               // error code 71: no PIN code available
                                               if (model.error_code.intValue() != 71) {

                                                   AlertUtils.sendServerResponseAlert(model,
                                                                                      getString(R.string.alert_generic_error_title),
                                                                                      activity,
                                                                                      null);
                                               }
                                               else {

                                                   LogHelperApp.w(TAG, "No PIN code available");

                                                   AlertUtils.sendAlert(getString(R.string.no_pin_available_title),
                                                                        getString(R.string.no_pin_available_message),
                                                                        activity);
                                               }

                                               // Detaching the listener keeps the redraw's
                                               // setChecked from firing another request.
                                               // setupSections then attaches a fresh listener, and
                                               // because pin_code_id is still empty the switch goes
                                               // back off.
                                               buttonView.setOnCheckedChangeListener(null);

                                               setupSections();
                                           }
                                       }
                                   });
        }
        else {

            final CustomProgressDialog progressDialog = CustomProgressDialog.init(activity, getString(R.string.updating));
            progressDialog.show();

            // Deletes the PIN by the privilege's current pin_code_id.
            sckFacade.deletePinCodeCallback(ownerPrivilege.pin_code_id,
                                            new ResponseCallback<ResponseObject>() {
                                                @Override
                                                public void requestCallback(boolean success, ResponseObject model) {

                                                    if (!KeypadMainFragment.this.isAdded()) return;

                                                    AlertUtils.dismissDialog(progressDialog);

                                                    if (success){

                                                        // The local state is cleared only if removing the
                                                        // PIN for this btcode and privilege id succeeds. The
                                                        // cleared state is pin_code_id set to null, the
                                                        // cache updated and the fields hidden.
                                                        if (PinManager.getInstance().removePINForBtcode(uiPeripheral.btcode,
                                                                                                        ownerPrivilegeId)) {

                                                            ownerPrivilege.pin_code_id = null;

                                                            sckFacade.updatePrivilegeCache(ownerPrivilege, true);

                                                            pinCodeLayout.setVisibility(View.GONE);
                                                        }
                                                    }
                                                    else{

                                                        AlertUtils.sendServerResponseAlert(model,
                                                                                           getString(R.string.alert_generic_error_title),
                                                                                           activity,
                                                                                           null);

                                                        // After a failed delete, the local pin_code_id is kept.
                                                        // setupSections then redraws the section from it, with
                                                        // the switch back on and the PIN fields shown.
                                                        buttonView.setOnCheckedChangeListener(null);

                                                        setupSections();
                                                    }
                                                }
                                            });
        }
    }
}
