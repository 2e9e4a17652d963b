/*
 * Runs privilege activation and invitations through one shared instance. verifyCoupon checks an
 * activation code on the server and keeps the returned coupon and the code. manualActivation,
 * privilegeActivation or activatePeripheralWithBtcode then use that coupon and code to activate on
 * the server. processPuksAndPins then stores the pending PUK and PIN codes in PinManager and
 * uploads their AES forms as code backups. activatePrivilege creates or updates a privilege, and
 * for app-enabled ones sendInvitation fills a server template with short links for SMS or email.
 * setActivity must run before any path that shows alerts or sends invitations, since it supplies
 * the activity and creates the link manager.
 */
package com.solmeria.solmeria.controllers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Request;
import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.passepartout.utils.BleUtils;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.SCKApplication;
import com.solmeria.solmeria.activities.ActionbarActivity;
import com.solmeria.solmeria.activities.BaseActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.CodeBackup;
import com.solmeria.solmeria.facade.models.Coupon;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralActivationResponse;
import com.solmeria.solmeria.facade.models.PeripheralBaseModel;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.PrivilegeActivation;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.fragments.InputPinOrPukFragment;
import com.solmeria.solmeria.fragments.privileges.PrivilegeDetailFragment;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.solmeria.utilities.PrivilegeActivationCallback;
import com.solmeria.solmeria.utilities.PrivilegeActivationLinkManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * State lives in fields of a single instance, so values set on one screen, such as the coupon or
 * pending codes, are still there on the next screen until a reset or clear step empties them.
 */
public class PrivilegeActivationController {

    public static final String BASE_DIRECT_URL = "vendorapp://link.vendor.example/";
    public static final String BASE_REDIRECT_URL = "https://app.vendor.example/";
    public static final String REDIRECT_ACTIVATE_URL = BASE_REDIRECT_URL + "activate?";
    private static final String logTag = PrivilegeActivationController.class.getName();
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static PrivilegeActivationController instance;
    /**
     * Set by verifyCoupon and processPuksAndPins. Cleared by resetCoupon and by a successful
     * peripheral activation. The backup steps read privilege_id and peripheral from it, and
     * privilegeActivation reads privilege_id without a null check.
     */
    public Coupon coupon;
    /**
     * Holds the server's version of the last privilege whose save or update succeeded.
     */
    public Privilege currentSavedPrivilege;
    public ArrayList<String> languages = new ArrayList<>();
    /**
     * Recomputed on each valid coupon: true only when the coupon has a peripheral that supports
     * PIN/PUK. manualActivation then asks for codes first for coupons that are not of peripheral
     * type.
     */
    public boolean newActivationType = false;
    /**
     * Evaluated while the instance is built. At that point languages is an empty list and activity
     * is null, so the result comes from the app language or falls back to "en".
     */
    public String invitationLanguage = getDefaultLanguage();
    protected BaseActivity activity;
    /**
     * Rebuilt as a fresh list on each processPuksAndPins call. It stays null before the first
     * call, and backupCodesAndNotify treats null the same as empty.
     */
    private ArrayList<CodeBackup> codeBackups = null;
    /**
     * PUK for the coupon's single peripheral, set through savePinOrPuk. backupPeripheralPuk clears
     * it once PinManager stores it.
     */
    private String pukToWrite = null;
    /**
     * Maps a peripheral btcode to the PUK to store for peripherals of a group. clearPendingCodes
     * sets this field to null, not to an empty map.
     */
    private HashMap<String, String> peripheralGroupPuksToWriteMap = new HashMap<>();
    // pairs each btcode with the pin to write
    private HashMap<String, String> peripheralGroupPinsToWriteMap = new HashMap<>();
    /**
     * PIN for the coupon's single peripheral. It is cleared after PinManager stores it.
     */
    private String pinToWrite = null;
    /**
     * PIN for a whole group. It is stored under peripheralGroupTag and written only when both
     * values are set.
     */
    private String groupPinToWrite = null;
    private String peripheralGroupTag = null;
    /**
     * manualActivation installs a listener that continues with privilegeActivation once the
     * code-entry screen calls it back.
     */
    private ManualActivationCodesInsertedListener manualActivationListener;
    private SCKFacade facade;
    /**
     * In-memory copy of the "activationCode" preference. The empty string means no code, and
     * getActivationCode then reloads from preferences.
     */
    private String activationCode;
    /**
     * Created only in setActivity, so sendInvitation depends on setActivity having run first.
     */
    private PrivilegeActivationLinkManager linkManager;
    /**
     * Kept as Object. It is used only when it is a PrivilegeDetailFragment, which is updated with
     * the saved privilege.
     */
    private Object fragment;
    /**
     * Taken from the latest activatePrivilege call. activatePeripheralWithBtcode passes it to
     * SecretManager, so it is null if no privilege was saved in this process.
     */
    private Context context;

    private PinManager pinManager = PinManager.getInstance();

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private PrivilegeActivationController() {
        facade = SCKFacade.getInstance();
    }

    public static PrivilegeActivationController getInstance() {
        if (instance == null)
            instance = new PrivilegeActivationController();
        return instance;
    }

