/*
 * Runs the login screen: it checks the typed username and password as they change, sends them for
 * an auth token and moves on to the main menu on success. onCreateView inflates the view once and
 * keeps it in rootView. onResume then rebinds every field, listener and saved value through
 * setupViews on each visit. The shared textWatcher calls validateInputs, which recomputes
 * emailOrPhoneValid and passwordValid and through updateLoginButton enables the button.
 * performLogin stores the remember-me preferences, shows a progress dialog and requests the token.
 * Its callback either finishes the login, opens a two-factor dialog for error code 490, or logs
 * the failure and shows the server's alert.
 */
package com.solmeria.solmeria.fragments;

import android.app.ProgressDialog;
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

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.models.AuthToken;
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

public class LoginMenuFragment extends ActionbarFragment implements View.OnClickListener {

    private static final String TAG = LoginFragment.class.getSimpleName();

    private FontEditText usernameField, passwordField;
    private ImageView usernameAlertIcon, passwordAlertIcon;
    private FontButton loginButton;

    /**
     * email and password hold the trimmed values sent to the server, reused by the two-factor
     * dialog; savedUsername and savedPassword hold the raw field text from saveInputs, which
     * setupViews writes back into the fields on a later resume.
     */
    private String email, password, savedUsername, savedPassword;

    private ImageButton rememberMeCheckbox;
    private boolean rememberMe;

    private ProgressDialog progressDialog;

    private View rootView;

    /**
     * emailOrPhoneValid and passwordValid come from validateInputs and decide whether the login
     * button is enabled; emailValid and phoneValid are set in performLogin and only feed the
     * analytics attributes.
     */
    private boolean emailValid, phoneValid, passwordValid, emailOrPhoneValid;

    @Override
    public void onActionBarBackPressed() {
        super.onActionBarBackPressed();
        CommonUtilities.hideKeyBoard(activity);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // On a return from the back stack onCreateView runs again, and the kept view is detached
        // from its old parent first, because Android throws if a view that still has a parent is
        // added to another.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
            return rootView;
        }

        // The title is set only when the view is first inflated; the reuse path above keeps the
        // earlier value.
        this.fragmentTitle = getString(R.string.title_login);
        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // change titleText on ActionBar
        setActionbar(fragmentTitle, R.drawable.left_arrow_black, -1, this);

        // setupViews runs on every resume, not once, so field setup, listeners and restored text
        // are applied each time the screen comes back.
        setupViews(rootView);
        CommonUtilities.showKeyBoard(activity);

        // Validation runs after setupViews because it reads the fields and alert icons that
        // setupViews looks up.
        this.validateInputs();
        this.updateLoginButton();

