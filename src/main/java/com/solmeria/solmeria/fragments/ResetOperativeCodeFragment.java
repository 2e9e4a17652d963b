/*
 * Lets the user request a reset of the operative code by entering a four-digit verification code.
 * onCreateView inflates the layout, wires the footer button to submitReset and builds a
 * NumericCodeController whose listener copies each reported code into the code field and refreshes
 * the button. submitReset sends that code with the stored user's opcode_hash through sckFacade. On
 * success it marks the user's operative code as unset and shows InputOperativeCodeFragment in the
 * same frame. On failure showResetError shows the server's message, and once the alert is clicked
 * it clears the fields for another try.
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
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class ResetOperativeCodeFragment extends ActionbarFragment {

    private static final String TAG = "ResetOperativeCodeFragment";

    private View view;
    private ProgressDialog progressDialog;
    private NumericCodeController codeController;
    /**
     * Last code reported by the controller. It is null before any input and empty after an invalid
     * entry, and submitReset refuses both.
     */
    private String code;
    private FontButton confirmButton;
    /**
     * Container id read from the host activity in onCreateView, so the next fragment replaces this
     * one in the same frame.
     */
    private int frameToReplace;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_4_digit_code, container, false);
        frameToReplace = activity.getFrameToReplace();
        // Swipe handling for tooltips is enabled only when the app settings ask to show hints.
        gestureListenerEnabled = SettingsUtilities.getInstance().getAppSettings().isShowHint();
        ((LinearLayout) view.findViewById(R.id.fourDigitCodeLayout)).setOnTouchListener(tooltipSwipeGestureListener);
        // The footer button sits inside an included layout, so it is found in two steps: first the
        // include, then the button within it.
        confirmButton = view.findViewById(R.id.forgot_pwd_button).findViewById(R.id.footerButton);
        confirmButton.setText(getString(R.string.btn_send_request));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReset();
            }
        });

        setupCodeController();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the title and back arrow come back after another screen has
        // changed the action bar.
        setActionbar(getString(R.string.title_forgot_operative_code), R.drawable.left_arrow_black, -1, this);
        view.findViewById(R.id.codeLabelTextView).setVisibility(View.GONE);
        view.findViewById(R.id.currentPasscodeBottomLine).setVisibility(View.GONE);

        // The keyboard opens only while no code has been entered. The 500 ms delay lets the view
        // settle before the keyboard is requested.
        if (code == null || (code != null && code.isEmpty())) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonUtilities.showKeyBoard(activity);
                }
            }, 500);
        }
    }


    private void setupCodeController() {

        NumericCodeController.CodeChangeListener codeChangeListener = new NumericCodeController.CodeChangeListener() {
            @Override
            public void gotCode(String code) {
                ResetOperativeCodeFragment.this.code = code;
                updateButtonState();
            }

            @Override
            public void gotFocus() {
            }

            @Override
            public void invalidCode() {
                // Cleared to empty rather than null; submitReset rejects both in the same way.
                code = "";
                updateButtonState();
            }

            @Override
            public void deletePressedOnFirstPart() {
            }
        };

        // Built on the forgot_pwd_email include with four fields of one character each. The
        // options and the listener are set before init, and focus then goes to the first field.
        codeController = new NumericCodeController(activity, view.findViewById(R.id.forgot_pwd_email),
                4, false, null);
        codeController.setMaxChars(1);
        codeController.setNumFields(4);
        codeController.addListener(codeChangeListener);
        codeController.setToggleKeyboardAfterEdit(true);
        codeController.init(activity);
        codeController.setFocusOnFirstPart();
        // Run once here so the button's look and clickability match the controller's validity from
        // the start.
        updateButtonState();
    }

    private void submitReset() {
        // Guards against a click with no code, for example after invalidCode emptied it. It shows
        // an alert instead of sending the request.
        if (code == null || code.length() == 0) {
            AlertUtils.sendAlert(getString(R.string.title_forgot_operative_code), getString(R.string.alert_verify_failure_code), activity, null);
            return;
        }
        progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.waiting));
        progressDialog.show();
        final User user = sckFacade.getUser();
        // The stored user's opcode_hash is sent with the entered code; the two false flags are
        // passed as they stand.
        sckFacade.resetOperativeCodeCallback(user.opcode_hash, code, false, false,  new ResponseCallback() {

            public void handleResponse(boolean success, final ResponseObject responseObject) {
                if (success) {
                    AlertUtils.dismissDialog(progressDialog);

                    // Changes the field on the user object returned by sckFacade before the input
                    // screen is shown in the same frame.
                    user.opcode_setted = "0";

                    InputOperativeCodeFragment.presentInputOperativeCodeFragment(activity, null, frameToReplace, true, true, false, false, false, true);
                } else {
                    LogHelperApp.e(TAG, "cannot reset OC");
                    showResetError(progressDialog, responseObject);
                }
            }

            @Override
            public void requestCallback(boolean success, Object response) {
                handleResponse(success, (ResponseObject) response);
            }
        });

    }

    private void updateButtonState() {
        // Both the look, through changeButtonStatus, and the clickability follow isValidCode, not
        // the stored code string.
        boolean status = codeController.isValidCode();
        CommonUtilities.changeButtonStatus(getResources(), confirmButton, true, status, false, null);
        confirmButton.setClickable(status);
    }

    private void showResetError(final ProgressDialog dialog, final ResponseObject responseObject) {
        AlertUtils.dismissDialog(dialog);
        AlertUtils.sendServerResponseAlert(responseObject, getString(R.string.title_forgot_operative_code), activity, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing, refocusing and showing the keyboard run on the UI thread through
                // runOnUiThread, so the user can type a new code straight after closing the alert.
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
}
