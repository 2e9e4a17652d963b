/*
 * Lets the user type a numeric verification code for an email address passed in at creation, then
 * submits that code to the facade for activation. newInstance stores the address in the argument
 * bundle, and onCreate reads it back. onCreateView inflates the code layout, wires the verify
 * button and builds the code controller. The controller's listener keeps enteredCode in step with
 * the fields and refreshes the button state. A tap on the button runs verifyEmail, which shows a
 * progress dialog and then either reports success and navigates back, or shows the server's error
 * and resets the fields.
 */
package com.solmeria.solmeria.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.NumericCodeController;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class VerifyEmailFragment extends ActionbarFragment {
    private static final String logTag = "VerifyEmailFragment";

    /**
     * Built in setupCodeController; its isValidCode result decides whether the verify button looks
     * enabled and whether it is clickable.
     */
    private NumericCodeController codeController;
    private FontButton verifyButton;

    private String email;
    private View rootView;

    /**
     * Last code reported by the controller; set to the empty string when the controller reports an
     * invalid code, and null until the first report, which verifyEmail and onResume both treat as
     * no code.
     */
    private String enteredCode;
    /**
     * Kept as a field so the activation callback, which runs later, can dismiss the dialog it
     * belongs to.
     */
    private ProgressDialog progressDialog;

    /**
     * Creates the controller over the code view inside rootView, so it must run after rootView is
     * inflated and verifyButton is assigned. The listener's gotCode and invalidCode callbacks are
     * the only places enteredCode changes, and the final updateVerifyButton call sets the button
     * state before any input.
     */
    private void setupCodeController() {
        codeController = new NumericCodeController(activity, rootView.findViewById(R.id.forgot_pwd_email), 4, false, null);
        codeController.setMaxChars(1);
        codeController.setNumFields(5);
        codeController
                .addListener(new NumericCodeController.CodeChangeListener() {
                    @Override
                    public void deletePressedOnFirstPart() {

                    }

                    @Override
                    public void gotCode(String code) {
                        enteredCode = code;
                        updateVerifyButton();
                    }

                    @Override
                    public void gotFocus() {

                    }

                    @Override
                    public void invalidCode() {
                        enteredCode = "";
                        updateVerifyButton();
                    }

                });
        codeController.setToggleKeyboardAfterEdit(true);
        codeController.init(activity);
        codeController.setFocusOnFirstPart();

        updateVerifyButton();
    }

    /**
     * Dismisses the progress dialog, then shows the server response under the verify-email title.
     * Closing the alert clears the code on the UI thread, refocuses the first field and reopens
     * the keyboard so the user can try again.
     */
    private void showResponseAlert(ProgressDialog dialog, ResponseObject responseObject) {
        AlertUtils.dismissDialog(dialog);
        AlertUtils.sendServerResponseAlert(responseObject, getString(R.string.alert_verify_email_title), activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input the empty code, and leave the focus in the first digit box
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        codeController.clearCode();
                        codeController.setFocusOnFirstPart();
                        CommonUtilities.showKeyBoard(activity);
                    }
                });
            }
        });
    }

    /**
     * A missing email is logged and ignored without any alert, and an empty code shows a failure
     * alert and sends nothing. Otherwise a progress dialog is shown and the email and code go to
     * the facade, whose callback dismisses the dialog on either outcome.
     */
    private void verifyEmail() {
        if (email == null || email.length() == 0) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: email is null or empty");
            return;
        }

        if (enteredCode == null || enteredCode.length() == 0) {
            AlertUtils.sendAlert(getString(R.string.alert_verify_email_title), getString(R.string.alert_verify_failure_code), activity, null);

        } else {
            progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.registering));
            progressDialog.show();

            sckFacade.activateUserEmailCallback(email, enteredCode, new ResponseCallback() {
                public void onVerifyResult(boolean success, ResponseObject responseObject) {
                    if(success) {
                        // On success the dialog is dismissed here, because showResponseAlert only
                        // dismisses it on failure; confirming the success alert leaves the screen
                        // through the action-bar back handler.
                        AlertUtils.dismissDialog(progressDialog);
                        // Show success and press back
                        AlertUtils.sendAlert(fragmentTitle, getString(R.string.alert_verify_email_success), activity, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onActionBarBackPressed();
                            }
                        });
                    } else {
                        showResponseAlert(progressDialog, responseObject);
                    }
                }

                // Entry point from the facade. The response is cast to ResponseObject and both
                // outcomes are handled in onVerifyResult.
                @Override
                public void requestCallback(boolean success, Object response) {
                    onVerifyResult(success, (ResponseObject) response);
                }
            });
        }
    }

    /**
     * One validity flag drives both the look and the clickability, so an invalid code leaves a
     * button that ignores taps; installer mode only changes which button style is applied.
     */
    private void updateVerifyButton() {
        boolean shouldShowAsEnabled = codeController.isValidCode();
        if (SCKApplicationController.getInstance().activateAsInstaller) {
            CommonUtilities.changeInstallerButtonStatus(getResources(), verifyButton, true, shouldShowAsEnabled, false, null);
        } else {
            CommonUtilities.changeButtonStatus(getResources(), verifyButton, true, shouldShowAsEnabled, false, null);
        }
        verifyButton.setClickable(shouldShowAsEnabled);
    }

    /**
     * The address travels in the argument bundle under the same key onCreate reads, so it stays
     * with the fragment's arguments.
     */
    public static VerifyEmailFragment newInstance(String emailToValidate) {
        Bundle args = new Bundle();
        args.putString("EMAIL_TO_VALIDATE_KEY", emailToValidate);
        VerifyEmailFragment fragment = new VerifyEmailFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments email stays null, and verifyEmail then logs an error and returns.
        if (getArguments() != null) {
            email = getArguments().getString("EMAIL_TO_VALIDATE_KEY");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_4_digit_code, container, false);

        // Set here because both the success alert and setActionbar in onResume read it.
        fragmentTitle = getString(R.string.title_account_verification);

        // Whether tooltip swipes are handled follows the app's show-hint setting; the touch
        // listener itself is attached in every case.
        gestureListenerEnabled = SettingsUtilities.getInstance().getAppSettings().isShowHint();

        ((LinearLayout)rootView.findViewById(R.id.fourDigitCodeLayout)).setOnTouchListener(tooltipSwipeGestureListener);

        View forgotPwdButtonContainer = rootView.findViewById(R.id.forgot_pwd_button);
        // The verify button is the footer button inside the included button container, and its
        // text is set here.
        verifyButton = (FontButton) forgotPwdButtonContainer.findViewById(R.id.footerButton);
        verifyButton.setText(getString(R.string.btn_verify));
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyEmail();
            }
        });

        // Placed after verifyButton is assigned, because the setup already calls
        // updateVerifyButton.
        setupCodeController();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard that onResume or the error alert may have opened.
        CommonUtilities.hideKeyBoard(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionbar(fragmentTitle, R.drawable.left_arrow_black, -1, this);
        setTooltipText(getString(R.string.tooltip_code_verification));

        ((FontTextView)rootView.findViewById(R.id.codeLabelTextView)).setText(getString(R.string.verification_code_description));
        rootView.findViewById(R.id.currentPasscodeBottomLine).setVisibility(View.GONE);

        // Opens the keyboard after 500 ms only when enteredCode is null or empty, which covers a
        // fresh screen and a screen where the controller last reported an invalid code.
        if (enteredCode == null || enteredCode.isEmpty()) {
            // Show the keyboard after a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonUtilities.showKeyBoard(activity);
                }
            }, 500);
        }
    }
}
