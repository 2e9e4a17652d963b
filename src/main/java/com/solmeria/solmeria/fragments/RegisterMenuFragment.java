/*
 * Shows a registration form with email, name, surname, phone and password fields, checks them as
 * the user types, sends them with a PUT to /users/register and then signs in with the new
 * credentials. Each onResume rebuilds the views through initViews, which attaches one shared
 * TextWatcher to every field, prefills from the first stored privilege and then restores values
 * kept by saveFieldValues. validateFields sets one validity flag per field and shows the alert
 * icons, and updateRegisterButton enables the button from those flags plus the terms toggle. After
 * a successful register call, loginAfterRegister stores the credentials and requests an auth
 * token, and on success openMainMenu switches the menu and schedules a data refresh.
 */
package com.solmeria.solmeria.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.CheckUserRegisteredActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.IApplicationControllerListener;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.models.AuthToken;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.managers.SCKAuthManager;
import com.solmeria.solmeria.managers.SCKPasswordManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.TypefaceManager;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.HashMap;
import java.util.List;

public class RegisterMenuFragment extends ActionbarFragment {

    private static final String TAG = RegisterFragment.class.getSimpleName();

    /**
     * Inflated once in onCreateView and handed to initViews on every resume, so all lookups and
     * listeners are applied again to the same views.
     */
    private View mRootView;

    private ImageButton termsCheckBox;
    private FontEditText emailEditText;
    private FontEditText passwordEditText;
    private FontEditText nameEditText;
    private FontEditText surnameEditText;
    private FontEditText phoneEditText;
    private ImageButton showPasswordButton;
    private ImageView emailAlertImage;
    private ImageView passwordAlertImage;
    private ImageView nameAlertImage;
    private ImageView surnameAlertImage;
    private ImageView phoneAlertImage;
    private FontButton registerButton;
    /**
     * These two toggles live on the fragment, not in the views, so they survive view rebuilds;
     * restoreSavedValues redraws their icons from them.
     */
    private boolean termsAccepted;
    private boolean passwordVisible;
    /**
     * Written only by validateFields and read only by updateRegisterButton.
     */
    private boolean emailValid;
    private boolean passwordValid;
    private boolean nameValid;
    private boolean surnameValid;
    private boolean phoneValid;
    /**
     * Shown in register() and kept open through the login request on success; it is dismissed on
     * register failure or in the login callback.
     */
    private CustomProgressDialog progressDialog;

    /**
     * These keep typed values while another fragment replaces this one. initViews runs again on
     * resume, and restoreSavedValues writes them back. register() and
     * loginAfterRegister() read all of them.
     */
    private String savedEmail;
    private String savedName;
    private String savedSurname;
    private String savedPhone;
    private String savedPassword;

    @Override
    public void onActionBarBackPressed() {
        super.onActionBarBackPressed();
    }

    /**
     * Runs on every onResume, so each setting here is reapplied each time the fragment comes back,
     * for example after the login or terms screen is popped.
     */
    private void initViews(View rootView) {

        gestureListenerEnabled = true;
        LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.registerMainLayout);
        mainLayout.setOnTouchListener(tooltipSwipeGestureListener);
        setTooltipText(getString(R.string.tooltip_register));