        LogHelperApp.d(TAG, "login fragment resume");
    }

    private void setupViews(View view) {

        gestureListenerEnabled = true;
        LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.loginMainLayout);
        mainLayout.setOnTouchListener(tooltipSwipeGestureListener);

        setTooltipText(getString(R.string.tooltip_login));

        LinearLayout users = (LinearLayout) view.findViewById(R.id.login_username);
        LinearLayout pwd = (LinearLayout) view.findViewById(R.id.login_password);

        // Both rows use the same layout, so each field, icon and label is found inside its own row
        // container rather than by a unique id.
        usernameField = (FontEditText) users.findViewById(R.id.valueEditText);
        passwordField = (FontEditText) pwd.findViewById(R.id.valueEditText);

        usernameAlertIcon = (ImageView) users.findViewById(R.id.alertImageView);
        passwordAlertIcon = (ImageView) pwd.findViewById(R.id.alertImageView);

        FontTextView usernameTitle = (FontTextView) users.findViewById(R.id.labelTextView);
        usernameTitle.setText(getString(R.string.username));

        usernameField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        usernameField.setHint(getString(R.string.hint_username));
        usernameField.requestFocus();
        usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        // Removing before adding keeps repeated resumes from attaching textWatcher to the same
        // field more than once.
        usernameField.removeTextChangedListener(textWatcher);
        usernameField.addTextChangedListener(textWatcher);

        // Every field and icon is already looked up at this point, which matters because setText
        // fires textWatcher, and validateInputs reads both fields and both icons.
        if ((savedUsername != null) && (!savedUsername.isEmpty()))
            usernameField.setText(savedUsername);
        else
            usernameField.requestFocus();

        FontTextView passwordTitle = (FontTextView) pwd.findViewById(R.id.labelTextView);
        passwordTitle.setText(getString(R.string.password));

        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordField.setHint(getString(R.string.hint_new_pwd));
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Setting a password input type can switch the field's typeface, so the app font is
        // applied again after it.
        TypefaceManager.applyFont(passwordField, null, android.R.attr.editTextStyle);
        passwordField.removeTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);

        if ((savedPassword != null) && (!savedPassword.isEmpty()))
            passwordField.setText(savedPassword);

        loginButton = (FontButton) view.findViewById(R.id.login_button);
        loginButton.setText(getString(R.string.login).toUpperCase());
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performLogin();
            }
        });

        // init forgot password button
        FontTextView forgotPwdText = (FontTextView) view.findViewById(R.id.login_extra_link);
        forgotPwdText.setText(Html.fromHtml(getString(R.string.forgot_pwd_activate_link)));
        forgotPwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResendEmailFragment resendEmail = new ResendEmailFragment();
                // The link opens ResendEmailFragment in ForgotPassword mode in place of the
                // current frame.
                resendEmail.currMode = ResendEmailFragment.ResendMode.ForgotPassword;
                replaceFragment(activity.getFrameToReplace(), resendEmail, ResendEmailFragment.class.getName(), true, true);
            }
        });

        rememberMeCheckbox = (ImageButton) view.findViewById(R.id.remember_me_checkbox);

        LinearLayout rememberMeLayout = (LinearLayout) view.findViewById(R.id.show_code_layout);

        // fill usernameField with previous entered email (if any)
        String lastEmail = Prefs.getInstance().getStringFromPrefs("savedEmail", "");
        // A non-empty remembered email from Prefs overwrites any value restored from savedUsername
        // above; an empty one leaves the field as it is. Because textWatcher is already
        // attached, setText runs validateInputs at once, so emailOrPhoneValid below already
        // reflects this text.
        if (!lastEmail.isEmpty())
            usernameField.setText(lastEmail);
        // Focus jumps to the password only when the username is non-empty and valid; for example,
        // a restored "abc" keeps focus on the username.
        if (!(usernameField.getText().toString().isEmpty()) && emailOrPhoneValid)
            passwordField.requestFocus();

        // set remember me checkbox
        setRememberMeChecked(Prefs.getInstance().getBoolFromPrefs("rememberMe", false));

        // set click listeners
        rememberMeLayout.setOnClickListener(this);
        rememberMeCheckbox.setOnClickListener(this);
    }

    /**
     * The icon and the rememberMe flag are always set together, so the drawn state matches the
     * flag that performLogin reads.
     */
    private void setRememberMeChecked(boolean checked) {

        rememberMeCheckbox.setImageResource(checked ? R.drawable.circle_small_violet : R.drawable.circle_stroke_grey);
        rememberMe = checked;
    }


    @Override
    public void onClick(View view) {

        // Any click routed here flips the current state, whichever of the two views was tapped.
        rememberMeCheckbox.requestFocus();
        this.setRememberMeChecked(!rememberMe);
    }


    private void performLogin() {

        // When checked, the raw username text is stored for the next visit; otherwise both keys
        // are removed, so the next setupViews leaves the field as restored and the box unchecked.
        if (rememberMe) {
            Prefs.getInstance().saveBoolToPrefs("rememberMe", true);
            Prefs.getInstance().saveStringToPrefs("savedEmail", usernameField.getText().toString());
        }
        else
            Prefs.getInstance().removeFromPrefs(new String[]{"rememberMe", "savedEmail"});

        // The raw text is kept before the request so a later resume shows what was typed, even
        // after a failed login.
        saveInputs();
        // The button is re-enabled at the start of the response handler, whatever the result.
        loginButton.setEnabled(false); // avoids double press

        progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.logging_in));
        progressDialog.show();

        email = usernameField.getText().toString().trim();
        password = passwordField.getText().toString().trim();

        // check if it's an email or a phone
        emailValid = SCKAuthManager.validateEmail(email);
        phoneValid = SCKAuthManager.validatePhoneNumber(email);

        LogHelperFacade.d(TAG + " #GetAuthToken", "login getAuthToken");

        AuthToken.getAuthTokenCallback(email, password, new ResponseCallback() {
            @Override
            public void requestCallback(boolean isSuccess, Object response) {

                handleResponse(isSuccess, (AuthToken) response);
            }

            public void handleResponse(boolean isSuccess, AuthToken authToken) {

                // The dialog stays up on success until onLoginSuccess dismisses it; on failure it
                // is dismissed before either the two-factor dialog or the alert appears.
                loginButton.setEnabled(true);
                if (isSuccess) {

                    onLoginSuccess();
                }
                else {

                    AlertUtils.dismissDialog(progressDialog);
                    // error_code 490 requires two-factor authentication
                    if (490 == authToken.error_code.intValue()) {

                        // open two-factor fragment
                        TwoFactorFragment fragment = TwoFactorFragment.newInstance(email, password, new TwoFactorFragment.TwoFactorCallback() {
                            @Override
                            public void callback(boolean success) {

                                if (success) {

                                    progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.logging_in));
                                    progressDialog.show();
                                    onLoginSuccess();
                                }
                                else
                                    loginButton.setEnabled(true);
                            }
                        });

                        CommonUtilities.showDialogFragment(getActivity(), fragment, "twoFactorDialog");
                    }
                    else {
                        // Failed logins other than two-factor are logged with the server error
                        // code, and with "1" or "0" flags telling whether the input parsed as an
                        // email or a phone number.
                        Answers.getInstance().logLogin(new LoginEvent()
                                .putMethod("Digits")
                                .putSuccess(false)
                                .putCustomAttribute("referrer", "menu")
                                .putCustomAttribute("email", emailValid ? "1" : "0")
                                .putCustomAttribute("phone_number", phoneValid ? "1" : "0")
                                .putCustomAttribute("error_code", authToken.error_code));

                        AlertUtils.sendServerResponseAlert(authToken, fragmentTitle, activity, null);
                    }
                }
            }
        });
    }

    private void onLoginSuccess() {

        AlertUtils.dismissDialog(progressDialog);
        // The success event carries the same email and phone flags as the failure event, but no
        // error code.
        Answers.getInstance().logLogin(new LoginEvent()
                .putMethod("Digits")
                .putSuccess(true)
                .putCustomAttribute("referrer", "menu")
                .putCustomAttribute("email", emailValid ? "1" : "0")
                .putCustomAttribute("phone_number", phoneValid ? "1" : "0"));

        openMainMenu();
        CommonUtilities.hideKeyBoard(activity);
    }


    private void openMainMenu() {

        // updateMenu is called before the first menu item is opened.
        MainActivity mainActivity = getMainActivity();
        mainActivity.updateMenu();
        mainActivity.openMenuItemAtIndex(0);
    }


    private void saveInputs() {

        savedPassword = passwordField.getText().toString();
        savedUsername = usernameField.getText().toString();
    }

    /**
     * Visibility is always passed as true, so only the enabled state changes; installer mode picks
     * a different styling helper. The isAdded check matters because getResources throws when the
     * fragment is not attached.
     */
    private void updateLoginButton() {
        boolean enabledAndVisible = true;
        boolean enabled = emailOrPhoneValid && passwordValid;
        if (isAdded()) {
            if (SCKApplicationController.getInstance().activateAsInstaller) {
                CommonUtilities.changeInstallerButtonStatus(getResources(), loginButton, enabledAndVisible, enabled, false, null);
            }
            else
                CommonUtilities.changeButtonStatus(getResources(), loginButton, enabledAndVisible, enabled, false, null);
        }
    }


    /**
     * One watcher serves both fields and acts only after a change, so any edit or setText in
     * either field rechecks both fields together.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            LoginMenuFragment.this.validateInputs();
        }
    };

    private void validateInputs() {

        String email = usernameField.getText().toString();
        String pwd = passwordField.getText().toString();

        // The username passes if it is a valid email or a valid phone number.
        emailOrPhoneValid = SCKAuthManager.validateEmail(email) || SCKAuthManager.validatePhoneNumber(email);
        // The alert icon shows only for non-empty invalid text, so an empty field shows no icon
        // but still keeps the button disabled; for example, "abc" shows it and "" hides it.
        usernameAlertIcon.setVisibility( !emailOrPhoneValid && !(email.isEmpty()) ? View.VISIBLE : View.GONE);

        passwordValid = SCKAuthManager.validatePassword(pwd);
        passwordAlertIcon.setVisibility(!passwordValid && !pwd.isEmpty() ? View.VISIBLE : View.GONE);

        // update button accordingly to new states
        updateLoginButton();
    }

}
