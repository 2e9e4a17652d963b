/*
 * Runs a login screen that takes an email or phone number and a password, checks both on each
 * edit, and enables the login button from that check. Setup happens in onResume on every resume:
 * it sets the action bar, runs initViews, shows the keyboard and revalidates, while onCreateView
 * inflates the layout only once and reuses it. A tap on the login button stores the remember-me
 * choice, requests an auth token and branches on the reply. Success continues in onLoginSuccess,
 * error code 490 opens a two-factor dialog, and any other error shows a server alert. The typed
 * text is cached so it can be restored when the screen is set up again.
 */
package com.solmeria.solmeria.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.BaseRegisterActivity;
import com.solmeria.solmeria.activities.TutorialActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.models.AuthToken;
import com.solmeria.solmeria.facade.models.Coupon;
import com.solmeria.solmeria.facade.models.PrivilegeActivation;
import com.solmeria.solmeria.managers.SCKAuthManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.LogHelperFacade;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.solmeria.utilities.TypefaceManager;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

/**
 * <H1>LoginFragment</H1>
* A fragment to managing the login of the user in the application.
* This method display two editText field for username and password.
* to login you can tap on login button else if you have forget your password
* you can tap on "forget password?" text link to open a fragment
* which could be used for resend an email with instructions for reset the user password or activate the account.
 */
public class LoginFragment extends ActionbarFragment implements View.OnClickListener{

    /**
     * Tag used for every log line written by this fragment.
     */
    private static final String LOG_TAG = "LoginFragment";

    /**
     * Inflated once and kept for the fragment's lifetime, so the views that initViews binds from
     * it are the same objects on every resume.
     */
    private View rootView;
    private FontEditText passwordEditText;
    private FontEditText usernameEditText;
    private ImageView usernameAlertImageView;
    private ImageView passwordAlertImageView;
    private FontButton loginButton;
    private String email;
    private String password;
    private CustomProgressDialog progressDialog;
    /**
     * Affects only the referrer attribute reported with login events: "tutorial" when true.
     */
    public boolean presentedFromTutorial = false;

    /**
     * Written by validateInputs; the login button is styled as enabled only when both are true.
     */
    private boolean usernameValid = false;
    private boolean passwordValid = false;