    /**
     * Builds the invitation body by replacing placeholders in the server template. {receiver} and
     * {sender} are always filled. Then either the group name or the peripheral name, description
     * and address are filled, depending on the privilege's target type. Link placeholders are
     * filled only when a link is present. Example: template "{sender} invites {receiver}" with
     * sender full name empty and primary email present gives the email in place of {sender}.
     */
    private StringBuilder buildInvitationText(@NonNull Privilege privilege, @NonNull String template, @NonNull String linkSmartphone
            , @NonNull String linkManual, @Nullable String keyPIN, @NonNull String keyboardType) {
        User user = facade.getUser();
        // The sender is the user's full name, then their primary email if the name is empty. It is
        // the empty string when there is no user.
        String sender_name = user != null ? user.getFullName() : "";
        if (sender_name.isEmpty() && user != null)
            sender_name = user.getPrimaryEmail();

        String receiver_name = privilege.getFullName();
        // When the receiver has no full name, email is tried before phone number. If both are null
        // the name stays empty.
        if (receiver_name.isEmpty()) {
            // fallback user name is the phone number or email
            if (privilege.user_email != null) {
                receiver_name = privilege.user_email;
            } else if (privilege.user_phone_number != null) {
                receiver_name = privilege.user_phone_number;
            }
        }

        // The keyboard type is appended to the PIN, so PIN "1234" with type "*" gives "1234*".
        // Without a PIN the placeholder later becomes empty.
        String invitation_keyboard_pin = "";
        if (!TextUtils.isEmpty(keyPIN))
            invitation_keyboard_pin = keyPIN + keyboardType;

        String solmeria_name = "", solmeria_description = "", solmeria_address = "";
        String group_name = "";

        // Only the receiver and sender are copied back after the null check. The links and PIN are
        // guarded by their own empty checks before use.
        String[] texts = new String[]{receiver_name, sender_name, linkSmartphone, linkManual, invitation_keyboard_pin};
        replaceNullsWithEmpty(texts);
        receiver_name = texts[0];
        sender_name = texts[1];

        // String.replace changes every occurrence, so a placeholder used twice in the template is
        // filled in both places.
        String text = template
                .replace("{receiver}", receiver_name)
                .replace("{sender}", sender_name);

        // Only the placeholders for the privilege's target kind are replaced. Any peripheral
        // placeholders in a group template, or the reverse, stay as literal text.
        if(privilege.isGroupTargetType()) {
            // group management
            PeripheralGroup PG = privilege.peripheralGroup();
            // group name
            if (PG.name != null) group_name = PG.name;
            text = text.replace("{group_name}", group_name);
        } else {
            // single peripheral management
            Peripheral peripheral = privilege.peripheral();
            //name
            if (peripheral.name != null) solmeria_name = peripheral.name;
            //desc
            if (peripheral.desc != null) solmeria_description = peripheral.desc;
            //address
            if (peripheral.address != null) solmeria_address = peripheral.address;
            text = text.replace("{solmeria_name}", solmeria_name)
                    .replace("{solmeria_desc}", solmeria_description)
                    .replace("{solmeria_address}", solmeria_address);
        }

        // An empty smartphone link leaves {invitation_smartphone_link} in the text unchanged.
        if (!TextUtils.isEmpty(linkSmartphone)) {
            text = text.replace("{invitation_smartphone_link}", linkSmartphone);
        }
        // The manual link fills both the SMS manual placeholder and the web placeholder.
        if (!TextUtils.isEmpty(linkManual)) {
            text = text
                    .replace("{invitation_sms_manual_link}", linkManual)
                    .replace("{invitation_web_link}", linkManual);
        }
        // Runs even when there is no PIN, so the keyboard placeholder is removed rather than left
        // in the text.
        if (text.contains("{invitation_keyboard_pin}")) {
            text = text.replace("{invitation_keyboard_pin}", invitation_keyboard_pin);
        }

        return new StringBuilder(text);
    }

    /**
     * Signals that the user has finished entering activation codes. The listener is stored with
     * setManualActivationCodesInsertedListener.
     */
    public interface ManualActivationCodesInsertedListener {
        void callback();
    }

    /**
     * Receives true only when the code backups were uploaded. It receives false when there was
     * nothing to back up or the upload failed.
     */
    public interface PuksAndPinsSetListener {
        void puksAndPinsSet(boolean success);
    }

    public interface PeripheralActivationListener {
        void onPeripheralActivated();
    }

    /**
     * Uploads the backups collected by processPuksAndPins. With nothing collected, no request is
     * made and the listener gets false. On success the coupon, the stored activation code, app
     * link data and all pending codes are cleared. On failure an alert is shown and the pending
     * codes stay set.
     */
    private void backupCodesAndNotify(PuksAndPinsSetListener puksAndPinsSetListener) {
        if (codeBackups == null || codeBackups.size() == 0) {
            if(puksAndPinsSetListener != null)
                puksAndPinsSetListener.puksAndPinsSet(false);
            return;
        }

        // The listener is called after either branch, so callers always get one notification per
        // upload.
        CodeBackup.backupCodesCallback(codeBackups, new ResponseCallback<ResponseObject>() {
            @Override
            public void requestCallback(boolean success, ResponseObject object) {
                if (success) {
                    resetCoupon();
                    clearPendingCodes();
                } else {
                    AlertUtils.sendServerResponseAlert(object, activity.getString(R.string.alert_activation_code_title), activity);
                }
                if (puksAndPinsSetListener != null)
                    puksAndPinsSetListener.puksAndPinsSet(success);
            }
        });
    }

