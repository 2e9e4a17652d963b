/*
 * Shows and saves a peripheral's keypad PIN settings: how many PINs are preloaded and how many
 * digits each PIN has. onCreate looks up the peripheral and group from the arguments written by
 * newInstance. onViewCreated fills the controls from the peripheral's memory limit, PIN sync total
 * and stored digit setting, and onResume then registers the listeners. Moving the seek bar updates
 * the count label and moves the digit selection to the band for that count. The confirm button
 * posts both values with the account password, and on success it records the digit count on the
 * peripheral and then either opens keypad pairing or goes back.
 */
package com.solmeria.solmeria.fragments.peripherals;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.Request;
import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.accessories.AccessoryPairingFragment;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.HashMap;
import java.util.Locale;

public class PeripheralPinSettingsFragment extends ActionbarFragment implements RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = PeripheralPinSettingsFragment.class.getSimpleName();

    private Unbinder unbinder;
    @BindView(R.id.confirmButton)
    FontButton confirmButton;
    @BindView(R.id.maxValueSeekbar)
    FontTextView maxValueSeekbar;
    @BindView(R.id.medValueSeekbar)
    FontTextView medValueSeekbar;
    @BindView(R.id.minValueSeekbar)
    FontTextView minValueSeekbar;
    @BindView(R.id.pinCodeDigitsDetailSection)
    LinearLayout pinCodeDigitsDetailSection;
    @BindView(R.id.pinCodeDigitsSegmentedGroup)
    SegmentedGroup pinCodeDigitsSegmentedGroup;
    @BindView(R.id.pinCodeDigitsTextView)
    FontTextView pinCodeDigitsTextView;
    @BindView(R.id.preloadedPinsDetailSection)
    LinearLayout preloadedPinsDetailSection;
    @BindView(R.id.preloadedPinsSeekbar)
    SeekBar preloadedPinsSeekbar;
    @BindView(R.id.preloadedPinsValueTextView)
    FontTextView preloadedPinsValueTextView;
    /**
     * Set by the caller before the fragment is shown; it picks the confirm button label here and
     * the screen that navigateAfterSave opens.
     */
    public boolean presentedFromAccessoryCategories = false;

    private void populateSettings() {
        int maxAllowedValue = 50;
        if (uiPeripheral.memory_setting != null) {
            maxAllowedValue = uiPeripheral.memory_setting.max_pin_entries;
        }

        // Each seek bar step stands for 50 PINs, so the max is the limit divided by 50. A limit of
        // 1000 gives 20 steps, while a limit of 120 gives 2 steps because the remainder is
        // dropped, so the bar tops out at 100 even though the max label reads 120.
        preloadedPinsSeekbar.setMax(maxAllowedValue / 50);

        //Max/Average/Min Value Labels
        minValueSeekbar.setText("0");
        //if the max allowed value is 50 or lower don't show the average indicator
        if (maxAllowedValue <= 50) {
            // With a limit of 50 or less the bar has at most one step, so a middle label would add
            // nothing.
            medValueSeekbar.setVisibility(View.GONE);
        } else {
            medValueSeekbar.setText(String.valueOf(maxAllowedValue / 2));
        }

        maxValueSeekbar.setText(String.valueOf(maxAllowedValue));

        //segment options
        RadioButton digit4Button = (RadioButton) pinCodeDigitsSegmentedGroup.findViewById(R.id.digit_4_option);
        digit4Button.setText(String.format(Locale.getDefault(), getString(R.string.digits), 4));

        RadioButton digit5Button = (RadioButton) pinCodeDigitsSegmentedGroup.findViewById(R.id.digit_5_option);
        digit5Button.setText(String.format(Locale.getDefault(), getString(R.string.digits), 5));

        RadioButton digit6Button = (RadioButton) pinCodeDigitsSegmentedGroup.findViewById(R.id.digit_6_option);
        digit6Button.setText(String.format(Locale.getDefault(), getString(R.string.digits), 6));

        // A synced total of 0 is shown as 50, which is one seek bar step.
        int pinValueStored = uiPeripheral.pin_sync.total == 0 ? 50 : uiPeripheral.pin_sync.total;
        String yourPins = String.format(Locale.getDefault(), "%s %s", getString(R.string.preloaded_pins_value), String.valueOf(pinValueStored));
        preloadedPinsValueTextView.setText(yourPins);
        // Progress is the total divided by 50, rounded down, so 120 gives 2 and the bar sits at
        // 100 while the label above still shows 120. The seek bar listener is only set in
        // onResume, after this runs on a fresh view, so this call does not go through
        // updatePreloadedPinsValue.
        preloadedPinsSeekbar.setProgress(pinValueStored / 50);

        int pinCodeDigits = uiPeripheral.getIntPeripheralSettingWithKey("pin_code_digits");
        // A missing, zero or negative stored setting falls back to 4 digits.
        pinCodeDigits = pinCodeDigits <= 0 ? 4 : pinCodeDigits;

        switch (pinCodeDigits) {
            case 4:
                pinCodeDigitsSegmentedGroup.check(R.id.digit_4_option);
                break;

            case 5:
                pinCodeDigitsSegmentedGroup.check(R.id.digit_5_option);
                break;

            case 6:
                pinCodeDigitsSegmentedGroup.check(R.id.digit_6_option);
                break;

            // Values other than 4, 5 or 6 check nothing here, so getPinCodeDigits returns -1 until
            // the user or the seek bar picks a segment.
            default:
                break;
        }

        pinCodeDigitsTextView.setText(getString(R.string.pin_code_digits_description));
        confirmButton.setText(presentedFromAccessoryCategories ? R.string.btn_save_and_continue : R.string.btn_save);
    }

    /**
     * Turns a seek bar step into a PIN count, shows it, and then moves the digit selection to the
     * band that the count falls in.
     */
    private void updatePreloadedPinsValue(int progress) {
        int value = progress * 50;
        String format = "%s %s";
        String yourPins = String.format(Locale.getDefault(), format, getString(R.string.preloaded_pins_value), String.valueOf(value));
        preloadedPinsValueTextView.setText(yourPins);

        int digitCode = 4;
        int checkedSegmentID = pinCodeDigitsSegmentedGroup.getCheckedRadioButtonId();
        // Counts of 800 or more select 6 digits, 200 to 799 select 5, and 1 to 199 select 4; for
        // example, progress 5 gives 250 and selects 5 digits. Any move to a nonzero count replaces
        // a digit length the user chose by hand with the band's value, while a count of 0 leaves
        // the selection alone. The early returns skip re-checking a segment that is already
        // checked.
        if (value >= 800) {
            if (checkedSegmentID == R.id.digit_6_option) return;
            digitCode = 6;
        } else if (value >= 200 && value < 800) {
            if (checkedSegmentID == R.id.digit_5_option) return;
            digitCode = 5;
        } else if (value > 0 && value < 200) {
            if (checkedSegmentID == R.id.digit_4_option) return;
            digitCode = 4;
        } else return;

        switch (digitCode) {
            case 4:
                pinCodeDigitsSegmentedGroup.check(R.id.digit_4_option);
                break;

            case 5:
                pinCodeDigitsSegmentedGroup.check(R.id.digit_5_option);
                break;

            case 6:
                pinCodeDigitsSegmentedGroup.check(R.id.digit_6_option);
                break;

            default:
                break;
        }
    }

    /**
     * Both sections reuse the same title view id, so each title is looked up inside its own
     * section. This runs on every onResume, and each call replaces the listener set before.
     */
    private void setupListeners() {
        ((FontTextView)preloadedPinsDetailSection.findViewById(R.id.sectionTitleTextView)).setText(R.string.preloaded_pins);
        preloadedPinsSeekbar.setOnSeekBarChangeListener(this);

        ((FontTextView)pinCodeDigitsDetailSection.findViewById(R.id.sectionTitleTextView)).setText(R.string.pin_code_digits);

        pinCodeDigitsSegmentedGroup.setOnCheckedChangeListener(this);
    }

    @NonNull
    private int getPreloadedPins() {
        // The saved count is always a multiple of 50, even when the synced total was not, such as
        // 120 being saved as 100.
        int progress = preloadedPinsSeekbar.getProgress();
        return progress * 50;
    }

    @NonNull
    private int getPinCodeDigits() {
        // Returns -1 when no segment is checked, and saveAction sends that value as it is.
        int checkedRadioButtonId = pinCodeDigitsSegmentedGroup.getCheckedRadioButtonId();
        if (checkedRadioButtonId == R.id.digit_4_option) return 4;
        else if (checkedRadioButtonId == R.id.digit_5_option) return 5;
        else if (checkedRadioButtonId == R.id.digit_6_option) return 6;
        else
            return -1;
    }

    /**
     * When opened from accessory categories, saving continues to keypad pairing for this
     * peripheral; otherwise it returns to the previous screen.
     */
    private void navigateAfterSave() {
        if (presentedFromAccessoryCategories) {
            replaceFragment(AccessoryPairingFragment.newInstance(uiPeripheral, SCKPeripheralType.SolmeriaKeypad, true, false));
            return;
        }
        popBack();
    }

    //region Factory Method/s
    public static PeripheralPinSettingsFragment newInstance(@Nullable Peripheral uiPeripheral, @Nullable PeripheralGroup uiPeripheralGroup) {
        // Only the btcode and group id go into the arguments, and onCreate uses them to fetch both
        // objects again from the facade. The direct field assignments below are replaced there
        // whenever the arguments hold these keys.
        Bundle args = new Bundle();
        if (uiPeripheral != null) args.putString("EXTRA_BTCODE", uiPeripheral.btcode);
        if (uiPeripheralGroup != null) args.putInt("EXTRA_PERIPHERAL_GROUP_ID", uiPeripheralGroup.id);

        PeripheralPinSettingsFragment fragment = new PeripheralPinSettingsFragment();
        fragment.setArguments(args);
        fragment.uiPeripheral = uiPeripheral;
        fragment.peripheralGroup = uiPeripheralGroup;

        return fragment;
    }
    //endregion

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

    }

    //region Lifecycle & GUI Events
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are always set when the fragment is built through newInstance.
        String peripheralBTCode = getArguments().getString("EXTRA_BTCODE");
        if (peripheralBTCode != null) uiPeripheral = sckFacade.getPeripheralWithBtcode(peripheralBTCode);

        // getInt returns 0 when the key is absent, so the check skips the lookup when no group was
        // passed.
        int peripheralGroupId = getArguments().getInt("EXTRA_PERIPHERAL_GROUP_ID");
        if (peripheralGroupId > 0) peripheralGroup = sckFacade.getPeripheralGroupWithId(peripheralGroupId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keypad_pin_settings, container, false);
        // The Unbinder is kept so that onDestroyView can release the bound views.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Bindings are cleared before the superclass tears the view down, so the fields never
        // point at a discarded view.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so changes made from code also update the label and the digit
        // selection once the listener is set.
        updatePreloadedPinsValue(progress);
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.menu_settings), R.drawable.back_arrow_black, -1, this);
        setupListeners();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        populateSettings();
    }
    //endregion

    @OnClick(R.id.confirmButton)
    public void saveAction() {
        // The request needs the account password; without one, the method logs and returns before
        // any dialog is shown.
        String password = sckFacade.getAccountPassword();
        if (password == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: null user password");
            return;
        }

        // The dialog stays up until the response callback dismisses it.
        final ProgressDialog dialog = CustomProgressDialog.init(activity, activity.getString(R.string.waiting));
        dialog.show();

        String url = "/peripherals/pin_settings";
        int reqType = Request.Method.POST;
        //set params
        HashMap<String, String> params = new HashMap<>();
        params.put("btcode", uiPeripheral.btcode);
        params.put("preloaded_pins", String.valueOf(getPreloadedPins()));
        // May send -1 when no digit segment is checked.
        params.put("pin_code_digits", String.valueOf(getPinCodeDigits()));
        params.put("password", password);

        ResponseCallback callback = new ResponseCallback() {
            public void handleResponse(boolean success, ResponseObject result) {
                // The response can arrive after the fragment has been detached, so it returns
                // before touching the dialog, the resources or the activity.
                if (!isAdded()) return;
                AlertUtils.dismissDialog(dialog);
                if (success) {
                    // Only the digit count is stored on the local peripheral; the preloaded count
                    // is only sent to the server.
                    uiPeripheral.setIntPeripheralSettingWithKey("pin_code_digits", getPinCodeDigits());
                    AlertUtils.sendAlert(getString(R.string.settings), getString(R.string.settings_saved_success), activity, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Navigation waits until the user dismisses the success alert.
                            navigateAfterSave();
                        }
                    });
                } else {
                    AlertUtils.sendServerResponseAlert(result, getString(R.string.alert_generic_error_title), activity, null);
                }
            }

            @Override
            public void requestCallback(boolean success, Object result) {
                // The result is cast to ResponseObject, the class passed to gsonCallback for
                // parsing.
                handleResponse(success, (ResponseObject) result);
            }
        };

        // Sends the request; everything after it runs in the callback.
        sckFacade.gsonCallback(url, reqType, params, ResponseObject.class, callback);
    }
}