    //region View Init

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Runs after any change, including the setText calls in initViews, so restored or
        // remembered text also refreshes the alerts and the button.
        @Override
        public void afterTextChanged(Editable s) {
            validateInputs();
        }
    };

    /***
     * Method for init the view in this fragment once that has been create
     * @param view (root view of this fragment)
     */
    private void initViews(View view) {
        // The header and layout lookups use rootView while the rest use the view parameter;
        // onResume passes rootView, so both are the same view.
        RelativeLayout navigationLayout = (RelativeLayout) rootView.findViewById(R.id.navigationHeader);
        ScrollView loginScrollView = (ScrollView) rootView.findViewById(R.id.loginScrollView);
        LinearLayout loginMainLayout = (LinearLayout) rootView.findViewById(R.id.loginMainLayout);
        FontTextView loginExtraLink;

        navigationLayout.setVisibility(View.GONE);
        loginScrollView.setBackgroundColor(getResources().getColor(R.color.light_gray));

        gestureListenerEnabled = true;
        loginMainLayout.setOnTouchListener(tooltipSwipeGestureListener);

        setTooltipText(getString(R.string.tooltip_login));

        LinearLayout usernameLinearLayout = (LinearLayout) view.findViewById(R.id.login_username);
        LinearLayout passwordLinearLayout = (LinearLayout) view.findViewById(R.id.login_password);

        // Both rows use the same child ids, so each lookup searches inside its own row to get the
        // matching edit text and alert icon.
        usernameEditText = (FontEditText) usernameLinearLayout.findViewById(R.id.valueEditText);
        passwordEditText = (FontEditText) passwordLinearLayout.findViewById(R.id.valueEditText);

        usernameAlertImageView = (ImageView) usernameLinearLayout.findViewById(R.id.alertImageView);
        passwordAlertImageView = (ImageView) passwordLinearLayout.findViewById(R.id.alertImageView);

        ((FontTextView) usernameLinearLayout.findViewById(R.id.labelTextView)).setText(getString(R.string.email));
        usernameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        usernameEditText.setHint(getString(R.string.hint_username));
        usernameEditText.requestFocus();
        usernameEditText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);

        // initViews runs on every resume, so the watcher is removed before it is added to keep
        // exactly one registration; without this, each resume would stack another watcher and
        // repeat validation.
        usernameEditText.removeTextChangedListener(textWatcher);
        usernameEditText.addTextChangedListener(textWatcher);

        // savedUsername and savedPassword are filled by cacheCredentials when login is tapped, so
        // typed text comes back after the screen is set up again; both are null before the first
        // attempt.
        if (savedUsername != null && !savedUsername.isEmpty()) {
            usernameEditText.setText(savedUsername);
        } else {
            usernameEditText.requestFocus();
        }

        ((FontTextView) passwordLinearLayout.findViewById(R.id.labelTextView)).setText(getString(R.string.password));
        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEditText.setHint(getString(R.string.hint_new_pwd));
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The font is reapplied after the input type is set, because a password input type can
        // change the field's typeface.
        TypefaceManager.applyFont(passwordEditText, null, android.R.attr.editTextStyle);
        passwordEditText.removeTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);

        if (savedPassword != null && !savedPassword.isEmpty()) {
            passwordEditText.setText(savedPassword);
        }

        loginButton = (FontButton) view.findViewById(R.id.login_button);
        loginButton.setText(getString(R.string.login).toUpperCase());

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        loginExtraLink = (FontTextView) view.findViewById(R.id.login_extra_link);
        loginExtraLink.setText(Html.fromHtml(getString(R.string.forgot_pwd_activate_link)));
        loginExtraLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResendEmailFragment fragment = new ResendEmailFragment();
                fragment.currMode = ResendEmailFragment.ResendMode.ForgotPassword;

                // Opens the resend screen in ForgotPassword mode inside the activity's replaceable
                // frame.
                replaceFragment(activity.getFrameToReplace(), fragment, ResendEmailFragment.class.getName(), true, true);
            }
        });

        rememberMeCheckbox = (ImageButton) view.findViewById(R.id.remember_me_checkbox);
        LinearLayout showCodeLinearLayout = (LinearLayout) view.findViewById(R.id.show_code_layout);

        // Replaces any username set above with the remembered email, when one was saved.
        String rememberedEmail = Prefs.getInstance().getStringFromPrefs("savedEmail", "");
        if (!rememberedEmail.isEmpty()) {
            usernameEditText.setText(rememberedEmail);
        }
        // Focus moves to the password only when an address was filled in and is valid.
        if(!usernameEditText.getText().toString().isEmpty() && usernameValid){
            //focus on password field right away
            passwordEditText.requestFocus();
        }

        // Restores both the checkbox image and the flag; the default is unchecked when nothing has
        // been saved.
        setRememberMe(Prefs.getInstance().getBoolFromPrefs("rememberMe", false));

        // Both the row and the checkbox are handled by this fragment's onClick, which toggles
        // remember-me.
        showCodeLinearLayout.setOnClickListener(this);
        rememberMeCheckbox.setOnClickListener(this);

    }
    //endregion

    private boolean rememberMe = false;
    private ImageButton rememberMeCheckbox;

    /**
     * Keeps the checkbox image and the flag in step; the flag is read only in login.
     */
    private void setRememberMe(boolean rememberMe) {
        rememberMeCheckbox.setImageResource(rememberMe ? R.drawable.circle_small_violet : R.drawable.circle_stroke_grey);
        this.rememberMe = rememberMe;
    }

    /**
     * Set in onCreateView only when the hosting activity is a BaseRegisterActivity; otherwise it
     * stays null and onLoginSuccess skips the registration branch.
     */
    private BaseRegisterActivity registerActivity = null;
    /**
     * Method for start the login and communication with server
     * using the values of the email and password fields.
     */
    private void login() {
        LogHelperApp.i(LOG_TAG, "login begin");
        // The preference is written before the request, so it holds even if login fails;
        // unchecking removes both keys, which forgets the remembered email.
        if (rememberMe) {
            Prefs.getInstance().saveBoolToPrefs("rememberMe", true);
            Prefs.getInstance().saveStringToPrefs("savedEmail", usernameEditText.getText().toString());
        } else {
            Prefs.getInstance().removeFromPrefs(new String[]{"rememberMe", "savedEmail"});
        }

        // Caches the untrimmed text, while the values sent below are trimmed.
        cacheCredentials();

        CommonUtilities.hideKeyBoard(activity);
        // Disabled for the whole request; it is re-enabled only on a failed login or a failed
        // two-factor check, and it stays disabled after success.
        loginButton.setEnabled(false);
        progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.logging_in));
        progressDialog.show();

        email = usernameEditText.getText().toString().trim();
        password = passwordEditText.getText().toString().trim();
        // Referrer priority: tutorial first, then installer activation as "installation",
        // otherwise "invitation".
        final String referrer = presentedFromTutorial ? "tutorial" : SCKApplicationController.getInstance().activateAsInstaller ? "installation" : "invitation";
        // Computed before the request so both callback branches report which format the identifier
        // matched; both flags can be false.
        final boolean emailValid = SCKAuthManager.validateEmail(email);
        final boolean phoneValid = SCKAuthManager.validatePhoneNumber(email);
        LogHelperFacade.d(LOG_TAG+" #GetAuthToken", "login getAuthToken");
        AuthToken.getAuthTokenCallback(email, password, new ResponseCallback<AuthToken>() {
            @Override
            public void requestCallback(boolean responseBool, AuthToken response) {

                // On success the progress dialog is left open for onLoginSuccess to update or
                // dismiss.
                if (responseBool) {
                    Answers.getInstance().logLogin(new LoginEvent()
                            .putMethod("Digits")
                            .putSuccess(true)
                            .putCustomAttribute("referrer", referrer)
                            .putCustomAttribute("email", emailValid ? "1" : "0")
                            .putCustomAttribute("phone_number", phoneValid ? "1" : "0")
                    );

                    onLoginSuccess();
                } else {
                    // Dismissed before the branches, so each failure path starts with no dialog
                    // showing.
                    AlertUtils.dismissDialog(progressDialog);

                    // Error code 490 switches to the two-factor dialog and passes it the email and
                    // password from this attempt.
                    if (490 == response.error_code) {
                        String fragmentTag = "twoFactorDialog";
                        TwoFactorFragment dialogFragment = TwoFactorFragment.newInstance(email, LoginFragment.this.password, new TwoFactorFragment.TwoFactorCallback() {
                            @Override
                            public void callback(boolean success) {
                                if (success) {
                                    // A new dialog is created because the earlier one was
                                    // dismissed when the first request failed.
                                    progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.logging_in));
                                    progressDialog.show();

                                    onLoginSuccess();
                                } else {
                                    loginButton.setEnabled(true);
                                }
                            }
                        });
                        CommonUtilities.showDialogFragment(LoginFragment.this.getActivity(), dialogFragment, fragmentTag);
                    } else {
                        // Any other error re-enables the button, logs a failed login with its
                        // error code, and shows the server alert under this fragment's title.
                        loginButton.setEnabled(true);

                        Answers.getInstance().logLogin(new LoginEvent()
                                .putMethod("Digits")
                                .putSuccess(false)
                                .putCustomAttribute("referrer", referrer)
                                .putCustomAttribute("email", emailValid ? "1" : "0")
                                .putCustomAttribute("phone_number", phoneValid ? "1" : "0")
                                .putCustomAttribute("error_code", response.error_code)
                        );

                        AlertUtils.sendServerResponseAlert(response, fragmentTitle, activity, null);
                    }
                }
            }
        });
    }

    private String savedPassword;
    private String savedUsername;

    private void cacheCredentials() {
        savedPassword = passwordEditText.getText().toString();
        savedUsername = usernameEditText.getText().toString();
    }

    /**
     * Chooses one of four paths: an ENTR installation in a register activity hands off to that
     * activity's callback; a non-peripheral coupon activates the privilege first; a peripheral
     * coupon outside TutorialActivity finishes installer activation; otherwise, with no coupon or
     * with a peripheral coupon in the tutorial, data is loaded and the activity is finished.
     */
    private void onLoginSuccess() {
        CommonUtilities.hideKeyBoard(activity);
        Coupon coupon = privilegeActivationController.coupon;
        // False when there is no coupon, so that case falls through to the final else branch.
        boolean isCouponPeripheral = (coupon != null) && coupon.isTypePeripheral();
        LogHelperApp.d(LOG_TAG, "login success");

        if(registerActivity != null && registerActivity.isENTRInstallation){
            AlertUtils.dismissDialog(progressDialog);
            registerActivity.getOnUserLoggedCallback().callback();
        }else {

            if (coupon != null) {
                if (!isCouponPeripheral) {
                    privilegeActivationController.privilegeActivation(activity, new ResponseCallback<PrivilegeActivation>() {
                        @Override
                        public void requestCallback(boolean responseBool, PrivilegeActivation response) {
                            LogHelperApp.d(LOG_TAG, "login success activate");
                            if (responseBool) {
                                LogHelperApp.d(LOG_TAG, "login success activate success");
                                // The flag is cleared just before the data fetch that follows a
                                // successful privilege activation.
                                applicationController.getDataSemaphore = false;
                                applicationController.getDataAndFinish(activity, progressDialog);
                            } else {
                                LogHelperApp.d(LOG_TAG, "login success activate progressDialog dismiss");
                                AlertUtils.dismissDialog(progressDialog);

                                AlertUtils.sendServerResponseAlert(response, activity.getString(R.string.alert_activate_privilege_title), activity, null);
                            }
                        }
                    });
                    // Returns so that the shared getDataAndFinish below does not run a second
                    // time; the activation callback handles both outcomes.
                    return;
                } else if (!(activity instanceof TutorialActivity)) { //is peripheral
                    LogHelperApp.d(LOG_TAG, "login success last ");
                    AlertUtils.dismissDialog(progressDialog);
                    applicationController.finishInstallerActivation();
                    return;
                } else {
                    // A peripheral coupon inside TutorialActivity falls through to the shared
                    // getDataAndFinish.
                    LogHelperApp.d(LOG_TAG, "login success tutorial ");
                }
            } else {
                LogHelperApp.d(LOG_TAG, "login success coupon null");
                // Only the no-coupon path changes the dialog message before loading data.
                progressDialog.setMessage(getString(R.string.login_getting_data));
            }

            applicationController.getDataAndFinish(activity, progressDialog);
        }
    }

    /**
     * Runs only while the fragment is attached, because getResources needs an attached fragment;
     * installer activation uses a different button style helper.
     */
    private void updateLoginButton(){
        boolean allFieldsValid = usernameValid && passwordValid;

        if (isAdded()) {
            if (SCKApplicationController.getInstance().activateAsInstaller) {
                CommonUtilities.changeInstallerButtonStatus(getResources(), loginButton, true, (allFieldsValid), false, null);
            } else {
                CommonUtilities.changeButtonStatus(getResources(), loginButton, true, (allFieldsValid), false, null);
            }
        }
    }

    private void validateInputs() {
        String usernameText = usernameEditText.getText().toString();
        String passwordText = passwordEditText.getText().toString();

        // The username is valid as either an email or a phone number; an alert shows only for
        // non-empty invalid text, so "abc" shows it and an empty field hides it.
        usernameValid = SCKAuthManager.validateEmail(usernameText) || SCKAuthManager.validatePhoneNumber(usernameText);
        usernameAlertImageView.setVisibility(usernameValid || usernameText.isEmpty() ? View.GONE : View.VISIBLE);

        passwordValid = SCKAuthManager.validatePassword(passwordText);
        passwordAlertImageView.setVisibility(passwordValid || passwordText.isEmpty() ? View.GONE : View.VISIBLE);

        updateLoginButton();
    }


    //region Lifecycle Methods
    @Override
    public void onActionBarBackPressed() {
        super.onActionBarBackPressed();
        CommonUtilities.hideKeyBoard(activity);
    }

    @Override
    public void onClick(View view) {
        // Focus moves to the checkbox, taking it away from the text fields.
        rememberMeCheckbox.requestFocus();
        setRememberMe(!rememberMe);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a repeated call the kept view is detached from its old parent first, because a view
        // can have only one parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            if(activity instanceof BaseRegisterActivity){
                registerActivity = (BaseRegisterActivity) activity;
            }

            // The title is used in the action bar and as the title of server error alerts.
            fragmentTitle = getString(R.string.title_login);

            rootView = inflater.inflate(R.layout.fragment_login, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setup lives in onResume, so views, listeners and remembered values are refreshed on
        // every resume, not only when the view is created.
        setActionbar(fragmentTitle, R.drawable.left_arrow_black, -1, this);
        initViews(rootView);
        CommonUtilities.showKeyBoard(activity);
        validateInputs();
        updateLoginButton();
        LogHelperApp.d(LOG_TAG, "login fragment resume");
    }
    //endregion
}