    /**
     * instanceof is false for null, so a missing fragment is skipped here as well.
     */
    private void setDetailFragmentPrivilege(@NonNull Privilege privilege) {
        if (fragment != null && fragment instanceof PrivilegeDetailFragment) {
            ((PrivilegeDetailFragment) fragment).privilege = privilege;
        }
    }

    /**
     * Shared completion path for the create and update calls in activatePrivilege. Here privilege
     * is the server's response object, not the model the caller passed in.
     */
    private void onPrivilegeSaved(boolean success, boolean isUpdate, @NonNull Privilege privilege, PeripheralBaseModel target, boolean sendEmail, boolean sendSms, CustomProgressDialog progressDialog, IGeneralResultListener listener) {
        if (success) {
            currentSavedPrivilege = privilege;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            setDetailFragmentPrivilege(privilege);
            // The listener learns whether an invitation will follow before sendInvitation starts.
            // sendInvitation reports only errors back to it.
            boolean shouldSendAppInvitation = privilege.isAppEnabled();
            if (listener != null) {
                if (isUpdate) listener.onUpdateSuccess(privilege, shouldSendAppInvitation);
                else listener.onSaveSuccess(privilege, shouldSendAppInvitation);
            }
            if (shouldSendAppInvitation) {
                sendInvitation(privilege, target, sendSms, sendEmail, listener);
            }
        } else {
            // On failure the response is passed to the alert, and the progress dialog is left as
            // it is.
            AlertUtils.sendServerResponseAlert(privilege, activity.getString(R.string.alert_invite_user_title), activity);
            LogHelperApp.e(logTag, "cannot set privileges to use as owner");
            if (listener != null)
                listener.onError();
        }
    }

    /**
     * Replaces nulls in place, so the caller reads the fixed values back from the same array.
     */
    private void replaceNullsWithEmpty(String[] params) {
        for (int i = 0; i < params.length; i++) {
            if (null == params[i]) {
                params[i] = "";
            }
        }
    }

    /**
     * Sets the single-peripheral PUK and PIN, the group PIN and both group maps to null. The
     * backup methods check each of these for null.
     */
    private void clearPendingCodes() {
        setPukToWrite(null);
        setPinToWrite(null);
        setPeripheralGroupPuksToWriteMap(null);
        setPeripheralGroupPinsToWriteMap(null);
        setGroupPinToWrite(null);
    }

    /**
     * For each btcode in the PUK map, skips peripherals whose cached record already has a PUK.
     * Otherwise it stores the PUK in PinManager unencrypted, reads it back AES-encrypted, and adds
     * a peripheral PUK backup for the coupon's privilege. Entries are not removed from the map.
     */
    private void backupPeripheralGroupPuks() {
        // group puks
        if(coupon != null && coupon.privilege_id != null) {
            if (getPeripheralGroupPuksToWriteMap() != null && getPeripheralGroupPuksToWriteMap().size() > 0) {
                for (String btcode : getPeripheralGroupPuksToWriteMap().keySet()) {
                    Peripheral peripheral = facade.getPeripheralWithBtcode(btcode);
                    if (peripheral != null && !TextUtils.isEmpty(peripheral.puk))
                        // backup already present
                        continue;
                    String puk = getPeripheralGroupPuksToWriteMap().get(btcode);
                    // A rejected PUK adds no backup for that btcode, and the loop goes on with the
                    // rest.
                    if (pinManager.setPUK(puk, btcode, PinManager.CipherType.CipherTypeNone)) {
                        String aesEncPUK = pinManager.PUKForBtcode(btcode, PinManager.CipherType.CipherTypeAES);
                        codeBackups.add(CodeBackup.createPeripheralPUKCodeBackup(coupon.privilege_id, btcode, aesEncPUK));
                    }
                }
            }
        }
    }

    /**
     * Unlike the PUK loop, every entry is stored with no check for an existing code. Each PIN is
     * keyed by btcode plus the coupon's privilege id.
     */
    private void backupPeripheralGroupPins() {
        // group pins
        if(coupon != null && coupon.privilege_id != null) {
            boolean arePinsAvaiableToWrite = getPeripheralGroupPinsToWriteMap() != null && getPeripheralGroupPinsToWriteMap().size() > 0;
            if (arePinsAvaiableToWrite) {
                for (String btcode : getPeripheralGroupPinsToWriteMap().keySet()) {
                    String pin = getPeripheralGroupPinsToWriteMap().get(btcode);
                    if (pinManager.setPIN(pin, btcode, coupon.privilege_id, PinManager.CipherType.CipherTypeNone)) {
                        String aesEncPIN = pinManager.PINForBtcode(btcode, coupon.privilege_id, PinManager.CipherType.CipherTypeAES);
                        codeBackups.add(CodeBackup.createPeripheralPinCodeBackup(coupon.privilege_id, btcode, aesEncPIN));
                    }
                }
            }
        }
    }

    /**
     * The group tag takes the place of a btcode as the PinManager key, so the group PIN is read
     * back with PINForBtcode.
     */
    private void backupGroupPin() {
        if(coupon != null && coupon.privilege_id != null) {
            if (peripheralGroupTag != null && getGroupPinToWrite() != null) {
                if (pinManager.setPIN(getGroupPinToWrite(), peripheralGroupTag, coupon.privilege_id, PinManager.CipherType.CipherTypeNone)) {
                    String aesEncPIN = pinManager.PINForBtcode(peripheralGroupTag, coupon.privilege_id, PinManager.CipherType.CipherTypeAES);
                    codeBackups.add(CodeBackup.createGroupPinCodeBackup(coupon.privilege_id, peripheralGroupTag, aesEncPIN));
                }
            }
        }
    }

