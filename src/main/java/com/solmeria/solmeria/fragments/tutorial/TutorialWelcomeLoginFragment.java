/*
 * Runs the login page of the tutorial flow. The layout is inflated once, and its fields and
 * listeners are rewired on every resume. Username and password are checked on each edit, and
 * sign-in uses either the typed password or a fingerprint that unlocks a password kept by the
 * password manager. onResume fixes the setup order: create the password manager, detect
 * fingerprint support, wire the views, then validate so the button matches the current input. A
 * flag tracks fingerprint listening, so onPause can stop a scan and onResume can restart it while
 * the dialog is still attached.
 */
package com.solmeria.solmeria.fragments.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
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
import com.multidots.fingerprintauth.FingerPrintAuthCallback;
import com.multidots.fingerprintauth.FingerPrintAuthHelper;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.BaseActivity;
import com.solmeria.solmeria.activities.BaseRegisterActivity;
import com.solmeria.solmeria.activities.InstallerActivity;
import com.solmeria.solmeria.activities.TutorialActivity;
import com.solmeria.solmeria.activities.VirtualKeyboardActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.facade.models.AuthToken;
import com.solmeria.solmeria.facade.models.Coupon;
import com.solmeria.solmeria.facade.models.PrivilegeActivation;
import com.solmeria.solmeria.fragments.FingerprintAuthenticationDialogFragment;
import com.solmeria.solmeria.fragments.ResendEmailFragment;
import com.solmeria.solmeria.fragments.TwoFactorFragment;
import com.solmeria.solmeria.managers.SCKAuthManager;
import com.solmeria.solmeria.managers.SCKPasswordManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.LogHelperFacade;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.utilities.TypefaceManager;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.solmeria.viewmodels.TutorialItem;
import com.solmeria.sclaksdk.enums.QrCodeScanMode;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.List;

/**
 * Serves as click listener for both the remember-me checkbox and the show-code layout, and as
 * callback for both fingerprint back ends, so a success from either library ends in
 * onFingerprintAuthenticated.
 */
public class TutorialWelcomeLoginFragment extends TutorialPageFragment implements View.OnClickListener, FingerPrintAuthCallback, SpassFingerprint.IdentifyListener {

    private static final String TAG = "TutorialWelcomeLoginFragment";

    private View rootView;
    private ImageButton rememberMeCheckbox;

    private FontEditText usernameEditText;
    private FontEditText passwordEditText;
    private FontButton loginButton;
    private ImageView usernameAlertImageView;
    private ImageView passwordAlertImageView;
    /**
     * Both are read, trimmed, from the fields when the login button is clicked; email is also the
     * key used to fetch a stored password after a fingerprint match.
     */
    private String password;
    private String email;

    /**
     * Recomputed on each resume; when true, an empty password field turns the login button into a
     * fingerprint trigger.
     */
    private boolean fingerprintAvailable;
    /**
     * Created lazily in isFingerprintAvailable, only when standard hardware and an enrolled
     * fingerprint exist; while non-null it takes priority over spassFingerprint wherever a back
     * end is chosen.
     */
    private FingerPrintAuthHelper fingerPrintAuthHelper;
    /**
     * Set when a scan starts and cleared on success or when the dialog is gone; onPause
     * deliberately leaves it set so onResume knows to restart the scan.
     */
    private boolean fingerprintListening;

    private FingerprintAuthenticationDialogFragment fingerprintDialog;
    private SCKPasswordManager passwordManager;
    private SpassFingerprint spassFingerprint;

    /**
     * When true, login reports the referrer as tutorial regardless of installer activation.
     */
    public boolean presentedFromTutorial = false;
    private boolean rememberMe = false;
    /**
     * Assigned in onCreateView only when the hosting activity is a BaseRegisterActivity;
     * onLoginSuccess uses it to hand control back for that installation type.
     */
    private BaseRegisterActivity registerActivity = null;
    private CustomProgressDialog progressDialog;
    // --------------------------------------------------------------------------------------------
    //
    // INITIALIZATION METHODS
    //
    // --------------------------------------------------------------------------------------------



    public TutorialWelcomeLoginFragment() { }

    /**
     * resources is taken from the passed context right away, so this constructor needs a non-null
     * activity.
     */
    @SuppressLint("ValidFragment")
    public TutorialWelcomeLoginFragment(BaseActivity context, int pos, List<TutorialItem> mItems) {
        this.pos = pos;
        this.mItems = mItems;
        this.context = context;
        resources = this.context.getResources();
    }

