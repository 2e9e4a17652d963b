/*
 * Turns the result Intents of option panels into screen changes for the activity this manager was
 * built with. Each constructor stores one activity and picks up the shared application controller
 * and facade singletons. Handlers read the integer "result" extra, which defaults to 0, plus
 * btcode or group id extras, and look up peripherals, groups or the user through the facade. They
 * then either replace the current fragment, or start a server call behind a progress dialog whose
 * callback dismisses the dialog and then updates the cache or shows an alert. The two private
 * helpers hold the logic shared by the main and accessories entry points.
 */
package com.solmeria.solmeria.managers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Request;
import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.AccessoriesActivity;
import com.solmeria.solmeria.activities.ActionbarActivity;
import com.solmeria.solmeria.activities.InstallerActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.CreateUserController;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.enums.PrivilegeStatus;
import com.solmeria.solmeria.enums.ViewMode;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Accessories;
import com.solmeria.solmeria.facade.models.Accessory;
import com.solmeria.solmeria.facade.models.Email;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.ContactsFragment;
import com.solmeria.solmeria.fragments.EditEmailFragment;
import com.solmeria.solmeria.fragments.LockDetailFragment;
import com.solmeria.solmeria.fragments.SentPrivilegesFragment;
import com.solmeria.solmeria.fragments.VerifyEmailFragment;
import com.solmeria.solmeria.fragments.accessories.AccessoryPairingFragment;
import com.solmeria.solmeria.fragments.accessories.ActiveUsersFragment;
import com.solmeria.solmeria.fragments.accessories.fob.FobUserFragment;
import com.solmeria.solmeria.fragments.lockgroups.LockGroupDetailFragment;
import com.solmeria.solmeria.fragments.privileges.CreateNewUserFragment;
import com.solmeria.solmeria.fragments.privileges.PrivilegeDetailFragment;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.viewmodels.Contact;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class OverpanelManager {

    private static final String TAG = OverpanelManager.class.getName();
    private SCKFacade facade;
    private SCKApplicationController applicationController;
    /**
     * Exactly one of these three activity fields is set, by whichever constructor ran, and the
     * other two stay null. So callers must only use the public handlers whose names match the
     * activity the manager was built with.
     */
    private AccessoriesActivity accessoriesActivity;
    private MainActivity mainActivity;
    private InstallerActivity installerActivity;

    /**
     * Each constructor sets up the same facade and controller singletons; they differ only in
     * which activity field they fill.
     */
    public OverpanelManager(AccessoriesActivity activity){
        applicationController = SCKApplicationController.getInstance();
        facade = SCKFacade.getInstance();
        this.accessoriesActivity = activity;
    }

    public OverpanelManager(MainActivity activity) {
        applicationController = SCKApplicationController.getInstance();
        facade = SCKFacade.getInstance();
        this.mainActivity = activity;
    }

    public OverpanelManager(InstallerActivity activity) {
        applicationController = SCKApplicationController.getInstance();
        facade = SCKFacade.getInstance();
        this.installerActivity = activity;
    }

    //handle LockUserFragment response
    private void handleLockUserResult(ActionbarActivity current, Intent data) {

        // A missing "result" extra reads as 0, so it takes the first branch and opens contacts.
        Integer overPanelResult = data.getIntExtra("result", 0);
        String btCode = data.getStringExtra("EXTRA_BTCODE");
        Integer peripheralGroupId = data.getIntExtra("EXTRA_PERIPHERAL_GROUP_ID", 0);

        PeripheralGroup group = null;
        Peripheral peripheral = null;
        // A positive group id means the group flow: the group's lowest-id peripheral is used and
        // the btcode extra is ignored. Otherwise the group stays null and the peripheral is found
        // by btcode.
        if(peripheralGroupId > 0) {
            group = facade.getPeripheralGroupWithId(peripheralGroupId);
            //Extract UiPeripheral
            peripheral = group.getPeripheralWithLowestId();
        }
        else {
            //Extract UiPeripheral
            peripheral = facade.getPeripheralWithBtcode(btCode);
        }

        if (overPanelResult == 0) {
            // Only this branch sets the shared controller flag; results 1 and 2 leave it as it
            // was.
            applicationController.skipOverPanelOnPopFragment = true;

            ContactsFragment contactsFragment = ContactsFragment.newInstance(peripheral, group);
            current.replaceFragment(contactsFragment);
        } else if (1 == overPanelResult) {
            // The same peripheral goes both to the factory and to setUiPeripheral.
            CreateNewUserFragment fragment = CreateNewUserFragment.newInstance(peripheral, group);
            fragment.setUiPeripheral(peripheral);
            current.replaceFragment(fragment);
        } else if (2 == overPanelResult) { //DirectOwner
            // Result 2 makes the signed-in user their own owner. The privilege is copied from the
            // user's profile and starts Active, whereas contact invites in handleCreateUserResult
            // start Pending.
            User user = facade.getUser();

            //Create Privilege Object with User informations
            Privilege currPrivilege = new Privilege();
            currPrivilege.user_name = user.name;
            currPrivilege.user_surname = user.surname;
            currPrivilege.user_email = user.getPrimaryEmail();
            currPrivilege.user_phone_number = user.phone_number;
            currPrivilege.group_tag = GroupTags.Owner.getValue();
            currPrivilege.status = PrivilegeStatus.PrivilegeStatusActive.value;

            //Push PrivilegeDetailFragment
            PrivilegeDetailFragment privilegeFragment = PrivilegeDetailFragment.newInstance(currPrivilege, peripheral);
            privilegeFragment.peripheralGroup = group;
            // Sets up the detail screen to pop one fragment and to send the owner invite on its
            // own. Result values other than 0, 1 and 2 do nothing in this method.
            privilegeFragment.fragmentsToPop = 1;
            privilegeFragment.autoInvite = true;
            privilegeFragment.setInviteGroupTag(GroupTags.Owner);

            current.replaceFragment(privilegeFragment);
        }
    }

    // handle create user from Accessories Panel and Installer Panel
    private void handleCreateUserResult(ActionbarActivity activity, Intent data) {
        Contact phoneContact = (Contact) data.getSerializableExtra("phoneContact");
        Integer fragmentsToPop = data.getIntExtra("fragmentsToPop", 0);
        Integer overPanelResult = data.getIntExtra("result", 0);
        String btCode = data.getStringExtra("EXTRA_BTCODE");
        Integer peripheralGroupId = data.getIntExtra("EXTRA_PERIPHERAL_GROUP_ID", 0);
        // Result 0 maps to Owner and 1 maps to Guest; any other value leaves the tag null.
        GroupTags groupTags = null;

        //Determine privilege group tag based on OverpanelResult (owner or guest)
        if (overPanelResult == 0) {
            groupTags = GroupTags.Owner;
        } else if (1 == overPanelResult) {
            groupTags = GroupTags.Guest;
        }

        // A buy flag counts only when it matches the chosen tag. For example, result 1 with
        // BUY_OWNER_KEY true gives false for both flags, so the privilege screen opens instead of
        // the store.
        boolean tutorialBuyGuestKey  = (groupTags == GroupTags.Guest) && data.getBooleanExtra("BUY_GUEST_PACK",false);
        boolean tutorialBuyOwnerKey = (groupTags == GroupTags.Owner) && data.getBooleanExtra("BUY_OWNER_KEY", false);

        // When no purchase is requested, the picked contact becomes a Pending privilege, so a
        // "phoneContact" extra must be present on this path.
        if (!tutorialBuyGuestKey && !tutorialBuyOwnerKey) {
            //Create Privilege Object with Contact informations; according to the pick
            Privilege currPrivilege = new Privilege();
            currPrivilege.user_name = phoneContact.mName;
            currPrivilege.user_surname = phoneContact.mSurname;
            currPrivilege.user_email = phoneContact.mEmail;
            currPrivilege.user_phone_number = phoneContact.mMobile;
            currPrivilege.group_tag = groupTags.getValue();
            currPrivilege.status = PrivilegeStatus.PrivilegeStatusPending.getValue();

            PrivilegeDetailFragment privilegeFragment;

            //Push PrivilegeDetailFragment
            if (peripheralGroupId > 0) {

                PeripheralGroup group = facade.getPeripheralGroupWithId(peripheralGroupId.intValue());

                privilegeFragment = PrivilegeDetailFragment.newInstance(currPrivilege, group);

            } else {
                Peripheral peripheral;
                peripheral = facade.getPeripheralWithBtcode(btCode);

                privilegeFragment = PrivilegeDetailFragment.newInstance(currPrivilege, peripheral);
            }

            // The number of fragments to pop comes from the extras and is 0 when missing.
            privilegeFragment.fragmentsToPop = fragmentsToPop;
            privilegeFragment.newInvite = true;
            privilegeFragment.setInviteGroupTag(groupTags);

            activity.replaceFragment(privilegeFragment);
        }
        else {
            // Both buy flags can never be true together, so a false owner flag here means the
            // guest pack was requested. The current fragment is passed along with the btcode.
            CreateUserController.inflateStorePanel(activity, btCode, tutorialBuyOwnerKey, activity.getCurrFragment());
        }
    }

    //Handle CreateUserFragment response from MainActivity
    public void mainActivityResponseFromCreateUserFragment(Intent data) {
        // Relies on this manager having been built with the MainActivity constructor.
        handleCreateUserResult(mainActivity, data);
    }

    //Handle LockUserFragment response from MainActivity
    public void mainActivityResponseFromLockUserFragment(Intent data) {
        handleLockUserResult(mainActivity, data);

    }

    //Handle LockListAdapter functions response from MainActivity
    public void mainActivityResponseFromLockListAdapter(@NonNull Context context, Intent data) {
        LogHelperApp.i(TAG, "mainActivityResponseFromLockListAdapter");

        // Result 0 asks to delete the lock and result 1 opens it for editing; other values do
        // nothing.
        final int overPanelResult = data.getIntExtra("result", 0);
        String extraBtCode = data.getStringExtra("EXTRA_BTCODE");
        final Peripheral peripheral = facade.getPeripheralWithBtcode(extraBtCode);

        //Lock Delete
        if (overPanelResult == 0) {
            //Alert
            final String uiFilterType = applicationController.filterType.getValue();
            // Deletion only goes ahead when the peripheral carries the group tag of the active
            // filter. Otherwise only a warning is logged and no alert appears.
            if (peripheral.group_tags.contains(uiFilterType)) {

                String deviceName;
                // When the presentation name is empty, the upper-cased btcode is used in the
                // message instead.
                if (!TextUtils.isEmpty(peripheral.getPresentationName())) {
                    deviceName = peripheral.getPresentationName();
                } else {
                    deviceName = extraBtCode.toUpperCase();
                }
                String alertMessage;

                // The message for a peripheral that belongs to lock groups is formatted with the
                // device name twice.
                if (!CollectionUtils.isEmpty(peripheral.peripheral_groups))
                    alertMessage = String.format(mainActivity.getString(R.string.delete_peripheral_with_lock_group_question), deviceName, deviceName);
                else
                    alertMessage = String.format(mainActivity.getString(R.string.alert_delete_lock_question), deviceName);

                AlertUtils.sendYesNoAlert(mainActivity.getString(R.string.alert_delete_lock_title), alertMessage, mainActivity,  new AlertUtils.OnYesClickListener() {
                    @Override
                    public void onClick(boolean pressedYes) {
                        // Pressing No closes the alert and nothing else happens.
                        if (pressedYes) {
                            // The privilege to delete is the one matching the filter tag. If none
                            // is found, the method logs and returns before any dialog is shown.
                            final Privilege privilege = peripheral.getPrivilegeForGroupTag(uiFilterType);

                            if (privilege == null) {
                                LogHelperApp.e(TAG, "ILLEGAL STATE: privilege not found for group tag: " + uiFilterType + " with peripheral: " + peripheral);
                                return;
                            }

                            final ProgressDialog dialog = CustomProgressDialog.init(mainActivity, mainActivity.getString(R.string.dialog_updating_message));
                            dialog.show();

                            // The request and the later broadcast use the passed context, while
                            // the dialogs and alerts use mainActivity.
                            Privilege.deletePrivilegeCallback(context, privilege, new ResponseCallback<ResponseObject>() {
                                @Override
                                public void requestCallback(boolean success, ResponseObject data) {
                                    // The dialog is dismissed first, whether the request succeeded
                                    // or failed.
                                    AlertUtils.dismissDialog(dialog);

                                    if (success) {
                                        // On success the PIN or PUK is dropped and the privilege
                                        // is removed from the cache before the change broadcast
                                        // goes out, so listeners that reload see the updated
                                        // cache. The success alert comes last.
                                        PinManager.getInstance().deletePinOrPukForPeripheral(peripheral);
                                        facade.removePrivilegeFromCache(privilege);

                                        context.sendBroadcast(new Intent("kFacadePrivilegesChangedNotification"));

                                        AlertUtils.sendAlert(mainActivity.getString(R.string.alert_delete_lock_title), mainActivity.getString(R.string.alert_delete_lock_success), mainActivity, null);

                                    } else {
                                        AlertUtils.sendServerResponseAlert(data, mainActivity.getString(R.string.alert_delete_lock_title), mainActivity);
                                    }
                                }

                            });
                        }
                    }
                });
            } else {
                LogHelperApp.w(TAG, "trying to delete peripheral " + peripheral + " with different filter type " + applicationController.filterType.getValue());
            }

            //Lock Edit
        } else if (1 == overPanelResult) {
            // Edit mode: the bundle asks for an action bar change. Mode and data are set, and
            // refreshData runs, before the fragment replaces the frame that mainActivity chooses.
            Bundle bundle = new Bundle();
            bundle.putBoolean("changeActionbar", true);
            LockDetailFragment detailFragment = new LockDetailFragment();
            detailFragment.setUiPeripheral(peripheral);
            detailFragment.setArguments(bundle);
            detailFragment.mode = ViewMode.Edit;
            detailFragment.currMode = LockDetailFragment.LockDetailMode.Lock;
            detailFragment.refreshData();
            int frame = mainActivity.getFrameToReplace();
            mainActivity.replaceFragment(frame, detailFragment, LockDetailFragment.class.getName(), true, true);
        }
    }

    public void mainActivityResponseFromProfileFragmentEmailValidation(Intent data) {

        Integer overPanelResult = data.getIntExtra("result", 0);
        // The extra is an index into the user's email list. With the default of -1 an error is
        // logged, the email stays null, and the method ends at the "Email is null" log.
        int overPanelExtra = data.getIntExtra("OVER_PANEL_EXTRA_EMAIL", -1);
        Email email = null;
        if (overPanelExtra != -1) {
            email = facade.getUser().emails.get(overPanelExtra);
        } else
            LogHelperApp.e(TAG, "Wrong email position");

        int frame = mainActivity.getFrameToReplace();
        if (email != null) {
            // Result 0 opens the editor for that email index; note it is added under the
            // VerifyEmailFragment class name as its tag.
            if (0 == overPanelResult) { //0 case --> push EditEmailFragment
                EditEmailFragment editEmailFragment = EditEmailFragment.newInstance(overPanelExtra);
                mainActivity.replaceFragment(frame, editEmailFragment, VerifyEmailFragment.class.getName(), true, true);
            } else if (1 == overPanelResult) {
                final ProgressDialog emailDialog = CustomProgressDialog.init(mainActivity, mainActivity.getString(R.string.dialog_send_invitation));
                emailDialog.show();
                // Copied into a final local so the anonymous callback can read it.
                final Email emailToVerify = email;
                // The verify screen opens only after the server confirms that the activation code
                // was sent; a failure shows the server's response in an alert instead.
                facade.sendActivationCodeForEmail(email.email, new ResponseCallback<ResponseObject>() {
                    @Override
                    public void requestCallback(boolean success, ResponseObject data) {
                        AlertUtils.dismissDialog(emailDialog);
                        if (success) {
                            VerifyEmailFragment verifyFragment = VerifyEmailFragment.newInstance(emailToVerify.email);
                            mainActivity.replaceFragment(verifyFragment);
                        } else {
                            AlertUtils.sendServerResponseAlert(data, mainActivity.getString(R.string.title_account_verification), mainActivity);
                        }
                    }
                });
            }
        } else {
            LogHelperApp.e(TAG, "Email is null");
        }
    }

    //response from FobUserFragment
    public void accessoriesActivityResponseFromConfigureRemote(Intent data) {

        // Needs the AccessoriesActivity constructor, because both branches go through
        // accessoriesActivity.
        Integer overPanelResult = data.getIntExtra("result", 0);

        // 0 shows the fob users. 1 restarts pairing of the same peripheral as a SolmeriaFob.
        if (overPanelResult == 0) {
            // The fob user list is placed in the pairing layout container.
            accessoriesActivity.replaceFragment(R.id.pairingLayout, FobUserFragment.newInstance(), FobUserFragment.class.getName(), true, true);
        } else if (1 == overPanelResult) {
            // Result 1 looks up the peripheral by btcode and opens pairing for it as a
            // SolmeriaFob.
            String btCode = data.getStringExtra("EXTRA_BTCODE");
            Peripheral peripheral = facade.getPeripheralWithBtcode(btCode);

            AccessoryPairingFragment pairingFragment = AccessoryPairingFragment.newInstance(peripheral, SCKPeripheralType.SolmeriaFob, false, false);

            accessoriesActivity.replaceFragment(pairingFragment);
        }

    }

    //response from LockUserRemote launched by Accessories Panel
    public void accessoriesActivityResponseFromLockUserFragment(Intent data) {
        handleLockUserResult(accessoriesActivity, data);
    }

    public void accessoriesActivityResponseFromCreateUserFragment(Intent data) {
        handleCreateUserResult(accessoriesActivity, data);
    }

    public void accessoriesActivityResponseFromRemoteUserFragment(Intent data) {

        // Result 0 opens the active users list; result 1 assigns the accessory to a user on the
        // server; other values do nothing.
        Integer overPanelResult = data.getIntExtra("result", 0);

        if (overPanelResult == 0) //GenerateNewTokenMode
        {
            ActiveUsersFragment activeUsers = ActiveUsersFragment.newInstance();
            accessoriesActivity.replaceFragment(R.id.pairingLayout, activeUsers, ActiveUsersFragment.class.getName(), true, true);
        } else if (1 == overPanelResult) { //AssignTokenToUserMode
            final ProgressDialog progressDialog = CustomProgressDialog.init(accessoriesActivity, accessoriesActivity.getString(R.string.updating));
            progressDialog.show();

            //Update Accessory
            final Accessory currentAccessory = AccessoriesActivity.accessory;
            // The privilege id sent to the server comes from the privilege that lets the user use
            // the accessory's peripheral.
            Privilege userPrivilege = currentAccessory.peripheral.can(PrivilegeAction.UsePeripheral, null).privilege;

            HashMap<String, String> updateParams = new HashMap<>();
            updateParams.put("user_id", userPrivilege.id);
            // The update targets this accessory by id with only user_id in the body. On failure
            // the progress dialog is dismissed and an alert is shown.
            SCKFacade.getInstance().gsonCallback("/accessories/" + currentAccessory.id, Request.Method.PUT, updateParams, Accessories.class, new ResponseCallback<Accessories>() {
                @Override
                public void requestCallback(boolean success, Accessories accessories) {
                    AlertUtils.dismissDialog(progressDialog);

                    if (success) {
                        // Tapping the success alert goes back through onBackPressed; the failure
                        // alert has no click action.
                        AlertUtils.sendAlert(accessoriesActivity.getString(R.string.remote_control), "Remote User updated", accessoriesActivity, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                accessoriesActivity.onBackPressed();
                            }
                        });
                    } else {
                        AlertUtils.sendAlert(accessoriesActivity.getString(R.string.remote_control), "Remote User not updated", accessoriesActivity, null);
                    }
                }
            });
        }
    }

    public void mainActivityResponseFromLockGroupFragment(Intent data) {

        Integer overPanelResult = data.getIntExtra("result", 0);
        Integer peripheralGroupId = data.getIntExtra("EXTRA_PERIPHERAL_GROUP_ID", 0);

        // The group is looked up by id before the result is checked, so an unknown result still
        // does the lookup before returning.
        PeripheralGroup currGroup = facade.getPeripheralGroupWithId(peripheralGroupId);

        ActionbarFragment groupFragment = null;

        // Result 0 shows the group detail. Result 1 shows the group's sent privileges in
        // permission-update mode, flagged as lock group navigation. Any other value returns
        // without changing the screen.
        if (overPanelResult == 0) {
            groupFragment = LockGroupDetailFragment.newInstance(currGroup);
        } else if (1 == overPanelResult) {
            SentPrivilegesFragment sentPrivileges = SentPrivilegesFragment.newInstance(currGroup);
            sentPrivileges.currMode = SentPrivilegesFragment.LockUserMode.UpdatePermissions;
            sentPrivileges.isLockGroupNavigation = true;

            groupFragment = sentPrivileges;
        } else {
            return;
        }

        mainActivity.replaceFragment(groupFragment);

    }
}