    /**
     * Needs a coupon with a peripheral and a PUK that PinManager.isPukValid accepts. pukToWrite is
     * cleared only after setPUK succeeds, so a rejected PUK stays pending.
     */
    private void backupPeripheralPuk() {
        if(coupon != null && coupon.peripheral != null) {
            String puk = getPukToWrite();
            Peripheral peripheral = coupon.peripheral;
            if (peripheral != null && PinManager.isPukValid(puk)) {
                if (pinManager.setPUK(puk, peripheral.btcode, PinManager.CipherType.CipherTypeNone)) {
                    setPukToWrite(null);
                    String aesPUK = pinManager.PUKForBtcode(peripheral.btcode, PinManager.CipherType.CipherTypeAES);
                    codeBackups.add(CodeBackup.createPeripheralPUKCodeBackup(coupon.privilege_id, peripheral.btcode, aesPUK));
                }

            }
        }
    }

    /**
     * Also needs the coupon's privilege id, because the PIN is keyed by btcode and privilege. An
     * empty PIN is skipped.
     */
    private void backupPeripheralPin() {
        if(coupon != null && coupon.peripheral != null && coupon.privilege_id != null) {
            String pin = getPinToWrite();
            String privilege_id = coupon.privilege_id;
            Peripheral peripheral = coupon.peripheral;
            if (peripheral != null && !TextUtils.isEmpty(pin)) {
                if (pinManager.setPIN(pin, peripheral.btcode, privilege_id, PinManager.CipherType.CipherTypeNone)) {
                    setPinToWrite(null);
                    String aesEnc = pinManager.PINForBtcode(peripheral.btcode, coupon.privilege_id, PinManager.CipherType.CipherTypeAES);
                    codeBackups.add(CodeBackup.createPeripheralPinCodeBackup(coupon.privilege_id, peripheral.btcode, aesEnc));
                }

            }
        }

    }

    /**
     * Activates a peripheral on the server with the stored activation code, which
     * getActivationCode may reload from preferences. Nothing happens unless a code exists.
     */
    public void activatePeripheralWithBtcode(String btcode, PeripheralActivationListener onPeripheralActivation) {
        if (getActivationCode() != null && !getActivationCode().isEmpty()) {
            ProgressDialog dialog = CustomProgressDialog.init(activity, activity.getString(R.string.loading));
            dialog.show();
            facade.activatePeripheralCallback(btcode, getActivationCode(), new ResponseCallback<PeripheralActivationResponse>() {
                @Override
                public void requestCallback(boolean success, PeripheralActivationResponse object) {
                    AlertUtils.dismissDialog(dialog);
                    // On success the peripheral cache is updated, its secret is saved through
                    // SecretManager, then the coupon and activation code are dropped. Unlike
                    // resetCoupon, app link data is left in place.
                    if (success) {
                        Peripheral peripheral = object.getPeripheral();
                        facade.updatePeripheralCache(peripheral, true);

                        SecretManager.getInstance().setSecretForBtcode(PrivilegeActivationController.this.context, peripheral.btcode, peripheral.getSecretCode());

                        coupon = null;
                        removeActivationCode();
                        if (onPeripheralActivation != null)
                            onPeripheralActivation.onPeripheralActivated();
                    } else {
                        // On failure only an alert is shown, and the listener is not called.
                        AlertUtils.sendServerResponseAlert(object, activity.getString(R.string.alert_install_lock_title), activity);
                    }
                }
            });
        } else {
            // The listener is not called on this path either, so the caller gets no result.
            LogHelperApp.w(logTag, "activation code empty or peripheral ready to test, don't do activation, goto step 1");
        }
    }

