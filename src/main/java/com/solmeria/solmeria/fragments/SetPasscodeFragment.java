/*
 * Collects a new app passcode twice, in two numeric entry fields, and saves it to the app settings
 * when both entries match. Each field's controller reports complete or invalid input to a
 * listener, which stores the code and refreshes the footer button. That button is clickable only
 * while both controllers report a valid code. Finishing the first field moves focus to the confirm
 * field, and pressing delete at the start of the confirm field moves focus back. Pressing the
 * button compares the two strings and then either shows an alert or saves the passcode and leaves
 * the screen.
 */
package com.solmeria.solmeria.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.controllers.NumericCodeController;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.sclaksdk.utilities.AlertUtils;

/**
 * Fragment for setting the app passcode
 *
 */
public class SetPasscodeFragment extends ActionbarFragment {

    private static final String logTag = SetPasscodeFragment.class.getSimpleName();

    private NumericCodeController passcodeController;
    private NumericCodeController confirmPasscodeController;

    private View rootView;

    /**
     * Hold the latest codes reported by the controllers' gotCode callbacks. invalidCode resets
     * each one to an empty string.
     */
    private String passcode;
    private String confirmPasscode;

    private FontButton footerButton;

    /**
     * Setup the two listeners that wait for a passcode to be inserted
     */
    private void setupPasscodeControllers() {

        //The listener for the first passcode field
        NumericCodeController.CodeChangeListener passcodeListener =
                new NumericCodeController.CodeChangeListener() {
                    @Override
                    public void gotCode(String generatedCode) {
                        passcode = generatedCode;
                        updateSubmitButton();
                        // Moves the user straight on to the confirm field as soon as the first
                        // code is complete.
                        confirmPasscodeController.setFocusOnFirstPart();
                    }

                    @Override
                    public void deletePressedOnFirstPart() {

                    }

                    @Override
                    public void gotFocus() {

                    }

                    @Override
                    public void invalidCode() {
                        passcode = "";
                        updateSubmitButton();
                    }
                };

        //The listener for the second (confirm passcode) field
        NumericCodeController.CodeChangeListener confirmPasscodeListener =
                new NumericCodeController.CodeChangeListener() {
            @Override
            public void gotCode(String generatedCode) {
                confirmPasscode = generatedCode;
                updateSubmitButton();
            }

            @Override
            public void deletePressedOnFirstPart() {
                // Pressing delete in the confirm field's first part returns focus to the last part
                // of the first field, so deleting carries on across both fields.
                passcodeController.setFocusOnLastPart();
            }

            @Override
            public void gotFocus() {

            }

            @Override
            public void invalidCode() {
                confirmPasscode = "";
                updateSubmitButton();
            }

        };

        //Setup the controllers and set their parameters
        passcodeController = new NumericCodeController(activity, rootView.findViewById(R.id.insertPasscode),
                4, false, null);
        // The first field opens the keyboard on load, while the confirm field toggles it after
        // editing instead. Apart from that, both controllers are built and configured the same
        // way.
        passcodeController.setArePasswordFields(true);
        passcodeController.addListener(passcodeListener);
        passcodeController.setToggleKeyboardOnLoad(true);
        passcodeController.setToggleKeyboardAfterEdit(false);
        passcodeController.init(activity);

        confirmPasscodeController = new NumericCodeController(activity, rootView.findViewById(R.id.confirmPasscode),
                4,  false, null);
        confirmPasscodeController.setArePasswordFields(true);
        confirmPasscodeController.addListener(confirmPasscodeListener);
        confirmPasscodeController.setToggleKeyboardOnLoad(false);
        confirmPasscodeController.setToggleKeyboardAfterEdit(true);
        confirmPasscodeController.init(activity);

        //Set the focus to the first passcode field, the button must be initially disabled
        passcodeController.setFocusOnFirstPart();
        updateSubmitButton();
    }

    /**
     * Saves the passcode if both inserted passcodes match, otherwise alerts the user
     * that they do not match
     */
    private void savePasscode() {
        // A plain string comparison. For example, 1234 against 1243 shows the not-equal alert and
        // saves nothing.
        if (!passcode.equals(confirmPasscode)) {
            AlertUtils.sendAlert(getString(R.string.alert_set_passcode_title),
                    getString(R.string.alert_set_passcode_not_equal), activity, null);
        } else {
            // Turns the passcode on, stores the code in the app settings and writes them to
            // preferences, then leaves the screen as if back had been pressed.
            SettingsUtilities.getInstance().getAppSettings().setUsePasscode(true);
            SettingsUtilities.getInstance().getAppSettings().setAppPasscode(passcode);
            SettingsUtilities.getInstance().writeAppSettingsPrefs();
            onActionBarBackPressed();
        }
    }

    /**
     * Update the button that saves the inserted passcodes. The button is disabled if at least one
     * of the passcodes is invalid, enabled otherwise
     */
    private void updateSubmitButton() {

        // Validity comes from the controllers, not from the stored strings, so the button state
        // follows what the fields currently hold.
        boolean bothValid = passcodeController.isValidCode()
                && confirmPasscodeController.isValidCode();
        CommonUtilities.changeButtonStatus(getResources(), footerButton,
                true, bothValid, false,  null);

        // Clicks are gated by setClickable as well as by the styling call, so savePasscode only
        // runs while both codes are valid.
        footerButton.setClickable(bothValid);
    }



    public SetPasscodeFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_set_passcode, container, false);

        // Must be assigned before setupPasscodeControllers runs, because that method ends by
        // calling updateSubmitButton, which restyles this button.
        footerButton = (FontButton) rootView.findViewById(R.id.footerButton);
        footerButton.setText(R.string.btn_set_passcode);
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePasscode();
            }
        });

        //Setup the tooltip
        gestureListenerEnabled = SettingsUtilities.getInstance().getAppSettings().isShowHint();
        // The touch listener on this layout drives the tooltip whose text is set just below.
        LinearLayout firstLayout = (LinearLayout) rootView.findViewById(R.id.setPasscodeLayout);
        firstLayout.setOnTouchListener(tooltipSwipeGestureListener);
        setTooltipText(getString(R.string.tooltip_insert_passcode));

        setupPasscodeControllers();

        updateSubmitButton();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume, so the title and back arrow come back whenever the user
        // returns to this fragment.
        setActionbar(getString(R.string.title_set_passcode), R.drawable.left_arrow_black, -1, this);
    }
}
