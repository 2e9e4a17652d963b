/*
 * Base screen logic for entering a four-digit operative code. manageCodeChange builds the code
 * controller inside a given container. Each complete code is stored in code and either updates the
 * confirm button or fires listener.CodeInserted at once, depending on useButtonToConfirm.
 * checkOperativeCode checks the code locally through pinManager when solmeriaAfterSet is on.
 * Otherwise it sends the code's SHA3 hash to the server, and on success operativeCodeIsValid loads
 * the peripherals, stores the code in PinManager and notifies the listener. checkNavigation then
 * chooses where to go, driven by the flags set through the setters, while the progress dialog is
 * shared across these steps.
 */
package com.solmeria.solmeria.fragments;

import android.app.ProgressDialog;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.BaseActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.NumericCodeController;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Peripherals;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.fragments.carousel.LockCarouselFragment;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.GCommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class GenericOperativeCodeFragment extends ActionbarFragment {

    /**
     * May be null. Every call site checks it before calling.
     */
    protected OperativeCodeListener listener;
    protected View rootView;
    protected FontButton setCodeBtn;
    protected String code;
    protected NumericCodeController codeController;
    /**
     * Shared waiting dialog. checkNavigation and operativeCodeIsValid create one only when it is
     * null, so a dialog opened by checkOperativeCode stays up across those steps.
     */
    protected ProgressDialog progress;
    /**
     * Chooses the branch in checkNavigation: when false, the opcode-set flag is confirmed on the
     * server, and when true, the main-screen branch runs.
     */
    private boolean fromMain;

    private PeripheralUsageManager peripheralUsageManager =
            PeripheralUsageManager.getInstance();
    private boolean fromReset;
    private boolean newUser;
    private boolean logout;
    /**
     * When true, the code is checked locally and navigation ends by sending an impulse command to
     * the peripheral found by btcode.
     */
    private boolean solmeriaAfterSet;
    private String btcode;
    /**
     * When false, changeButtonStatus leaves the button alone and a complete code triggers
     * listener.CodeInserted immediately.
     */
    private boolean useButtonToConfirm;

    private static final String logTag = "GenericOperativeCodeFragment";

    /**
     * Callbacks that subclasses implement: a code was confirmed as valid, a full code was typed,
     * or navigation may proceed.
     */
    protected interface OperativeCodeListener {
        void OperativeCodeIsValid();
        void CodeInserted();
        void ContinueNavigation();
    }

    protected void changeButtonStatus() {
        boolean active = codeController.isValidCode();
        // Returns without changes when there is no button or the button is not used for
        // confirmation.
        if (setCodeBtn == null || !useButtonToConfirm) return;
        setCodeBtn.setClickable(active);
    }

    protected void checkNavigation() {
        // A dialog left open by an earlier step is reused rather than stacked.
        if (progress == null){
            progress = CustomProgressDialog.init(getActivity(), getString(R.string.waiting));
            progress.show();
        }

        // Run on the UI thread because this step replaces fragments, shows alerts and changes the
        // drawer.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!fromMain){
                    // opcode_setted is a string flag parsed by getBooleanFromString. The server
                    // update is sent only while it reads as not set.
                    if (!CommonUtilities.getBooleanFromString(sckFacade.getUser().opcode_setted)){
                        // A new User with just the id and the flag is sent, not the full cached
                        // user. The local flag is set to "1" only once the request succeeds.
                        final User user = new User(sckFacade.getUser().id);
                        user.opcode_setted = "1";
                        User.updateUserInfoCallback(user, new ResponseCallback<ResponseObject>() {
                            @Override
                            public void requestCallback(boolean success, ResponseObject response) {
                                handleResponse(success, response);
                            }

                            public void handleResponse(boolean success, ResponseObject response) {
                                if (success){
                                    // The cached user is marked only after the server accepts. The
                                    // dialog stays up here because continueNavigation dismisses
                                    // it.
                                    sckFacade.getUser().opcode_setted = "1";
                                    if (listener != null)
                                        listener.ContinueNavigation();
                                }
                                else {
                                    AlertUtils.dismissDialog(progress);
                                    AlertUtils.sendServerResponseAlert(response, getString(R.string.title_operative_code), activity);
                                }
                            }
                        });
                    }
                    else if (listener != null)
                        listener.ContinueNavigation();
                }
                else{
                    // The main-screen branch dismisses the dialog itself because no listener call
                    // follows.
                    AlertUtils.dismissDialog(progress);
                    if (solmeriaAfterSet) {
                        Peripheral peripheral = sckFacade.getPeripheralWithBtcode(GenericOperativeCodeFragment.this.btcode);
                        if (peripheral != null) {
                            triggerSolmeriaUsage(peripheral);
                        }
                        else
                            LogHelperApp.e(logTag, "cannot get peripheral to solmeria");
                    }
                    else{
                        final MainActivity mainActivity = getMainActivity();
                        if (mainActivity != null) {
                            // The content frame is replaced with a fresh locks fragment, which is
                            // recorded as current, and the side drawer is unlocked again.
                            ActionbarFragment fragment = mainActivity.createLocksFragment();
                            replaceFragment(R.id.content_frame, fragment, fragment.getTag(), false, false);

                            mainActivity.setCurrFragment(fragment);
                            mainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        }
                    }
                }
            }
        });
    }

    protected void checkOperativeCode(){
        progress = CustomProgressDialog.init(getActivity(), getString(R.string.waiting));
        progress.show();

        // With solmeriaAfterSet the code is checked locally through pinManager and no request is
        // made. Otherwise only its SHA3 hash is sent to the server.
        if (this.solmeriaAfterSet) {
            AlertUtils.dismissDialog(progress);
            // In this mode the code is checked locally through pinManager, and no request is made.
            if(pinManager.isOperativeCode(code)) {
                if(listener != null)
                    listener.OperativeCodeIsValid();
            }
            else {
                LogHelperApp.e(logTag, "server said that the operative code is not valid");
                AlertUtils.sendAlert(getString(R.string.title_operative_code),
                        getString(R.string.alert_operative_code_not_valid), activity, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // clearCode is posted to the UI thread because it changes views
                                // and opens the keyboard.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        clearCode();
                                    }
                                });
                            }
                });
            }
        }
        else
            sckFacade.checkUserOperativeCodeCallback(GCommonUtilities.SHA3(code), new ResponseCallback<ResponseObject>() {
                // The server answers only whether the hashed code is accepted. The plain code is
                // never sent.
                @Override
                public void requestCallback(boolean success, ResponseObject response) {
                    handleResponse(success, response);
                }

                public void handleResponse(boolean success, ResponseObject response) {
                    if (success) {
                        // progress is left showing on purpose, because operativeCodeIsValid reuses
                        // a non-null dialog.
                        operativeCodeIsValid();
                    } else {
                        AlertUtils.dismissDialog(progress);
                        LogHelperApp.e(logTag, "server said that the operative code is not valid");
                        AlertUtils.sendServerResponseAlert(response, getString(R.string.title_operative_code), activity, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        clearCode();
                                    }
                                });
                            }
                        });
                    }
                }
            });
    }

    protected void clearCode() {
        // The fields are emptied, focus returns to the first digit and the keyboard opens, so the
        // user can type the code again.
        codeController.clearCode();
        codeController.setFocusOnFirstPart();
        CommonUtilities.showKeyBoard(activity);
    }

    protected void continueNavigation(BaseActivity fragmentActivity) {
        // The dialog is dismissed, the main screen is started and the given activity is finished.
        AlertUtils.dismissDialog(this.progress);
        applicationController.startMain(fragmentActivity);
        fragmentActivity.finish();
    }

    public boolean doSolmeriaAfterSet() {
        return solmeriaAfterSet;
    }

    public boolean getFromReset() {
        return fromReset;
    }

    public boolean isFromMain() {
        return fromMain;
    }

    public boolean isLogout() {
        return logout;
    }

    public boolean isNewUser() {
        return newUser;
    }

    /**
     * res is the id of the container view that holds the four code fields.
     */
    protected void manageCodeChange(int res) {

        NumericCodeController.CodeChangeListener codeChangeListener = new NumericCodeController.CodeChangeListener() {
            @Override
            public void deletePressedOnFirstPart() {

            }

            @Override
            public void gotCode(String code) {
                GenericOperativeCodeFragment.this.code = code;
                changeButtonStatus();
                // When a confirm button is used, a complete code only updates the button and waits
                // for a tap.
                if (!useButtonToConfirm && listener != null)
                    listener.CodeInserted();
            }

            @Override
            public void gotFocus() {

            }

            @Override
            public void invalidCode() {
                // Resets the field so that a partial or invalid entry is not kept.
                code = "";
                changeButtonStatus();
            }
        };

        codeController = new NumericCodeController(activity, rootView.findViewById(res), 4, false, null);
        codeController.setArePasswordFields(true);
        codeController.setMaxChars(1);
        codeController.setNumFields(4);
        codeController.addListener(codeChangeListener);
        codeController.setToggleKeyboardOnLoad(true);
        codeController.setToggleKeyboardAfterEdit(true);
        codeController.init(activity);
        codeController.setFocusOnFirstPart();

        changeButtonStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The peripherals are fetched first, and the code is stored only if that succeeds. On success
     * the dialog is left showing for the listener's navigation. On failure it is dismissed and the
     * error is only logged.
     */
    protected void operativeCodeIsValid(){
        // Creates a dialog only when none is open, for example when this method is reached without
        // checkOperativeCode.
        if(progress == null){
            progress = CustomProgressDialog.init(getActivity(), getString(R.string.waiting));
            progress.show();
        }

        SCKFacade.getInstance().getPeripheralsCallback(new ResponseCallback<Peripherals>() {
            @Override
            public void requestCallback(boolean success, Peripherals response) {
                handlePeripheralsResponse(success, response);
            }

            public void handlePeripheralsResponse(boolean success, Peripherals response) {
                if (success) {
                    LogHelperApp.d(logTag, "got peripherals, launch thread to find pin or puk");
                    // The code is stored in PinManager only after the peripherals load
                    // successfully. A failure leaves it unset.
                    PinManager.getInstance().setOperativeCode(code);
                    CommonUtilities.hideKeyBoard(activity);
                    if (listener != null)
                        listener.OperativeCodeIsValid();
                }
                else {
                    AlertUtils.dismissDialog(progress);
                    LogHelperApp.e(logTag, "cannot get peripherals");
                }
            }
        });
    }

    public void setBtcode(String _btcode) {
        btcode = _btcode;
    }

    public void setFromMain(boolean value) {
        fromMain = value;
    }

    public void setFromReset(boolean fromReset) {
        this.fromReset = fromReset;
    }

    public void setIsLogout(boolean value) {
        this.logout = value;
    }

    public void setIsNewUser(boolean isNewUser) {
        this.newUser = isNewUser;
    }

    protected void setOperativeCode() {
        // Here the method only shows an alert when no code has been entered.
        if (code == null || code.length() == 0) {
            AlertUtils.sendAlert(getString(R.string.alert_disable_passcode_title),
                    getString(R.string.alert_operative_code_not_valid), activity, null);
            return;
        }
    }

    public void setSolmeriaAfterSet(boolean value) {
        solmeriaAfterSet = value;
    }

    private void triggerSolmeriaUsage(final Peripheral peripheral) {
        final MainActivity mainActivity = getMainActivity();
        // Without a MainActivity no command can be built, so the error is logged and nothing
        // happens.
        if (mainActivity == null) {
            Log.e(logTag, "ILLEGAL STATE: null main activity");
            return;
        }
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A current carousel or list screen is swapped for a fresh instance of the same
                // type. Any other fragment is left in place.
                if (mainActivity.getCurrFragment() instanceof LockCarouselFragment)
                    replaceFragment(R.id.content_frame, new LockCarouselFragment(),
                            LockCarouselFragment.class.getName(), false, false);
                else if (mainActivity.getCurrFragment() instanceof LockListFragment)
                    replaceFragment(R.id.content_frame, new LockListFragment(),
                            LockListFragment.class.getName(), false, false);

                // Builds an impulse command with an Access log type for the peripheral and hands
                // it to the shared manager to evaluate.
                SCKPeripheralUsage peripheralUsage = SCKPeripheralUsage.build(mainActivity, mainActivity,
                        SolmeriaCommand.SolmeriaCommandImpulse, SCKAccessLogType.Access,
                        peripheral, true, false);
                PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(peripheralUsage);
            }
        });
    }

    public void setUseButtonToConfirm(boolean value) {
        useButtonToConfirm = value;
    }
}