    /**
     * Called from every onResume, so each listener is reassigned rather than added. Most views
     * come from rootView and the form fields from the passed view, which are the same object when
     * called from onResume.
     */
    private void setupViews(View view) {

        RelativeLayout navigationHeader = (RelativeLayout)rootView.findViewById(R.id.navigationHeader);
        navigationHeader.setVisibility(View.VISIBLE);

        ImageView keypadImageView = (ImageView)rootView.findViewById(R.id.keypadImageView);
        keypadImageView.setVisibility(View.VISIBLE);
        keypadImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVirtualKeyboard();
            }
        });

        ImageView qrcodeImageView = (ImageView)rootView.findViewById(R.id.qrcodeImageView);
        // The QR icon is hidden here, though its click listener is still wired to the scan-to-open
        // mode.
        qrcodeImageView.setVisibility(View.GONE);
        qrcodeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQrCodeScan(QrCodeScanMode.SCAN_TO_OPEN);
            }
        });

        FontTextView loginTextView = (FontTextView)rootView.findViewById(R.id.loginTextView);
        loginTextView.setText(R.string.install_solmeria);
        loginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               openInstaller();
            }
        });

        final ScrollView loginScrollView = (ScrollView)rootView.findViewById(R.id.loginScrollView);
        loginScrollView.setBackgroundColor(getResources().getColor(R.color.white));

        // Enables the inherited swipe handling for the tooltip, attached just below to the main
        // layout.
        gestureListenerEnabled = true;

        LinearLayout loginMainLayout = (LinearLayout) rootView.findViewById(R.id.loginMainLayout);
        loginMainLayout.setOnTouchListener(tooltipSwipeGestureListener);

        setTooltipText(getString(R.string.tooltip_login));

        LinearLayout usernameLayout =  (LinearLayout)view.findViewById(R.id.login_username);
        LinearLayout passwordLayout = (LinearLayout)view.findViewById(R.id.login_password);

        // Both rows reuse one included layout, so identical ids are resolved inside each row's
        // container to reach the right field and alert icon.
        usernameEditText = (FontEditText) usernameLayout.findViewById(R.id.valueEditText);
        passwordEditText = (FontEditText) passwordLayout.findViewById(R.id.valueEditText);
        usernameAlertImageView = (ImageView)usernameLayout.findViewById(R.id.alertImageView);
        passwordAlertImageView = (ImageView)passwordLayout.findViewById(R.id.alertImageView);


        //USERNAME
        FontTextView usernameTextView = (FontTextView) usernameLayout.findViewById(R.id.labelTextView);
        usernameTextView.setText(getString(R.string.username));

        usernameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        usernameEditText.setHint(getString(R.string.hint_username));
        usernameEditText.requestFocus();
        usernameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        // Removing before adding keeps one watcher per field even though this method runs on every
        // resume; a duplicate would validate twice per keystroke.
        usernameEditText.removeTextChangedListener(textWatcher);
        usernameEditText.addTextChangedListener(textWatcher);
        // Refills the field from the text captured by saveInputs at the last login attempt.
        // setText fires the watcher, which validates and refreshes the button, so this relies on
        // passwordManager having been created earlier in onResume.
        if(lastUsername != null && !lastUsername.isEmpty()){
            usernameEditText.setText(lastUsername);
        }else {
            usernameEditText.requestFocus();
        }

        //PASSWORD


        FontTextView passwordTextView = (FontTextView) passwordLayout.findViewById(R.id.labelTextView);
        passwordTextView.setText(getString(R.string.password));

        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEditText.setHint(getString(R.string.hint_new_pwd));
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        TypefaceManager.applyFont(passwordEditText, null, android.R.attr.editTextStyle);
        passwordEditText.removeTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);

        // Restores the raw, untrimmed password from the last attempt so a user returning from
        // another screen need not retype it.
        if(lastPassword != null && !lastPassword.isEmpty()){
            passwordEditText.setText(lastPassword);
        }

        loginButton = (FontButton) view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: fingerprint available and password field blank → fingerprint dialog;
                // typing even one character into the password field sends a normal password login
                // instead.
                email = usernameEditText.getText().toString().trim();
                password = passwordEditText.getText().toString().trim();
                if (fingerprintAvailable && password.length() == 0) {
                    startFingerprintLogin();
                } else {
                    login();
                }
            }
        });

        updateLoginButtonText();


        FontTextView extraLinkTextView = (FontTextView) view.findViewById(R.id.login_extra_link);
        extraLinkTextView.setText(Html.fromHtml(getString(R.string.forgot_pwd_activate_link)));
        extraLinkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForgotPassword();
            }
        });

        rememberMeCheckbox = (ImageButton) view.findViewById(R.id.remember_me_checkbox);
        LinearLayout showCodeLayout = (LinearLayout) view.findViewById(R.id.show_code_layout);

        // initialize rememberMe layout
        String email = Prefs.getInstance().getStringFromPrefs("savedEmail", "");
        // A remembered email is applied after lastUsername, so it wins when both exist.
        if (!email.isEmpty())
            usernameEditText.setText(email);
        // validUsernameEditText reflects the validation fired by the setText calls above. Focus
        // moves to the password only when fingerprint is unavailable, since otherwise the empty
        // password field is the fingerprint path.
        if (!TextUtils.isEmpty(usernameEditText.getText().toString()) && validUsernameEditText && !fingerprintAvailable) {
            passwordEditText.requestFocus();
        }
        // Only restores the checkbox state; preferences are written in login, not when the box is
        // toggled.
        boolean isChecked = Prefs.getInstance().getBoolFromPrefs("rememberMe", false);
        setRememberMe(isChecked);

        // set listeners
        showCodeLayout.setOnClickListener(this);
        rememberMeCheckbox.setOnClickListener(this);


        boolean isAgb = "solmeria".equals("givik");
        if(isAgb) {
            showHideLeftIcon(false);
            keypadImageView.setVisibility(View.GONE);
            loginTextView.setVisibility(View.GONE);
            extraLinkTextView.setText(getString(R.string.alert_forgot_pwd_title));
            extraLinkTextView.setTextColor(getResources().getColor(R.color.black));
            rememberMeCheckbox.setColorFilter(ContextCompat.getColor(context, R.color.agb_red), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shared by the checkbox and the show-code layout, so a tap on either simply toggles remember
     * me; focus goes to the checkbox first.
     */
    @Override
    public void onClick(View v) {
        rememberMeCheckbox.requestFocus();
        setRememberMe(!rememberMe);
    }

    /**
     * Keeps the icon and the flag in step; nothing is persisted until the next login attempt.
     */
    private void setRememberMe(boolean isChecked){
        rememberMeCheckbox.setImageResource(isChecked ? R.drawable.circle_small_violet : R.drawable.circle_stroke_grey);
        rememberMe = isChecked;
    }

    /**
     * Returns whether fingerprint login can be offered and, as a side effect, creates the back-end
     * object that startFingerprintLogin will use. Below Android M it always returns false.
     * Standard hardware is checked first; only if it is missing on a Samsung device is Samsung
     * Pass tried.
     */
    private boolean isFingerprintAvailable(@NonNull final Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
            boolean isFingerPrintReaderAvailable = fingerprintManager.isHardwareDetected();
            if(!isFingerPrintReaderAvailable && SsdkVendorCheck.isSamsungDevice()){
                Spass spass = new Spass();
                try {
                    spass.initialize(context);
                    isFingerPrintReaderAvailable = spass.isFeatureEnabled(0);
                    if(spassFingerprint == null) {
                        spassFingerprint = new SpassFingerprint(context);
                    }
                    // Returns the Samsung Pass feature result directly, so the enrollment check
                    // and helper creation below are skipped on this path.
                    return isFingerPrintReaderAvailable;
                }catch (SsdkUnsupportedException | UnsupportedOperationException e) {
                    // Samsung Pass not usable: fall through to the standard checks
                }
            }
            // Reached with standard hardware present, or after Samsung Pass threw; in the latter
            // case the flag is still false and the no-hardware callback fires.
            if (!isFingerPrintReaderAvailable) {
                onNoFingerPrintHardwareFound();
                return false;
            }

            boolean hasEnrolledFingerPrint = fingerprintManager.hasEnrolledFingerprints();
            if(!hasEnrolledFingerPrint){
                onNoFingerPrintRegistered();
                return false;
            }
            // The helper is built once and reused on later resumes.
            if(fingerPrintAuthHelper == null) {
                fingerPrintAuthHelper = FingerPrintAuthHelper.getHelper(context, this);
            }
            return true;

        }else{
            // The callback is empty, so this branch only yields false.
            onBelowMarshmallow();
            return false;
        }
    }

    /**
     * overridePendingTransition must follow startActivity to apply the slide animation to this
     * transition.
     */
    private void openVirtualKeyboard() {
        Intent intent = new Intent(activity, VirtualKeyboardActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
    }

    /**
     * The current field text is passed on only when it is a valid email or phone number; otherwise
     * the forgot-password screen starts without a username. The untrimmed text also overwrites the
     * email field.
     */
    private void openForgotPassword() {
        ResendEmailFragment resendEmailFragment = new ResendEmailFragment();
        resendEmailFragment.currMode = ResendEmailFragment.ResendMode.ForgotPassword;
        email = usernameEditText.getText().toString();
        if (SCKAuthManager.validateEmail(email) || SCKAuthManager.validatePhoneNumber(email)) resendEmailFragment.username = email;

        replaceFragment(resendEmailFragment);
    }

    /**
     * Shows the install-disabled alert when the app settings turn proximity off. Otherwise it
     * starts the installer for a result keyed by the LockCode ordinal and marks it as opened from
     * add lock.
     */
    private void openInstaller() {
        boolean useProximity = SettingsUtilities.getInstance().getAppSettings().isUseProximity();
        boolean huaweiWithGoogle = false;
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            huaweiWithGoogle = false;
        }
        boolean error = !useProximity || huaweiWithGoogle;
        if (error) {
            AlertUtils.sendAlert(getString(R.string.install), getString(R.string.install_disabled), activity);
        } else {
            Intent installerIntent = new Intent(getContext(), InstallerActivity.class);
            installerIntent.putExtra("PRESENTED_FROM_ADD_LOCK", true);
            startActivityForResult(installerIntent, RequestCode.LockCode.ordinal());
        }
    }

    /**
     * The fingerprint label needs three things at once: fingerprint support, an empty password
     * field, and at least one password stored by the password manager.
     */
    private void updateLoginButtonText() {
        boolean useFingerprint = fingerprintAvailable &&
                passwordEditText.getText().length() == 0 &&
                passwordManager.countPasswords() > 0;
        String buttonText = getString(useFingerprint ? R.string.fingerprint_login : R.string.login).toUpperCase();
        loginButton.setText(buttonText);
    }

    /**
     * The dialog appears when either back end exists. The helper is started in preference to
     * Samsung Pass; with neither, it falls back to a plain login using the password read at click
     * time.
     */
    private void startFingerprintLogin() {
        LogHelperApp.i(TAG, "fingerprint login begin");
        if(fingerPrintAuthHelper != null || spassFingerprint != null) {
            fingerprintDialog = new FingerprintAuthenticationDialogFragment();
            fingerprintDialog.show(getFragmentManager(), "dialog");
        }
        if(fingerPrintAuthHelper != null) {
            fingerPrintAuthHelper.startAuth();
            fingerprintListening = true;
        }else if(spassFingerprint != null) {
            spassFingerprint.startIdentify(this);
            fingerprintListening = true;
        }else{
            login();
        }

    }

    /**
     * Persists remember me, snapshots the inputs, locks the button behind a progress dialog, then
     * requests an auth token with the trimmed email and password captured at click time or from
     * the password manager.
     */
    private void login() {
        LogHelperApp.i(TAG, "login begin");
        // Remember me is saved only here, so toggling the box without logging in leaves
        // preferences unchanged; unchecking clears both keys.
        if (rememberMe) {
            Prefs.getInstance().saveBoolToPrefs("rememberMe", true);
            Prefs.getInstance().saveStringToPrefs("savedEmail", usernameEditText.getText().toString());
        } else {
            Prefs.getInstance().removeFromPrefs(new String[]{"rememberMe", "savedEmail"});
        }
        // Lets the next setupViews refill the fields after the user leaves and comes back.
        saveInputs();
        CommonUtilities.hideKeyBoard(activity);

        // Blocks repeat submissions; only the failure paths below, or a declined two-factor check,
        // enable it again.
        loginButton.setEnabled(false);
        progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.logging_in));
        progressDialog.show();
        // Priority runs tutorial, then installer, then invitation; e.g. presentedFromTutorial
        // false with activateAsInstaller true gives installation.
        String referrer = presentedFromTutorial ? "tutorial" : SCKApplicationController.getInstance().activateAsInstaller ? "installation" : "invitation";
        // Evaluated before the request so both analytics events can report which identifier type
        // was used.
        boolean isEmail = SCKAuthManager.validateEmail(email);
        boolean isPhone = SCKAuthManager.validatePhoneNumber(email);
        LogHelperFacade.d(TAG + " #GetAuthToken", "login getAuthToken");
        AuthToken.getAuthTokenCallback(email, password, new ResponseCallback<AuthToken>() {
            @Override
            public void requestCallback(boolean success, AuthToken authToken) {
                if (success) {
                    Answers.getInstance().logLogin(new LoginEvent()
                            .putMethod("Digits")
                            .putSuccess(true)
                            .putCustomAttribute("referrer", referrer)
                            .putCustomAttribute("email", isEmail ? "1" : "0")
                            .putCustomAttribute("phone_number", isPhone ? "1" : "0")
                    );
                    onLoginSuccess();
                } else {
                    AlertUtils.dismissDialog(progressDialog);
                    // Error code 490 opens the two-factor dialog and returns early. The failure
                    // event and button re-enable are skipped, and the dialog callback either
                    // resumes success with a fresh progress dialog or re-enables the button.
                    if(authToken.error_code != null && 490 == authToken.error_code) {
                        TwoFactorFragment fragment = TwoFactorFragment.newInstance(email, password, new TwoFactorFragment.TwoFactorCallback() {
                            @Override
                            public void callback(boolean isAuthenticated) {
                                if(isAuthenticated) {
                                    // A new progress dialog is needed because the previous one was
                                    // dismissed when the token request failed.
                                    progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.logging_in));
                                    progressDialog.show();
                                    onLoginSuccess();
                                }else{
                                    loginButton.setEnabled(true);
                                }
                            }
                        });
                        CommonUtilities.showDialogFragment(getActivity(), fragment, "twoFactorDialog");
                        return;
                    }
                    loginButton.setEnabled(true);
                    Answers.getInstance().logLogin(new LoginEvent()
                            .putMethod("Digits")
                            .putSuccess(false)
                            .putCustomAttribute("referrer", referrer)
                            .putCustomAttribute("email", isEmail ? "1" : "0")
                            .putCustomAttribute("phone_number", isPhone ? "1" : "0")
                            .putCustomAttribute("error_code", authToken.error_code)
                    );
                    // Error code 5 gets a two-button choice between forgot password and retry; a
                    // null or any other code gets the generic server-response alert.
                    if (authToken.error_code == null || 5 != authToken.error_code) {
                        AlertUtils.sendServerResponseAlert(authToken, fragmentTitle, activity, null);
                    } else {
                        AlertUtils.sendTwoButtonsAlert(fragmentTitle, authToken.error_message, getString(R.string.title_forgot_password), getString(R.string.retry), getActivity(), new AlertUtils.OnYesClickListener() {
                            @Override
                            public void onClick(boolean yes) {
                                // Choosing forgot password opens the reset screen with the current
                                // username; retry only clears the password field.
                                if (yes) openForgotPassword();
                                else passwordEditText.getText().clear();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Raw field text from the last login attempt, kept untrimmed so setupViews can restore exactly
     * what was typed.
     */
    private String lastPassword;
    private String lastUsername;

    private void saveInputs() {
        lastPassword = passwordEditText.getText().toString();
        lastUsername = usernameEditText.getText().toString();
    }

    /**
     * Login was successful: finish with the related actions.
     */
    private void onLoginSuccess() {
        // Chooses one of five endings. A register activity with ENTR installation is called back
        // directly. No coupon, or a peripheral coupon inside TutorialActivity, goes straight to
        // fetching data. A non-peripheral coupon is activated first, and a peripheral coupon
        // elsewhere finishes installer activation.
        CommonUtilities.hideKeyBoard(activity);
        Coupon coupon = privilegeActivationController.coupon;
        // Evaluates to false when no coupon is set, so the null case is handled by the first
        // branch below.
        boolean isTypePeripheral = coupon != null && coupon.isTypePeripheral();
        LogHelperApp.d(TAG, "login success");
        if (registerActivity != null && registerActivity.isENTRInstallation) {
            AlertUtils.dismissDialog(progressDialog);
            registerActivity.getOnUserLoggedCallback().callback();
        } else {
            if (coupon == null) {
                LogHelperApp.d(TAG, "login success coupon null");
                progressDialog.setMessage(getString(R.string.login_getting_data));
            } else if (!isTypePeripheral) {
                privilegeActivationController.privilegeActivation(activity, new ResponseCallback<PrivilegeActivation>() {
                    @Override
                    public void requestCallback(boolean success, PrivilegeActivation privilegeActivation) {
                        LogHelperApp.d(TAG, "login success activate");
                        if (success) {
                            LogHelperApp.d(TAG, "login success activate success");
                            // On this branch the data semaphore is cleared before fetching data
                            // and finishing, which hands the progress dialog on to the controller.
                            applicationController.getDataSemaphore = false;
                            applicationController.getDataAndFinish(activity, progressDialog);
                        } else {
                            LogHelperApp.d(TAG, "login success activate progressDialog dismiss");
                            AlertUtils.dismissDialog(progressDialog);
                            AlertUtils.sendServerResponseAlert(privilegeActivation, activity.getString(R.string.alert_activate_privilege_title), activity, null);
                        }
                    }
                });
                // Returns because the data fetch, or the failure alert, happens inside the
                // activation callback.
                return;
            } else if(!(activity instanceof TutorialActivity) ) {
                LogHelperApp.d(TAG, "login success last ");
                AlertUtils.dismissDialog(progressDialog);
                applicationController.finishInstallerActivation();
                return;
            }
            else {
                LogHelperApp.d(TAG, "login success tutorial ");
            }
            // Reached for a null coupon and for a peripheral coupon inside TutorialActivity; both
            // keep the progress dialog open for the fetch.
            applicationController.getDataAndFinish(activity, progressDialog);
        }
    }

    //-------------------------------------------------------------------------------------------
    // region VALIDATION METHODS
    // --------------------------------------------------------------------------------------------

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit to either field revalidates both, so the button and alert icons follow each
            // keystroke.
            validateInputs();
        }
    };

    /**
     * Method that updates the status of the Button
     */
    private void updateButtonStatus() {
        // Skipped while the fragment is detached, since getResources and getString need an
        // attached fragment.
        if (isAdded()) {
            // Example: a valid phone number with an empty password enables the button only when
            // fingerprint is available and at least one password is stored; an invalid username
            // always disables it.
            boolean isEnabled = (validUsernameEditText && (validPasswordEditText
                    || (fingerprintAvailable &&
                            passwordEditText.getText().length() == 0 &&
                            passwordManager.countPasswords() > 0
                    )));

            // Installer activation uses its own button styling; both calls receive the same
            // enabled state.
            if(SCKApplicationController.getInstance().activateAsInstaller) {
                CommonUtilities.changeInstallerButtonStatus(getResources(), loginButton, true, isEnabled, false, null);
            } else {

                CommonUtilities.changeButtonStatus(getResources(), loginButton, true, isEnabled, false, null);
            }
            // Keeps the label in step with the state, e.g. typing the first password character
            // switches it from fingerprint login to login.
            updateLoginButtonText();
        }
    }

    /**
     * Written only by validateInputs; setupViews and updateButtonStatus read whatever the last
     * validation left.
     */
    private boolean validUsernameEditText = false;
    private boolean validPasswordEditText = false;

    /**
     * Validates the inputs, shows the alert icons and updates the login button
     */
    private void validateInputs() {
        String username = usernameEditText.getText().toString();
        String passwordString = passwordEditText.getText().toString();

        //USERNAME
        validUsernameEditText = SCKAuthManager.validateEmail(username) || SCKAuthManager.validatePhoneNumber(username);
        // An empty field shows no alert; the icon appears only for non-empty text that is neither
        // a valid email nor a valid phone number.
        usernameAlertImageView.setVisibility(!validUsernameEditText && !username.isEmpty() ? View.VISIBLE : View.GONE);

        //PASSWORD
        validPasswordEditText = SCKAuthManager.validatePassword(passwordString);
        // Same rule as the username: a blank password is not flagged, which keeps the fingerprint
        // path free of warnings.
        passwordAlertImageView.setVisibility(!validPasswordEditText && !passwordString.isEmpty() ? View.VISIBLE : View.GONE);

        updateButtonStatus();
    }

    // --------------------------------------------------------------------------------------------
    // region FINGERPRINT
    // --------------------------------------------------------------------------------------------

    private void onFingerprintAuthenticated() {
        // Clears the flag first so onResume will not restart a scan. The stored password is looked
        // up by the email captured at click time; if none is found, the dialog closes and no login
        // starts.
        fingerprintListening = false;
        fingerprintDialog.dismiss();
        password = passwordManager.getPassword(email);
        if (!TextUtils.isEmpty(password)) {
            login();
        }
    }

    /**
     * Also creates the helper or Samsung Pass object as a side effect, so it must run before
     * setupViews and any scan start.
     */
    private void checkFingerprintAvailability() {
        fingerprintAvailable = isFingerprintAvailable(activity);
    }

    // endregion FINGERPRINT

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The same rootView is returned on later calls; it is first detached from its old parent,
        // because a view can have only one parent. View wiring happens in onResume, not here.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
            return rootView;
        }

        // Must be set before the first login completes, because onLoginSuccess checks it for the
        // ENTR installation hand-off.
        if (activity instanceof BaseRegisterActivity)
            registerActivity = (BaseRegisterActivity) activity;
        fragmentTitle = getString(R.string.title_login);

        // INFLATE THE VIEW
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        return rootView;
    }

    // --------------------------------------------------------------------------------------------
    // OVERRIDE METHODS
    // --------------------------------------------------------------------------------------------

    @Override
    public void onActionBarBackPressed() {
        // Hides the soft keyboard after the inherited back handling.
        super.onActionBarBackPressed();
        CommonUtilities.hideKeyBoard(activity);
    }


    @Override
    public void onResume() {
        // The order matters: the password manager and fingerprint flag must exist before
        // setupViews fires the text watchers, and validation follows so the button reflects
        // restored text.
        super.onResume();
        LogHelperApp.d(TAG, "login fingerprintFragment resume");
        // A fresh manager on every resume, so updateButtonStatus and fingerprint login read the
        // current stored passwords.
        passwordManager = new SCKPasswordManager(getContext());
        checkFingerprintAvailability();
        setupViews(rootView);
        validateInputs();
        updateButtonStatus();
        // A scan interrupted by onPause restarts only if its dialog is still attached; a dismissed
        // dialog means the flag is just cleared.
        if (fingerprintListening) {
            if (fingerprintDialog != null && fingerprintDialog.isAdded()) {
                if (fingerPrintAuthHelper != null) fingerPrintAuthHelper.startAuth();
                else if (spassFingerprint != null) spassFingerprint.startIdentify(this);
            } else {
                fingerprintListening = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // fingerprintListening stays true on purpose, so onResume can tell the scan was
        // interrupted rather than finished.
        if (fingerprintListening) stopFingerprintListening();
    }

    /**
     * Picks the back end in the same order as startFingerprintLogin, so the one that was started
     * is the one stopped.
     */
    private void stopFingerprintListening() {
        if (fingerPrintAuthHelper != null) {
            fingerPrintAuthHelper.stopAuth();
        } else if (spassFingerprint != null) {
            try {
                spassFingerprint.cancelIdentify();
            } catch (IllegalStateException e) {
                // no identify in progress
            }
        }
    }

    /**
     * Does nothing, so after a failed match the dialog stays open and fingerprintListening stays
     * set.
     */
    @Override
    public void onAuthFailed(int errorCode, String errorMessage) {
    }

    @Override
    public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {
        // Success path for the standard fingerprint helper; the crypto object is not used.
        onFingerprintAuthenticated();
    }

    @Override
    public void onNoFingerPrintHardwareFound() {
        // no fingerprint hardware
    }

    @Override
    public void onNoFingerPrintRegistered() {
        // no fingerprint registered
    }

    @Override
    public void onBelowMarshmallow() {
        //Fingerprint available only over Android m
    }

    @Override
    public void onStarted() {
        //Fingerprint scan started
    }

    @Override
    public void onCompleted() {
        //Fingerprint scan completed
    }

    @Override
    public void onFinished(int status) {
        // Samsung Pass identify result codes 0 and 100
        if(0 == status || 100 == status){
            //ok
            onFingerprintAuthenticated();
        }
    }

    @Override
    public void onReady() {
        //Fingerprint ready
    }
}
