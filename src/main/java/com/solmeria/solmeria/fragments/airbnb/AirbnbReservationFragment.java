/*
 * Shows one Airbnb reservation as a guest key invitation and lets the host send it. newInstance
 * stores the reservation and an optional listener. On each resume the fragment loads the privilege
 * already sent for the reservation, or builds a new pending guest privilege from the listing and
 * the stay dates. It then fetches invite languages once and calls reloadData, which refreshes the
 * base sections, the push setting row, the language section and the confirm button. After a send,
 * emailSendResult records the invitation time, pairs the reservation with the privilege on the
 * server, logs an analytics event and reports the result, and back() hands the current privilege
 * to the listener.
 */
package com.solmeria.solmeria.fragments.airbnb;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.Request;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.PrivilegeActivationController;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PrivilegeStatus;
import com.solmeria.solmeria.facade.models.InviteLanguages;
import com.solmeria.solmeria.facade.models.Period;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.PrivilegeOption;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.TimeConstraints;
import com.solmeria.solmeria.facade.models.TimeRange;
import com.solmeria.solmeria.facade.models.airbnb.SCKAirbnb;
import com.solmeria.solmeria.facade.models.airbnb.SCKAirbnbListing;
import com.solmeria.solmeria.facade.models.airbnb.SCKAirbnbReservation;
import com.solmeria.solmeria.fragments.privileges.BasePrivilegeDetailFragment;
import com.solmeria.solmeria.fragments.privileges.LanguageDialogFragment;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import hirondelle.date4j.DateTime;

import java.util.Locale;
import java.util.TimeZone;

public class AirbnbReservationFragment extends BasePrivilegeDetailFragment implements LanguageDialogFragment.LanguageDialogListener
{
    private static final String LOG_TAG = AirbnbReservationFragment.class.getSimpleName();

    @BindView(R.id.notifyPushSetting) LinearLayout notifyPushSetting;
    @BindView(R.id.confirmButton) FontButton confirmBtn;
    @BindView(R.id.mailLanguageRelativeLayout) RelativeLayout selectedLanguageRelativeLayout;
    @BindView(R.id.inviteLanguageSection) LinearLayout inviteLanguageSection;
    @BindView(R.id.mailLanguageHeader) LinearLayout mailLanguageHeader;
    @BindView(R.id.invitationLanguageText) FontTextView languageNameTextView;

    /**
     * Optional; back() passes it the current privilege, whether it was loaded or newly built.
     */
    private AirbnbReservationFragment.PrivilegeSelectionListener selectionListener;
    /**
     * Must be set through newInstance before the fragment resumes, because onResume reads its
     * confirmation code, its listing and its dates without null checks.
     */
    private SCKAirbnbReservation reservation;
    private LanguageDialogFragment languageDialog;

    /**
     * Created by ButterKnife.bind in onCreateView and released in onDestroyView, so it is non-null
     * only while a view exists.
     */
    private Unbinder unbinder;

    // region overridden methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_airbnb_reservation, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        // Each new view starts from the controller's default invitation language, so a choice made
        // in an earlier view of this fragment is replaced.
        privilegeActivationController.invitationLanguage = privilegeActivationController.getDefaultLanguage();
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        setActionbar(reservation.confirmation_code, R.drawable.left_arrow_black, -1, this);
        isLockGroupInvite = true;
        // The lock group comes from the reservation's listing, and its peripheral with the lowest
        // id is the one used for the UI.
        peripheralGroup = reservation.listing.peripheralGroup();
        uiPeripheral = peripheralGroup.getPeripheralWithLowestId();
        inviteEmailChecked = true;

        // The privilege has to exist before reloadData, which reads it in setupPushNotifySetting and
        // reloadActionButton.
        updatePrivilege();