    /**
     * Creates or updates the privilege and, when it is app enabled, sends the invitation.
     */
    public void activatePrivilege(@NonNull Context context, @NonNull Object fragment, @NonNull Privilege privilege, @NonNull PeripheralBaseModel target, boolean isNew, boolean useCoupon, boolean sendSms, boolean sendEmail, boolean createPinPad, CustomProgressDialog progressDialog, IGeneralResultListener listener) {
        // Both are kept for the asynchronous callbacks: context for SecretManager, fragment for
        // setDetailFragmentPrivilege.
        this.context = context;
        this.fragment = fragment;
        // compose model and call func
        Privilege requestPrivilege = new Privilege();
        // A new request model is filled field by field, so only the fields copied below are sent
        // to the server.
        if (privilege.id != null)
            requestPrivilege.id = privilege.id;
        // With useCoupon, a privilege without a coupon asks the server to generate one, and an
        // existing coupon id is reused. Without useCoupon, a privilege that had a coupon sends
        // coupon_id 0 and one without sends null.
        if (useCoupon) {
            if (privilege.coupon_id == null)
                requestPrivilege.generate_coupon = 1;
            else
                requestPrivilege.coupon_id = privilege.coupon_id;
        } else {
            if (privilege.coupon_id != null)
                requestPrivilege.coupon_id = 0;
            else
                requestPrivilege.coupon_id = null;
        }
        // The target type comes from the runtime class of target. The privilege's own target_value
        // wins over the target id, so a null target_value with target id 42 sends "42".
        requestPrivilege.target_type = (target instanceof PeripheralGroup) ? "group" : "peripheral";
        requestPrivilege.target_field = "id";
        if (privilege.target_value != null)
            requestPrivilege.target_value = privilege.target_value;
        else if (target.id != null)
            requestPrivilege.target_value = String.valueOf(target.id);

        requestPrivilege.group_tag = privilege.group_tag;

        requestPrivilege.time_constraints = privilege.time_constraints;
        requestPrivilege.privilege_option = privilege.privilege_option;
        requestPrivilege.pin_code_id = privilege.pin_code_id;
        requestPrivilege.status = privilege.status;
        // The keypad PIN flag is 1 or 0, and the account password is added only when the flag is
        // 1.
        requestPrivilege.generate_keypad_pin = (createPinPad) ? 1 : 0;
        if(createPinPad) {
            // pass the account password so the keypad pin can be generated
            requestPrivilege.password = facade.getAccountPassword();
        }

        // A new privilege takes its user fields from the logged-in user, with user_id "0". Success
        // here also needs error_code 0. The listener gets onSaveSuccess with false, so no
        // invitation is sent and the progress dialog is not dismissed on this path.
        if (isNew) {
            User user = facade.getUser();
            requestPrivilege.user_id = "0";
            requestPrivilege.user_name = user.name;
            requestPrivilege.user_surname = user.surname;
            requestPrivilege.user_email = (TextUtils.isEmpty(user.getPrimaryEmail())) ? "" : user.getPrimaryEmail();
            requestPrivilege.user_phone_number = user.phone_number;
            Privilege.createPrivilegeCallback(context, requestPrivilege, new ResponseCallback<Privilege>() {
                @Override
                public void requestCallback(boolean success, Privilege object) {
                    if (success && object.error_code == 0) {
                        if (listener != null)
                            listener.onSaveSuccess(object, false);
                    } else {
                        if (listener != null)
                            listener.onError();
                        AlertUtils.sendServerResponseAlert(object, activity.getString(R.string.alert_invite_user_title), activity);
                    }
                }
            });
        } else {
            // restore invite fields
            requestPrivilege.user_name = privilege.user_name;
            requestPrivilege.user_surname = privilege.user_surname;
            requestPrivilege.user_email = privilege.user_email;
            requestPrivilege.user_phone_number = privilege.user_phone_number;
            // keep confirm required setting
            requestPrivilege.confirm_required = privilege.confirm_required;
            requestPrivilege.one_time = privilege.one_time;
            requestPrivilege.purchase_type = privilege.getPurchaseType();

            // An empty id means a create and anything else an update. Both go to onPrivilegeSaved,
            // with the isUpdate flag picking the listener method.
            if (TextUtils.isEmpty(privilege.id)) {
                Privilege.createPrivilegeCallback(context, requestPrivilege, new ResponseCallback<Privilege>() {
                    @Override
                    public void requestCallback(boolean success, Privilege object) {
                        onPrivilegeSaved(success, false, object, target, sendEmail, sendSms, progressDialog, listener);
                    }
                });
            } else {
                Privilege.updatePrivilegeCallback(context, requestPrivilege, new ResponseCallback<Privilege>() {
                    @Override
                    public void requestCallback(boolean success, Privilege object) {
                        onPrivilegeSaved(success, true, object, target, sendEmail, sendSms, progressDialog, listener);
                    }
                });

            }
        }
    }

    /* Getters and setters */

    public String getActivationCode() {
        // Reloads from preferences whenever the in-memory value is empty. It returns "" when
        // nothing is stored, not null.
        if (TextUtils.isEmpty(activationCode))
            activationCode = Prefs.getInstance().getStringFromPrefs("activationCode", "");
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
        // A null code is stored as "", which getActivationCode treats as no code.
        Prefs.getInstance().saveStringToPrefs("activationCode", (activationCode == null) ? "" : activationCode);
    }

    /**
     * Uses the first two characters of the device locale string, so "it_IT" gives "it", when that
     * code is in languages. Otherwise it uses the app language when it fully matches one of the
     * six listed codes, and otherwise "en".
     */
    public String getDefaultLanguage() {
        if (languages != null && activity != null
                && languages.contains(activity.getResources().getConfiguration().locale.toString().substring(0, 2))) {
            return activity.getResources().getConfiguration().locale.toString().substring(0, 2);
        }
        if (SCKApplication.appLanguage.matches("it|fr|en|es|pl|de")) {
            return SCKApplication.appLanguage;
        }
        return "en";
    }

    public String getPukToWrite() {
        return pukToWrite;
    }

    public String getPinToWrite() {
        return pinToWrite;
    }

    public String getGroupPinToWrite() { return  groupPinToWrite;}

    /**
     * Returns null after clearPendingCodes until a new map is set.
     */
    public HashMap<String, String> getPeripheralGroupPuksToWriteMap() {
        return peripheralGroupPuksToWriteMap;
    }

    public HashMap<String, String> getPeripheralGroupPinsToWriteMap() {
        return peripheralGroupPinsToWriteMap;
    }

    public String getPeripheralGroupTag() {
        return peripheralGroupTag;
    }

    public void setPukToWrite(String pukToWrite) {
        this.pukToWrite = pukToWrite;
    }

    public void setPinToWrite(String pinToWrite) {
        this.pinToWrite = pinToWrite;
    }

    public void setGroupPinToWrite(String groupPinToWrite) { this.groupPinToWrite = groupPinToWrite; }