        final FontTextView loginTextView = (FontTextView) rootView.findViewById(R.id.register_login_link);
        SpannableString ss = new SpannableString(getString(R.string.already_have_account) + " " + getString(R.string.login).toUpperCase());
        // The span ends after the prefix, the space and the login text, so it colours the whole
        // string; e.g. a 20-character prefix and 5-character login give a span from 0 to 26.
        ss.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.violet)), 0, getString(R.string.already_have_account).length() + 1 + getString(R.string.login).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginTextView.setText(ss, TextView.BufferType.SPANNABLE);
        loginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are kept before leaving so restoreSavedValues can put them back when
                // initViews runs on return.
                saveFieldValues();
                replaceFragment(activity.getFrameToReplace(), new LoginFragment(), LoginFragment.class.getName(), true, true);
            }
        });

        // EDIT TEXT
        FontTextView registerTitleView = (FontTextView) rootView.findViewById(R.id.register_title);


        LinearLayout emailLayout = (LinearLayout) rootView.findViewById(R.id.registerEmail);
        emailEditText = (FontEditText) emailLayout.findViewById(R.id.valueEditText);
        emailEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        emailEditText.setFocusable(true);
        // Focus goes to the email field on each rebuild.
        emailEditText.requestFocus();

        LinearLayout nameLayout = (LinearLayout) rootView.findViewById(R.id.registerName);
        nameEditText = (FontEditText) nameLayout.findViewById(R.id.valueEditText);
        nameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        LinearLayout surnameLayout = (LinearLayout) rootView.findViewById(R.id.registerSurname);
        surnameEditText = (FontEditText) surnameLayout.findViewById(R.id.valueEditText);
        surnameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        LinearLayout phoneLayout = (LinearLayout) rootView.findViewById(R.id.registerPhone);
        phoneEditText = (FontEditText) phoneLayout.findViewById(R.id.valueEditText);
        phoneEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        LinearLayout passwordLayout = (LinearLayout) rootView.findViewById(R.id.registerPassword);
        passwordEditText = (FontEditText) passwordLayout.findViewById(R.id.valueEditText);
        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // GET ALERT IMAGE
        emailAlertImage = (ImageView) emailLayout.findViewById(R.id.alertImageView);
        nameAlertImage = (ImageView) nameLayout.findViewById(R.id.alertImageView);
        surnameAlertImage = (ImageView) surnameLayout.findViewById(R.id.alertImageView);
        phoneAlertImage = (ImageView) phoneLayout.findViewById(R.id.alertImageView);
        passwordAlertImage = (ImageView) passwordLayout.findViewById(R.id.alertImageView);

        // SHOW PASSWORD CHECKBOX
        showPasswordButton = (ImageButton) rootView.findViewById(R.id.showPasswordCheckBox);
        LinearLayout showPasswordLayout = (LinearLayout) rootView.findViewById(R.id.showPasswordlayout);
        showPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                registerButton.requestFocus();

                // Flipping the flag and then choosing the input type keeps the field in step with
                // the icon drawn by updateCheckImage below.
                passwordVisible = !passwordVisible;

                if(passwordVisible)
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                else
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                // Password input types make TextView switch to a monospace typeface, so the app
                // font is applied again after each change.
                TypefaceManager.applyFont(passwordEditText, null, android.R.attr.editTextStyle);

                // Puts the cursor back at the end of the text after the input type changes.
                passwordEditText.setSelection(passwordEditText.getText().length());

                updateCheckImage(showPasswordButton, passwordVisible);
            }
        });

        // The button sits inside the included footer layout, hence the nested lookup.
        registerButton = (FontButton) rootView.findViewById(R.id.register_button).findViewById(R.id.footerButton);

        // SET LABELS
        ((FontTextView) (emailLayout.findViewById(R.id.labelTextView))).setText(getString(R.string.email));
        ((FontTextView) (nameLayout.findViewById(R.id.labelTextView))).setText(getString(R.string.name));
        ((FontTextView) (surnameLayout.findViewById(R.id.labelTextView))).setText(getString(R.string.surname));
        ((FontTextView) (phoneLayout.findViewById(R.id.labelTextView))).setText(getString(R.string.phone));
        ((FontTextView) (passwordLayout.findViewById(R.id.labelTextView))).setText(getString(R.string.password));

        // SET HINTS
        emailEditText.setHint(getString(R.string.hint_email));
        surnameEditText.setHint(getString(R.string.hint_surname));
        nameEditText.setHint(getString(R.string.hint_name));
        phoneEditText.setHint(getString(R.string.hint_mobile));
        passwordEditText.setHint(getString(R.string.hint_new_pwd));

        // SET INPUT TYPE
        emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        nameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        surnameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        // Uses the current passwordVisible so a rebuilt view matches the toggle state kept from
        // before.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | (passwordVisible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        TypefaceManager.applyFont(passwordEditText, null, android.R.attr.editTextStyle);

        // Removing before adding keeps a single watcher per field even though initViews runs on
        // every resume.
        emailEditText.removeTextChangedListener(textWatcher);
        emailEditText.addTextChangedListener(textWatcher);
        phoneEditText.removeTextChangedListener(textWatcher);
        phoneEditText.addTextChangedListener(textWatcher);
        nameEditText.removeTextChangedListener(textWatcher);
        nameEditText.addTextChangedListener(textWatcher);
        surnameEditText.removeTextChangedListener(textWatcher);
        surnameEditText.addTextChangedListener(textWatcher);
        passwordEditText.removeTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);

        FontTextView termsTextView = (FontTextView) rootView.findViewById(R.id.register_terms);
        termsTextView.setText(Html.fromHtml(getString(R.string.register_terms)));
        termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveFieldValues();
                LegacyFragment fragment = new LegacyFragment();
                fragment.showBackIcon = true;
                fragment.title = String.format("%s %s %s", getString(R.string.menu_terms), getString(R.string.key_and), getString(R.string.menu_privacy));
                fragment.urlString = CommonUtilities.getAssetLocalizedPath(activity, "terms.html", "html");
                replaceFragment(activity.getFrameToReplace(), fragment, LegacyFragment.class.getName(), true, true);

            }
        });

        registerButton.setText(getText(R.string.title_register).toString().toUpperCase());
        // Starts disabled; validateFields and restoreSavedValues below enable it if the current
        // state allows.
        registerButton.setEnabled(false);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                register();

            }
        });

        termsCheckBox = (ImageButton) rootView.findViewById(R.id.register_terms_checkbox);
        termsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                termsCheckBox.requestFocus();
                // Toggling also refreshes the button, since termsAccepted is part of the enable
                // rule; the keyboard is hidden only when the box becomes checked.
                termsAccepted = !termsAccepted;

                updateCheckImage(termsCheckBox, termsAccepted);
                updateRegisterButton();

                if(termsAccepted) {

                    CommonUtilities.hideKeyBoard(activity);
                }
            }
        });

        // validateFields computes the flags from the current text. restoreSavedValues, after the
        // prefill below, then sets text, which fires textWatcher and validates again.
        validateFields();

        //If the user is logged we will retrieve their details and add them to the textfields to avoid retyping
        List<Privilege> userData = sckFacade.getAllPrivileges();
        // Only the first privilege is used, and only when at least one exists; then the header
        // text changes and the login subtitle is hidden.
        if(userData.size() > 0) {
            Privilege privilege = userData.get(0);

            registerTitleView.setText(R.string.register_header_from_menu);
            rootView.findViewById(R.id.register_login_subtitle).setVisibility(View.GONE);

            // The email is prefilled only when it is non-empty and does not contain the excluded
            // guest domain.
            if(!TextUtils.isEmpty(privilege.user_email) && !privilege.user_email.contains("guest.airbnb.com")) {
                emailEditText.setText(privilege.user_email);
            }
            // A null or empty name becomes an empty string; the surname below follows the same
            // rule.
            nameEditText.setText(!TextUtils.isEmpty(privilege.user_name) ? privilege.user_name : "");
            surnameEditText.setText(!TextUtils.isEmpty(privilege.user_surname) ? privilege.user_surname : "");
            phoneEditText.setText(privilege.user_phone_number);
        }
        // Runs after the prefill so non-empty saved values replace prefilled ones.
        restoreSavedValues();
    }

    /**
     * Draws the filled violet circle when checked and the grey outline otherwise; used for both
     * the show-password and terms toggles.
     */
    private void updateCheckImage(ImageButton imageButton, boolean isChecked)
    {
        imageButton.setImageResource(isChecked ? R.drawable.circle_small_violet : R.drawable.circle_stroke_grey);
    }

    /**
     * Only non-empty saved values are written back; e.g. if the user cleared the email before
     * leaving, savedEmail is "" and the email prefilled from the privilege stays. Each setText
     * fires textWatcher, so validation reruns per restored field.
     */
    private void restoreSavedValues() {

        if(savedPassword != null && !savedPassword.isEmpty())
            passwordEditText.setText(savedPassword);

        if(savedEmail != null && !savedEmail.isEmpty())
            emailEditText.setText(savedEmail);

        if(savedName != null && !savedName.isEmpty())
            nameEditText.setText(savedName);

        if(savedSurname != null && !savedSurname.isEmpty())
            surnameEditText.setText(savedSurname);

        if(savedPhone != null && !savedPhone.isEmpty())
            phoneEditText.setText(savedPhone);

        updateCheckImage(showPasswordButton, passwordVisible);
        updateCheckImage(termsCheckBox, termsAccepted);

        updateRegisterButton();
    }

    /**
     * One watcher shared by all five fields: any edit reruns validateFields over every field, not
     * just the edited one.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            validateFields();
        }
    };

    private void saveFieldValues() {

        savedEmail = emailEditText.getText().toString().trim();
        savedName = nameEditText.getText().toString().trim();
        savedSurname = surnameEditText.getText().toString().trim();
        savedPhone = phoneEditText.getText().toString().trim();
        savedPassword = passwordEditText.getText().toString().trim();
    }

    /**
     * Like the button rule, a valid email is required unless the email is empty and a phone is
     * given. The password is checked trimmed, as it is sent.
     */
    private void register() {

        String email = emailEditText.getText().toString();
        boolean validEmail = SCKAuthManager.validateEmail(email);

        // Cases: a valid email passes; an invalid non-empty email fails; an empty email passes
        // only when the trimmed phone is non-empty. E.g. email "" with phone filled goes on; email
        // "" with phone "" shows the email alert.
        if(!validEmail && (!TextUtils.isEmpty(email) || TextUtils.isEmpty(phoneEditText.getText().toString().trim()))) {
            LogHelperApp.d(TAG, "email non valida");
            AlertUtils.sendAlert(getString(R.string.alert_register_failed_title), getString(R.string.alert_register_email_invalid), activity, null);
            return;
        }

        if(!SCKAuthManager.validatePassword(passwordEditText.getText().toString().trim())){
            LogHelperApp.d(TAG, "password non valida");
            AlertUtils.sendAlert(getString(R.string.alert_register_failed_title), getString(R.string.alert_change_pwd_wrong), activity, null);
            return;
        }

        // Saved here so the request parameters and the later login use the same trimmed values.
        saveFieldValues();

        if(!ConnectivityUtils.connectionIsOn(activity))
        {
            AlertUtils.sendAlert(getString(R.string.title_register), getString(R.string.alert_no_internet_connection), activity, null);
            return;
        }

        // Captured as finals so both analytics branches in the callback can report which contact
        // fields were given.
        final boolean hasEmail = !TextUtils.isEmpty(savedEmail);
        final boolean hasPhone = !TextUtils.isEmpty(savedPhone);

        // All five keys are sent every time, with empty strings for blank fields.
        HashMap<String, String> params = new HashMap<>();
        params.put("email", savedEmail);
        params.put("password", savedPassword);
        params.put("name", savedName);
        params.put("surname", savedSurname);
        params.put("phone_number", savedPhone);

        // When the app account exists and AccountManager holds a password for it, that password
        // goes along as old_password; otherwise the key is left out.
        Account account = sckFacade.getSolmeriaAccount();
        String oldPwd = null;
        if(account != null)
            oldPwd = AccountManager.get(activity).getPassword(account);

        if(oldPwd != null)
            params.put("old_password", oldPwd);

        progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.registering));
        progressDialog.show();

        LogHelperApp.i(TAG, "registration begin");
        sckFacade.gsonCallback("/users/register", Request.Method.PUT, params, ResponseObject.class, new ResponseCallback() {
            @Override
            public void requestCallback(boolean success, Object response) {

                // The response is cast to ResponseObject, the class passed to gsonCallback.
                onRegisterResponse(success, (ResponseObject) response);
            }

            public void onRegisterResponse(boolean success, ResponseObject response) {
                if (success) {
                    // Success and failure log the same event attributes, differing only in
                    // putSuccess; the email and phone attributes are "1" when that field was given
                    // and "0" otherwise.
                    Answers.getInstance().logSignUp(new SignUpEvent().putMethod("Digits")
                            .putSuccess(true)
                            .putCustomAttribute("referrer", "menu")
                            .putCustomAttribute("email", hasEmail ? "1" : "0")
                            .putCustomAttribute("phone_number", hasPhone ? "1" : "0"));
                    loginAfterRegister();
                } else {
                    LogHelperApp.i(TAG, "--- failed: " + response);
                    Answers.getInstance().logSignUp(new SignUpEvent().putMethod("Digits")
                            .putSuccess(false)
                            .putCustomAttribute("referrer", "menu")
                            .putCustomAttribute("email", hasEmail ? "1" : "0")
                            .putCustomAttribute("phone_number", hasPhone ? "1" : "0"));
                    // On failure the dialog is closed here; on success it stays open until the
                    // login callback.
                    AlertUtils.dismissDialog(progressDialog);
                    AlertUtils.sendServerResponseAlert(response, getString(R.string.alert_register_failed_title), activity);
                }
            }
        });
    }

    /**
     * Depends on register() having set the saved* fields, since it reads them instead of the
     * views.
     */
    private void loginAfterRegister() {

        LogHelperApp.i(TAG, " -- loggin in");

        // The email is preferred as username; with an empty email the phone number is used.
        final String username = !TextUtils.isEmpty(savedEmail) ? savedEmail : savedPhone;
        final String password = savedPassword;

        // The credentials are stored before the token request, so they are kept whether or not
        // that login succeeds.
        new SCKPasswordManager(getContext()).setPassword(username, password);

        AuthToken.getAuthTokenCallback(username, password, new ResponseCallback() {
            @Override
            public void requestCallback(boolean success, Object response) {

                onLoginResponse(success, (AuthToken) response);
            }

            public void onLoginResponse(boolean success, AuthToken authToken) {
                // Closes the dialog left open by register() in both outcomes.
                AlertUtils.dismissDialog(progressDialog);
                if(success){

                    openMainMenu();
                }else {

                    LogHelperApp.e(TAG, "--- failed: " + authToken);
                    AlertUtils.sendServerResponseAlert(authToken, getString(R.string.alert_register_failed_title), activity);
                }
            }
        });
    }

    private void updateRegisterButton() {

        // Because an empty phone counts as valid, phoneValid alone can satisfy the first term;
        // e.g. email "abc", phone "", valid password, empty names and terms checked give enabled
        // == true, and register() then shows the email alert.
        boolean enabled = ((this.emailValid || this.phoneValid) && this.passwordValid && nameValid && surnameValid && this.termsAccepted);

        // Installer mode only changes which styling helper is used; the arguments are the same.
        if(SCKApplicationController.getInstance().activateAsInstaller) {
            CommonUtilities.changeInstallerButtonStatus(getResources(), registerButton, true, enabled, false, null);
        } else {
            CommonUtilities.changeButtonStatus(getResources(), registerButton, true, enabled, false, null);
        }
    }

    /**
     * Email and password must pass their validators, while name, surname and phone also count as
     * valid when empty. An alert icon shows only for non-empty invalid text, so an empty field
     * never shows one.
     */
    private void validateFields() {

        this.emailValid = SCKAuthManager.validateEmail(emailEditText.getText().toString());
        emailAlertImage.setVisibility(!this.emailValid && !emailEditText.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);

        this.passwordValid= SCKAuthManager.validatePassword(passwordEditText.getText().toString());
        passwordAlertImage.setVisibility(!this.passwordValid && !passwordEditText.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);

        this.nameValid = nameEditText.getText().toString().isEmpty() || CommonUtilities.validateNameOrSurname(nameEditText.getText().toString());
        nameAlertImage.setVisibility(!this.nameValid && !nameEditText.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);

        this.surnameValid = surnameEditText.getText().toString().isEmpty() || CommonUtilities.validateNameOrSurname(surnameEditText.getText().toString());
        surnameAlertImage.setVisibility(!this.surnameValid && !surnameEditText.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);

        this.phoneValid = phoneEditText.getText().toString().isEmpty() || SCKAuthManager.validatePhoneNumber(phoneEditText.getText().toString());
        phoneAlertImage.setVisibility(!this.phoneValid && !phoneEditText.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);

        updateRegisterButton();
    }

    /**
     * Returns without doing anything when the host is not a MainActivity; otherwise the menu is
     * refreshed and its first item opened before the delayed data fetch.
     */
    private void openMainMenu(){

        final MainActivity mainActivity = getMainActivity();
        if(mainActivity == null)
            return;

        mainActivity.updateMenu();
        mainActivity.openMenuItemAtIndex(0);

        // After 1000 ms a data fetch runs with a listener that ignores the result.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //Get updated data
                GetDataManager.getInstance().getDataCallback(activity, false, new IApplicationControllerListener() {
                    @Override
                    public void gotData(boolean fetchStarted, boolean success, ResponseObject responseObject) {
                    }
                });
            }
        }, 1000);
    }

    public static RegisterMenuFragment newInstance(boolean isEntrInstallation){

        Bundle args = new Bundle();
        // The flag is stored in the arguments under IS_ENTR_INSTALLATION.
        args.putBoolean("IS_ENTR_INSTALLATION", isEntrInstallation);

        RegisterMenuFragment fragment = new RegisterMenuFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_register, container, false);
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        String title = getString(R.string.title_register);
        // Inside CheckUserRegisteredActivity the left icon gets -1 instead of the back arrow
        // drawable, the same value the right icon always gets.
        int leftResourceId = activity instanceof CheckUserRegisteredActivity ? -1 : R.drawable.left_arrow_black;
        int rightResourceId = -1;
        setActionbar(title, leftResourceId, rightResourceId, this);
        // initViews runs here instead of in onCreateView, so state kept on the fragment is
        // reapplied after every return to this screen.
        initViews(mRootView);
    }
}
