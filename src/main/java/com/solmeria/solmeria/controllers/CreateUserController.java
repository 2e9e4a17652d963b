/*
 * Validates an invitation form for a lock or lock group and then, based on the current user's
 * rights on it, either opens an overlay panel to pick the invitee's role or shows a pending
 * privilege detail screen. createUser stores its arguments in fields and picks a peripheral. It
 * works out owner-key and guest-pack state, checks email, phone and name, and only then calls
 * validateInvitation and updateContact. Those two read the fields createUser set, so they cannot
 * run before it. Each failed check shows an alert and returns the contact held so far;
 * inflateStorePanel is a separate static helper for the store alert.
 */
package com.solmeria.solmeria.controllers;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.ActionbarActivity;
import com.solmeria.solmeria.activities.OverPanelActivity;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.enums.PrivilegeStatus;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Constraint;
import com.solmeria.solmeria.facade.models.Email;
import com.solmeria.solmeria.facade.models.FeaturePrivilege;
import com.solmeria.solmeria.facade.models.Features;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralBaseModel;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.privileges.PrivilegeDetailFragment;
import com.solmeria.solmeria.managers.SCKAuthManager;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.viewmodels.Contact;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CreateUserController {

    /**
     * Intent extra keys; BUY_OWNER_KEY and BUY_GUEST_PACK carry booleans to the overlay panel
     * opened for admins.
     */
    public static final String BUY_OWNER_KEY = "BUY_OWNER_KEY";
    public static final String BUY_GUEST_PACK = "BUY_GUEST_PACK";
    public static final String KEY_LOCK_GROUP_INVITE = "KEY_LOCK_GROUP_INVITE";
    /**
     * Static, so it is shared by every instance; createUser sets it to true when the invite
     * targets a group.
     */
    public static boolean isLockGroupInvite = false;
    private final String logTag = CreateUserController.class.getCanonicalName();
    private SCKFacade sckFacade;
    /**
     * Taken from the chosen peripheral on each createUser call and forwarded to the admin overlay
     * panel as EXTRA_BTCODE.
     */
    private String btcode = null;
    /**
     * Recomputed on every createUser call before any validation, so these flags reflect the latest
     * peripheral even when validation later fails.
     */
    private boolean guestPackExpired;
    private boolean guestPackAvailable;
    private boolean ownerKeyExpired;

    /**
     * Form state copied from createUser's arguments; validateInvitation, updateContact and the
     * branch that builds the privilege read these fields, not the parameters.
     */
    private boolean groupInvite;
    private boolean adminInvite;
    private String email;
    private String phone;
    private String name;
    private String surname;
    private Contact contact;
    private ActionbarActivity activity;
    private ActionbarFragment fragment;

    /**
     * The facade singleton is cached once and later supplies the logged-in user for the
     * self-invite check.
     */
    public CreateUserController() {
        sckFacade = SCKFacade.getInstance();
    }

    /**
     * Returns null only when no peripheral can be resolved, otherwise the contact (possibly null)
     * on a failed check, or the updated contact once navigation has started.
     */
    public Contact createUser(int fragmentsToPop,@NonNull PeripheralBaseModel model,
                              boolean groupInvitation,
                              boolean adminInvitation,
                              @Nullable String email,
                              @Nullable String phone,
                              @Nullable String name,
                              @Nullable String surname,
                              @Nullable Contact contact,
                              @NonNull ActionbarActivity activity,
                              @NonNull ActionbarFragment fragment){

        groupInvite = groupInvitation;
        adminInvite = adminInvitation;
        this.email = email;
        this.phone = phone;
        this.name = name;
        this.surname = surname;
        this.contact = contact;
        this.activity = activity;
        this.fragment = fragment;

        Peripheral peripheral = null;
        PeripheralGroup group = null;

        // For a group, the peripheral with the lowest id stands in for privilege and feature
        // checks; any other model type leaves peripheral null and ends the call below.
        if (model instanceof PeripheralGroup) {
            group = (PeripheralGroup) model;
            peripheral = group.getPeripheralWithLowestId();
        } else if (model instanceof Peripheral) {
            peripheral = (Peripheral) model;
        }


            if (peripheral == null) {
                LogHelperApp.e(logTag,"ILLEGAL STATE: cannot find peripheral model");
                return null;
            }
        btcode = peripheral.btcode;

            if (email != null) {
                this.email = email;
            }
            if (phone != null) {
                this.phone = phone;
            }

            // Read before any branch so every fragment replacement below uses the same container.
            int fragmentToReplace = activity.getFrameToReplace();
            Privilege ownerPrivilege = null;

            ownerKeyExpired = false;
            ownerPrivilege = peripheral.getPrivilegeForGroupTag(GroupTags.Owner.getValue());
            if (ownerPrivilege == null) {
                LogHelperApp.e(logTag,"owner privilege is NULL");
            } else {
                // A null or zero expire_time counts as no expiry; otherwise, for example, an
                // expiry one day before the server's current date sets ownerKeyExpired to true.
                if (ownerPrivilege.expire_time != null && ownerPrivilege.expire_time.intValue() != 0) {
                    Date expireTime = SCKDateUtils.getDate(ownerPrivilege.expire_time.intValue());
                    // Server time is used instead of the device clock, so changing the phone's
                    // date does not alter the result.
                    if (SCKDateUtils.dateIsBefore(expireTime, ServerDateManager.getInstance().getServerDateNow())) {
                        ownerKeyExpired = true;
                    }
                }//else infinite
            }

            Date currentDate = ServerDateManager.getInstance().getServerDateNow();
            Features feature = peripheral.features;
            if (feature == null) {
                LogHelperApp.e(logTag,"feature is NULL");
            }

            // True only when features exist and the guest-tag availability at the current server
            // time is exactly 0.
            guestPackAvailable = (feature != null && feature.getAvailabilityForGroupTag(GroupTags.Guest.getValue(),currentDate) == 0);

            ArrayList<FeaturePrivilege> gestArrayFeature;
            if (feature != null) {
                gestArrayFeature = feature.getPrivilegesForGroupTag(GroupTags.Guest.getValue());
            } else {
                // With no features an empty list is used, which makes guestPackExpired true below.
                gestArrayFeature = new ArrayList<FeaturePrivilege>();
            }

            FeaturePrivilege lastGuestFeature = null;
            if (gestArrayFeature.size() > 0) {
                // Only the last guest feature privilege decides whether a guest pack exists at
                // all.
                lastGuestFeature = gestArrayFeature.get(gestArrayFeature.size()-1);    //get the last one
            }
            if (lastGuestFeature == null) {
                guestPackExpired = true;
            } else {
                // feature cannot be null here, because the list is non-empty only when it came
                // from feature.
                guestPackExpired = feature.isGuestPackExpired(ServerDateManager.getInstance().getServerDateNow());
            }


            // Email is checked only when non-empty. Phone is checked whenever the email check did
            // not fail, and it is first normalized by cleanTelephone, so the cleaned number is
            // also what later comparisons and the contact use.
            if (this.email != null && this.email.length() > 0 && (!SCKAuthManager.validateEmail(this.email))) {
                String title = this.activity.getString(R.string.title_create_user);
                String message = this.activity.getString(R.string.alert_register_email_not_valid);
                AlertUtils.sendAlert(title, message, this.activity, null);
                return this.contact;
            } else if (this.phone != null && this.phone.length() > 0) {
                this.phone = CommonUtilities.cleanTelephone(this.phone);
                if (!SCKAuthManager.validatePhoneNumber(this.phone)) {
                    String title = this.activity.getString(R.string.title_create_user);
                    String message = this.activity.getString(R.string.alert_register_mobile_not_valid);
                    AlertUtils.sendAlert(title, message, this.activity, null);
                    return this.contact;
                }
            }
            // An empty name stops the flow even when email and phone are valid.
            if (name == null || name.length() == 0) {
                String title = this.activity.getString(R.string.title_create_user);
                String message = this.activity.getString(R.string.alert_name_empty);
                AlertUtils.sendAlert(title, message, this.activity, null);
                return this.contact;
            }

            // validateInvitation shows its own alert before returning false, so nothing more is
            // shown here.
            if (validateInvitation(group,peripheral) == false) {
                return this.contact;
            }

            // Must run before the branches below, because they copy name, surname, email and
            // mobile from this.contact, which may still be null until now.
            updateContact();

            // Branches are tried in order: group, then admin, owner and installer rights on the
            // peripheral. If none applies, nothing is opened and only the keyboard is hidden.
            if (group != null) {
                //peripheral grouped
                    isLockGroupInvite = true;
                    // Present overpanel to choice between admin and guest
                    LogHelperApp.d(logTag + " #CreateUser", "inviting by admin");
                    Intent intent = new Intent(this.activity, OverPanelActivity.class);

                    ArrayList<String> buttonTitles = new ArrayList<>();

                    // The constraint list is built with an anonymous ArrayList subclass whose
                    // initializer adds the single Owner tag. If the group allows adding an owner
                    // privilege, both role buttons are offered; otherwise a guest invite opens
                    // directly.
                    if (group.can(PrivilegeAction.AddPrivilege, new Constraint("group_tag", new ArrayList<String>(){
                        {add(GroupTags.Owner.getValue());}
                    })).can) {
                        buttonTitles.add(activity.getString(R.string.btn_as_owner));
                        buttonTitles.add(activity.getString(R.string.btn_as_guest));

                        intent.putExtra("buttonTitles", buttonTitles.toArray(new String[buttonTitles.size()]));
                        intent.putExtra("cancelTitle", activity.getString(R.string.cancel));
                        intent.putExtra("fragmentsToPop", fragmentsToPop);
                        intent.putExtra("phoneContact", this.contact);
                        intent.putExtra("EXTRA_PERIPHERAL_GROUP_ID", group.id);

                        LogHelperApp.d(logTag + " #CreateUser", "starting overpanel");
                        // The choice returns through the activity's onActivityResult under this
                        // request code, which is an enum ordinal and so shifts if RequestCode
                        // constants are reordered.
                        activity.startActivityForResult(intent, RequestCode.InvitationChoice.ordinal());
                    } else {
                        // The guest privilege starts as pending and carries the contact's details.
                        // The detail fragment gets the group, so the invite applies to the whole
                        // group.
                        Privilege guestPrivilege = new Privilege();
                        guestPrivilege.user_name = this.contact.mName;
                        guestPrivilege.user_surname = this.contact.mSurname;
                        guestPrivilege.user_email = this.contact.mEmail;
                        guestPrivilege.user_phone_number = this.contact.mMobile;
                        guestPrivilege.status = PrivilegeStatus.PrivilegeStatusPending.getValue();
                        guestPrivilege.group_tag = GroupTags.Guest.getValue();

                        PrivilegeDetailFragment privilegeFragment = PrivilegeDetailFragment.newInstance(guestPrivilege, group);
                        privilegeFragment.fragmentsToPop = fragmentsToPop;
                        privilegeFragment.newInvite = true;
                        privilegeFragment.setInviteGroupTag(GroupTags.Guest);

                        activity.replaceFragment(fragmentToReplace, privilegeFragment, PrivilegeDetailFragment.class.getName(), true, true);
                    }
            } else if (peripheral.isPrivilegeAdmin()) {

                // Present overpanel to choice between admin and guest
                LogHelperApp.d(logTag + " #CreateUser", "inviting by admin");
                Intent intent = new Intent(this.activity, OverPanelActivity.class);

                ArrayList<String> buttonTitles = new ArrayList<>();

                // The owner button is always added, and the guest button only when the peripheral
                // allows adding a guest-tag privilege, so the panel shows one or two buttons.
                buttonTitles.add(activity.getString(R.string.btn_as_owner));
                if (peripheral.can(PrivilegeAction.AddPrivilege, new Constraint("group_tag", new ArrayList<String>(){
                    {add(GroupTags.Guest.getValue());}
                })).can) {
                    buttonTitles.add(activity.getString(R.string.btn_as_guest));
                }

                intent.putExtra("buttonTitles",buttonTitles.toArray(new String[buttonTitles.size()]));
                intent.putExtra("cancelTitle",activity.getString(R.string.cancel));
                intent.putExtra("fragmentsToPop", fragmentsToPop);
                intent.putExtra("phoneContact", this.contact);
                // The panel is told to offer a guest pack purchase when the pack is available or
                // expired.
                intent.putExtra(BUY_GUEST_PACK, (guestPackAvailable || guestPackExpired));
                intent.putExtra(BUY_OWNER_KEY, ownerKeyExpired);
                intent.putExtra("EXTRA_BTCODE", btcode);

                LogHelperApp.d(logTag + " #CreateUser", "starting overpanel");
                activity.startActivityForResult(intent, RequestCode.InvitationChoice.ordinal());

                } else if (peripheral.isPrivilegeOwner()) {
                LogHelperApp.d(logTag + " #CreateUser", "inviting by owner");
                Privilege guestPrivilege = new Privilege();
                guestPrivilege.user_name = this.contact.mName;
                guestPrivilege.user_surname = this.contact.mSurname;
                guestPrivilege.user_email = this.contact.mEmail;
                guestPrivilege.user_phone_number = this.contact.mMobile;
                guestPrivilege.status = PrivilegeStatus.PrivilegeStatusPending.getValue();
                guestPrivilege.group_tag = GroupTags.Guest.getValue();

                PrivilegeDetailFragment privilegeFragment = PrivilegeDetailFragment.newInstance(guestPrivilege, peripheral);
                privilegeFragment.fragmentsToPop = fragmentsToPop;
                privilegeFragment.newInvite = true;
                privilegeFragment.setInviteGroupTag(GroupTags.Guest);

                activity.replaceFragment(fragmentToReplace, privilegeFragment, PrivilegeDetailFragment.class.getName(), true, true);

            } else if (peripheral.isPrivilegeInstaller()) {

                LogHelperApp.d(logTag + " #CreateUser", "inviting by installer");

                Privilege adminPrivilege = new Privilege();
                adminPrivilege.user_name = this.contact.mName;
                adminPrivilege.user_surname = this.contact.mSurname;
                adminPrivilege.user_email = this.contact.mEmail;
                adminPrivilege.user_phone_number = this.contact.mMobile;
                adminPrivilege.status = PrivilegeStatus.PrivilegeStatusPending.getValue();
                adminPrivilege.group_tag = GroupTags.Administrator.getValue();

                PrivilegeDetailFragment privilegeFragment = PrivilegeDetailFragment.newInstance(adminPrivilege, peripheral);
                privilegeFragment.fragmentsToPop = fragmentsToPop;
                privilegeFragment.newInvite = true;

                activity.replaceFragment(fragmentToReplace, privilegeFragment, PrivilegeDetailFragment.class.getName(), true, true);
            }
        // Runs on every path that reaches navigation, including when no branch matched.
        CommonUtilities.hideKeyBoard(this.activity);
        // Returns the contact built or updated by updateContact, not the one passed in.
        return getContact();
    }

    /**
     * update contact when it is filled in
     */
    private void updateContact() {
        // A new contact gets an empty first argument and false, while an existing one is changed
        // in place, so the caller's object is mutated.
        if (contact == null) {
            contact = new Contact("", this.name, this.surname, this.email, this.phone, false);
        } else {
            contact.mName = this.name;
            contact.mSurname = this.surname;
            contact.mEmail = this.email;
            contact.mMobile = this.phone;
        }
    }

    /**
     * validation works on phone and email address, checking if the contact
     * is the current user or is already invited
     * @param groupObj the peripheral group, if any
     * @param peripheralObj the peripheral, if any
     * @return TRUE if the invitation is valid else FALSE
     */
    private boolean validateInvitation(@Nullable PeripheralGroup groupObj, @Nullable Peripheral peripheralObj) {

        // A group takes precedence over the peripheral when both are given; with neither,
        // sentPrivileges stays null and only the self-invite checks run.
        List<Privilege> sentPrivileges = null;
        String objName = null;
        if (groupObj != null) {
            sentPrivileges = groupObj.getSentPrivileges();
            objName = groupObj.name;
        } else if (peripheralObj != null) {
            sentPrivileges = peripheralObj.getSentPrivileges();
            objName = peripheralObj.getPresentationName();
        }
        User user = sckFacade.getUser();
        // Inviting oneself is rejected on an exact phone match or an exact match against any of
        // the user's emails. Unlike the sent-privilege check below, no substring match is used
        // here.
        if (user.phone_number != null && user.phone_number.length() > 0 && user.phone_number.equals(this.phone)) {
            String title = this.activity.getString(R.string.title_create_user);
            String message = String.format(Locale.getDefault(),this.activity.getString(R.string.already_invited_message_error), this.phone, objName);
            AlertUtils.sendAlert(title, message, this.activity, null);
            return false;
        }
        if (user.emails != null) {
            for (Email userEmail : user.emails) {
                if (userEmail.email != null && userEmail.email.length() > 0 && userEmail.email.equals(this.email)) {
                    String title = this.activity.getString(R.string.title_create_user);
                    String message = String.format(Locale.getDefault(),this.activity.getString(R.string.already_invited_message_error), this.email, objName);
                    AlertUtils.sendAlert(title, message, this.activity, null);
                    return false;
                }
            }
        }
        // Without a list of sent privileges there is nothing to compare, so the invitation is
        // accepted.
        if (sentPrivileges == null) {
            return true;
        }
        // Phones match if either one contains the other, and emails must be equal. For example, "12345" matches
        // "+3912345" in both directions. Empty values on either side never match.
        for (Privilege privilege : sentPrivileges) {
            // Both sides are logged before comparison to help trace unexpected duplicate
            // rejections.
            LogHelperApp.i(logTag, " --> privilege phone: " + privilege.user_phone_number);
            LogHelperApp.i(logTag, " -->      form phone: " + this.phone);

            LogHelperApp.i(logTag, " --> privilege email: " + privilege.user_email);
            LogHelperApp.i(logTag, " -->      form email: " + this.email);
            // The phone check runs before the email check, so when both match, the alert names the
            // phone.
            if (privilege.user_phone_number != null && privilege.user_phone_number.length() > 0 &&
                    this.phone != null && this.phone.length() > 0 &&
                    (privilege.user_phone_number.contains(this.phone) || this.phone.contains(privilege.user_phone_number))) {
                String title = this.activity.getString(R.string.title_create_user);
                String message = String.format(Locale.getDefault(),this.activity.getString(R.string.already_invited_message_error), this.phone, objName);
                AlertUtils.sendAlert(title, message, this.activity, null);
                return false;
            }
            if (privilege.user_email != null && privilege.user_email.length() > 0 &&
                    this.email != null && this.email.length() > 0 &&
                    privilege.user_email.equals(this.email)) {
                String title = this.activity.getString(R.string.title_create_user);
                String message = String.format(Locale.getDefault(),this.activity.getString(R.string.already_invited_message_error), this.email, objName);
                AlertUtils.sendAlert(title, message, this.activity, null);
                return false;
            }
        }

        // Reached only when no self match and no already-invited privilege was found.
        return true;
    }

    /**
     * inflate the store panel at the bottom of fragment
     * @param selectedGroupTag the group tag passed to the store panel
     * @param isOwnerKeyExpired true to show the owner key alert, false for the guest pack alert
     */
    public static void inflateStorePanel(final AppCompatActivity activity, String selectedGroupTag, boolean isOwnerKeyExpired,
            final ActionbarFragment fragment) {


        // The panel is inflated before showHideGotoStorePanel is called, so the panel exists when
        // it is shown with the alert below.
        fragment.inflateStorePanel(selectedGroupTag);
        final boolean isOwnerPack = isOwnerKeyExpired;


        // One flag picks all three of message, image and title: true gives the owner key set,
        // false the guest pack set.
        String message = activity.getString(isOwnerPack ? R.string.lock_owner_key_expired_description :
                R.string.lock_guest_pack_expired_description);
        int rscId = isOwnerPack ? R.drawable.alert_owner_pack : R.drawable.alert_guest_pack;
        String title = activity.getString(isOwnerKeyExpired ? R.string.lock_owner_key_expired : R.string.lock_guest_pack_expired);

        fragment.showHideGotoStorePanel(true, title, message, rscId);

    }

    /**
     * Returns the contact last stored by createUser or updateContact, or null if neither has set
     * one.
     */
    public Contact getContact() {
        return contact;
    }


}