    /**
     * Accepts a raw HashMap, and null is allowed. The backup methods treat a null map as empty.
     */
    public void setPeripheralGroupPuksToWriteMap(HashMap peripheralGroupPuksToWriteMap) {
        this.peripheralGroupPuksToWriteMap = peripheralGroupPuksToWriteMap;
    }

    public void setPeripheralGroupPinsToWriteMap(HashMap peripheralGroupPinsToWriteMap) {
        this.peripheralGroupPinsToWriteMap = peripheralGroupPinsToWriteMap;
    }

    public void setPeripheralGroupTag(String peripheralGroupTag) {
        this.peripheralGroupTag = peripheralGroupTag;
    }

    public ManualActivationCodesInsertedListener getManualActivationCodesInsertedListener() {
        return manualActivationListener;
    }

    public void setManualActivationCodesInsertedListener(ManualActivationCodesInsertedListener manualActivationListener) {
        this.manualActivationListener = manualActivationListener;
    }

    public void setActivity(BaseActivity activity) {
        // Each call also replaces the link manager with a new one.
        this.activity = activity;
        linkManager = new PrivilegeActivationLinkManager();
    }

    /* Coupon Activation */
    public void verifyCoupon(@NonNull final Context context, final String activationCode,
                             final ProgressDialog progressDialog, final ResponseCallback<Coupon> callback) {
        // Fetches the coupon for the code and keeps it in the coupon field before any checks, even
        // when it is rejected later. The progress dialog is dismissed first on every outcome.
        facade.getCouponsCallback(activationCode, new ResponseCallback<Coupon>() {
            @Override
            public void requestCallback(boolean success, final Coupon coupon) {
                AlertUtils.dismissDialog(progressDialog);
                if (success) {
                    PrivilegeActivationController.this.coupon = coupon;
                    // Only peripheral and privilege coupons are accepted. Every other type ends in
                    // the invalid-code alert.
                    if (coupon.isTypePeripheral() || coupon.isTypePrivilege()) {
                        /*
                        Coupon already used
                         */
                        if (coupon.isUsed()) {
                            // For a used coupon whose privilege is already known locally, pending
                            // codes are backed up first and the same alert follows whatever the
                            // result. Integer.valueOf expects a numeric id.
                            if (coupon.privilege != null && Privilege.getPrivilegeWithId(Integer.valueOf(coupon.privilege.id)) != null) {
                                processPuksAndPins(coupon, new PuksAndPinsSetListener() {
                                    @Override
                                    public void puksAndPinsSet(boolean success) {
                                        AlertUtils.sendAlert(
                                                activity.getString(R.string.title_activate_lock)
                                                , activity.getString(R.string.backup_privilege_already_activated)
                                                , activity, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (callback != null) {
                                                            // The callback receives false and the coupon only
                                                            // when the alert is dismissed, so callers wait on
                                                            // the user.
                                                            callback.requestCallback(false, coupon);
                                                        }
                                                        removeActivationCode();
                                                    }
                                                });
                                    }
                                });
                            } else {
                                // A used coupon with no matching local privilege counts as in use
                                // by someone else, and the activation code is removed.
                                AlertUtils.sendAlert(
                                        activity.getString(R.string.alert_activation_code_title)
                                        , activity.getString(R.string.code_already_in_use)
                                        , activity
                                        , new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                removeActivationCode();
                                                if (callback != null) {
                                                    callback.requestCallback(false, coupon);
                                                }
                                            }
                                        }
                                );
                            }
                        } else {
                            /* Coupon valid */
                            newActivationType = coupon.peripheral != null && coupon.peripheral.isPinPukSupported();
                            // blocking error
                            if (coupon.isTypePeripheral() && !BleUtils.isBleSupported()) {
                                // A missing Bluetooth LE blocks only peripheral coupons, since a
                                // privilege coupon with a peripheral still passes.
                                AlertUtils.sendAlert(
                                        activity.getString(R.string.title_activate_lock)
                                        , activity.getString(R.string.blocking_alert_bt_description)
                                        , activity, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (callback != null) {
                                                    callback.requestCallback(false, coupon);
                                                }
                                                removeActivationCode();
                                            }
                                        }
                                );
                            } else {
                                // The code is stored in memory and preferences only on this
                                // accepted path, which manualActivation and the activation calls
                                // depend on.
                                setActivationCode(activationCode);

                                if (callback != null) {
                                    callback.requestCallback(true, coupon);
                                }
                            }
                        }
                    } else {
                        AlertUtils.sendAlert(
                                activity.getString(R.string.alert_activation_code_title)
                                , activity.getString(R.string.alert_activation_code_invalid)
                                , activity, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        removeActivationCode();
                                        if (callback != null) {
                                            callback.requestCallback(false, coupon);
                                        }
                                    }
                                }
                        );
                    }
                } else {
                    // On a failed request only the server alert is shown, and the callback is
                    // never invoked.
                    AlertUtils.sendServerResponseAlert(coupon, activity.getString(R.string.alert_activation_code_title), activity);
                }

            }
        });
    }

    /**
     * Reads the activationCode field directly rather than through getActivationCode, so the code
     * must already be in memory, for example from verifyCoupon. The coupon must also be set.
     */
    public void manualActivation(@NonNull Context context, ResponseCallback<PrivilegeActivation> responseCallback, int requestCode) {
        if (activationCode != null && activationCode.length() != 0) {
            // When newActivationType is true, coupon.peripheral was non-null at verify time, which
            // the btcode argument below relies on. Activation waits for the listener set here.
            if (newActivationType && !coupon.isTypePeripheral()) {
                Privilege privilege = coupon.privilege;
                // activation continues once the codes have been inserted
                setManualActivationCodesInsertedListener(new ManualActivationCodesInsertedListener() {
                    @Override
                    public void callback() {
                        privilegeActivation(context, responseCallback);
                    }
                });
                InputPinOrPukFragment.present((ActionbarActivity) activity, privilege, requestCode, true, true, true, false,
                        coupon.peripheral.btcode, 4);
            } else {
                privilegeActivation(context, responseCallback);
            }
            return;
        }
        // Without a code the caller still gets a result: false with an empty PrivilegeActivation.
        LogHelperApp.e(logTag, "manualActivation ILLEGAL STATE: activationCode");
        if (responseCallback != null) {
            responseCallback.requestCallback(false, new PrivilegeActivation());
        }
    }

    public void privilegeActivation(@NonNull Context context, @Nullable ResponseCallback<PrivilegeActivation> callback) {
        // Same as the three-argument form with no extra request parameters.
        privilegeActivation(context, null, callback);
    }

    public void privilegeActivation(@NonNull Context context, @Nullable HashMap<String, String> params,
                                    @Nullable ResponseCallback<PrivilegeActivation> callback) {
        // Sends the coupon's privilege id and the in-memory activation code with any extra
        // parameters.
        Privilege.activatePrivilegeCallback(context, coupon.privilege_id, activationCode, params, new ResponseCallback<PrivilegeActivation>() {
            @Override
            public void requestCallback(boolean success, PrivilegeActivation activation) {
                if (success) {
                    // Pending codes are processed before the caller hears of success. The caller
                    // gets true even if the backup upload fails or there was nothing to back up.
                    processPuksAndPins(coupon, new PuksAndPinsSetListener() {
                        @Override
                        public void puksAndPinsSet(boolean codesSet) {
                            if (callback != null) {
                                callback.requestCallback(true, activation);
                            }
                        }
                    });
                } else if (callback != null) {
                    callback.requestCallback(false, activation);
                }
            }
        });
    }

    /**
     * Also clears the application controller's link data, unlike the peripheral activation path.
     */
    public void resetCoupon() {
        coupon = null;
        removeActivationCode();
        SCKApplicationController.getInstance().linkData = null;
    }

    public void removeActivationCode() {
        // Sets "" rather than null and deletes the preference, so getActivationCode returns ""
        // afterwards.
        activationCode = "";
        Prefs.getInstance().removeFromPrefs(new String[]{"activationCode"});
    }

    public void processPuksAndPins(Coupon coupon) {
        // Runs without a listener, so the outcome is seen only through alerts.
        processPuksAndPins(coupon, null);
    }

    public void processPuksAndPins(Coupon coupon, PuksAndPinsSetListener puksAndPinsSetListener) {
        // Sets the coupon the backup steps read from, then starts a new backup list.
        this.coupon = coupon;
        // collects the code backups to send to the server
        codeBackups = new ArrayList<>();

        // Each step adds to the same list: single PUK, single PIN, group PUKs, group PINs, then
        // group PIN. All of them go up in one upload.
        backupPeripheralPuk();
        backupPeripheralPin();
        backupPeripheralGroupPuks();
        backupPeripheralGroupPins();
        backupGroupPin();

        backupCodesAndNotify(puksAndPinsSetListener);
    }

    public void savePinOrPuk(String code, boolean isPuk) {
        // Null or empty codes are ignored, so a pending code is never wiped through this method.
        if (isPuk && code != null && !code.isEmpty()) {
            setPukToWrite(code);
        } else if (!isPuk && code != null && !code.isEmpty()) {
            setPinToWrite(code);
        }
    }

    /* Invitation */
    public void sendInvitation(@NonNull Privilege privilege, PeripheralBaseModel target, boolean sendSms, boolean sendEmail, IGeneralResultListener listener) {
        // Gets short links for the privilege first. On error the listener's onError runs only
        // after the alert is dismissed. On success the SMS and email are sent with the app section
        // on, and the listener is not called.
        linkManager.generateTinyPrivilegeActivationLink(privilege, new PrivilegeActivationCallback() {

            @Override
            public void gotError() {
                LogHelperApp.e(logTag, "cannot get tiny url");
                AlertUtils.sendAlert(activity.getString(R.string.alert_invite_user_title), activity.getString(R.string.alert_tiny_url_error), activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onError();
                    }
                });
            }

            @Override
            public void gotUrl(String smartphoneUrl, String manualUrl) {
                if (sendSms) {
                    sendInvitationSms(privilege, target, true, smartphoneUrl, manualUrl);
                }
                if (sendEmail) {
                    sendInvitationEmail(privilege, target, true, smartphoneUrl, manualUrl);
                }
            }
        });
    }

    /**
     * Fetches the SMS template and opens an SMS app with the filled text. The keyboard section is
     * shown only when the privilege has a clear PIN. It goes in the hidden section when a future
     * check-in date exists in the target's time zone, otherwise in the visible one.
     */
    public void sendInvitationSms(@NonNull Privilege privilege, @NonNull PeripheralBaseModel target, boolean sendApp, String tinySmart, String tinyManual) {
        boolean isAssignToGroup = target instanceof PeripheralGroup;

        String clearPin = privilege.getClearPinCode();

        boolean showKeyboard = !TextUtils.isEmpty(clearPin);

        TimeZone timeZone = target.getTimeZone();
        boolean isLimitedTime = (privilege.nextFutureCheckinDate(ServerDateManager.getInstance().getServerDateNow(), timeZone) != null);

        // Example: PIN "1234" with a future check-in gives hidden 1 and visible 0. With no PIN
        // both are 0.
        boolean show_keyboard_hidden = showKeyboard && isLimitedTime;
        boolean show_keyboard_visible = showKeyboard && !isLimitedTime;

        HashMap<String, String> params = new HashMap<>();
        // Group targets use the group template name, and the language is whatever
        // invitationLanguage holds at call time.
        params.put("name", (isAssignToGroup) ? "invitation_group_sms" : "invitation_sms");
        params.put("language", invitationLanguage);
        params.put("section_app", (sendApp) ? "1" : "0");
        params.put("section_keyboard", (show_keyboard_visible) ? "1" : "0");
        params.put("section_keyboard_hidden", (show_keyboard_hidden) ? "1" : "0");

        final String keyboardType;
        // The two handle peripheral types get "*" as the keyboard type. Other peripheral types and
        // all groups get "A".
        if (!isAssignToGroup) {
            Peripheral peripheral = (Peripheral)target;
            String pType = peripheral.peripheral_type.code;
            keyboardType = (Peripheral.getHandleType().equals(pType) || Peripheral.getHandleKeybType().equals(pType)) ? "*" : "A";
        } else {
            keyboardType = "A";
        }

        // A failed template request does nothing further: no alert and no callback.
        facade.stringCallback("/templates", Request.Method.GET, params, new ResponseCallback<String>() {
            @Override
            public void requestCallback(boolean success, String object) {
                if (success) {
                    LogHelperApp.d(logTag, "Sms Body received");
                    String smsBody = buildInvitationText(privilege, object, tinySmart, tinyManual, clearPin, keyboardType).toString();
                    // launch an intent chooser
                    SCKApplication.skipBackgroundMode = true;
                    // send sms, passing the text body and pre-filled exclusive number
                    String receiverNumber = privilege.user_phone_number;
                    // The receiver's number goes into the sms: URI, and the body goes in as the
                    // sms_body extra.
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + receiverNumber));
                    sendIntent.putExtra("sms_body", smsBody);
                    sendIntent.putExtra("exit_on_sent", true);
                    Intent chooser = Intent.createChooser(sendIntent, activity.getString(R.string.TUTORIAL_LANDING_CHOOSE_OPTIONS));
                    // Verify the intent will resolve to at least one activity
                    if (sendIntent.resolveActivity(activity.getPackageManager()) != null) {
                        // The SmsSent ordinal is the request code, so the result comes back to the
                        // activity. If no app can handle the intent, nothing is launched.
                        activity.startActivityForResult(chooser, RequestCode.SmsSent.ordinal());
                    }
                }
            }
        });
    }

    public void sendInvitationEmail(@NonNull Privilege privilege, @NonNull PeripheralBaseModel target, boolean sendApp, String tinySmart, String tinyManual) {
        // Works like sendInvitationSms but with the email template names, and hands the filled
        // text to CommonUtilities.sendEmail for the receiver's email.
        boolean isAssignToGroup = target instanceof PeripheralGroup;

        String clearPin = privilege.getClearPinCode();

        boolean showKeyboard = !TextUtils.isEmpty(clearPin);

        TimeZone timeZone = target.getTimeZone();
        boolean isLimitedTime = (privilege.nextFutureCheckinDate(ServerDateManager.getInstance().getServerDateNow(), timeZone) != null);

        boolean show_keyboard_hidden = showKeyboard && isLimitedTime;
        boolean show_keyboard_visible = showKeyboard && !isLimitedTime;

        HashMap<String, String> params = new HashMap<>();
        params.put("name", (isAssignToGroup) ? "invitation_group_email" : "invitation_email");
        params.put("language", invitationLanguage);
        params.put("section_app", (sendApp) ? "1" : "0");
        params.put("section_keyboard", (show_keyboard_visible) ? "1" : "0");
        params.put("section_keyboard_hidden", (show_keyboard_hidden) ? "1" : "0");

        final String keyboardType;
        if (!isAssignToGroup) {
            Peripheral peripheral = (Peripheral)target;
            String pType = peripheral.peripheral_type.code;
            // The same keyboard type rule as for SMS: "*" for the two handle types, otherwise "A".
            keyboardType = (Peripheral.getHandleType().equals(pType) || Peripheral.getHandleKeybType().equals(pType)) ? "*" : "A";
        } else {
            keyboardType = "A";
        }
        facade.stringCallback("/templates", Request.Method.GET, params, new ResponseCallback<String>() {
            @Override
            public void requestCallback(boolean success, String object) {
                if (success) {
                    LogHelperApp.d(logTag, "Email body received");
                    // The EmailPrivilegeSent ordinal is the request code for the result, and a
                    // failed template request sends nothing.
                    CommonUtilities.sendEmail(activity, privilege.user_email, activity.getString(R.string.EMAIL_SUBJECT), buildInvitationText(privilege, object, tinySmart, tinyManual, clearPin, keyboardType).toString(), RequestCode.EmailPrivilegeSent.ordinal());
                }
            }
        });
    }
}
