/*
 * Lets the user ask for a password reset code by entering an email or a phone number, then opens
 * ResetPasswordFragment with whichever one was given. A watcher on the input field recomputes
 * inputValid on each edit and updateSendButton enables the send button from it; a preset username
 * is shown only if it already passes one of the two checks. sendResetRequest decides whether the
 * text is an email or a phone, calls the facade and on success passes both values on as arguments,
 * one of them null. onResume sets the action bar title from currMode and refreshes the button.
 */
package com.solmeria.solmeria.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.managers.SCKAuthManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class ResendEmailFragment extends ActionbarFragment {

    private static final String TAG = "ResendEmailFragment";

    /**
     * ForgotPassword is the only constant, so every currMode check here selects it whenever
     * currMode is set.
     */
    public enum ResendMode
    {
        ForgotPassword,
    }

    public ResendMode currMode = ResendMode.ForgotPassword;
    /**
     * Set by the caller before the view is created; onCreateView uses it to prefill the field.
     */
    public String username = null;
    private String email = null;
    private String phoneNumber = null;

    private String titleText;
    private FontEditText emailField;
    private FontButton sendButton;
    private boolean inputValid = false;

    private void sendResetRequest() {

        // The dialog is shown before the input is checked; when the text is neither an email nor a
        // phone it is hidden again and no request goes out.
        final ProgressDialog progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.waiting));
        progressDialog.show();

        if(currMode.equals(ResendMode.ForgotPassword)) {

            final String username = emailField.getText().toString();
            this.email = null;
            phoneNumber = null;
            // The email check runs first, so text that passes both validators is sent as an email
            // with a null phone number.
            if(SCKAuthManager.validateEmail(username))
                this.email = username;
            else if(SCKAuthManager.validatePhoneNumber(username))
                phoneNumber = username;
            else
            {
                LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: username");
                progressDialog.hide();
                return;
            }

            // Exactly one of email and phoneNumber is non-null here, depending on which check
            // passed.
            sckFacade.generateResetPasswordCodeCallback(email, phoneNumber, new ResponseCallback() {
                @Override
                public void requestCallback(boolean success, Object response) {

                    onResetResponse(success, (ResponseObject) response);
                }

                public void onResetResponse(boolean success, ResponseObject response) {

                    // The dialog is dismissed before either outcome is handled.
                    AlertUtils.dismissDialog(progressDialog);
                    if (success) {
                        if (currMode.equals(ResendMode.ForgotPassword)) {

                            Bundle args = new Bundle();
                            args.putString("email", email);
                            args.putString("phone_number", phoneNumber);

                            ResetPasswordFragment resetPasswordFragment = new ResetPasswordFragment();
                            resetPasswordFragment.setArguments(args);
                            replaceFragment(resetPasswordFragment);
                        }
                    } else {
                        AlertUtils.sendServerResponseAlert(response, titleText, activity);
                    }
                }
            });
        }
    }

    private void updateSendButton() {

        CommonUtilities.changeButtonStatus(getResources(), sendButton, true, inputValid, false, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_resend_info_by_email, container, false);
        gestureListenerEnabled = true;
        LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.resendLayout);
        mainLayout.setOnTouchListener(tooltipSwipeGestureListener);
        setTooltipText(getString(R.string.tooltip_forgot_pwd));
        showTooltip();
        LinearLayout emailLayout = (LinearLayout) rootView.findViewById(R.id.resendEmail);

        // SET LABEL
        ((FontTextView) (emailLayout.findViewById(R.id.labelTextView))).setText(getString(R.string.username));

        // EDIT TEXT
        emailField = (FontEditText) emailLayout.findViewById(R.id.valueEditText);

        // Unlike the watcher, the prefill also requires a non-empty username.
        if(!TextUtils.isEmpty(username) && (SCKAuthManager.validateEmail(username) || (SCKAuthManager.validatePhoneNumber(username))))
            emailField.setText(username);

        emailField.setHint(getString(R.string.hint_username));
        emailField.requestFocus();
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The input counts as valid if either the email or the phone validator accepts it.
                inputValid = SCKAuthManager.validateEmail(emailField.getText().toString());
                inputValid |= SCKAuthManager.validatePhoneNumber(emailField.getText().toString());

                updateSendButton();
            }
        });

        sendButton = (FontButton) rootView.findViewById(R.id.sendRequestBtn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendResetRequest();
            }
        });

        // Computed once here because the prefill above ran setText before the watcher was
        // attached, so the watcher did not fire for it.
        inputValid = SCKAuthManager.validateEmail(emailField.getText().toString());
        inputValid |= SCKAuthManager.validatePhoneNumber(emailField.getText().toString());
        updateSendButton();
        CommonUtilities.showKeyBoard(activity);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is read on each resume and kept in titleText, which the failure alert in
        // sendResetRequest also uses.
        titleText = getString(currMode.equals(ResendMode.ForgotPassword) ? R.string.title_forgot_password : R.string.title_account_verification);
        setActionbar(titleText, R.drawable.left_arrow_black, -1, this);
        updateSendButton();
    }
}