        // Languages are fetched once and cached in privilegeActivationController.languages.
        // reloadData runs even if the request fails; the language section then stays hidden
        // because the list is empty.
        if (privilegeActivationController.languages == null || privilegeActivationController.languages.size() == 0) {
            sckFacade.gsonCallback("/templates/languages", Request.Method.GET, null, InviteLanguages.class, new ResponseCallback<InviteLanguages>() {
                @Override
                public void requestCallback(boolean success, InviteLanguages response)
                {
                    if (success) {
                        privilegeActivationController.languages = response.list;
                    }
                    reloadData();
                }
            });
        } else {
            reloadData();
        }
    }

    @Override
    protected void back()
    {
        // The listener gets the privilege even when nothing was saved, so it may receive an
        // unsaved pending privilege.
        if (selectionListener != null) {
            selectionListener.onPrivilegeSelected(privilege);
        }
        // The listener is notified before the fragment is popped.
        popBack();
    }

    @Override
    public void onDestroyView()
    {
        // Clears every field bound in onCreateView; after this, code that touches confirmBtn or
        // the setting rows would hit null fields.
        unbinder.unbind();
        super.onDestroyView();
    }
    // endregion

    public static AirbnbReservationFragment newInstance(@NonNull SCKAirbnbReservation reservation, @Nullable AirbnbReservationFragment.PrivilegeSelectionListener selectionListener)
    {
        // The fields are set directly on the new instance. isPrivilegeGuest and the Guest tag make
        // the base class treat the invite as a guest invite, and with that tag the administrator
        // and owner branches of reloadActionButton do not match.
        AirbnbReservationFragment fragment = new AirbnbReservationFragment();
        fragment.reservation = reservation;
        fragment.selectionListener = selectionListener;
        fragment.isPrivilegeGuest = true;
        fragment.inviteGroupTag = GroupTags.Guest;
        return fragment;
    }

    private void updatePrivilege()
    {
        enableAppChecked = true;   // Always invite via app

        // A reservation already linked to a privilege reuses the matching sent privilege. When
        // there is no id, or no sent privilege has that id, a new pending guest privilege is built
        // below.
        if (reservation.privilege_id != null) {
            Privilege sentPrivilege = Privilege.getSentPrivilegeWithId(reservation.privilege_id);
            if (sentPrivilege != null) {
                privilege = sentPrivilege;
                return;
            }
        }

        SCKAirbnbListing listing = reservation.listing;

        // The new privilege targets the lock mapped to the listing through target type, field and
        // value, and it takes the guest's name and email from the reservation.
        privilege = new Privilege();
        privilege.group_tag = GroupTags.Guest.getValue();
        privilege.status = PrivilegeStatus.PrivilegeStatusPending.getValue();
        privilege.target_type = reservation.listing.solmeria_listing.target_type;
        privilege.target_field = reservation.listing.solmeria_listing.target_field;
        privilege.target_value = reservation.listing.solmeria_listing.target_value;
        privilege.user_name = reservation.guestUsernameFromEmail();
        privilege.user_surname = null;
        privilege.user_email = reservation.guest_alias_email;
        // Marks the calendar constraint as chosen so the time constraints built below are part of
        // the invite.
        calendarChecked = true;

        TimeConstraints constraints = new TimeConstraints();
        TimeZone gmt = TimeZone.getTimeZone("UTC");

        // Both dates are parsed with the shared app format and turned into UTC instants, so the
        // period does not shift with the device time zone.
        DateTime from = DateTime.forInstant(SCKDateUtils.dateStringToDate(reservation.start_date, SCKDateUtils.dateFormat()).getTime(), gmt);
        DateTime to = DateTime.forInstant(SCKDateUtils.dateStringToDate(reservation.end_date, SCKDateUtils.dateFormat()).getTime(), gmt);

        TimeRange range = new TimeRange();
        // The check-in and check-out hours set the daily window. For example, a check-in time of
        // 15 and a check-out time of 11 give "15.00" and "11.00", while a null value falls back to
        // "00.00" or "24.00", which leaves that end of the day open.
        range.from_hour = listing.check_in_time != null
                ? String.format(Locale.getDefault(), "%s.00", listing.check_in_time) : "00.00";
        range.to_hour = listing.check_out_time != null
                ? String.format(Locale.getDefault(), "%s.00", listing.check_out_time) : "24.00";

        // The privilege gets a single period spanning the whole stay with that daily window.
        Period period = new Period(from, to, range);
        constraints.periods.add(period);
        privilege.time_constraints = constraints;

        PrivilegeOption option = new PrivilegeOption();
        option.instant_key = 1;
        privilege.privilege_option = option;
    }

    @Override
    protected void reloadActionButton()
    {
        // pendingIfEnabled holds when app invite is chosen and the privilege is not yet
        // app-enabled or is still pending. For a new privilege this makes it an invitation, and
        // for an existing one a correction.
        boolean pendingIfEnabled = enableAppChecked && (!privilege.isAppEnabled() || privilege.isPending() ) ;
        boolean isInvitation = privilege.isNewPrivilege() && pendingIfEnabled;
        boolean isCorrection = !privilege.isNewPrivilege() && pendingIfEnabled;
        // True only when app invite is off but the keypad or reader is chosen. updatePrivilege
        // turns app invite on, so this stays false unless the base class clears it.
        noInviteSave = !enableAppChecked && (keypadChecked || solmeriaReaderChecked);

        // The button is enabled for an auto invite, a fresh invitation or any change the user
        // made, such as toggling the push switch.
        boolean enableAction = autoInvite || isInvitation || permissionChanged;
        CommonUtilities.changeButtonStatus(getResources(), confirmBtn, true, enableAction, false, null);
        // The button is hidden when no channel (app, keypad or reader) is selected.
        confirmBtn.setVisibility(enableAppChecked || keypadChecked || solmeriaReaderChecked ? View.VISIBLE : View.GONE);
        // The first matching label wins. For example, an existing pending privilege whose push
        // switch was toggled shows btn_send_invite_again, while the same privilege with no change
        // falls through to btn_update.
        if (inviteGroupTag.equals(GroupTags.Administrator) && privilege.isNewPrivilege()) {
            confirmBtn.setText(getString(R.string.btn_invite_admin));
        } else if (inviteGroupTag.equals(GroupTags.Owner) && autoInvite) {
            confirmBtn.setText(getString(R.string.btn_upgrade_owner));
        } else if (isCorrection && permissionChanged) {
            confirmBtn.setText(getString(R.string.btn_send_invite_again));
        } else if (isInvitation) {
            confirmBtn.setText(getString(R.string.btn_invite));
        } else if (privilege.isNewPrivilege()) {
            confirmBtn.setText(getString(R.string.btn_save));
        } else {
            confirmBtn.setText(getString(R.string.btn_update));
        }
    }

    @Override
    public void reloadData()
    {
        // The base sections are refreshed first, and the button is updated last so it reflects the
        // state set by the steps before it.
        super.reloadData();
        setupPushNotifySetting();
        setupLanguages();
        reloadActionButton();
    }

    public void showLanguagesDialog()
    {
        FragmentManager fragmentManager = getFragmentManager();

        languageDialog = new LanguageDialogFragment();
        // When the dialog is dismissed it calls onLanguageDialogDismiss, which redraws the
        // language section with the new choice.
        languageDialog.setOnLanguageDialogDismissListener(this);
        languageDialog.show(fragmentManager, "languages_dialog");
    }

    private void setupLanguages()
    {
        // The listener is replaced, not added, on each reload, so one tap opens only one dialog.
        selectedLanguageRelativeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showLanguagesDialog();
            }
        });

        // Both the section and its header show only when at least one language was loaded.
        boolean languagesAreAvailable = privilegeActivationController.languages != null && privilegeActivationController.languages.size() > 0;
        inviteLanguageSection.setVisibility(languagesAreAvailable ? View.VISIBLE : View.GONE);
        mailLanguageHeader.setVisibility(languagesAreAvailable ? View.VISIBLE : View.GONE);

        // The header is a shared section layout, so its title view is looked up inside this header
        // only.
        FontTextView inviteLanguage = ButterKnife.findById(mailLanguageHeader, R.id.sectionTitleTextView);
        inviteLanguage.setText(getString(R.string.invite_language).toUpperCase());
        inviteLanguage.setVisibility(! languagesAreAvailable ? View.GONE : View.VISIBLE);

        // privilegeActivationController.invitationLanguage is used as a language code and shown
        // by name in the device language.
        Locale locale = new Locale(privilegeActivationController.invitationLanguage);
        // For example, a code of "it" shows as "Italian" on an English device.
        languageNameTextView.setText(locale.getDisplayLanguage());
    }

    private boolean isPushNotifyEnabled()
    {
        // Returns false when there is no privilege or no options yet, so a privilege without
        // options shows the switch off.
        return privilege != null
                && privilege.privilege_option != null
                && CommonUtilities.getBooleanFromInt(privilege.privilege_option.push_notify_enabled);
    }

    private void setupPushNotifySetting()
    {
        // Each view is looked up inside this row, because the same ids can appear in other
        // settings rows.
        FontTextView title = ButterKnife.findById(notifyPushSetting, R.id.settingsTitleTextView);
        title.setText(R.string.NOTIFY_PUSH_TITLE);

        ImageView icon = ButterKnife.findById(notifyPushSetting, R.id.settingsImageView);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_push));

        FontTextView desc = ButterKnife.findById(notifyPushSetting, R.id.settingsDescriptionTextView);
        desc.setText(R.string.NOTIFY_PUSH_DESCRIPTION);

        CheckBox settingsSwitch = ButterKnife.findById(notifyPushSetting, R.id.settingsSwitch);
        // On the first call no listener is attached yet, so setting the initial state does not
        // mark the privilege as changed.
        settingsSwitch.setChecked(isPushNotifyEnabled());
        settingsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Options are created on demand so the push flag, stored as an int, can be saved.
                // The change then enables the confirm button.
                if (privilege.privilege_option == null) {
                    privilege.privilege_option = new PrivilegeOption();
                }
                privilege.privilege_option.push_notify_enabled = CommonUtilities.getIntFromBoolean(isChecked);
                permissionChanged = true;
                reloadActionButton();
            }
        });
    }

    private void requestInvitationTime()
    {
        // Only a saved privilege with an id can have its invitation time recorded. Otherwise the
        // method logs an error and sends nothing.
        if (privilege == null) {
            LogHelperApp.e(LOG_TAG, "ILLEGAL STATE: null privilege");
            return;
        }

        if (TextUtils.isEmpty(privilege.id)) {
            LogHelperApp.e(LOG_TAG, "ILLEGAL STATE: null privilege.id");
            return;
        }

        String endpoint = "/privileges/" + privilege.id + "/invitation_time";
        // Fire-and-forget PUT: with a null callback the result is not handled.
        sckFacade.gsonCallback(endpoint, Request.Method.PUT, null, ResponseObject.class, null);
    }

    private void pairReservation()
    {
        SCKAirbnb.pairReservationWithPrivilegeCallback(reservation, privilege, new ResponseCallback<SCKAirbnbReservation>() {
            @Override
            public void requestCallback(boolean success, SCKAirbnbReservation response) {
                // Only a failure is shown to the user, using the server's error message.
                if (! success)
                    AlertUtils.sendServerResponseAlert(response, response.error_message, activity, null);
            }
        });
    }

    private void addAnalyticsAttributes(@NonNull CustomEvent event)
    {
        // Each attribute falls back to an empty string or "0" when its source is null, and numbers
        // are sent as strings. For example, an options object with push_notify_enabled 1 sends
        // "1".
        String tag = privilege.group_tag != null ? privilege.group_tag : "";
        String calendar = privilege.time_constraints != null && !privilege.time_constraints.isEmpty() ? "1":"0";
        String pushEnabled =  privilege.privilege_option != null? String.valueOf(privilege.privilege_option.push_notify_enabled):"0";
        String securityEnabled =  privilege.privilege_option != null? String.valueOf(privilege.privilege_option.security_enabled):"0";
        String instantKey =  privilege.privilege_option != null? String.valueOf(privilege.privilege_option.instant_key):"0";
        String entryPhone = privilege.confirm_required != null ? privilege.confirm_required:"0";
        String oneTime = privilege.one_time != null ? String.valueOf(privilege.one_time):"0";

        event.putCustomAttribute("group_tag", tag);
        event.putCustomAttribute("calendar", calendar);
        event.putCustomAttribute("push_notify_enabled", pushEnabled);
        event.putCustomAttribute("security_level", securityEnabled);
        event.putCustomAttribute("entryphone", entryPhone);
        event.putCustomAttribute("one_time", oneTime);
        event.putCustomAttribute("instant_key", instantKey);
    }

    // region click listeners
    @OnClick(R.id.confirmButton)
    public void confirmButtonAction()
    {
        // The save or invite flow itself is inherited from BasePrivilegeDetailFragment.
        handlePrivilege();
    }
    // endregion

    // region interfaces for listeners
    interface PrivilegeSelectionListener{
        void onPrivilegeSelected(@NonNull Privilege privilege);
    }

    public void emailSendResult(boolean success)
    {
        // If the controller holds a saved privilege, it replaces the local one, so the invitation
        // time request and the pairing below use that privilege and its id.
        if (PrivilegeActivationController.getInstance().currentSavedPrivilege != null) {
            privilege = PrivilegeActivationController.getInstance().currentSavedPrivilege;
        }

        // Both requests are started whatever the value of success, before the result is passed on
        // to onPrivilegeUpdated.
        requestInvitationTime();
        pairReservation();

        // Records a "Send key via Mail" event in Answers with the privilege's settings as
        // attributes.
        CustomEvent event = new CustomEvent("Send key via Mail");
        addAnalyticsAttributes(event);
        Answers.getInstance().logCustom(event);

        onPrivilegeUpdated(success);
    }

    @Override
    public void onLanguageDialogDismiss()
    {
        // Redraws the language row so it shows the language chosen in the dialog.
        setupLanguages();
    }
}
