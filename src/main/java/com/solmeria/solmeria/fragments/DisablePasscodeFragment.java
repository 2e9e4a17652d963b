/*
 * Lets the user turn off the app passcode by typing a four-digit code and confirming with a footer
 * button. onCreateView inflates the layout and wires the footer button to disablePasscode, then
 * calls setupCodeController. That method builds a NumericCodeController whose listener stores each
 * entered code in the code field and refreshes the button. updateButtonStatus decides whether the
 * button is enabled. disablePasscode checks the code against the stored passcode once more before
 * it clears the use-passcode setting, saves the settings and goes back. footerButton must be
 * assigned before setupCodeController runs, because updateButtonStatus reads it.
 */
package com.solmeria.solmeria.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.controllers.NumericCodeController;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class DisablePasscodeFragment extends ActionbarFragment{
    private String code;
    private View rootView;
    private NumericCodeController codeController;
    private FontButton footerButton;
    /**
     * Read only in onCreateView to pick the button label, so it must be set before the view is
     * created.
     */
    public boolean comingFromActivation = false;

    private static final String logTag = "DisablePasscodeFragment";

    private void setupCodeController(){
        //set-up code controller
        NumericCodeController.CodeChangeListener listener = new NumericCodeController.CodeChangeListener() {
            @Override
            public void deletePressedOnFirstPart() {

            }

            @Override
            public void gotCode(String code) {
                // The outer class name is needed because the listener's parameter has the same
                // name as the field.
                DisablePasscodeFragment.this.code = code;
                updateButtonStatus();
            }

            @Override
            public void gotFocus() {

            }

            @Override
            public void invalidCode() {
                // There is no parameter here, so this clears the field itself. A later tap then
                // fails the stored-passcode comparison in disablePasscode.
                code = "";
                updateButtonStatus();
            }
        };

        // The controller manages four one-character password fields inside the view with id
        // forgot_pwd_email. All configuration calls come before init.
        codeController = new NumericCodeController(activity, rootView.findViewById(R.id.forgot_pwd_email), 4, false, null);
        codeController.setArePasswordFields(true);
        codeController.setMaxChars(1);
        codeController.setNumFields(4);
        codeController.addListener(listener);
        codeController.setToggleKeyboardOnLoad(true);
        codeController.setToggleKeyboardAfterEdit(true);
        codeController.init(activity);
        codeController.setFocusOnFirstPart();

        // No code has been entered yet, so the field is still null and the first button state
        // comes only from isValidCode.
        updateButtonStatus();
    }

    private void disablePasscode(){
        if (code == null || code.length() == 0) {
            AlertUtils.sendAlert(getString(R.string.alert_disable_passcode_title),
                    getString(R.string.alert_disable_passcode_not_valid), activity, null);
            return;
        }

        // The button is already enabled only on a match, but the comparison is repeated here so a
        // tap can never disable the passcode with a wrong code.
        if (!code.equals(SettingsUtilities.getInstance().getAppSettings().getAppPasscode())) {
            AlertUtils.sendAlert(getString(R.string.alert_disable_passcode_title),
                    getString(R.string.alert_disable_passcode_error), activity, null);
            return;
        }
        // The flag is changed on the shared settings object first, and only then is
        // writeAppSettingsPrefs called, so the written settings include the change.
        SettingsUtilities.getInstance().getAppSettings().setUsePasscode(false);
        SettingsUtilities.getInstance().writeAppSettingsPrefs();

        //go back to settings
        this.onActionBarBackPressed();
    }

    private void updateButtonStatus(){
        // In installer mode the button follows only whether the controller holds a complete, valid
        // code. It does not compare against the stored passcode.
        boolean active = codeController.isValidCode();
        if (SCKApplicationController.getInstance().activateAsInstaller)
            CommonUtilities.changeInstallerButtonStatus(getResources(), footerButton, true,
                    active, false, null);
        else {
            // Once a code exists, the controller's result is replaced by an equality test against
            // the stored passcode. For example, typing 1234 enables the button only if the stored
            // passcode is 1234.
            if(code != null){
                active = code.equals(SettingsUtilities.getInstance().getAppSettings().getAppPasscode());
            }
            //verify if code is valid
            CommonUtilities.changeButtonStatus(getResources(), footerButton, true, active,
                    false, null);
        }
        // Clickability follows the same flag, so a disabled-looking button cannot reach
        // disablePasscode.
        footerButton.setClickable(active);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_4_digit_code, container, false);

        // Swipe gestures for the tooltip are enabled only when the show-hint setting is on.
        gestureListenerEnabled = SettingsUtilities.getInstance().getAppSettings().isShowHint();
        LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.fourDigitCodeLayout);
        layout.setOnTouchListener(this.tooltipSwipeGestureListener);

        //set-up button
        View button = rootView.findViewById(R.id.forgot_pwd_button);
        footerButton = (FontButton) button.findViewById(R.id.footerButton);
        // The label is the verify text when opened from activation, and the send-request text
        // otherwise.
        footerButton.setText(getString(this.comingFromActivation ? R.string.btn_verify : R.string.btn_send_request));
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disablePasscode();
            }
        });

        // Runs after footerButton is assigned, because setupCodeController ends with
        // updateButtonStatus, which uses it.
        setupCodeController();

        return  rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // -1 is passed for the right-hand icon. The right action is handled by
        // onRightButtonClicked, which simply goes back.
        setActionbar(getString(R.string.title_disable_passcode), R.drawable.left_arrow_black, -1, this);
        setTooltipText(this.getString(R.string.tooltip_remove_passcode));
    }

    @Override
    public void onRightButtonClicked() {
        onActionBarBackPressed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
