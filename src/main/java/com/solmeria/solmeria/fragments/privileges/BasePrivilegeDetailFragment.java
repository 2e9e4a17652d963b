/*
 * Creates or updates a user's privilege on a peripheral or peripheral group, reports the result,
 * optionally pairs a badge, then navigates away. handlePrivilege is the entry point: new
 * privileges go through save and privilegeActivationController, which answers through
 * resultListener; existing ones go through update, which either sends invitations (server update,
 * invite expiry request, short link, SMS and/or email) or does a plain update. After success,
 * onPrivilegeUpdated refreshes the peripheral or group and shows the result alert, whose OK button
 * leads to badge setup or finishNavigation. Subclasses set the public flags from their UI and fill
 * in the empty hooks; the privilege, progressDialog and flags are shared by the whole asynchronous
 * chain.
 */
package com.solmeria.solmeria.fragments.privileges;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.vision.barcode.Barcode;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.InstallerActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.IGeneralResultListener;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PrivilegeStatus;
import com.solmeria.solmeria.facade.models.Badge;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralBaseModel;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.TimeConstraints;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.CalendarFragment;
import com.solmeria.solmeria.fragments.QrCodeScannerFragment;
import com.solmeria.solmeria.managers.InstallationManager;
import com.solmeria.solmeria.managers.SCKBadgeManager;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PrivilegeActivationCallback;
import com.solmeria.solmeria.utilities.PrivilegeActivationLinkManager;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.sclaksdk.enums.QrCodeScanMode;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BasePrivilegeDetailFragment extends ActionbarFragment {

    private static final String logTag = "BasePrivilegeDetailFragment";

    /**
     * Static, so it is shared by every instance and outlives this fragment; finishNavigation reads
     * it to register the installer and admin, and clears it before opening the first menu item.
     */
    public static boolean presentedFromSetAdmin = false;

    //privilege object
    public Privilege privilege;
    public GroupTags inviteGroupTag = GroupTags.Administrator;

    // calendar flags
    public boolean calendarChecked;

    //invite flags
    public boolean newInvite, invitesChecked;
    /**
     * When set, save shows the create-privilege progress text, and after the refresh a create-key
     * alert that opens the first menu item replaces the usual save alert.
     */
    public boolean autoInvite = false;
    /**
     * Read only by save, to pick the create-privilege progress text over the send-invitation text.
     */
    public boolean noInviteSave;
    public boolean isPrivilegeAdmin;
    public boolean isPrivilegeOwner;
    public boolean isPrivilegeInstaller;
    public boolean isPrivilegeGuest;
    /**
     * Reader checkbox; it matters only together with badgeEnabled, in update and
     * finishOrSetupBadge.
     */
    public boolean solmeriaReaderChecked;
    public boolean inviteSmsChecked;
    public boolean inviteEmailChecked;
    /**
     * Keypad checkbox; on its own it makes save and update ask for a PIN.
     */
    public boolean keypadChecked;
    /**
     * Decides whether an app invitation with a coupon is generated, or the privilege is made
     * active straight away.
     */
    public boolean enableAppChecked;
    public boolean nfcEnableWriteBadge;
    boolean hasPinCode;
    boolean pinCodeEnabled;
    boolean badgeEnabled;
    boolean hasKeypadPin;
    /**
     * Chooses whether onPrivilegeUpdated reloads peripheralGroup or uiPeripheral; when true,
     * peripheralGroup must not be null.
     */
    public boolean isLockGroupInvite;
    /**
     * Cleared after a successful plain update, before reloadActionButton runs.
     */
    public boolean permissionChanged;
    /**
     * When not null it takes the place of uiPeripheral as the target of the invitation and of
     * save.
     */
    public PeripheralGroup peripheralGroup;
    /**
     * Source of time constraints for setCalendarModelBackToPrivilegeModel; while it is null the
     * privilege's constraints are left untouched.
     */
    CalendarFragment calendarFragment;

    private boolean isSaving;
    /**
     * Set by update and read by showSaveAlert to pick the permissions wording over the invite
     * wording.
     */
    private boolean isUpdating;

    /**
     * Copied into the privilege at the start of both save and update.
     */
    String userName, userSurname;

    /**
     * Created by save or update and dismissed by whichever callback ends the asynchronous chain.
     */
    CustomProgressDialog progressDialog;
    /**
     * Created in onCreate; sendInvitations depends on it to build the short activation link.
     */
    PrivilegeActivationLinkManager activationLinkManager;
    /**
     * Kept so that createBadge can close the two-button dialog once the badge record exists.
     */
    private SolmeriaDialog badgeDialog;

    CheckBox badgeCheckBox;

    public int fragmentsToPop = 0;

    /**
     * Empty hook; finishNavigation calls it when the fragment is not in the installer flow.
     */
    protected void back() {

    }

    /**
     * Empty hook, called after a successful plain update.
     */
    @Override
    public void reloadData() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before sendInvitations, which uses this manager without a null check.
        activationLinkManager = new PrivilegeActivationLinkManager();
    }

    /**
     * Save and update results arrive here from privilegeActivationController. The peripheral
     * refresh and final alert run here only when no app invitation will be sent, that is when the
     * privilege is not app-enabled.
     */
    private IGeneralResultListener resultListener = new IGeneralResultListener() {
        // On failure this listener only closes the progress dialog and shows no alert of its own.
        @Override
        public void onError() {
            AlertUtils.dismissDialog(progressDialog);
        }

        // The server copy replaces the field before afterSave, so the hook and the alert logic see
        // the saved privilege.
        @Override
        public void onSaveSuccess(@NonNull Privilege newPrivilege, boolean willSendAppInvitation) {
            privilege = newPrivilege;
            afterSave();
            if (!willSendAppInvitation) {
                onPrivilegeUpdated(true);
            }
        }

        // Same order as onSaveSuccess: store the returned privilege, run the hook, then refresh
        // unless an app invitation follows.
        @Override
        public void onUpdateSuccess(@NonNull Privilege privilege, boolean willSendAppInvitation) {
            BasePrivilegeDetailFragment.this.privilege = privilege;
            afterUpdate();
            if (!willSendAppInvitation) {
                onPrivilegeUpdated(true);
            }
        }

    };

    /**
     * Prepares the PIN, badge, coupon and status fields from the checkboxes, then picks between
     * the invitation path and a plain update.
     */
    protected void update() {

        LogHelperApp.i(logTag, "update");

        // The steps below need getString and the activity, which an unattached fragment cannot
        // provide.
        if (!isAdded()) {
            LogHelperApp.e(logTag, "fragment not attached anymore, cannot do handlePinAndUpdatePrivilege");
            return;
        }

        isUpdating = true;
        // App-enabled privileges get the updating text; all others get the send-invitation text.
        progressDialog = CustomProgressDialog.init(activity, getString(privilege.isAppEnabled() ? R.string.dialog_updating_message : R.string.dialog_send_invitation));
        progressDialog.show();

        privilege.user_name = userName;
        privilege.user_surname = userSurname;

        // Equals 1 when the privilege is pending, or when the app is being switched on now; for
        // example an active privilege with app disabled and enableAppChecked true gives 1, while
        // the same privilege with the box unchecked gives 0.
        int createNewInvite = (privilege.isPending() || (enableAppChecked && !privilege.isAppEnabled())) ? 1 : 0;

        // Each PIN option counts only while the keypad box is checked, and the checked box asks
        // for a PIN.
        boolean withPinEnabledButton = pinCodeEnabled && keypadChecked;
        boolean withPinCodeEnabled = keypadChecked;
        boolean withBadgeEnabled = badgeEnabled && solmeriaReaderChecked;
        // Since withPinEnabledButton already requires keypadChecked, withPinCode is true exactly
        // when keypadChecked is.
        boolean withPinCode = withPinCodeEnabled || withPinEnabledButton;

        // Time constraints must be on the privilege before it is sent by either path.
        setCalendarModelBackToPrivilegeModel();

        // An existing PIN is dropped when the keypad box is unchecked: the object is cleared and
        // its id is set to "0" rather than null.
        if (privilege.pin_code_id != null && !withPinEnabledButton && !withPinCodeEnabled) {
            privilege.pin_code = null;
            privilege.pin_code_id = "0";
        }

        // Same rule for the badge: without the reader box and the badge feature, an existing badge
        // is cleared and its id set to "0".
        if (privilege.badge_id != null && !withBadgeEnabled) {
            privilege.badge = null;
            privilege.badge_id = "0";
        }

        // When a PIN is wanted but none exists, the server is asked to generate one, and the
        // account password is sent along.
        if (withPinCode && privilege.pin_code_id == null) {
            privilege.generate_keypad_pin = 1;
            privilege.password = sckFacade.getAccountPassword();
        }

        // A new invite generates a coupon only while the app is not yet enabled; an active
        // privilege that has no user yet is put back to pending.
        if (createNewInvite == 1) {
            if (!privilege.isAppEnabled()) {
                privilege.generate_coupon = 1;
            }

            if (privilege.user_id == null && privilege.isActive()) {
                privilege.status = PrivilegeStatus.PrivilegeStatusPending.value;
            }
        }

        if (createNewInvite == 1) {
            sendInvitations();
        } else {
            updatePrivilege();
        }
    }

    /**
     * A null callback makes updatePrivilegeWithCallback handle the dialog and the alerts itself.
     */
    private void updatePrivilege() {
        updatePrivilegeWithCallback(null);
    }

    /**
     * The server's response replaces the privilege field whether or not isOk is true. A non-null
     * finalCallback then takes over the dialog and the alerts; otherwise they are handled here.
     */
    private void updatePrivilegeWithCallback(final ResponseCallback<ResponseObject> finalCallback) {
        LogHelperApp.i(logTag, "updatePrivilegeCallback");
        Privilege.updatePrivilegeCallback(activity, privilege, new ResponseCallback<Privilege>() {
            @Override
            public void requestCallback(boolean isOk, Privilege privilege) {
                BasePrivilegeDetailFragment.this.privilege = privilege;
                if (finalCallback != null) {
                    finalCallback.requestCallback(isOk, privilege);
                } else {
                    AlertUtils.dismissDialog(progressDialog);
                    // showSaveAlert gets true here, but because isUpdating is set it still shows
                    // the permissions wording.
                    if (isOk) {
                        reloadData();
                        permissionChanged = false;
                        reloadActionButton();
                        showSaveAlert(true);
                    } else {
                        AlertUtils.sendServerResponseAlert(privilege, getString(R.string.alert_permissions_title), activity);
                    }
                }
            }
        });
    }

    /**
     * Creates a new privilege: sets the coupon or status, then hands the rest to
     * privilegeActivationController, which reports back through resultListener.
     */
    protected void save() {
        LogHelperApp.i(logTag, "save");
        isSaving = true;
        // Uses getActivity() here, while update uses the activity field.
        progressDialog = CustomProgressDialog.init(getActivity(), getString((autoInvite || noInviteSave) ? R.string.dialog_create_privilege : R.string.dialog_send_invitation));
        progressDialog.show();
        privilege.user_name = userName;
        privilege.user_surname = userSurname;

        boolean prepareForCheckin = pinCodeEnabled && keypadChecked;
        // As in update, withPinCode ends up equal to keypadChecked.
        boolean withPinCode = keypadChecked || prepareForCheckin;

        // With the app enabled a coupon is generated for the invitation; without it the privilege
        // is created already active.
        if (enableAppChecked) {
            privilege.generate_coupon = 1;
        } else {
            privilege.status = PrivilegeStatus.PrivilegeStatusActive.getValue();
        }

        // A peripheral group, when set, wins over the single peripheral.
        PeripheralBaseModel peripheral = peripheralGroup != null ? peripheralGroup : uiPeripheral;

        setCalendarModelBackToPrivilegeModel();

        privilegeActivationController.activatePrivilege(activity, this, privilege, peripheral, autoInvite, enableAppChecked, inviteSmsChecked, inviteEmailChecked, withPinCode, progressDialog, resultListener);


    }

    /**
     * With the calendar box unchecked, an empty TimeConstraints replaces any constraints the
     * privilege had; with no calendar fragment nothing changes.
     */
    protected void setCalendarModelBackToPrivilegeModel() {
        if (calendarFragment != null) {
            privilege.time_constraints = calendarChecked ? calendarFragment.getTimeConstraints() : new TimeConstraints();
        }
    }


    /**
     * Hook run after the saved privilege is stored and before onPrivilegeUpdated.
     */
    public void afterSave() {
    }

    /**
     * Hook run after the updated privilege is stored and before onPrivilegeUpdated.
     */
    public void afterUpdate() {
    }

    protected void reloadActionButton() {

    }

    /**
     * Runs when the save alert is dismissed. Badge setup is offered only when a badge is wanted
     * and badge_id is null; an id of "0" is not null, so it also goes straight to
     * finishNavigation.
     */
    private void finishOrSetupBadge() {
        boolean withBadgeEnabled = badgeEnabled && solmeriaReaderChecked;

        if (withBadgeEnabled && privilege.badge_id == null) {
            setupBadge();
        } else {
            finishNavigation();
        }
    }

    /**
     * "Continue" opens the QR scanner to pair a physical badge; "set later" registers a badge
     * record through createBadge and then finishes.
     */
    protected void setupBadge() {

        badgeDialog = AlertUtils.sendTwoButtonsAlert(getString(R.string.solmeria_reader), getString(R.string.pair_badge_now_or_later),
                getString(R.string.continue_btn),
                getString(R.string.installer_steps_set_later),
                activity, new AlertUtils.OnYesClickListener() {
                    @Override
                    public void onClick(boolean isPositive) {
                        if (isPositive) {
                            showQrCodeScan(QrCodeScanMode.BADGE);
                        } else {
                            createBadge();
                        }
                    }
                });
    }

    /**
     * The privilege is passed to the scanner so the scan can be linked to it; the result comes
     * back through onBarcodeDetected.
     */
    @Override
    protected void showQrCodeScan(@NonNull QrCodeScanMode mode) {
        qrCodeScannerFragment = QrCodeScannerFragment.newInstance(mode, privilege);
        replaceFragment(qrCodeScannerFragment);
    }

    /**
     * Registers a badge for this privilege with written set to 0 and no QR code. On success it
     * closes the badge dialog and finishes; on failure it shows the server response alert with no
     * activity, and navigation stops there.
     */
    private void createBadge() {
        Badge badge = new Badge();
        badge.privilege_id = privilege.id;
        badge.written = 0;

        Badge.createBadgeCallback(badge, new ResponseCallback<Badge>() {
            @Override
            public void requestCallback(boolean isOk, Badge result) {
                if (isOk) {
                    // The callback can arrive after the fragment was detached, when dismissing
                    // dialogs and navigating must not happen.
                    if (!isAdded()) {
                        return;
                    }

                    if (badgeDialog != null && badgeDialog.isShowing()) {
                        badgeDialog.dismiss();
                    }

                    finishNavigation();

                } else {
                    AlertUtils.sendServerResponseAlert(result, getString(R.string.solmeria_reader), null);
                }
            }
        });
    }

    /**
     * Guests without the app get no coupon and are made active at once; new privileges are then
     * saved, and existing ones are updated.
     */
    public void handlePrivilege() {

        LogHelperApp.i(logTag, "handlePrivilege");

        if (isPrivilegeGuest && !enableAppChecked) {
            privilege.coupon_id = 0;
            privilege.status = PrivilegeStatus.PrivilegeStatusActive.getValue();
        }

        if (privilege.isNewPrivilege()) {
            save();
        } else {
            update();
        }
    }

    /**
     * Chains four steps: update the privilege, request the invite expiry time, build the short
     * activation link, then send SMS and/or email through the controller. Each failure closes the
     * dialog and shows an alert, and the chain stops there.
     */
    private void sendInvitations() {
        updatePrivilegeWithCallback(new ResponseCallback<ResponseObject>() {
            @Override
            public void requestCallback(boolean isOk, final ResponseObject privilegeRes) {
                if (isOk) {
                    sckFacade.requestInviteExpireTimeCallback(privilege.id, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean isOk, ResponseObject res) {

                            if (isOk) {

                                activationLinkManager.generateTinyPrivilegeActivationLink(privilege, new PrivilegeActivationCallback() {

                                    @Override
                                    public void gotUrl(String url, String suffixUrl) {

                                        // The dialog is closed before sending; if neither SMS nor
                                        // email is checked, nothing more happens here.
                                        AlertUtils.dismissDialog(progressDialog);
                                        PeripheralBaseModel peripheralBase = (peripheralGroup != null ? peripheralGroup : uiPeripheral);

                                        if (inviteSmsChecked) {
                                            privilegeActivationController.sendInvitationSms(privilege, peripheralBase, true, url, suffixUrl);
                                        }

                                        if (inviteEmailChecked) {
                                            privilegeActivationController.sendInvitationEmail(privilege, peripheralBase, true, url, suffixUrl);
                                        }
                                    }

                                    @Override
                                    public void gotError() {
                                        AlertUtils.dismissDialog(progressDialog);
                                        AlertUtils.sendAlert(getString(R.string.title_user_permissions), getString(R.string.alert_tiny_url_error), activity, null);
                                    }
                                });

                            } else {
                                AlertUtils.dismissDialog(progressDialog);
                                AlertUtils.sendServerResponseAlert(res, activity.getString(R.string.alert_invite_user_title), activity);
                            }
                        }
                    });

                } else {
                    AlertUtils.dismissDialog(progressDialog);
                    AlertUtils.sendServerResponseAlert(privilegeRes, activity.getString(R.string.alert_invite_user_title), activity);

                }
            }
        });

    }

    /**
     * Turns a scanned QR code into a badge for this privilege and hands it to the badge manager;
     * an empty or null display value is ignored.
     */
    public void onBarcodeDetected(@NonNull Barcode barcode) {

        String qrCode = barcode.displayValue;

        if (TextUtils.isEmpty(qrCode)) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: null qrcode");
            return;
        }

        MainActivity mainActivity = getMainActivity();

        if (mainActivity == null) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: null context");
            return;
        }

        Badge badge = new Badge();
        badge.qr_code = qrCode;
        badge.privilege_id = privilege.id;

        mainActivity.badgeManager.setupBadge(mainActivity, badge, false, new SCKBadgeManager.WriteBadgeCallback() {
            @Override
            public void onAdapterDisabled() {
            }

            @Override
            public void callback(boolean statutStartSuccessfully, final Badge resultBadge, boolean writeSuccess) {
                // Only a successful write is handled; any other outcome leaves the privilege and
                // the screen unchanged.
                if (writeSuccess) {
                    privilege.badge_id = resultBadge.id;
                    privilege.badge = resultBadge;
                    // The cache is updated before the attachment check, so the new badge is kept
                    // even if the fragment has gone.
                    sckFacade.updatePrivilegeCache(privilege, true);

                    if (!isAdded()) {
                        return;
                    }
                    AlertUtils.sendAlert(getString(R.string.solmeria_reader), String.format(Locale.getDefault(), getString(R.string.badge_paired_success), resultBadge.serial_code), activity, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finishNavigation();
                        }
                    });
                }
            }
        });
    }

    /**
     * Reloads the group or the single peripheral so later screens show the new privilege state. A
     * failed reload keeps the old object. The alert is shown 300 ms later, after a second
     * attachment check, since the fragment may detach during the delay.
     */
    protected void onPrivilegeUpdated(final boolean isSaving) {
        if (!isAdded()) {
            return;
        }

        LogHelperApp.i(logTag, "onPrivilegeUpdated");

        if (isLockGroupInvite) {
            // Requires peripheralGroup to be set when isLockGroupInvite is true.
            PeripheralGroup.getPeripheralGroupCallback(String.valueOf(peripheralGroup.id), new ResponseCallback<PeripheralGroup>() {
                @Override
                public void requestCallback(boolean isOk, PeripheralGroup res) {

                    AlertUtils.dismissDialog(progressDialog);

                    if (isOk) {
                        peripheralGroup = res;
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }
                            showSaveAlert(isSaving);
                        }
                    }, 300);

                }
            });
        } else {
            sckFacade.getPeripheralCallback(uiPeripheral.btcode, new ResponseCallback<Peripheral>() {
                @Override
                public void requestCallback(boolean isOk, Peripheral res) {
                    AlertUtils.dismissDialog(progressDialog);
                    if (isOk) {
                        uiPeripheral = res;
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (!isAdded()) {
                                return;
                            }

                            // An automatic invite skips the save alert, so there is no badge setup
                            // or finishNavigation here; the menu is refreshed and its first item
                            // opened.
                            if (autoInvite) {
                                AlertUtils.sendAlert(getString(R.string.alert_create_key_title), getString(R.string.alert_create_key_message), activity, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        MainActivity activity = getMainActivity();

                                        if (activity == null) {
                                            return;
                                        }

                                        activity.updateMenu();
                                        activity.openMenuItemAtIndex(0);
                                    }
                                });
                            } else {
                                showSaveAlert(isSaving);
                            }
                        }
                    }, 300);
                }
            });
        }
    }

    /**
     * For example, when not updating, an active privilege gets the create-key message, a pending
     * one with isSaving true gets invite success, and with isSaving false gets check-invite
     * success; updates always get permissions success.
     */
    private void showSaveAlert(boolean isSaving) {

        String title = getString(isUpdating ? R.string.alert_permissions_title : R.string.alert_invite_user_title);
        String message = getString(isUpdating ? R.string.alert_permissions_success : (privilege.isActive() ? R.string.alert_create_key_message : (isSaving ? R.string.alert_invite_user_success : R.string.alert_check_invite_success)));

        // If a future check-in exists for server time in the device's time zone, the PIN stays
        // hidden behind a description; otherwise it is shown in the alert.
        if (privilege.pin_code_id != null) {

            TimeZone deviceTimeZone = uiPeripheral.getTimeZone();
            Date dateNow = ServerDateManager.getInstance().getServerDateNow();
            boolean isCheckInEnabled = privilege.nextFutureCheckinDate(dateNow, deviceTimeZone) != null;

            if (isCheckInEnabled) {
                message += "\n\n" + getString(R.string.keypad_pin_hidden_checkin_description);
            } else {
                String pinCode = privilege.getKeypadPinCode(true);
                message += "\n\n" + getString(R.string.pin_code_is) + " " + pinCode;
            }
        }

        // Adds a sync warning while the keypad PIN is present but not yet updated.
        if (privilege.keypad_pin_code != null && !privilege.keypad_pin_code.isUpdated()) {
            message += "\n\n" + getString(R.string.pin_sync_warning_message);
        }

        AlertUtils.sendAlert(
                title,
                message,
                activity,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finishOrSetupBadge();
                    }
                });
    }

    /**
     * The installer flow and the set-admin flow first register the current user as installer and
     * the privilege's user as admin. The installer activity then returns RESULT_OK with
     * "installDone" and finishes; otherwise set-admin opens the first menu item, and back() runs
     * when there is no MainActivity or no set-admin flow.
     */
    public void finishNavigation() {

        if (activity instanceof InstallerActivity || presentedFromSetAdmin) {
            User user = sckFacade.getUser();
            InstallationManager.getInstance().setInstaller(user.id, user.getPrimaryEmail()).setAdmin(privilege.user_id, privilege.user_email, privilege.user_phone_number).post(activity);
        }

        if (activity instanceof InstallerActivity) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("installDone", true);
            activity.setResult(Activity.RESULT_OK, resultIntent);
            activity.finish();
        } else {
            if (presentedFromSetAdmin) {
                // Cleared before navigating so that later instances do not repeat the set-admin
                // steps.
                presentedFromSetAdmin = false;
                MainActivity activity = getMainActivity();

                if (activity != null) {
                    activity.openMenuItemAtIndex(0);
                    return;
                }
            }
            back();
        }

    }
}
