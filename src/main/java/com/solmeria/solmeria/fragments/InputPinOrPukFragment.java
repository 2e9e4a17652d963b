/*
 * Collects a PIN or PUK digit code from the user, then either applies it to a peripheral or stores
 * it during privilege activation. A present overload sets the static isPuk and hasPinCodeId flags
 * from the privilege before the fragment is created. onCreate reads those flags along with the
 * bundle arguments, and onCreateView builds the digit layout and a NumericCodeController whose
 * listener keeps code and the action bar's confirm icon in step. Tapping confirm calls submitCode.
 * Outside activation it resets the PUK or guest PIN through PinPukUtils and then reports to the
 * listener or unlocks the peripheral; during activation it saves each code and, when a PUK and a
 * PIN are both needed, reloads the screen for the PIN before finishCodeEntry reports completion.
 */
package com.solmeria.solmeria.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.ActionbarActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.controllers.NumericCodeController;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.facade.models.CanResult;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.managers.PinPukUtils;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class InputPinOrPukFragment extends ActionbarFragment
        implements View.OnClickListener {
    private static final String TAG = InputPinOrPukFragment.class.getSimpleName();

    private View rootView;
    private ImageButton showCodeCheckbox;
    private LinearLayout showCodeLayout;
    private FontTextView titleView;
    private FontTextView descriptionView;
    private FrameLayout codeFrame;
    private NumericCodeController codeController;

    /**
     * Bundle key for the number of digit fields. onCreate reads it with getInt, which yields 0
     * when the key is absent, and 0 selects the rectangle layout in getCodeFieldView.
     */
    public static String FIELDS_COUNT = "FIELDS_COUNT";
    private boolean codeVisible;

    public static String FRAGMENT_TO_REPLACE_ID = "FRAGMENT_TO_REPLACE_ID",
            CONTINUE_WITH_SOLMERIA_ACTION = "CONTINUE_WITH_SOLMERIA_ACTION",
    FROM_ACTIVATION = "FROM_ACTIVATION";

    /**
     * How many codes still have to be saved during activation: 2 when a PUK is entered first and a
     * PIN must follow, otherwise 1. submitCode decrements it on each save.
     */
    private int codesRemaining = 1;
    private int fieldsCount = 4;
    /**
     * Static, so present can set them before the new instance exists and onCreate and the UI read
     * them later. Every instance shares the same pair, and isPuk flips to false mid-flow when the
     * PIN follows the PUK.
     */
    private static boolean isPuk, hasPinCodeId;

    private boolean fromActivation;
    private boolean continueWithSolmeriaAction;

    /**
     * Latest code delivered by the controller, reset to an empty string on invalid input;
     * submitCode refuses a null or empty value.
     */
    private String code;

    /**
     * Optional callbacks wired by present. pukListener gets the outcome of a reset from either the
     * PUK or the PIN branch, and false on back; codesListener is told when activation code entry
     * finishes.
     */
    private PukManuallySetListener pukListener = null;
    private CodesManuallySetListener codesListener = null;

    /**
     * Builds a fresh NumericCodeController over the digit views under rootView, so it must run
     * after reloadUI has replaced codeFrame's children. A PUK always gets 4 fields and a PIN gets
     * fieldsCount, with one character per field. Fields are masked unless codeVisible is set, and
     * the closing updateActionbar keeps confirm hidden until the code is valid.
     */
    private void setupCodeController() {
        NumericCodeController.CodeChangeListener codeChangeListener = new NumericCodeController.CodeChangeListener() {
            @Override
            public void gotCode(String code) {
                // Store the code and refresh the action bar so the confirm icon reflects whether
                // the code is valid.
                InputPinOrPukFragment.this.code = code;
                updateActionbar();
            }

            @Override
            public void deletePressedOnFirstPart() {

            }

            @Override
            public void gotFocus() {

            }

            @Override
            public void invalidCode() {
                // Clearing code keeps submitCode from sending a stale value after the input became
                // invalid.
                InputPinOrPukFragment.this.code = "";
                updateActionbar();
            }
        };

        codeController = new NumericCodeController(activity, rootView.findViewById(R.id.codeLinearLayout), isPuk ? 4: fieldsCount, false, null);
        codeController.setMaxChars(1);
        codeController.addListener(codeChangeListener);
        codeController.setToggleKeyboardOnLoad(true);
        codeController.setToggleKeyboardAfterEdit(true);
        codeController.init(activity);
        codeController.setArePasswordFields(!codeVisible);
        codeController.setFocusOnFirstPart();
        updateActionbar();
    }

    /**
     * Updates the checkbox image and the field masking together, then lowers the input-type-change
     * flag that onClick raised.
     */
    private void setCodeVisible(boolean visible) {
        showCodeCheckbox.setImageResource(visible ? R.drawable.circle_small_violet : R.drawable.circle_stroke_grey);
        codeVisible = visible;
        codeController.setArePasswordFields(!visible);
        codeController.setChangingIntputType(false);
    }

    @Override
    public void onClick(View v) {
        // The flag is raised before the fields switch input type, and setCodeVisible lowers it
        // once masking is applied. Focus moves to the checkbox first, off the digit fields.
        codeController.setChangingIntputType(true);
        showCodeCheckbox.requestFocus();
        setCodeVisible(!codeVisible);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Peripheral, mode flags and field count come from the arguments written by newInstance.
        // codesRemaining depends on the static flags that present set just before; for example, an
        // admin privilege with a pin_code_id makes both flags true, so 2 codes (PUK, then PIN) are
        // expected.
        uiPeripheral = sckFacade.getPeripheralWithBtcode(getArguments().getString("EXTRA_BTCODE"));
        fromActivation = getArguments().getBoolean(FROM_ACTIVATION);
        continueWithSolmeriaAction = getArguments().getBoolean(CONTINUE_WITH_SOLMERIA_ACTION);
        fieldsCount = getArguments().getInt(FIELDS_COUNT);
        codesRemaining = hasPinCodeId && isPuk ? 2 : 1;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_set_pin_puk_code, container, false);

        titleView = (FontTextView) rootView.findViewById(R.id.setPinOrPukOperativeCodeTitleTextView);
        descriptionView = (FontTextView) rootView.findViewById(R.id.setPinOrPukOperativeCodeDescriptionTextView);
        showCodeCheckbox = (ImageButton) rootView.findViewById(R.id.show_code_checkbox);
        showCodeLayout = (LinearLayout) rootView.findViewById(R.id.show_code_layout);
        codeFrame = (FrameLayout) rootView.findViewById(R.id.codeFrame);

        // reloadUI fills codeFrame first; setupCodeController then looks up its digit views under
        // rootView.
        reloadUI();

        setupCodeController();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();
        submitCode();
    }

    /**
     * With no code held, nothing is sent and a warning alert is shown. Outside activation the code
     * is sent to the peripheral behind a progress dialog; during activation it is only stored. The
     * keyboard is hidden in both cases.
     */
    private void submitCode() {
        if (code != null && code.length() != 0) {
            // pin/puk code callback
            if (!fromActivation) {
                final CustomProgressDialog dialog = CustomProgressDialog.init(activity, getString(R.string.waiting));
                dialog.show();
                if (isPuk) {
                    PinPukUtils.getInstance().resetPuk(code, uiPeripheral, dialog, activity, new PinPukUtils.PinPukUtilityListener() {
                        @Override
                        public void gotResult(boolean pinSetCorrectly) {
                            // With a listener, the caller decides what follows: this screen is
                            // popped and the result is passed on. Without one, a successful reset
                            // goes on to the unlock only when the fragment was opened to continue
                            // an action, and a failure does nothing further here.
                            if (pukListener != null) {
                                activity.getSupportFragmentManager().popBackStack();
                                pukListener.pukWasSet(pinSetCorrectly);
                            } else if (pinSetCorrectly && continueWithSolmeriaAction) {
                                unlockPeripheral();
                            }
                        }
                    });
                } else {
                    // A PIN reset is applied through the Guest group's privilege on this
                    // peripheral.
                    Privilege guestPrivilege = uiPeripheral.getPrivilegeForGroupTag(GroupTags.Guest.getValue());
                    PinPukUtils.getInstance().resetPin(code, guestPrivilege, uiPeripheral, dialog, activity, new PinPukUtils.PinPukUtilityListener() {
                        @Override
                        public void gotResult(boolean pinSetCorrectly) {
                            // Same outcome handling as the PUK branch, including reporting through
                            // pukListener.
                            if (pukListener != null) {
                                activity.getSupportFragmentManager().popBackStack();
                                pukListener.pukWasSet(pinSetCorrectly);
                            } else if (pinSetCorrectly && continueWithSolmeriaAction) {
                                unlockPeripheral();
                            }
                        }
                    });
                }
            }
            // save code
            else {
                // Save, then decide whether another code must follow. Trace with hasPinCodeId true
                // and a PUK first: codesRemaining goes from 2 to 1, so the screen switches to PIN
                // entry; the next save brings it to 0 and finishCodeEntry runs. Without a
                // pin_code_id the first save finishes.
                privilegeActivationController.savePinOrPuk(code, isPuk);

                codesRemaining--;
                if (!hasPinCodeId || codesRemaining <= 0) {
                    finishCodeEntry();
                } else {
                    // isPuk must change before reloadUI and setupCodeController so the titles and
                    // field count follow the PIN. The old controller is cleared before a new one
                    // replaces it.
                    isPuk = false;
                    codeController.clearCode();
                    reloadUI();
                    setupCodeController();
                    codeController.setFocusOnFirstPart();
                }
            }

            CommonUtilities.hideKeyBoard(activity);
        } else {
            AlertUtils.sendAlert(getString(R.string.alert_warning_title), getString(R.string.alert_code_not_valid), activity, null);
        }
    }

    /**
     * Reports completion to codesListener when it is set, otherwise to the activation controller's
     * listener if it has one; with neither, nobody is notified.
     */
    private void finishCodeEntry() {
        if (codesListener != null) {
            codesListener.codesSet(true);
        } else if (privilegeActivationController.getManualActivationCodesInsertedListener() != null ){
            privilegeActivationController.getManualActivationCodesInsertedListener().callback();
        }
    }

    /**
     * Pops this screen and sends an impulse access command for uiPeripheral. The work is posted to
     * the main activity's UI thread, so the back-stack pop runs there whatever thread delivered
     * the reset result; with no main activity it logs an error and stops.
     */
    private void unlockPeripheral() {
        final MainActivity mainActivity = getMainActivity();
        if(mainActivity == null) {
            Log.e(TAG, "ILLEGAL STATE: null main activity");
            return;
        }
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.getSupportFragmentManager().popBackStack();
                SCKPeripheralUsage usage = SCKPeripheralUsage.build(activity, activity, SolmeriaCommand.SolmeriaCommandImpulse, SCKAccessLogType.Access, uiPeripheral, true, false);

                PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(usage);
            }
        });
    }

    /**
     * Sets titles and texts for the current isPuk and hides the back arrow during activation. It
     * then replaces codeFrame's children with a layout sized by fieldsCount, and passes -1 for the
     * right icon so confirm stays hidden until updateActionbar sees a valid code.
     */
    public void reloadUI() {
        setActionbar(getString(isPuk ? R.string.title_puk_code : R.string.title_pin_code), fromActivation ? -1 : R.drawable.back_arrow_black, -1, this);
        titleView.setText(getString(isPuk ? R.string.puk_code_title : R.string.pin_code_title));
        descriptionView.setText(getString(isPuk ? R.string.puk_code_description : R.string.pin_code_description));
        codeFrame.removeAllViews();
        codeFrame.addView(getCodeFieldView(activity, codeFrame, fieldsCount));
        showCodeCheckbox.setOnClickListener(this);
        showCodeLayout.setOnClickListener(this);
    }

    /**
     * Shows the confirm icon only while the controller holds a valid code; tapping it reaches
     * onRightButtonClicked and so submitCode.
     */
    private void updateActionbar() {
        if (codeController.isValidCode()) {
            setActionbar(isPuk ? getString(R.string.title_puk_code) : getString(R.string.title_pin_code), fromActivation ? -1 : R.drawable.back_arrow_black, R.drawable.confirm_black, this);
        } else {
            setActionbar(isPuk ? getString(R.string.title_puk_code) : getString(R.string.title_pin_code), fromActivation ? -1 : R.drawable.back_arrow_black, -1, this);
        }
    }

    /**
     * Picks a digit layout by count: 4, 5 and 6 each have their own layout, and any other count (0
     * when the argument is missing, or 8) gets the rectangle layout. The view is inflated without
     * being attached, and the caller adds it to the container.
     */
    public static View getCodeFieldView(Context context, ViewGroup container, int numDigits) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int codeViewId;
        switch (numDigits) {
            case 6:
                codeViewId = R.layout.component_6_digit_code;
                break;
            case 5:
                codeViewId = R.layout.component_5_digit_code;
                break;
            case 4:
                codeViewId = R.layout.component_4_digit_code;
                break;
            default:
                codeViewId = R.layout.component_rectangle_digit_code;
                break;
        }
        return inflater.inflate(codeViewId, container, false);
    }

    /**
     * Packs the arguments that onCreate reads back; the listeners and the static flags are set
     * separately by present.
     */
    public static InputPinOrPukFragment newInstance(String btCode, int idToReplaceId,
                                                    boolean fromActivation,
                                                    boolean continueWithSolmeriaAction,
                                                    int fieldsCount) {
        Bundle bundle = new Bundle();
        InputPinOrPukFragment fragment = new InputPinOrPukFragment();
        bundle.putString("EXTRA_BTCODE", btCode);
        bundle.putInt(FRAGMENT_TO_REPLACE_ID, idToReplaceId);
        bundle.putBoolean(FROM_ACTIVATION, fromActivation);
        bundle.putBoolean(CONTINUE_WITH_SOLMERIA_ACTION, continueWithSolmeriaAction);
        bundle.putInt(FIELDS_COUNT, fieldsCount);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Activation variant with a completion listener: fromActivation is always true and no
     * pukListener is set.
     */
    public static void present(final ActionbarActivity activity,
                               Privilege privilege,
                               int fragmentToReplaceId, boolean addToBackStack,
                               final boolean animate, boolean continueWithSolmeriaAction,
                               String btcode, int codeDigitsCount, CodesManuallySetListener listener) {
        present(activity, privilege, fragmentToReplaceId, addToBackStack, animate, true, continueWithSolmeriaAction, btcode, codeDigitsCount, null, listener);
    }

    public CodesManuallySetListener getCodesManuallySetListener() {
        return codesListener;
    }

    public static void present(final ActionbarActivity activity,
                               Privilege privilege,
                               int fragmentToReplaceId, boolean addToBackStack,
                               final boolean animate,
                               boolean fromActivation,
                               boolean continueWithSolmeriaAction,
                               String btcode, int fieldsCount) {
        present(activity, privilege, fragmentToReplaceId, addToBackStack, animate, fromActivation, continueWithSolmeriaAction, btcode, fieldsCount, null, null);

    }

    public static void present(final ActionbarActivity activity,
                               Privilege privilege,
                               int fragmentToReplaceId, boolean addToBackStack,
                               final boolean animate,
                               boolean fromActivation,
                               boolean continueWithSolmeriaAction,
                               String btcode, int fieldsCount,
                               PukManuallySetListener listener) {
        present(activity, privilege, fragmentToReplaceId, addToBackStack, animate, fromActivation, continueWithSolmeriaAction, btcode, fieldsCount, listener, null);
    }

    /**
     * Builds the fragment and wires the listeners and host activity directly. It sets the static
     * flags from the privilege before any transaction, so onCreate sees them. Admin, owner and
     * guest privileges enter a PUK, a pin_code_id means a PIN may follow, and a null privilege
     * means a plain PIN with no pin_code_id.
     */
    public static void present(final ActionbarActivity activity,
                               Privilege privilege,
                               int fragmentToReplaceId, boolean addToBackStack,
                               final boolean animate,
                               boolean fromActivation,
                               boolean continueWithSolmeriaAction,
                               String btcode, int fieldsCount,
                               PukManuallySetListener pukListener,
                               CodesManuallySetListener codesListener) {
        final InputPinOrPukFragment fragment = newInstance(btcode, fragmentToReplaceId,
                fromActivation,
                continueWithSolmeriaAction,
                fieldsCount);
        fragment.setPukManuallySetListener(pukListener);
        fragment.setCodesManuallySetListener(codesListener);
        fragment.activity = activity;
        fragment.fm = activity.getSupportFragmentManager();

        if (privilege != null) {
            LogHelperApp.d(TAG, "present InputPinOrPukFragment pin_code_id " + privilege.pin_code_id);
            isPuk = privilege.isPrivilegeAdmin() || privilege.isPrivilegeOwner() || privilege.isPrivilegeGuest();
            hasPinCodeId = privilege.pin_code_id != null;
        } else {
            hasPinCodeId = false;
            isPuk = false;
        }

        // During activation with neither a PUK nor a PIN id there is nothing to enter, so
        // completion is reported without showing the screen.
        if (fromActivation && !hasPinCodeId && !isPuk) {
            fragment.finishCodeEntry();
        } else {
            fragment.replaceFragment(fragmentToReplaceId, fragment, fragment.getClass().getSimpleName(), addToBackStack, animate);
        }
    }

    /**
     * Opens PIN/PUK entry over content_frame, on the back stack and without animation, when the
     * peripheral supports PIN/PUK, the user may use it and the privilege has a non-empty clear
     * PIN. The field count is the PIN's length, so a 5-character PIN gives fieldsCount 5.
     * continueWithSolmeriaAction is true, so a successful reset goes on to unlock.
     */
    public static void showIfPinPukAreSupported(final ActionbarActivity currentActivity, @NonNull Peripheral peripheral) {
        if (peripheral.isPinPukSupported()) {
            CanResult canResult = peripheral.can(PrivilegeAction.UsePeripheral, null);
            if (canResult.can) {
                Privilege privilege = canResult.privilege;
                String pinCode = privilege.getClearPinCode();
                if(!TextUtils.isEmpty(pinCode)) {
                    InputPinOrPukFragment.present(currentActivity, privilege, R.id.content_frame, true, false, false, true, peripheral.btcode, pinCode.length());
                }
            }
        }
    }

    /**
     * Backing out is reported to the listener as a failed set, and the keyboard is hidden.
     */
    @Override
    public void onActionBarBackPressed() {
        super.onActionBarBackPressed();
        if (pukListener != null) {
            pukListener.pukWasSet(false);
        }
        CommonUtilities.hideKeyBoard(activity);
    }

    public interface PukManuallySetListener {
        void pukWasSet(boolean set);
    }

    public interface CodesManuallySetListener {
        void codesSet(boolean set);
    }

    public void setPukManuallySetListener(PukManuallySetListener pukListener) {
        this.pukListener = pukListener;
    }

    public void setCodesManuallySetListener(CodesManuallySetListener codesListener) {
        this.codesListener = codesListener;
    }

}
