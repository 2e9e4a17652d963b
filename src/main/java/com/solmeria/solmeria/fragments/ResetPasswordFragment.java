/*
 * Lets a user choose a new password using a four-digit reset code, then signs them in with it.
 * onCreateView reads the email, phone number and optional code from the arguments and builds the
 * code controller. It also sets up two password fields that share a watcher, which revalidates on
 * every edit. The change button is clickable only while both passwords pass validatePassword and
 * the controller reports a valid code. On click, checkPasswords must accept the pair.
 * resetPassword then sends the reset and fetches an auth token. Finally loginAndGetData logs in
 * with the new password, loads data, and hands off to the register callback or to the main screen.
 */
package com.solmeria.solmeria.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.BaseRegisterActivity;
import com.solmeria.solmeria.activities.ENTRInstallationActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.IApplicationControllerListener;
import com.solmeria.solmeria.controllers.NumericCodeController;
import com.solmeria.solmeria.facade.models.AuthToken;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.managers.SCKAuthManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.TypefaceManager;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class ResetPasswordFragment extends ActionbarFragment {

    private static final String TAG = "ResetPasswordFragment";
    public static final String EMAIL_EXTRA = "email";
    public static final String PHONE_NUMBER_EXTRA = "phone_number";
    /** The reset code, given by a forgot-password link. */
    public static final String CODE_EXTRA = "code";

    private View rootView;
    /**
     * Holds the code from the arguments at first, then whatever the controller reports. It becomes
     * empty after an invalid entry.
     */
    private String code;
    private ProgressDialog progressDialog;
    private NumericCodeController codeController;

    private FontEditText newPasswordField;
    private FontEditText confirmPasswordField;
    private ImageView newPasswordAlert;
    private ImageView confirmPasswordAlert;

    /**
     * Updated by validateFields on each text change and combined in updateButtonStatus.
     */
    private boolean newPasswordValid;
    private boolean confirmPasswordValid;

    private FontButton changeButton;

    /**
     * Either value may be null. resetPassword goes ahead when at least one of them validates.
     */
    private String email;
    private String phoneNumber;

    /**
     * Set only when the host activity is a BaseRegisterActivity; otherwise it stays null.
     */
    private BaseRegisterActivity registerActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (activity instanceof BaseRegisterActivity) {
            registerActivity = (BaseRegisterActivity) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reset_pwd, container, false);
        // Arguments are optional. Without them, email, phone number and code all stay null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            email = bundle.getString(EMAIL_EXTRA);
            phoneNumber = bundle.getString(PHONE_NUMBER_EXTRA);
            code = bundle.getString(CODE_EXTRA);
        }
        // The controller has to exist before a code from the arguments can be inserted further
        // down.
        setupCodeController();

        LinearLayout newPwdInclude = rootView.findViewById(R.id.newPwdInclude);
        LinearLayout confirmPwdInclude = rootView.findViewById(R.id.confirmNewPwdInclude);

        // Both includes reuse the same child ids, so each lookup is scoped to its own include.
        newPasswordAlert = (ImageView) newPwdInclude.findViewById(R.id.alertImageView);
        confirmPasswordAlert = (ImageView) confirmPwdInclude.findViewById(R.id.alertImageView);

        ((FontTextView) newPwdInclude.findViewById(R.id.labelTextView)).setText(getText(R.string.new_pwd));
        newPasswordField = (FontEditText) newPwdInclude.findViewById(R.id.valueEditText);
        // NEXT moves on to the confirmation field, and DONE on that field ends input.
        newPasswordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        newPasswordField.setHint(R.string.hint_new_pwd);
        newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TypefaceManager.applyFont(newPasswordField, null, android.R.attr.editTextStyle);
        // Both fields share passwordWatcher, so an edit in either one revalidates both.
        newPasswordField.addTextChangedListener(passwordWatcher);

        ((FontTextView) confirmPwdInclude.findViewById(R.id.labelTextView)).setText(getText(R.string.confirm_pwd));
        confirmPasswordField = (FontEditText) confirmPwdInclude.findViewById(R.id.valueEditText);
        confirmPasswordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        confirmPasswordField.setHint(R.string.hint_new_pwd);
        confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TypefaceManager.applyFont(confirmPasswordField, null, android.R.attr.editTextStyle);
        confirmPasswordField.addTextChangedListener(passwordWatcher);

        changeButton = rootView.findViewById(R.id.change_pwd_button).findViewById(R.id.footerButton);
        changeButton.setText(getString(R.string.change));
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = activity.getString(R.string.alert_change_pwd_title);
                // checkPasswords receives both texts and the alert title. Only when it returns
                // true is the reset sent and the keyboard hidden.
                if (CommonUtilities.checkPasswords(title, newPasswordField.getText().toString(), confirmPasswordField.getText().toString(), getActivity(), true))
                {
                    resetPassword();
                    CommonUtilities.hideKeyBoard(activity);
                }
            }
        });

        // A code given by a forgot-password link fills the code fields.
        if (code != null) codeController.insertCode(code);
        // newPasswordValid and confirmPasswordValid start false, so the button begins disabled
        // even when a code was inserted from the arguments.
        updateButtonStatus();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.title_change_password), R.drawable.left_arrow_black, -1, this);
        // The keyboard opens only when no code came from the arguments. The 500 ms delay lets the
        // view settle first.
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
                ResetPasswordFragment.this.code = code;
                updateButtonStatus();
            }

            @Override
            public void gotFocus() {
            }

            @Override
            public void invalidCode() {
                code = "";
                updateButtonStatus();
            }

            @Override
            public void deletePressedOnFirstPart() {
            }
        };
        codeController = new NumericCodeController(activity, rootView.findViewById(R.id.resetCodeInclude), 4);
        codeController.addListener(codeChangeListener);
        // The keyboard is not toggled after each edit of the code fields.
        codeController.setToggleKeyboardAfterEdit(false);
        codeController.init(activity);
        codeController.setFocusOnFirstPart();
    }

    private void updateButtonStatus() {
        // All three checks must pass. For example, two valid passwords with isValidCode false give
        // false, and the button is shown disabled and cannot be clicked.
        boolean status = newPasswordValid &&
            confirmPasswordValid & codeController.isValidCode();
        CommonUtilities.changeButtonStatus(getResources(), changeButton, true, status, false, null);
        changeButton.setClickable(status);
    }

    private void resetPassword() {
        // Returns silently, with no alert and no progress dialog, when neither the email nor the
        // phone number validates.
        if (!SCKAuthManager.validateEmail(email) && !SCKAuthManager.validatePhoneNumber(phoneNumber))
            return;
        progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.waiting));
        progressDialog.show();
        // The email and phone number are sent as stored, together with the code and the new
        // password text read at this moment.
        sckFacade.resetPasswordCallback(email, phoneNumber, code, newPasswordField.getText().toString(), new ResponseCallback() {
            public void handleResponse(boolean success, final ResponseObject responseObject) {
                if (success) {
                    //after reset the password we need to get the auth token
                    AuthToken.getAuthTokenCallback(new ResponseCallback() {
                        // On success the progress dialog stays visible; loginAndGetData dismisses
                        // it later.
                        public void handleTokenResponse(boolean success, final AuthToken response) {
                            if (success) {
                                loginAndGetData();
                            } else {
                                AlertUtils.dismissDialog(progressDialog);
                                AlertUtils.sendServerResponseAlert(response, getString(R.string.alert_change_pwd_title), activity);
                            }
                        }

                        @Override
                        public void requestCallback(boolean success, Object response) {
                            handleTokenResponse(success, (AuthToken) response);
                        }
                    });
                } else {
                    AlertUtils.dismissDialog(progressDialog);
                    AlertUtils.sendServerResponseAlert(responseObject, getString(R.string.alert_change_pwd_title), activity);
                }
            }

            @Override
            public void requestCallback(boolean success, Object response) {
                handleResponse(success, (ResponseObject) response);
            }
        });
    }

    private void loginAndGetData() {
        // Logs in with the email when it is present, otherwise with the phone number. For example,
        // an empty email and a phone number set means the phone number is sent as the identifier.
        AuthToken.getAuthTokenCallback(TextUtils.isEmpty(email) ? phoneNumber : email, newPasswordField.getText().toString(), new ResponseCallback() {
            public void handleTokenResponse(boolean success, final AuthToken response) {
                if (success) {
                    LogHelperApp.d(TAG, "*** login success, get data");
                    GetDataManager.getInstance().getDataCallback(activity, false, new IApplicationControllerListener() {
                        @Override
                        public void gotData(boolean fetchStarted, boolean success, ResponseObject responseObject) {
                            // Dismissed whatever the fetch reports, once data has arrived.
                            AlertUtils.dismissDialog(progressDialog);
                            // Inside the installation activity, control goes to the register
                            // activity's logged-in callback. Anywhere else, the main screen starts
                            // and this activity finishes.
                            if (activity instanceof ENTRInstallationActivity) {
                                registerActivity.getOnUserLoggedCallback().callback();
                            } else {
                                applicationController.startMain(activity);
                                activity.finish();
                            }
                        }
                    });
                } else {
                    // A failed login dismisses the dialog and shows the server's reply under the
                    // login title.
                    AlertUtils.dismissDialog(progressDialog);
                    LogHelperApp.e(TAG, "login failed");
                    AlertUtils.sendServerResponseAlert(response, getString(R.string.title_login), activity);
                }
            }

            @Override
            public void requestCallback(boolean success, Object response) {
                handleTokenResponse(success, (AuthToken) response);
            }
        });
    }

    /**
     * An empty field never shows its alert icon, whatever validatePassword returns. A non-empty
     * field shows the icon only when validation fails.
     */
    private void validateFields() {
        newPasswordValid = SCKAuthManager.validatePassword(newPasswordField.getText().toString());
        newPasswordAlert.setVisibility(newPasswordValid || newPasswordField.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        confirmPasswordValid = SCKAuthManager.validatePassword(confirmPasswordField.getText().toString());
        confirmPasswordAlert.setVisibility(confirmPasswordValid || confirmPasswordField.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        updateButtonStatus();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Only afterTextChanged acts, so validation runs once per edit, on the final text.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateFields();
        }
    };
}
