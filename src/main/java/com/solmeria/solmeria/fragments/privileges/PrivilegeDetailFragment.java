/*
 * Shows and edits one access privilege for either a single lock or a lock group, then hands saving
 * to the inherited handlePrivilege. newInstance puts the privilege and its peripheral or group
 * into fields and stores only the lock btcode or group id in the arguments; onCreate uses those
 * arguments to look the peripheral or group up again through sckFacade. onResume registers a
 * receiver for update broadcasts, fetches invite languages once, and calls reloadData, which
 * rebuilds every section from privilege and the inherited flags. Each switch writes into privilege
 * or into a checked flag, sets permissionChanged and calls reloadActionButton, so the confirm
 * button and action bar follow the pending edit. The keypad, badge reader and calendar switches
 * coordinate through handleAccessoryCheck, which can ask before calendar periods are forced on.
 */
package com.solmeria.solmeria.fragments.privileges;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.Request;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.InstallerActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.NumericCodeController;
import com.solmeria.solmeria.controllers.PINNumericCodeController;
import com.solmeria.solmeria.controllers.PrivilegeActivationController;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PrivilegeStatus;
import com.solmeria.solmeria.facade.models.InviteLanguages;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.PrivilegeOption;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.TimeConstraints;
import com.solmeria.solmeria.fragments.CalendarFragment;
import com.solmeria.solmeria.fragments.LockDetailFragment;
import com.solmeria.solmeria.fragments.SecurityControlFragment;
import com.solmeria.solmeria.fragments.SecurityLevelOptionsFragment;
import com.solmeria.solmeria.fragments.SentPrivilegesFragment;
import com.solmeria.solmeria.fragments.lockgroups.LockGroupPeripheralsFragment;
import com.solmeria.solmeria.managers.PinPukUtils;
import com.solmeria.solmeria.managers.SCKAuthManager;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.utilities.calendar.ICalendarListener;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements the security-level and language dialog callbacks so those child screens can report
 * back and refresh this screen's state.
 */
public class PrivilegeDetailFragment extends BasePrivilegeDetailFragment implements SecurityLevelOptionsFragment.OnSecurityLevelOptionClickListener, LanguageDialogFragment.LanguageDialogListener {

    /**
     * Tag used for every LogHelperApp call in this class.
     */
    private static final String logTag = "PrivilegeDetailFragment";

    /**
     * Builds the screen for a single lock. Only the btcode goes into the arguments; privilege and
     * uiPeripheral are set directly on the fields, so onCreate refreshes uiPeripheral from the
     * btcode. The privilege is not put in the arguments and reaches the fragment only through this
     * field.
     */
    public static PrivilegeDetailFragment newInstance(@Nullable Privilege privilege, @NonNull Peripheral uiPeripheral) {

        Bundle args = new Bundle();
        args.putString("EXTRA_BTCODE", uiPeripheral.btcode);

        PrivilegeDetailFragment fragment = new PrivilegeDetailFragment();
        fragment.setArguments(args);
        fragment.privilege = privilege;
        fragment.uiPeripheral = uiPeripheral;
        fragment.isLockGroupInvite = false;

        return fragment;
    }

    /**
     * Builds the screen for a lock group. The group id goes into the arguments. uiPeripheral is
     * set to the group's lowest-id peripheral, which the rest of the class uses for btcode, time
     * zone, features and peripheral type.
     */
    public static PrivilegeDetailFragment newInstance(@Nullable Privilege privilege, @NonNull PeripheralGroup peripheralGroup) {

        Bundle args = new Bundle();
        args.putInt("EXTRA_PERIPHERAL_GROUP_ID", peripheralGroup.id);

        PrivilegeDetailFragment fragment = new PrivilegeDetailFragment();
        fragment.setArguments(args);
        fragment.privilege = privilege;
        fragment.peripheralGroup = peripheralGroup;
        fragment.uiPeripheral = peripheralGroup.getPeripheralWithLowestId();
        fragment.isLockGroupInvite = true;

        return fragment;
    }

    /**
     * ButterKnife fills these views in onCreateView and unbinder clears them in onDestroyView.
     * They are valid only between those two calls.
     */
    @BindView(R.id.userPermissionsLayout)
    RelativeLayout mainLayout;
    @BindView(R.id.userPermissionHeader)
    LinearLayout userPermissionHeader;
    @BindView(R.id.userPermissionDetails)
    LinearLayout userPermissionDetails;
    @BindView(R.id.userPermissionDetail2)
    LinearLayout userPermissionDetail2;
    @BindView(R.id.userPermissionDetail3)
    LinearLayout userPermissionDetail3;
    @BindView(R.id.userPermissionSettings)
    LinearLayout userPermissionSettings;
    @BindView(R.id.userSettingsSectionHeader)
    LinearLayout userSettingsSectionHeader;
    @BindView(R.id.userAppSectionHeader)
    LinearLayout userAppSectionHeader;
    @BindView(R.id.userSettingEnableUser)
    LinearLayout userSettingEnableUser;
    @BindView(R.id.enableAppSetting)
    LinearLayout enableAppSetting;
    @BindView(R.id.appSettings)
    LinearLayout appSettings;
    @BindView(R.id.securityLevelSetting)
    View securityLevelLayout;
    @BindView(R.id.userSettingCalendar)
    LinearLayout userSettingCalendar;
    @BindView(R.id.userPermissionsSettingsBottomLine)
    View settingsBottomLine;
    @BindView(R.id.userPermissionInvite)
    LinearLayout inviteLayout;
    @BindView(R.id.userPermissionInvitedSummary)
    LinearLayout invitedSummaryLayout;
    @BindView(R.id.invitedSummaryBottomLine)
    View invitedSummaryBottomLine;
    @BindView(R.id.inviteWithBottomLine)
    View inviteWithBottomLine;
    @BindView(R.id.inviteWithSection)
    LinearLayout inviteWithSection;
    @BindView(R.id.inviteSetting1)
    LinearLayout inviteSetting1;
    @BindView(R.id.inviteSetting2)
    LinearLayout inviteSetting2;
    @BindView(R.id.badgePermissionSettingsHeader)
    View badgePermissionSettingsHeader;
    @BindView(R.id.badgePermissionSettings)
    View badgeSettingLayout;
    @BindView(R.id.keyboardPermissionSettingsHeader)
    View keyboardPermissionSettingsHeader;
    @BindView(R.id.keyboardPermissionSettings)
    View keyboardPermissionSettings;
    @BindView(R.id.badgeSerialCodeTextView)
    FontTextView badgeSerialCodeTextView;
    @BindView(R.id.instantKeySectionHeader)
    LinearLayout instantKeySectionHeader;
    @BindView(R.id.instantKeySetting)
    LinearLayout instantKeySetting;
    @BindView(R.id.purchaseTypeSectionHeader)
    LinearLayout purchaseTypeSectionHeader;
    @BindView(R.id.purchaseTypeSettings)
    LinearLayout purchaseTypeSettings;
    @BindView(R.id.purchaseRemainingKeys)
    LinearLayout purchaseRemainingKeys;
    @BindView(R.id.userPermissionScroll)
    ScrollView scrollView;
    @BindView(R.id.confirmButton)
    FontButton confirmBtn;

    // Invite language
    @BindView(R.id.mailLanguageHeader)
    LinearLayout mailLanguageHeader;
    @BindView(R.id.inviteLanguageSection)
    LinearLayout inviteLanguageSection;
    @BindView(R.id.mailLanguageRelativeLayout)
    RelativeLayout selectedLanguageRelativeLayout;
    @BindView(R.id.invitationLanguageText)
    FontTextView languageNameTextView;


    /**
     * Computed in setupUserPermissions. It decides whether the whole permissions block is shown.
     */
    private boolean showPermissionSettings;

    /**
     * hasPairedKeypad is copied from the lock or group in reloadData. onlyInstaller is set in
     * onCreateView and hides the confirm button at the end of reloadData.
     */
    private boolean hasPairedKeypad, onlyInstaller;
    /**
     * showInviteSection is written by updateInviteFlags and read by setupInviteSection and
     * setupLanguageSection. showInvitedSummary is set in reloadData. showEnableUser is set in
     * setupUserPermissions.
     */
    private boolean showInviteSection, showInvitedSummary, showEnableUser;

    /**
     * enableAppCheckBox is looked up again on every setupUserPermissions. solmeriaReaderCheckBox
     * is assigned only when showSolmeriaReaderSection actually shows the reader section.
     */
    private CheckBox enableAppCheckBox, solmeriaReaderCheckBox;
    /**
     * Assigned in setupCalendarSetting. It stays null while the calendar row has never been shown,
     * which is why removeCalendarFragment checks it.
     */
    CheckBox calendarCheckBox;

    /**
     * Looked up again on every reloadData. Each one's IME listener also reads the other field.
     */
    private FontEditText nameEditText, surnameEditText;
    private FontTextView calendarDescriptionView;
    private FontTextView emailDescriptionView;
    /**
     * Assigned only when a stored PIN is shown masked because future check-ins exist. It is hidden
     * once the user accepts revealing the PIN.
     */
    private FontTextView revealPinCodeView;

    /**
     * Row, radio image and divider of the invite-with section. They are assigned by
     * setupInviteSection and used by setupLanguageSection only while showInviteSection is true.
     */
    private RelativeLayout emailInviteLayout, smsInviteLayout;
    private ImageButton emailCheckBox, smsCheckBox;
    private View inviteDividerLine;

    /**
     * When true, the next toggleCalendarFragment call resets it to false and returns without any
     * fragment transaction.
     */
    private boolean skipCalendarTransition;
    /**
     * Written by the contact dialog's TextWatcher and read by the dialog's OK handler to decide
     * whether to reject the input.
     */
    private boolean validPhoneNumber, validEmail;

    // Fields section
    private SecurityLevelOptionsFragment securityLevelOptionsFragment;
    /**
     * Dismissed in onPause so the dialog does not outlive the screen's pause.
     */
    private LanguageDialogFragment languageDialogFragment;
    /**
     * Container for the PIN digit view. Found in setupKeyboardSection and shown or hidden by
     * toggleKeypadFields.
     */
    private FrameLayout pinCodeFrame;
    /**
     * Built again on every initKeypadFields call around the current pinFieldView.
     */
    private PINNumericCodeController pinCodeController;
    /**
     * Created on first use and reused by later initKeypadFields calls until onPause removes it.
     */
    private View pinFieldView;

    /**
     * Returned by ButterKnife.bind. It must be unbound once per bind, in onDestroyView.
     */
    private Unbinder unbinder;
    /**
     * The contact details dialog that is currently open. Its click and text listeners read it back
     * through this field.
     */
    private SolmeriaDialog dialog;
    /**
     * Taken from the group when isLockGroupInvite is true, otherwise from uiPeripheral, on every
     * reloadData.
     */
    private boolean pinPukSupported, hasPairedTagReader;
    /**
     * keypadAvailable and showSolmeriaReader gate the keyboard and reader sections. showAppSection
     * and showCalendarSection gate the app and calendar rows.
     */
    private boolean keypadAvailable, showSolmeriaReader, showAppSection, showCalendarSection;
    /**
     * Assigned in setupKeyboardSection even when the keypad is unavailable. The PUK and calendar
     * alerts uncheck it.
     */
    CheckBox keypadCheckBox;
    /**
     * Whitespace-stripped dialog inputs, recomputed after every keystroke in the contact dialog.
     */
    private String email, phoneNumber;

    /**
     * Keeps privilege and its lock or group current while the screen is resumed. It is registered
     * in onResume for exactly one of the two actions, and reloads the screen only when a saved
     * privilege is found again.
     */
    private BroadcastReceiver peripheralUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The log text names LockUsersFragment although the receiver belongs to this class.
            LogHelperApp.d(logTag, "LockUsersFragment received broadcast " + intent.getAction());

            // Lock mode: uiPeripheral is re-read by btcode so that capability flags such as paired
            // keypad or PIN support reflect the update.
            if (intent.getAction().equals("kFacadePeripheralUpdatedNotification")) {

                // Update peripheral
                uiPeripheral = sckFacade.getPeripheralWithBtcode(uiPeripheral.btcode);

                // Update current privilege
                if (privilege != null && privilege.id != null) {
                    // Replaces the edited privilege object with the facade's copy, so any unsaved
                    // edits on the old object are no longer shown after reloadData.
                    privilege = sckFacade.getPrivilegeWithId(privilege.id);
                } else {
                    // A privilege without an id has not been saved yet, so there is nothing to
                    // refresh and the screen is left as the user edited it.
                    return;
                }
            } else if (intent.getAction().equals("kFacadePeripheralGroupUpdatedNotification")) {

                // Update PeripheralGroup
                peripheralGroup = sckFacade.getPeripheralGroupWithId(peripheralGroup.id);

                // Update current privilege
                for (Privilege aPrivilege : peripheralGroup.getSentPrivileges()) {
                    // Matches on id. When no sent privilege matches, privilege keeps the previous
                    // object.
                    if (aPrivilege.id.equals(privilege.id)) {
                        privilege = aPrivilege;
                        break;
                    }
                }

                // Stops when there is no saved privilege or the fragment is detached, because
                // reloadData needs bound views.
                if (privilege == null || privilege.id == null || !isAdded())
                    return;
            } else {
                // Ignores every other action. Only the two actions above are ever added to the
                // filter.
                return;
            }

            // Rebuilds every section from the refreshed privilege.
            reloadData();
        }
    };

    /**
     * Looks up the lock or group again from the arguments, so the fragment can be rebuilt without
     * the fields that newInstance set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Arguments can be null when the fragment was not created through newInstance. In that
        // case the fields keep whatever was set directly.
        Bundle args = getArguments();
        if (args != null) {
            String btcode = args.getString("EXTRA_BTCODE");
            // A default of 0 means no group. Only positive ids trigger a group lookup.
            int peripheralGroupId = args.getInt("EXTRA_PERIPHERAL_GROUP_ID", 0);
            // The btcode is checked first, so a bundle holding both values is treated as a
            // single-lock invite.
            if (btcode != null) {
                uiPeripheral = sckFacade.getPeripheralWithBtcode(btcode);
                isLockGroupInvite = false;
            } else if (peripheralGroupId > 0) {
                peripheralGroup = sckFacade.getPeripheralGroupWithId(peripheralGroupId);
                // Same rule as the group newInstance: the lowest-id lock stands in for the group.
                uiPeripheral = peripheralGroup.getPeripheralWithLowestId();
                isLockGroupInvite = true;
            }
        }
    }

    /**
     * Inflates the permissions layout and binds views. Section content is filled later by
     * reloadData from onResume.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_user_permissions, container, false);
        // Binding must happen before any reloadData, since every section writes to these views.
        unbinder = ButterKnife.bind(this, rootView);

        // Reset on every view creation so a stale value from an earlier view is not reused.
        onlyInstaller = false;

        if (uiPeripheral != null) {
            // Only an active privilege on a lock that allows installer access only hides the
            // confirm button.
            onlyInstaller = uiPeripheral.isOnlyInstaller() && privilege.isActive();
        }

        // Clear selected invitation language
        privilegeActivationController.invitationLanguage = privilegeActivationController.getDefaultLanguage();

        return rootView;
    }

    /**
     * Releases view bindings, then detaches the calendar's listener so it no longer calls back
     * into this fragment.
     */
    @Override
    public void onDestroyView() {
        // Unbinding nulls the @BindView fields. Callbacks that can arrive later, such as the
        // language response or the app switch, check a view for null before using it.
        unbinder.unbind();
        super.onDestroyView();
        if (calendarFragment != null)
            calendarFragment.destroyCalendarListener();
    }

    /**
     * Called when the language dialog closes, so the label shows the language just picked.
     */
    @Override
    public void onLanguageDialogDismiss() {
        setupLanguageSection();
    }

    /**
     * Undoes what onResume and the keypad section attached.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Closes an open language dialog so it does not remain shown across the pause.
        if (languageDialogFragment != null)
            languageDialogFragment.dismiss();

        // Removing and forgetting the pin view makes the next initKeypadFields build a new one.
        if (pinFieldView != null) {
            if (pinCodeFrame != null)
                pinCodeFrame.removeView(pinFieldView);
            pinFieldView = null;
        }

        // Unregistering a receiver that is not registered throws IllegalArgumentException on
        // Android. The exception is only logged.
        try {
            activity.unregisterReceiver(peripheralUpdateReceiver);
        } catch (Exception e) {
            LogHelperApp.d(logTag, e.getLocalizedMessage());
        }
    }

    /**
     * Sets up the action bar, tooltip and update receiver, fetches languages if needed, and
     * rebuilds the screen with reloadData.
     */
    @Override
    public void onResume() {

        super.onResume();

        // Starts with the -1 icon, the same value reloadActionButton passes when no confirm icon
        // applies. reloadData then replaces it.
        setActionbar(getString(R.string.title_user_permissions), R.drawable.left_arrow_black, -1, this);

        // invitesChecked is set by setupLanguageSection whenever the invite section was shown, so
        // the label is refreshed only in that case.
        if (languageNameTextView != null && invitesChecked) {
            String languageName = new Locale(PrivilegeActivationController.getInstance().invitationLanguage).getDisplayLanguage();
            languageNameTextView.setText(languageName);
        }

        // Picks the tooltip by group tag: owner, then administrator, then the generic permissions
        // text for any other tag.
        int messageId = (privilege.group_tag.equals(GroupTags.Owner.getValue())) ? R.string.tooltip_permission_owner :
                (privilege.group_tag.equals(GroupTags.Administrator.getValue()) ? R.string.tooltip_permission_admin : R.string.tooltip_permissions);
        setTooltipText(getString(messageId));

        // A self-invite overrides the role tooltip.
        if (autoInvite) {
            setTooltipText(getString(R.string.tooltip_permission_me));
        }

        IntentFilter peripheralUpdateFilter = new IntentFilter();
        // Registers only the action matching this screen's mode, so the receiver sees group
        // updates in group mode and lock updates otherwise.
        peripheralUpdateFilter.addAction(isLockGroupInvite ? "kFacadePeripheralGroupUpdatedNotification" : "kFacadePeripheralUpdatedNotification");
        // Paired with the unregister in onPause, so the receiver is registered only while the
        // screen is resumed.
        activity.registerReceiver(peripheralUpdateReceiver, peripheralUpdateFilter);

        // Restore user name and surname
        userName = privilege.user_name;
        userSurname = privilege.user_surname;

        final PrivilegeActivationController activationController = PrivilegeActivationController.getInstance();

        // The language list is cached in the singleton controller, so the request is made only
        // while that list is null or empty.
        if (activationController.languages == null || activationController.languages.size() == 0) {

            sckFacade.gsonCallback("/templates/languages", Request.Method.GET, null, InviteLanguages.class, new ResponseCallback() {

                // On failure nothing is cached, so the next onResume retries the request.
                private void handleLanguages(boolean success, InviteLanguages languages) {
                    if (success) {
                        activationController.languages = languages.list;
                        // The response can arrive after onDestroyView has unbound the views. The
                        // header's null check skips the UI update in that case.
                        if (mailLanguageHeader != null)
                            setupLanguageSection();
                    }
                }

                @Override
                public void requestCallback(boolean success, Object responseObject) {
                    // The request was made with InviteLanguages.class, so the callback's object is
                    // cast to that type.
                    handleLanguages(success, (InviteLanguages) responseObject);
                }
            });
        }

        // Rebuilds every section. It must run after the receiver and names above are set up.
        reloadData();

        // One-shot flag: it is cleared before setupBadge runs, so a later resume does not repeat
        // the badge write.
        if (nfcEnableWriteBadge) {
            nfcEnableWriteBadge = false;
            setupBadge();
        }
    }

    /**
     * Hooks the store panel into the inherited gotoStoreLayout field and registers this fragment
     * as the current one.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        gotoStoreLayout = (LinearLayout) view.findViewById(R.id.gotoStorePanel);
        setCurrFragment(this);
    }

    /**
     * The action bar's confirm icon saves through the same path as the confirm button.
     */
    @Override
    public void onRightButtonClicked() {

        super.onRightButtonClicked();
        createOrUpdatePrivilege();
    }

    /**
     * After the inherited back handling, waits 350 milliseconds on the handler and then leaves the
     * screen.
     */
    @Override
    protected void back() {

        super.back();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Inside the installer flow the activity finishes with installDone=true and
                // RESULT_OK, so its caller learns that installation completed.
                if (activity instanceof InstallerActivity) {

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("installDone", true);

                    activity.setResult(Activity.RESULT_OK, returnIntent);
                    activity.finish();
                } else {
                    // Elsewhere it pops the back stack to the sent-privileges list.
                    activity.popFragmentBackStack(SentPrivilegesFragment.class.getName());
                }
            }
        }, 350);
    }

    /**
     * Rebuilds the whole screen from privilege and the base-class flags, so it is called again
     * after every change that affects several sections. The order matters: setupUserPermissions
     * computes keypadAvailable and showSolmeriaReader, which the keyboard and reader sections read.
     * updateInviteFlags must run before setupInviteSection.
     */
    @Override
    public void reloadData() {

        // Both guards below only log and return, leaving the previously built screen unchanged.
        LogHelperApp.i(logTag, "reloadData");

        if (uiPeripheral == null) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: null uiPeripheral");
            return;
        }

        if (privilege == null) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: null privilege");
            return;
        }

        // Role flags are copied from privilege first because almost every section below reads
        // them.
        isPrivilegeGuest = privilege.isPrivilegeGuest();
        isPrivilegeOwner = privilege.isPrivilegeOwner();
        isPrivilegeAdmin = privilege.isPrivilegeAdmin();
        isPrivilegeInstaller = privilege.isPrivilegeInstaller();

        if (isLockGroupInvite && uiPeripheral == null)
            uiPeripheral = peripheralGroup.getPeripheralWithLowestId();

        // In group mode the capability flags come from the group as a whole, otherwise from the
        // single lock.
        pinPukSupported = isLockGroupInvite ? peripheralGroup.isPinPukSupported() : uiPeripheral.isPinPukSupported();
        hasPairedKeypad = isLockGroupInvite ? peripheralGroup.hasPairedKeypad() : uiPeripheral.hasPairedKeypad();
        hasPairedTagReader = isLockGroupInvite ? peripheralGroup.hasPairedTagReader() : uiPeripheral.hasPairedTagReader();

        /* newPrivilege: enableAppChecked if email or SMS are set */
        if (!enableAppChecked)
            enableAppChecked = (privilege.isNewPrivilege() && (!TextUtils.isEmpty(privilege.user_email) || !TextUtils.isEmpty(privilege.user_phone_number))) ||
                    privilege.isAppEnabled();

        // Reset on every reload: new or pending privileges always count as changed, and others
        // start unchanged until a switch is touched.
        permissionChanged = privilege.isNewPrivilege() || privilege.isPending();

        gestureListenerEnabled = SettingsUtilities.getInstance().getAppSettings().isShowHint();
        // The tooltip swipe gesture is attached to both the main layout and the header.
        mainLayout.setOnTouchListener(tooltipSwipeGestureListener);
        userPermissionHeader.setOnTouchListener(tooltipSwipeGestureListener);

        // Picture layout
        ImageView userImageView = (ImageView) ButterKnife.findById(userPermissionHeader, R.id.userImageView);
        // A self-invite shows the administrator picture whatever the privilege's own tag is.
        String groupTag = autoInvite ? GroupTags.Administrator.getValue() : privilege.group_tag;

        userImageView.setImageDrawable(CommonUtilities.getUserBigDrawableFromGroupTag(activity, groupTag));

        // Name and surname
        nameEditText = (FontEditText) ButterKnife.findById(userPermissionHeader, R.id.nameTextView);
        // setDefaultNameIfEmpty supplies a placeholder when userName is empty.
        nameEditText.setText(CommonUtilities.setDefaultNameIfEmpty(userName, activity, autoInvite));
        // On Done, both names are taken from the fields, trimmed, and the privilege is marked
        // changed. The surname field is read too so it is not lost.
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    userName = v.getText().toString().trim();
                    userSurname = surnameEditText.getText().toString().trim();
                    permissionChanged = true;
                    CommonUtilities.hideKeyBoard(activity);
                    reloadActionButton();
                    v.clearFocus();
                    return true;
                }

                return false;
            }
        });

        // Mirrors the name listener: on Done it also reads the name field, so both values stay in
        // step.
        surnameEditText = (FontEditText) ButterKnife.findById(userPermissionHeader, R.id.surnameTextView);
        surnameEditText.setText(CommonUtilities.setDefaultSurnameIfEmpty(userSurname, autoInvite));
        surnameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    userSurname = v.getText().toString().trim();
                    userName = nameEditText.getText().toString().trim();
                    permissionChanged = true;
                    CommonUtilities.hideKeyBoard(activity);
                    reloadActionButton();
                    v.clearFocus();
                    return true;
                }

                return false;
            }
        });

        // Details section
        ((FontTextView) ButterKnife.findById(userPermissionDetails, R.id.sectionTitleTextView)).setText(getString(R.string.details).toUpperCase());

        // Insert time
        if (!privilege.isNewPrivilege()) {
            LinearLayout userPermissionInsertTime = (LinearLayout) userPermissionDetails.findViewById(R.id.userPermissionInsertTime);
            userPermissionInsertTime.setVisibility(View.VISIBLE);
            ((FontTextView) userPermissionInsertTime.findViewById(R.id.settingsTitleTextView))
                    .setText(R.string.invitation_date);
            ((FontTextView) userPermissionInsertTime.findViewById(R.id.settingsDescriptionTextView))
                    .setText(DateFormat.getDateInstance().format(SCKDateUtils.getDate(privilege.insert_time)));
        }

        String titleString;
        String descriptionString;

        // Detail: LOCK | PERIPHERALGROUP
        ImageButton groupButton = (ImageButton) userPermissionDetails.findViewById(R.id.userPermissionDetail0).findViewById(R.id.settingsArrowImageButton);

        // Group invite: the row shows the group name and opens LockGroupPeripheralsFragment for
        // that group.
        if (isLockGroupInvite) {

            titleString = getString(R.string.peripheral_group).toUpperCase();
            descriptionString = peripheralGroup.name;
            groupButton.setVisibility(View.VISIBLE);
            userPermissionDetails.findViewById(R.id.userPermissionDetail0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LockGroupPeripheralsFragment lockGroupPeripheralsFragment = LockGroupPeripheralsFragment.newInstance(peripheralGroup);
                    replaceFragment(lockGroupPeripheralsFragment);
                }
            });
        } else {
            // Single lock: shows the lock name, or its btcode when the name is empty.
            titleString = getString(R.string.lock);
            descriptionString = TextUtils.isEmpty(uiPeripheral.name) ? uiPeripheral.btcode : uiPeripheral.name;
        }

        ((FontTextView) userPermissionDetails.findViewById(R.id.userPermissionDetail0)
                .findViewById(R.id.settingsTitleTextView)).setText(titleString);

        ((FontTextView) userPermissionDetails.findViewById(R.id.userPermissionDetail0)
                .findViewById(R.id.settingsDescriptionTextView)).setText(descriptionString);

        // Detail: STATUS
        ((FontTextView) userPermissionDetails.findViewById(R.id.userPermissionDetail1).findViewById(R.id.settingsTitleTextView)).setText(getString(R.string.status));

        FontTextView statusTextView = (FontTextView) userPermissionDetails.findViewById(R.id.userPermissionDetail1).findViewById(R.id.settingsDescriptionTextView);
        int stringResource;

        // Status text priority: a self-invite shows Active; an active privilege with a modified
        // time above zero shows active_modified; a disabled one with a modified time above zero
        // shows disabled_pending; any other case maps privilege.status through PrivilegeStatus.
        if (autoInvite) {

            stringResource = PrivilegeStatus.getStatusStringResId(PrivilegeStatus.PrivilegeStatusActive.getValue());

        } else if (privilege.isActive() && privilege.modified_time.intValue() > 0) {

            stringResource = R.string.active_modified;

        } else if (privilege.isDisabled() && privilege.modified_time.intValue() > 0) {

            stringResource = R.string.disabled_pending;

        } else {
            stringResource = PrivilegeStatus.getStatusStringResId(privilege.status);
        }

        statusTextView.setText(getString(stringResource));

        // The email and phone rows are built before the invite flags because those flags and the
        // rows read the same contact fields.
        setupEmailDetail();
        setupPhoneDetail();

        // Runs before updateInviteFlags, so it sees showInviteSection as computed by the previous
        // reload. On the first reload that value is false and inviteGroupTag keeps its current
        // value.
        if (showInviteSection) {
            resolveGroupTag();
        }

        // setupUserPermissions computes keypadAvailable, which setupKeyboardSection reads next.
        // showSolmeriaReaderSection computes its own flag.
        setupUserPermissions();
        setupKeyboardSection();
        showSolmeriaReaderSection();

        setupInstantKey();
        setupPurchaseType();

        updateInviteFlags();
        setupInviteSection();

        // The summary appears only for pending privileges that have both an insert time and an
        // invite expiry time.
        showInvitedSummary = privilege.isPending() && privilege.insert_time != null && privilege.invite_expire_time != null;
        setupInvitedSummary();

        // Hides the confirm button for an active installer-only privilege; the reloadActionButton
        // call below sets its visibility again from the checked flags.
        if (onlyInstaller) {
            confirmBtn.setVisibility(View.GONE);
        }

        // The scroll view becomes visible only after a full build, so a half-filled screen is not
        // shown.
        scrollView.setVisibility(View.VISIBLE);

        // Sets the confirm button and action bar from the flags that this pass settled.
        reloadActionButton();
    }

    /**
     * Derives the confirm button's label, visibility and action-bar icon from the checked flags
     * and permissionChanged. Every switch handler calls it after editing the privilege.
     */
    @Override
    protected void reloadActionButton() {

        super.reloadActionButton();

        if (privilege == null)
            return;

        // App counts as being enabled now when its switch is on and the app is not yet enabled on
        // the server, or the privilege is still pending.
        boolean appEnable = (enableAppChecked && (!privilege.isAppEnabled() || privilege.isPending()));
        // Splits that into a first invite for a new privilege and a re-invite for a saved one.
        // Example: a saved pending privilege with the app switch on gives newInvite false and
        // resendInvite true.
        boolean newInvite = privilege.isNewPrivilege() && appEnable;
        boolean resendInvite = !privilege.isNewPrivilege() && appEnable;

        // Saving without an invite: the app is off but a keypad PIN or a badge reader is on.
        noInviteSave = !enableAppChecked && (keypadChecked || solmeriaReaderChecked);
        // The confirm action is offered for a self-invite, a new invite, or any change made on
        // this screen.
        boolean confirmActionButton = autoInvite || newInvite || permissionChanged;
        // The button is shown only when at least one way in is on: app, keypad or reader.
        boolean confirmButtonVisible = enableAppChecked || keypadChecked || solmeriaReaderChecked;

        CommonUtilities.changeButtonStatus(getResources(),
                confirmBtn,
                true,
                confirmActionButton,
                false,
                null);

        if (confirmButtonVisible) {
            confirmBtn.setVisibility(View.VISIBLE);
        } else {
            confirmBtn.setVisibility(View.GONE);
        }

        int titleRes = confirmButtonVisible && confirmActionButton ? R.string.title_user_permissions : R.string.title_user_permissions;
        // The action-bar confirm icon appears only when the button is both visible and actionable.
        // Otherwise -1 is passed.
        int confirmIcon = confirmButtonVisible && confirmActionButton ? R.drawable.confirm_black : -1;

        setActionbar(getString(titleRes), R.drawable.left_arrow_black, confirmIcon, this);

        int buttonRes;

        // Label priority, first match wins: a new administrator invite, an owner upgrade for a
        // self-invite, a re-invite after edits, a first invite, a plain save for new privileges,
        // and update for everything else.
        if (inviteGroupTag.equals(GroupTags.Administrator) && privilege.isNewPrivilege()) {
            buttonRes = R.string.btn_invite_admin;
        } else if (inviteGroupTag.equals(GroupTags.Owner) && autoInvite) {
            buttonRes = R.string.btn_upgrade_owner;
        } else if (resendInvite && permissionChanged) {
            buttonRes = R.string.btn_send_invite_again;
        } else if (newInvite) {
            buttonRes = R.string.btn_invite;
        } else if (privilege.isNewPrivilege()) {
            buttonRes = R.string.btn_save;
        } else {
            buttonRes = R.string.btn_update;
        }

        confirmBtn.setText(getString(buttonRes));
    }

    /* USER PERMISSIONS */
    private void setupUserPermissions() {

        // Pending privileges show the block for guests and owners. Other privileges show it for
        // guests and owners only when this is not a self-invite.
        showPermissionSettings = privilege.isPending() ?
                (isPrivilegeGuest || isPrivilegeOwner) :
                ((isPrivilegeGuest || isPrivilegeOwner) && !autoInvite);

        userPermissionSettings.setVisibility(showPermissionSettings ? View.VISIBLE : View.GONE);
        ((FontTextView) ButterKnife.findById(userSettingsSectionHeader, R.id.sectionTitleTextView)).setText(R.string.permissions);

        // Counts the visible rows so the section header can be hidden when none are shown.
        int availableRows = 0;

        if (showPermissionSettings) {

            // Installers, administrators and self-invites cannot be disabled from here, so they
            // get no enable-user row.
            showEnableUser = !isPrivilegeInstaller && !isPrivilegeAdmin && !autoInvite;

            // In group mode autoInvite does not affect availability. Both accessories need a
            // paired device, PIN/PUK support, and an owner or guest invite tag.
            if (isLockGroupInvite) {
                keypadAvailable = hasPairedKeypad && pinPukSupported &&
                        (inviteGroupTag == GroupTags.Owner || inviteGroupTag == GroupTags.Guest);
                showSolmeriaReader = hasPairedTagReader && pinPukSupported &&
                        (inviteGroupTag == GroupTags.Owner || inviteGroupTag == GroupTags.Guest);
            } else {
                keypadAvailable = hasPairedKeypad && pinPukSupported && !autoInvite &&
                        (inviteGroupTag == GroupTags.Owner || inviteGroupTag == GroupTags.Guest);
                showSolmeriaReader = hasPairedTagReader && pinPukSupported && !autoInvite &&
                        (inviteGroupTag == GroupTags.Owner || inviteGroupTag == GroupTags.Guest);
            }

            // The app section is offered only to guests who also have a keypad or reader
            // available, so the app can be switched off while another way in remains.
            showAppSection = isPrivilegeGuest && (keypadAvailable || showSolmeriaReader);

            ((FontTextView) ButterKnife.findById(userAppSectionHeader, R.id.sectionTitleTextView)).setText(R.string.app);

            // Enable user setting
            userSettingEnableUser.setVisibility(showEnableUser ? View.VISIBLE : View.GONE);

            if (showEnableUser) {

                availableRows++;

                ((FontTextView) userPermissionSettings.findViewById(R.id.userSettingEnableUser).findViewById(R.id.settingsTitleTextView)).setText(R.string.setting_enable_user);
                ((ImageView) userPermissionSettings.findViewById(R.id.userSettingEnableUser).findViewById(R.id.settingsImageView)).setImageDrawable(getResources().getDrawable(R.drawable.enable_user));
                ((FontTextView) userPermissionSettings.findViewById(R.id.userSettingEnableUser).findViewById(R.id.settingsDescriptionTextView)).setText(R.string.setting_enable_user_description);
                CheckBox checkBox = (CheckBox) userPermissionSettings.findViewById(R.id.userSettingEnableUser).findViewById(R.id.settingsSwitch);
                // A new privilege (no id) starts enabled, as do active and pending ones.
                checkBox.setChecked(privilege.isActive() || privilege.isPending() || privilege.id == null);

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                        // Writes the status straight into privilege. It is sent only when the user
                        // saves.
                        privilege.status = isChecked ? PrivilegeStatus.PrivilegeStatusActive.value :
                                PrivilegeStatus.PrivilegeStatusDisabled.value;
                        permissionChanged = true;

                        reloadActionButton();
                    }
                });
            }

            // The app row counts as one more visible row.
            if (showAppSection) {
                ++availableRows;
            }

            userAppSectionHeader.setVisibility(showAppSection ? View.VISIBLE : View.GONE);
            enableAppSetting.setVisibility(showAppSection ? View.VISIBLE : View.GONE);

            ((FontTextView) enableAppSetting.findViewById(R.id.settingsTitleTextView)).setText(getString(R.string.enable_app).toUpperCase());
            enableAppSetting.findViewById(R.id.bottomBorderLineView).setVisibility(View.VISIBLE);
            ((ImageView) enableAppSetting.findViewById(R.id.settingsImageView)).setImageResource(R.drawable.enable_user);
            ((FontTextView) enableAppSetting.findViewById(R.id.settingsDescriptionTextView)).setText(getString(R.string.enable_app_description));

            enableAppCheckBox = (CheckBox) ButterKnife.findById(enableAppSetting, R.id.settingsSwitch);
            // Removing the listener before setChecked prevents the rebuild from firing the handler
            // and marking the privilege changed.
            enableAppCheckBox.setOnCheckedChangeListener(null);
            enableAppCheckBox.setChecked(enableAppChecked);
            // The app settings panel follows the restored switch state.
            appSettings.setVisibility(enableAppCheckBox.isChecked() ? View.VISIBLE : View.GONE);

            enableAppCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The null check skips the handler once the views are unbound.
                    if (appSettings != null) {
                        enableAppChecked = isChecked;
                        permissionChanged = true;
                        appSettings.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                        // Turning the app on without an email or phone opens the contact dialog,
                        // since an invite needs one of them.
                        if (isChecked && TextUtils.isEmpty(privilege.user_email) && TextUtils.isEmpty(privilege.user_phone_number))
                            showContactDetailsDialog();

                        // Invite, instant-key and purchase sections all depend on
                        // enableAppChecked, so they are rebuilt in this order before the button is
                        // refreshed.
                        updateInviteFlags();
                        setupInviteSection();

                        setupInstantKey();
                        setupPurchaseType();

                        reloadActionButton();
                    }
                }
            });

            // Shown for guests here. The final visibility is set again at the end of this method
            // from availableRows.
            userSettingsSectionHeader.setVisibility(isPrivilegeGuest ? View.VISIBLE : View.GONE);
            userPermissionSettings.findViewById(R.id.bottomBorderLineView).setVisibility(isPrivilegeGuest ? View.VISIBLE : View.GONE);

            // Notify push setting
            View view = userPermissionSettings.findViewById(R.id.userPermissionSettings).findViewById(R.id.notifyPushSetting);
            // Push notification row, shown for guests only.
            view.setVisibility(isPrivilegeGuest ? View.VISIBLE : View.GONE);

            if (isPrivilegeGuest) {

                view.findViewById(R.id.bottomBorderLineView).setVisibility(View.VISIBLE);
                availableRows++;

                ((FontTextView) userPermissionSettings.findViewById(R.id.userPermissionSettings).findViewById(R.id.notifyPushSetting).findViewById(R.id.settingsTitleTextView)).setText(R.string.NOTIFY_PUSH_TITLE);
                ((ImageView) userPermissionSettings.findViewById(R.id.userPermissionSettings).findViewById(R.id.notifyPushSetting).findViewById(R.id.settingsImageView)).setImageDrawable(getResources().getDrawable(R.drawable.icon_push));
                ((FontTextView) userPermissionSettings.findViewById(R.id.userPermissionSettings).findViewById(R.id.notifyPushSetting).findViewById(R.id.settingsDescriptionTextView)).setText(R.string.NOTIFY_PUSH_DESCRIPTION);

                CheckBox checkBox = (CheckBox) userPermissionSettings.findViewById(R.id.userPermissionSettings).findViewById(R.id.notifyPushSetting).findViewById(R.id.settingsSwitch);
                // Checked only when privilege_option exists and its push flag converts to true.
                checkBox.setChecked(privilege.privilege_option != null && CommonUtilities.getBooleanFromInt(privilege.privilege_option.push_notify_enabled));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                        // privilege_option is created lazily, on the first change to any option.
                        if (privilege.privilege_option == null)
                            privilege.privilege_option = new PrivilegeOption();

                        privilege.privilege_option.push_notify_enabled = CommonUtilities.getIntFromBoolean(isChecked);
                        permissionChanged = true;

                        reloadActionButton();
                    }
                });
            }

            // Security level row, shown for guests only.
            securityLevelLayout.setVisibility(isPrivilegeGuest ? View.VISIBLE : View.GONE);

            if (isPrivilegeGuest) {

                securityLevelLayout.findViewById(R.id.bottomBorderLineView).setVisibility(View.VISIBLE);
                availableRows++;

                ((FontTextView) userPermissionSettings.findViewById(R.id.userPermissionSettings).findViewById(R.id.securityLevelSetting).findViewById(R.id.settingsTitleTextView)).setText(R.string.PERMISSION_SECURITY_LEVEL);
                ((ImageView) userPermissionSettings.findViewById(R.id.userPermissionSettings).findViewById(R.id.securityLevelSetting).findViewById(R.id.settingsImageView)).setImageDrawable(getResources().getDrawable(R.drawable.icon_security));
                ((FontTextView) userPermissionSettings.findViewById(R.id.userPermissionSettings).findViewById(R.id.securityLevelSetting).findViewById(R.id.settingsDescriptionTextView)).setText(R.string.PERMISSION_SECURITY_LEVEL_DESCRIPTION);

                CheckBox checkBox = (CheckBox) userPermissionSettings.findViewById(R.id.userPermissionSettings).findViewById(R.id.securityLevelSetting).findViewById(R.id.settingsSwitch);
                // The listener is attached before setChecked below. Restoring a checked state
                // therefore runs it once, which shows the options fragment and also sets
                // permissionChanged.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                        if (privilege.privilege_option == null) {
                            privilege.privilege_option = new PrivilegeOption();
                        }

                        // The option is stored as an int through getIntFromBoolean, like the other
                        // option flags.
                        privilege.privilege_option.security_enabled = CommonUtilities.getIntFromBoolean(isChecked);
                        permissionChanged = true;

                        // Adds or removes the SecurityLevelOptionsFragment below the row.
                        toggleSecurityOptions(isChecked);
                        reloadActionButton();
                    }
                });

                checkBox.setChecked(privilege.privilege_option != null && CommonUtilities.getBooleanFromInt(privilege.privilege_option.security_enabled));
            }

            // Latching locks get no entry-phone row. In group mode the group's own latching answer
            // is used.
            boolean isLatching = isLockGroupInvite ? peripheralGroup.hasLatching() : uiPeripheral.isLatching();
            boolean showEntryPhoneSetting = isPrivilegeGuest && !isLatching;

            View entryPhoneView = userPermissionSettings.findViewById(R.id.userSetting1);
            entryPhoneView.setVisibility(showEntryPhoneSetting ? View.VISIBLE : View.GONE);

            if (showEntryPhoneSetting) {

                entryPhoneView.findViewById(R.id.bottomBorderLineView).setVisibility(View.VISIBLE);

                availableRows++;

                ((FontTextView) userPermissionSettings.findViewById(R.id.userSetting1).findViewById(R.id.settingsTitleTextView)).setText(R.string.setting_entry_phone);
                ((ImageView) userPermissionSettings.findViewById(R.id.userSetting1).findViewById(R.id.settingsImageView)).setImageDrawable(getResources().getDrawable(R.drawable.entryphone));
                ((FontTextView) userPermissionSettings.findViewById(R.id.userSetting1).findViewById(R.id.settingsDescriptionTextView)).setText(R.string.setting_entry_phone_description);

                CheckBox checkBox = (CheckBox) userPermissionSettings.findViewById(R.id.userSetting1).findViewById(R.id.settingsSwitch);
                checkBox.setChecked(privilege.isConfirmRequired());
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                        // Stored as the string "1" or "0", the same form the analytics attributes
                        // read.
                        privilege.confirm_required = isChecked ? "1" : "0";

                        permissionChanged = true;
                        reloadActionButton();
                    }
                });
            }

            // One-time access row, shown for guests only.
            View oneTimeView = userPermissionSettings.findViewById(R.id.userSetting2);
            oneTimeView.setVisibility(isPrivilegeGuest ? View.VISIBLE : View.GONE);

            if (isPrivilegeGuest) {

                oneTimeView.findViewById(R.id.bottomBorderLineView).setVisibility(View.VISIBLE);
                availableRows++;

                ((FontTextView) userPermissionSettings.findViewById(R.id.userSetting2).findViewById(R.id.settingsTitleTextView)).setText(R.string.setting_just_one_time);
                ((ImageView) userPermissionSettings.findViewById(R.id.userSetting2).findViewById(R.id.settingsImageView)).setImageDrawable(getResources().getDrawable(R.drawable.one_time));
                ((FontTextView) userPermissionSettings.findViewById(R.id.userSetting2).findViewById(R.id.settingsDescriptionTextView)).setText(R.string.setting_just_one_time_description);

                CheckBox checkBox = (CheckBox) userPermissionSettings.findViewById(R.id.userSetting2).findViewById(R.id.settingsSwitch);
                checkBox.setChecked(privilege.getOne_time());
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                        // Stored as 1 or 0 through the setter.
                        privilege.setOne_time(isChecked ? 1 : 0);

                        permissionChanged = true;
                        reloadActionButton();
                    }
                });
            }

            // The calendar row is built last inside the block, after the role flags it reads are
            // settled.
            setupCalendarSetting();
        }

        // Settings bottom line
        settingsBottomLine.setVisibility(View.GONE);

        // User settings section header
        userSettingsSectionHeader.setVisibility(showPermissionSettings && availableRows > 0 ? View.VISIBLE : View.GONE);
    }

    /* SECURITY LEVEL OPTIONS */
    private void toggleSecurityOptions(boolean show) {

        // Any exception while committing, such as one thrown after the activity saved its state,
        // is logged as cannot show security panel and leaves the frame as it was.
        try {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            if (show) {
                LogHelperApp.d(logTag, "show security options");

                // A new options fragment is made on every show and replaces whatever is in the
                // frame, wired to this screen and to the current privilege.
                securityLevelOptionsFragment = new SecurityLevelOptionsFragment();
                securityLevelOptionsFragment.setOnSecurityLevelOptionClickListener(this);
                securityLevelOptionsFragment.setUiPeripheral(uiPeripheral.btcode);
                securityLevelOptionsFragment.setPrivilege(privilege);

                transaction.replace(R.id.securityLevelFrame, securityLevelOptionsFragment, SecurityLevelOptionsFragment.class.toString());
            } else if (securityLevelOptionsFragment != null) {
                LogHelperApp.d(logTag, "hide security options");
                transaction.remove(securityLevelOptionsFragment);
            }

            transaction.commit();
        } catch (Exception e) {
            LogHelperApp.e(logTag, "cannot show security panel");
        }
    }

    /* CALENDAR SETTING */
    final void setupCalendarSetting() {

        // Only guests get a calendar. For all other roles the fragment is removed.
        showCalendarSection = isPrivilegeGuest;
        // The calendar starts checked when the privilege already holds time constraints.
        calendarChecked = (privilege.time_constraints != null && !privilege.time_constraints.isEmpty());

        userSettingCalendar.setVisibility(showCalendarSection ? View.VISIBLE : View.GONE);

        if (!showCalendarSection) {

            toggleCalendarFragment(false);

        } else {

            ((FontTextView) ButterKnife.findById(userSettingCalendar, R.id.settingsTitleTextView)).setText(R.string.setting_time_and_date);
            ((ImageView) ButterKnife.findById(userSettingCalendar, R.id.settingsImageView)).setImageResource(R.drawable.timedate);
            calendarDescriptionView = (FontTextView) ButterKnife.findById(userSettingCalendar, R.id.settingsDescriptionTextView);
            calendarDescriptionView.setText(R.string.setting_time_and_date_description);
            // The calendar row is the last in its block, so its border is hidden.
            ButterKnife.findById(userSettingCalendar, R.id.bottomBorderLineView).setVisibility(View.GONE);

            calendarCheckBox = (CheckBox) ButterKnife.findById(userSettingCalendar, R.id.settingsSwitch);
            // The switch is set before its listener is attached, so restoring the state does not
            // run onCalendarToggled. The fragment is toggled directly instead.
            calendarCheckBox.setChecked(calendarChecked);

            toggleCalendarFragment(calendarChecked);
            calendarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    onCalendarToggled(compoundButton, isChecked);
                }
            });
        }
    }

    /**
     * Shows the instant-key option only for guest invites with the app on, when the app is not yet
     * enabled or the invite is pending, and not for self-invites.
     */
    final void setupInstantKey() {

        boolean showInstantKey = isPrivilegeGuest
                && enableAppChecked
                && (privilege.isPending() || !privilege.isAppEnabled())
                && !autoInvite;

        if (showInstantKey) {
            instantKeySectionHeader.setVisibility(View.VISIBLE);
            instantKeySetting.setVisibility(View.VISIBLE);

            ((FontTextView) instantKeySectionHeader.findViewById(R.id.sectionTitleTextView)).setText(R.string.instant_key);

            ((ImageView) instantKeySetting.findViewById(R.id.settingsImageView)).setImageResource(R.drawable.icon_instant_key);
            ((FontTextView) instantKeySetting.findViewById(R.id.settingsTitleTextView)).setText(R.string.enable_instant_key);
            ((FontTextView) instantKeySetting.findViewById(R.id.settingsDescriptionTextView)).setText(R.string.enable_instant_key_description);

            CheckBox checkBox = (CheckBox) instantKeySetting.findViewById(R.id.settingsSwitch);
            // Checked only when privilege_option exists and its instant_key converts to true.
            checkBox.setChecked(privilege.privilege_option != null && CommonUtilities.getBooleanFromInt(Integer.valueOf(privilege.privilege_option.instant_key)));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    // Creates privilege_option on first use, as the other option switches do.
                    if (privilege.privilege_option == null)
                        privilege.privilege_option = new PrivilegeOption();

                    privilege.privilege_option.instant_key = CommonUtilities.getIntFromBoolean(isChecked);
                    permissionChanged = true;

                    reloadActionButton();
                }
            });
        } else {
            instantKeySectionHeader.setVisibility(View.GONE);
            instantKeySetting.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the choice between user and sender paying for the key, plus how many prepaid keys
     * remain.
     */
    final void setupPurchaseType() {

        // Owners outside a self-invite and guests can have a purchase type.
        boolean availablePurchaseType = (isPrivilegeOwner && !autoInvite) || isPrivilegeGuest;
        int remainingKeys = 0;

        if (availablePurchaseType) {

            Date serverDate = ServerDateManager.getInstance().getServerDateNow();

            // The remaining key count comes from the lock's features for this group tag at server
            // time. A negative result hides the section, for example -1; zero still shows it with
            // a no-keys note.
            remainingKeys = uiPeripheral.features.getAvailabilityForGroupTag(privilege.group_tag, serverDate);
            availablePurchaseType = remainingKeys >= 0;
        }

        // The section needs the app switch on as well.
        boolean showPurchaseType = enableAppChecked && availablePurchaseType;

        if (showPurchaseType) {

            purchaseTypeSectionHeader.setVisibility(View.VISIBLE);

            FontTextView sectionTitleTextView = ButterKnife.findById(purchaseTypeSectionHeader, R.id.sectionTitleTextView);
            sectionTitleTextView.setText(R.string.purchase_type_header);

            purchaseTypeSettings.setVisibility(View.VISIBLE);

            ImageView settingsImageView = ButterKnife.findById(purchaseTypeSettings, R.id.settingsImageView);
            settingsImageView.setImageResource(R.drawable.icon_instant_key);

            FontTextView titleTextView =
                    ButterKnife.findById(purchaseTypeSettings, R.id.settingsTitleTextView);
            titleTextView.setText(R.string.purchase_type);

            FontTextView descriptionTextView =
                    ButterKnife.findById(purchaseTypeSettings, R.id.descriptionTextView);
            descriptionTextView.setText(R.string.purchase_type_description);

            CheckBox settingsSwitch = (CheckBox) purchaseTypeSettings.findViewById(R.id.settingsSwitch);
            // The row's normal switch is hidden; a segmented control is used instead.
            settingsSwitch.setVisibility(View.GONE);

            final FontTextView remainingKeysTitle =
                    (FontTextView) purchaseRemainingKeys.findViewById(R.id.settingsTitleTextView);
            final FontTextView remainingKeysDescription =
                    (FontTextView) purchaseRemainingKeys.findViewById(R.id.settingsDescriptionTextView);

            FontTextView purchaseDescription = ButterKnife.findById(purchaseTypeSettings, R.id.settingsDescriptionTextView);

            // Final copies are needed because the radio listener below captures them.
            final FontTextView finalPurchaseDescription = purchaseDescription;
            final int finalRemainingKeys = remainingKeys;

            SegmentedGroup segmentedGroup = ButterKnife.findById(purchaseTypeSettings, R.id.segmentedGroup);

            // Only the exact value user selects the user option. Any other value, including null,
            // shows the sender option with its key counts.
            if ("user".equals(privilege.getPurchaseType())) {
                segmentedGroup.check(R.id.user_purchase_option);
                purchaseDescription.setText(R.string.user_purchase_description);
                purchaseRemainingKeys.setVisibility(View.GONE);

            } else {
                segmentedGroup.check(R.id.sender_purchase_option);
                purchaseDescription.setText(R.string.sender_purchase_description);
                purchaseRemainingKeys.setVisibility(View.VISIBLE);

                // The title shows the remaining count, upper-cased through the localized format
                // string.
                remainingKeysTitle.setText(
                        String.format(
                                Locale.getDefault(),
                                getString(R.string.purchase_remaining_keys).toUpperCase(),
                                String.valueOf(remainingKeys)
                        )
                );

                // The consumed count passed to the format is always 1.
                String remainingKeysText = String.format(
                        Locale.getDefault(),
                        getString(R.string.purchased_consumed_keys),
                        String.valueOf(1)
                );

                // With zero keys left a second line warns that none remain.
                if (remainingKeys == 0) {
                    remainingKeysText += "\n" + getString(R.string.purchase_no_keys);
                }

                remainingKeysDescription.setText(
                        remainingKeysText
                );
            }

            // The purchase type can be changed only while the privilege is new or pending.
            // Otherwise both options are disabled.
            boolean canEdit = privilege.isNewPrivilege() || privilege.isPending();

            RadioButton userOption = ButterKnife.findById(segmentedGroup, R.id.user_purchase_option);

            if (!canEdit) {
                userOption.setEnabled(false);
            }

            RadioButton senderOption = ButterKnife.findById(segmentedGroup, R.id.sender_purchase_option);

            if (!canEdit) {
                senderOption.setEnabled(false);
            }

            // Attached after the initial check, so setting the starting selection on the first
            // build does not mark the privilege changed.
            segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {

                    permissionChanged = true;

                    // Writes user or sender into privilege.purchase_type and redraws the
                    // description and key counts to match.
                    if (i == R.id.user_purchase_option) {
                        privilege.purchase_type = "user";
                        finalPurchaseDescription.setText(R.string.user_purchase_description);
                        purchaseRemainingKeys.setVisibility(View.GONE);

                    } else {
                        privilege.purchase_type = "sender";
                        finalPurchaseDescription.setText(R.string.sender_purchase_description);
                        purchaseRemainingKeys.setVisibility(View.VISIBLE);

                        remainingKeysTitle.setText(
                                String.format(
                                        Locale.getDefault(),
                                        getString(R.string.purchase_remaining_keys).toUpperCase(),
                                        String.valueOf(finalRemainingKeys)
                                )
                        );

                        String remainingKeysText = String.format(
                                Locale.getDefault(),
                                getString(R.string.purchased_consumed_keys),
                                String.valueOf(1)
                        );

                        if (finalRemainingKeys == 0) {
                            remainingKeysText += "\n" + getString(R.string.purchase_no_keys);
                        }

                        remainingKeysDescription.setText(
                                remainingKeysText
                        );
                    }

                    reloadActionButton();
                }
            });

        } else {

            purchaseTypeSectionHeader.setVisibility(View.GONE);

            purchaseTypeSettings.setVisibility(View.GONE);
        }
    }

    /* KEYBOARD SETTING */
    private void setupKeyboardSection() {

        // Builds the keypad PIN section when a keypad is available, and otherwise only hides the
        // PIN frame.
        FontTextView titleTextView = ButterKnife.findById(keyboardPermissionSettingsHeader, R.id.sectionTitleTextView);
        titleTextView.setText(getString(R.string.keyboard).toUpperCase());

        pinCodeFrame = (FrameLayout) ButterKnife.findById(keyboardPermissionSettings, R.id.codeFrame);
        keypadCheckBox = (CheckBox) ButterKnife.findById(keyboardPermissionSettings, R.id.pinPukSettingsSwitch);

        // When no keypad is available only the PIN frame is hidden. The switch and header are left
        // untouched.
        if (!keypadAvailable) {

            toggleKeypadFields(false);

        } else {

            String pinCode = null;

            // getClearPinCode is called only when a stored pin_code exists, so pinCode stays null
            // otherwise.
            if (privilege.pin_code != null) {
                pinCode = privilege.getClearPinCode();
            }

            keyboardPermissionSettingsHeader.setVisibility(View.VISIBLE);
            keyboardPermissionSettings.setVisibility(View.VISIBLE);

            ((FontTextView) ButterKnife.findById(keyboardPermissionSettings, R.id.pinPukTextView)).setText(R.string.request_pin_code);
            FontTextView pinPukDescriptionTextView = ((FontTextView) ButterKnife.findById(keyboardPermissionSettings, R.id.pinPukDescriptionTextView));

            String description = getString(R.string.request_pin_code_description);

            // The free-PIN count is shown only for single locks whose pin sync and memory settings
            // are known. Example: max 100 entries, sync total 40 with 10 available, gives 100 -
            // (40 - 10) = 70 available of 100.
            if (peripheralGroup == null && uiPeripheral != null && uiPeripheral.pin_sync != null &&
                    uiPeripheral.memory_setting != null) {

                int total = uiPeripheral.memory_setting.max_pin_entries;
                int available = uiPeripheral.memory_setting.max_pin_entries -
                        (uiPeripheral.pin_sync.total - uiPeripheral.pin_sync.available);

                description += String.format(Locale.getDefault(),
                        "\n%s",
                        String.format(Locale.getDefault(),
                                getString(R.string.pins_available_total),
                                String.valueOf(available),
                                String.valueOf(total)));
            }

            pinPukDescriptionTextView.setText(description);

            // The keypad counts as checked exactly when a non-empty PIN was stored.
            keypadChecked = !TextUtils.isEmpty(pinCode);

            // If the privilege has a check-in still ahead in the lock's time zone, the stored PIN
            // is shown masked.
            boolean hasFutureCheckins = privilege.nextFutureCheckinDate(
                    ServerDateManager.getInstance().getServerDateNow(),
                    uiPeripheral.getTimeZone()) != null;

            if (keypadChecked) {
                initKeypadFields(pinCode, hasFutureCheckins);

                // Checked before the listener is attached, so restoring does not run
                // onKeypadToggled.
                keypadCheckBox.setChecked(true);

                if (hasFutureCheckins) {
                    // The reveal hint tells the user the masked PIN can be shown. It is hidden
                    // again once they accept.
                    revealPinCodeView = (FontTextView) ButterKnife.findById(keyboardPermissionSettings, R.id.revealPinCodeTextView);
                    revealPinCodeView.setVisibility(View.VISIBLE);
                }
            }

            // Shows the PIN frame only when the keypad is checked and a PIN is stored, as
            // toggleKeypadFields requires.
            toggleKeypadFields(keypadChecked);

            keypadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    onKeypadToggled(compoundButton, isChecked);
                }
            });

        }
    }

    /**
     * Shows the invitation date and expiry date for a pending invite. The expiry date is in violet
     * and the last row has no border.
     */
    private void setupInvitedSummary() {

        invitedSummaryLayout.setVisibility(showInvitedSummary ? View.VISIBLE : View.GONE);

        if (showInvitedSummary) {

            ((FontTextView) invitedSummaryLayout.findViewById(R.id.invitedSummarySection).findViewById(R.id.sectionTitleTextView)).setText(R.string.invited_summary);

            ((ImageView) invitedSummaryLayout.findViewById(R.id.invitedSummaryInvitationDate).findViewById(R.id.invitedSummarySettingImageView)).setImageDrawable(activity.getResources().getDrawable(R.drawable.invitation_date));
            ((FontTextView) invitedSummaryLayout.findViewById(R.id.invitedSummaryInvitationDate).findViewById(R.id.invitedSummarySettingLabel)).setText(R.string.invitation_date);

            FontTextView invitationDate = (FontTextView) invitedSummaryLayout.findViewById(R.id.invitedSummaryInvitationDate).findViewById(R.id.invitedSummarySettingText);
            if (privilege.insert_time != null) {
                invitationDate.setText(DateFormat.getDateInstance().format(SCKDateUtils.getDate(privilege.insert_time)));
            }

            ((ImageView) invitedSummaryLayout.findViewById(R.id.invitedSummaryExpireDate).findViewById(R.id.invitedSummarySettingImageView)).setImageDrawable(activity.getResources().getDrawable(R.drawable.expired_date));
            ((FontTextView) invitedSummaryLayout.findViewById(R.id.invitedSummaryExpireDate).findViewById(R.id.invitedSummarySettingLabel)).setText(R.string.expire_date);

            FontTextView expireDate = (FontTextView) invitedSummaryLayout.findViewById(R.id.invitedSummaryExpireDate).findViewById(R.id.invitedSummarySettingText);
            if (privilege.invite_expire_time != null) {
                expireDate.setText(DateFormat.getDateInstance().format(SCKDateUtils.getDate(privilege.invite_expire_time)));
                // The expiry date is tinted violet, unlike the invitation date.
                expireDate.setTextColor(activity.getResources().getColor(R.color.violet));
            }

            invitedSummaryLayout.findViewById(R.id.invitedSummaryExpireDate).findViewById(R.id.invitedSummarySettingBottomBorderLineView).setVisibility(View.GONE);
        }

        invitedSummaryBottomLine.setVisibility(showInvitedSummary ? View.VISIBLE : View.GONE);
    }

    /**
     * Recomputes the two invite flags from the current checked state. Call it before
     * setupInviteSection whenever a switch changes.
     */
    private void updateInviteFlags() {
        // Same formula as in reloadActionButton, so both places agree.
        noInviteSave = !enableAppChecked && (keypadChecked || solmeriaReaderChecked);

        // An invite is offered when the app is on, this is not a self-invite, the privilege is
        // new, not yet app-enabled or pending, and there is an email or phone. Example: a new
        // privilege with only a phone number qualifies.
        showInviteSection =
                enableAppChecked && !autoInvite &&
                        (privilege.isNewPrivilege() || !privilege.isAppEnabled() || privilege.isPending()) &&
                        (!TextUtils.isEmpty(privilege.user_email) || !TextUtils.isEmpty(privilege.user_phone_number));
    }

    private void setupInviteSection() {

        // The section and its bottom line share one visibility.
        inviteLayout.setVisibility(showInviteSection ? View.VISIBLE : View.GONE);
        inviteWithBottomLine.setVisibility(showInviteSection ? View.VISIBLE : View.GONE);

        if (showInviteSection) {

            ((FontTextView) ButterKnife.findById(inviteWithSection, R.id.sectionTitleTextView)).setText(R.string.invite_with);

            emailInviteLayout = (RelativeLayout) ButterKnife.findById(inviteSetting1, R.id.inviteRelativeLayout);
            ((FontButton) emailInviteLayout.findViewById(R.id.inviteText)).setText(R.string.invite_with_email);
            emailCheckBox = (ImageButton) emailInviteLayout.findViewById(R.id.inviteCheckbox);
            // The tags tell the shared click listener which channel a button stands for.
            emailCheckBox.setTag("email");
            smsCheckBox = (ImageButton) ButterKnife.findById(inviteSetting2, R.id.inviteCheckbox);
            smsCheckBox.setTag("sms");

            inviteDividerLine = ButterKnife.findById(inviteSetting1, R.id.bottomBorderLineView);

            // Each button is given the other as partner so that selecting one clears the other's
            // image.
            setupInviteToggles(emailCheckBox, smsCheckBox);

            smsInviteLayout = (RelativeLayout) ButterKnife.findById(inviteSetting2, R.id.inviteRelativeLayout);
            ((FontButton) smsInviteLayout.findViewById(R.id.inviteText)).setText(R.string.invite_with_sms);
            ButterKnife.findById(inviteSetting2, R.id.bottomBorderLineView).setVisibility(View.GONE);

            setupInviteToggles(smsCheckBox, emailCheckBox);

        } else {

            // With the section hidden a channel is still chosen: email when present, otherwise
            // SMS. Nothing here clears a flag that is already set.
            if (!TextUtils.isEmpty(privilege.user_email)) {
                inviteEmailChecked = true;
            } else if (!TextUtils.isEmpty(privilege.user_phone_number)) {
                inviteSmsChecked = true;
            }
        }

        // The language panel depends on showInviteSection, so it is refreshed after every invite
        // rebuild.
        setupLanguageSection();
    }

    /**
     * Makes the email and SMS buttons behave like a pair of radio buttons, based on each button's
     * tag.
     */
    private void setupInviteToggles(final ImageButton checkBoxToSetup, final ImageButton otherCheckBox) {

        checkBoxToSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean toggle = false;
                // The tag, not the view identity, selects the branch.
                boolean isEmail = checkBoxToSetup.getTag().toString().equals("email");

                if (isEmail) {
                    // A channel becomes selected only when its contact value exists. Otherwise the
                    // flags keep their previous values.
                    if (!TextUtils.isEmpty(privilege.user_email)) {
                        inviteEmailChecked = true;
                        inviteSmsChecked = false;
                    }

                    toggle = inviteEmailChecked;
                } else if (checkBoxToSetup.getTag().toString().equals("sms")) {
                    if (!TextUtils.isEmpty(privilege.user_phone_number)) {
                        inviteEmailChecked = false;
                        inviteSmsChecked = true;
                    }

                    toggle = inviteSmsChecked;
                }

                // The tapped button shows the selected image when its flag is set, and its partner
                // shows the opposite image.
                checkBoxToSetup.setImageResource(toggle ? R.drawable.circle_small_violet : R.drawable.circle_stroke_grey);
                otherCheckBox.setImageResource(!toggle ? R.drawable.circle_small_violet : R.drawable.circle_stroke_grey);

                reloadActionButton();
            }
        });
    }

    /**
     * Adds the privilege's settings as string attributes. Missing values become "" for the group
     * tag and "0" for the others, so every attribute is non-null.
     */
    private void addAnalyticsAttributes(@NonNull CustomEvent customEvent) {

        String group_tag = privilege.group_tag != null ? privilege.group_tag : "";
        String calendar = privilege.time_constraints != null && !privilege.time_constraints.isEmpty() ? "1" : "0";
        String notify_enabled = privilege.privilege_option != null ? String.valueOf(privilege.privilege_option.push_notify_enabled) : "0";
        String security_enabled = privilege.privilege_option != null ? String.valueOf(privilege.privilege_option.security_enabled) : "0";
        String instant_key = privilege.privilege_option != null ? String.valueOf(privilege.privilege_option.instant_key) : "0";
        String entryphone = privilege.confirm_required != null ? privilege.confirm_required : "0";
        String one_time = privilege.one_time != null ? String.valueOf(privilege.one_time) : "0";

        customEvent.putCustomAttribute("group_tag", group_tag);
        customEvent.putCustomAttribute("calendar", calendar);
        customEvent.putCustomAttribute("push_notify_enabled", notify_enabled);
        customEvent.putCustomAttribute("security_level", security_enabled);
        customEvent.putCustomAttribute("entryphone", entryphone);
        customEvent.putCustomAttribute("one_time", one_time);
        customEvent.putCustomAttribute("instant_key", instant_key);
    }

    /**
     * Logs and delegates to the inherited handlePrivilege, which both the confirm button and the
     * action-bar icon reach.
     */
    private void createOrUpdatePrivilege() {

        LogHelperApp.i(logTag, "createOrUpdatePrivilege");

        handlePrivilege();
    }

    /**
     * Shows or removes the calendar fragment. A transaction is opened at once and committed later,
     * possibly only from the alert's button.
     */
    private void toggleCalendarFragment(final boolean show) {

        // A pending skip consumes the call and leaves the fragment as it is.
        if (skipCalendarTransition) {
            skipCalendarTransition = false;
            return;
        }

        final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        if (show) {

            // Warns when the device's raw UTC offset differs from the lock's, because the calendar
            // uses the lock's time zone. Example: device at +1 hour and lock at 0 gives the alert.
            // Raw offsets ignore daylight saving.
            if (uiPeripheral.time_zone != null && TimeZone.getDefault().getRawOffset() != TimeZone.getTimeZone(uiPeripheral.time_zone).getRawOffset()) {

                AlertUtils.sendAlert(getString(R.string.alert_invite_user_title),
                        getString(R.string.alert_invite_user_different_timezone),
                        activity,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The fragment is added only when the alert's button is pressed.
                                addCalendarFragment(ft);
                            }
                        });

            } else {
                addCalendarFragment(ft);
            }
        } else {
            removeCalendarFragment(ft);
        }
    }

    /**
     * Ensures the privilege has a TimeConstraints set to the lock's time zone, then shows one
     * reused calendar fragment on it.
     */
    private void addCalendarFragment(FragmentTransaction ft) {

        // Created empty on first use so the calendar has a model to edit.
        if (privilege.time_constraints == null) {
            privilege.time_constraints = new TimeConstraints();
        }

        // The time zone is set on every add, so the constraints always follow the lock's zone.
        privilege.time_constraints.setTimeZone(uiPeripheral.time_zone);

        // A new fragment is made only when none exists. Its listener marks the privilege changed
        // on any calendar edit.
        if (calendarFragment == null) {
            calendarFragment = new CalendarFragment(privilege.time_constraints, true, true, true);
            calendarFragment.setCalendarListener(new ICalendarListener() {
                @Override
                public void checkinCheckoutChecked(boolean checked) {

                }

                @Override
                public void somethingChanged() {
                    permissionChanged = true;
                    reloadActionButton();
                }
            });
        }

        // Replacing and committing only when the fragment is not added avoids adding it twice.
        if (!calendarFragment.isAdded()) {
            ft.replace(R.id.calendarFrame, calendarFragment, LockDetailFragment.class.toString());
            ft.commit();
        }
    }

    /**
     * Unchecks the calendar switch, removes the fragment if added, and forgets it so the next add
     * builds a new one from privilege.time_constraints.
     */
    private void removeCalendarFragment(FragmentTransaction ft) {

        if (calendarCheckBox != null) {
            calendarCheckBox.setChecked(false);
        }

        if (calendarFragment != null && calendarFragment.isAdded()) {
            ft.remove(calendarFragment);
            ft.commit();
        }

        calendarFragment = null;

        // The row's description is shown again once the calendar is gone.
        if (calendarDescriptionView != null) {
            calendarDescriptionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles a keypad, reader or calendar switch with the calendar. It returns true when it
     * has opened a yes/no alert, in which case the caller must stop, because the alert decides the
     * final state.
     */
    private boolean handleAccessoryCheck(final CompoundButton compoundButton, final AccessoryType accessoryType) {

        // For the calendar, selected means a keypad or reader is on. For an accessory switch it is
        // that switch's own state.
        boolean selectedPeripheral = accessoryType == AccessoryType.AccessoryTypeCalendar ?
                (keypadChecked || solmeriaReaderChecked) : compoundButton.isChecked();

        boolean calendarHasPeriods = (calendarFragment != null && calendarFragment.periodsEnabled);
        boolean calendarNotEmpty = (calendarFragment != null && !calendarFragment.isEmpty());

        // The warning appears when the calendar has entries but is not in periods mode.
        boolean showWarning = !calendarHasPeriods && calendarNotEmpty;

        if (showWarning) {

            AlertUtils.sendYesNoAlert(
                    getString(R.string.alert_permissions_title),
                    getString(R.string.permission_keyboard_on_clear_calendar_message),
                    activity,
                    new AlertUtils.OnYesClickListener() {
                        @Override
                        public void onClick(boolean yesClick) {

                            // Yes: keeps the accessory on, turns the calendar on in periods mode,
                            // redraws it, marks the privilege changed and rebuilds the screen.
                            if (yesClick) {
                                switch (accessoryType) {
                                    case AccessoryTypeKeypad:
                                        keypadChecked = true;
                                        break;
                                    case AccessoryTypeReader:
                                        solmeriaReaderChecked = true;
                                        break;
                                    default:
                                        break;
                                }

                                compoundButton.setChecked(true);
                                calendarChecked = true;

                                toggleCalendarFragment(true);

                                calendarFragment.periodsEnabled = true;
                                calendarFragment.enablePeriodsDisabled = true;
                                calendarFragment.reloadUI();

                                permissionChanged = true;

                                reloadData();
                                reloadActionButton();

                            } else {
                                // No: both accessory flags and the tapped switch are turned off.
                                keypadChecked = false;
                                solmeriaReaderChecked = false;
                                compoundButton.setChecked(false);
                            }
                        }
                    }
            );

            return true;

        } else {

            // A calendar that is checked but not shown is brought back before its mode is
            // adjusted.
            if (calendarFragment == null && calendarChecked)
                toggleCalendarFragment(true);

            // With an accessory selected and the calendar on, periods mode is forced on.
            if (calendarFragment != null && (selectedPeripheral && calendarChecked) && !calendarHasPeriods) {
                calendarFragment.periodsEnabled = true;
                calendarFragment.enablePeriodsDisabled = true;
            }

            if (calendarFragment != null) {
                // Periods stay locked on only while both the calendar and an accessory are on.
                // Example: calendar on and keypad off gives false.
                calendarFragment.enablePeriodsDisabled = calendarChecked && selectedPeripheral;
                calendarFragment.reloadUI();
            }
        }

        return false;
    }

    /**
     * Shows pinCode in one-character digit fields, masked when hide is true. pinCode must be
     * non-null because its length sets the field count.
     */
    public void initKeypadFields(final String pinCode, boolean hide) {

        // The field view is built once and reused until onPause removes it.
        if (pinFieldView == null) {
            pinFieldView = PinPukUtils.getPinFieldView(activity, pinCode.length(), pinCodeFrame);
            pinCodeFrame.addView(pinFieldView);
        }

        LinearLayout fieldsLayout = ButterKnife.findById(pinCodeFrame, R.id.pinPukFieldsMainLayout);
        // A new controller wraps the fields on every call, sized to the PIN length and given the
        // lock's peripheral type code.
        pinCodeController = new PINNumericCodeController(activity,
                fieldsLayout,
                pinCode.length(),
                true,
                uiPeripheral.peripheral_type.code);

        // The keyboard does not open on load and colors do not change while editing. The code is
        // inserted after init.
        pinCodeController.setToggleKeyboardOnLoad(false);
        pinCodeController.setChangeColorOnEdit(false);
        pinCodeController.setMaxChars(1);
        pinCodeController.setArePasswordFields(hide);
        pinCodeController.init(activity);
        pinCodeController.insertCode(pinCode);

        if (hide) {
            // Only when masked does focusing a field offer to reveal the PIN. The other callbacks
            // do nothing.
            pinCodeController.addListener(new NumericCodeController.CodeChangeListener() {
                @Override
                public void gotCode(String code) {
                }

                @Override
                public void invalidCode() {
                }

                @Override
                public void deletePressedOnFirstPart() {
                }

                @Override
                public void gotFocus() {
                    // Once the fields are unmasked, focusing them no longer prompts.
                    if (!pinCodeController.isHidden()) {
                        return;
                    }
                    AlertUtils.sendTwoButtonsAlert(
                            "SMARTLOCK " + getString(R.string.keyboard).toUpperCase(),
                            getString(R.string.pin_code_override_hidden_message),
                            getString(R.string.ok),
                            getString(R.string.cancel),
                            activity,
                            new AlertUtils.OnYesClickListener() {
                                @Override
                                public void onClick(boolean overrideAccepted) {
                                    // Accepting unmasks the fields, inserts the code again so the
                                    // digits show, and hides the reveal hint.
                                    if (overrideAccepted) {
                                        pinCodeController.setArePasswordFields(false);
                                        pinCodeController.insertCode(pinCode);
                                        if (revealPinCodeView != null) {
                                            revealPinCodeView.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                    );
                }
            });
        }
    }

    /**
     * Handles the calendar switch: checks it against accessories, then shows the calendar or
     * clears it.
     */
    private void onCalendarToggled(CompoundButton compoundButton, boolean checked) {

        permissionChanged = true;
        calendarChecked = checked;

        // Stops here when handleAccessoryCheck opened its own alert.
        if (handleAccessoryCheck(compoundButton, AccessoryType.AccessoryTypeCalendar))
            return;

        if (checked) {

            // solmeriaReaderCheckBox is assigned only when the reader section is shown. The
            // showSolmeriaReader test therefore comes first so the box is never read while unset.
            if (showSolmeriaReader && solmeriaReaderCheckBox.isChecked()) {

                // Turning the calendar on while the reader is on asks whether to switch the
                // keyboard and reader off.
                AlertUtils.sendYesNoAlert(
                        getString(R.string.alert_permissions_title),
                        getString(R.string.permission_calendar_disable_keyboard_message),
                        activity,
                        new AlertUtils.OnYesClickListener() {
                            @Override
                            public void onClick(boolean yesClick) {
                                // Yes unchecks both accessories, both flags and switches, and
                                // shows the calendar.
                                if (yesClick) {

                                    // Checked calendar
                                    calendarChecked = true;

                                    // Unchecked keyboard
                                    keypadChecked = false;
                                    if (keypadCheckBox != null) {
                                        keypadCheckBox.setChecked(false);
                                    }

                                    // Unchecked reader
                                    solmeriaReaderChecked = false;
                                    if (solmeriaReaderCheckBox != null) {
                                        solmeriaReaderCheckBox.setChecked(false);
                                    }

                                    // Display calendar fragment
                                    toggleCalendarFragment(true);
                                    reloadActionButton();

                                } else {

                                    // Unchecked calendar
                                    calendarCheckBox.setChecked(false);
                                    calendarChecked = false;
                                }
                            }
                        }
                );

                return;

            } else {
                calendarChecked = true;
                toggleCalendarFragment(true);
            }
        } else {

            // Clear calendar model
            setCalendarModelBackToPrivilegeModel();

            if (privilege.time_constraints != null) {
                privilege.time_constraints.isEmpty();
            }

            calendarChecked = false;
            toggleCalendarFragment(false);
        }

        reloadActionButton();
    }

    /**
     * Handles the badge reader switch. It needs a PUK for the lock and otherwise leads to the
     * security control screen.
     */
    private void onReaderToggled(final CompoundButton compoundButton, boolean checked) {

        permissionChanged = true;
        solmeriaReaderChecked = checked;

        // Stops here when handleAccessoryCheck opened its own alert.
        if (handleAccessoryCheck(compoundButton, AccessoryType.AccessoryTypeReader))
            return;

        // Reader state feeds noInviteSave, so the flags and button are refreshed at once.
        updateInviteFlags();
        reloadActionButton();

        // Without a stored PUK for this lock, the reader cannot be enabled. Either answer unchecks
        // the switch.
        if (checked && !pinManager.hasPUKForBtcode(uiPeripheral.btcode)) {

            AlertUtils.sendTwoButtonsAlert(
                    getString(R.string.puk), getString(R.string.puk_code_not_valid_reinsert_question),
                    getString(R.string.security_control), getString(R.string.cancel),
                    activity,
                    new AlertUtils.OnYesClickListener() {
                        @Override
                        public void onClick(boolean yesPressed) {

                            compoundButton.setChecked(false);

                            if (yesPressed) {
                                // Yes opens the security control screen for this lock, passing the
                                // first group when the lock lists groups.
                                SecurityControlFragment securityControlFragment = SecurityControlFragment.newInstance(uiPeripheral.btcode);
                                securityControlFragment.presentedFromCarousel = presentedFromCarousel;

                                if (uiPeripheral.peripheral_groups != null) {
                                    securityControlFragment.setPeripheralGroup(uiPeripheral.peripheral_groups.get(0));
                                }

                                replaceFragment(securityControlFragment, SecurityControlFragment.class.getName(), true, true);
                            }
                        }
                    });
        }
    }

    /**
     * Handles the keypad switch: refreshes dependent sections, shows the PIN frame, resets the
     * calendar model, and requires a PUK.
     */
    private void onKeypadToggled(CompoundButton compoundButton, boolean checked) {

        permissionChanged = true;
        keypadChecked = checked;

        // Stops here when handleAccessoryCheck opened its own alert.
        if (handleAccessoryCheck(compoundButton, AccessoryType.AccessoryTypeKeypad))
            return;

        // Keypad state affects the invite, instant-key and purchase sections, so they are rebuilt
        // before the button.
        updateInviteFlags();
        setupInstantKey();
        setupPurchaseType();
        reloadActionButton();

        toggleKeypadFields(checked);

        // Enabling the keypad resets the calendar model from the privilege.
        if (checked) {
            // Clear calendar model
            setCalendarModelBackToPrivilegeModel();

            if (privilege.time_constraints != null) {
                privilege.time_constraints.isEmpty();
            }

            // The same PUK requirement as the reader. Either answer unchecks the keypad switch.
            boolean hasPUKCode = pinManager.hasPUKForBtcode(uiPeripheral.btcode);

            if (!hasPUKCode) {
                AlertUtils.sendTwoButtonsAlert(
                        getString(R.string.puk), getString(R.string.puk_code_not_valid_reinsert_question),
                        getString(R.string.security_control), getString(R.string.cancel),
                        activity,
                        new AlertUtils.OnYesClickListener() {
                            @Override
                            public void onClick(boolean yesPressed) {

                                keypadCheckBox.setChecked(false);

                                if (yesPressed) {

                                    SecurityControlFragment fragment = SecurityControlFragment.newInstance(uiPeripheral.btcode);
                                    fragment.presentedFromCarousel = presentedFromCarousel;

                                    if (uiPeripheral.peripheral_groups != null) {
                                        fragment.setPeripheralGroup(uiPeripheral.peripheral_groups.get(0));
                                    }

                                    replaceFragment(fragment, SecurityControlFragment.class.getName(), true, true);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Shows the PIN frame only when show is true and a PIN is stored. A newly checked keypad
     * without pin_code keeps the frame hidden.
     */
    public void toggleKeypadFields(boolean show) {

        boolean showKeypadFrame = show && privilege.pin_code != null;
        pinCodeFrame.setVisibility(showKeypadFrame ? View.VISIBLE : View.GONE);
    }

    /**
     * Recomputes showSolmeriaReader with the same rule as setupUserPermissions and, when it is
     * true, fills and shows the badge reader section.
     */
    public void showSolmeriaReaderSection() {

        if (isLockGroupInvite) {
            showSolmeriaReader = hasPairedTagReader && pinPukSupported &&
                    (inviteGroupTag == GroupTags.Owner || inviteGroupTag == GroupTags.Guest);
        } else {
            showSolmeriaReader = hasPairedTagReader && pinPukSupported && !autoInvite &&
                    (inviteGroupTag == GroupTags.Owner || inviteGroupTag == GroupTags.Guest);
        }

        // Display section
        if (!showSolmeriaReader)
            return;

        ((FontTextView) badgePermissionSettingsHeader.findViewById(R.id.sectionTitleTextView))
                .setText("SMARTLOCK " + getString(R.string.solmeria_reader).toUpperCase());

        ((FontTextView) badgeSettingLayout.findViewById(R.id.settingsTitleTextView))
                .setText(getString(R.string.badge_settings_title).toUpperCase());
        ((FontTextView) badgeSettingLayout.findViewById(R.id.settingsDescriptionTextView))
                .setText(getText(R.string.badge_settings_description));
        ((ImageView) badgeSettingLayout.findViewById(R.id.settingsImageView))
                .setImageResource(R.drawable.icon_badge);

        // The badge serial number is shown only when a badge with a non-empty serial is attached.
        if (privilege.badge != null && !TextUtils.isEmpty(privilege.badge.serial_code)) {
            badgeSerialCodeTextView.setVisibility(View.VISIBLE);
            badgeSerialCodeTextView.setText("SN: " + privilege.badge.serial_code);
        }

        // Assigning the box only here is why onCalendarToggled tests showSolmeriaReader before
        // reading it.
        solmeriaReaderCheckBox = (CheckBox) badgeSettingLayout.findViewById(R.id.settingsSwitch);

        badgePermissionSettingsHeader.setVisibility(View.VISIBLE);
        badgeSettingLayout.setVisibility(View.VISIBLE);

        // Sticky like enableAppChecked: once the reader is checked it stays checked across
        // reloads, and the stored badge flag can only turn it on.
        solmeriaReaderChecked = solmeriaReaderChecked || privilege.isBadgeEnabled();
        solmeriaReaderCheckBox.setChecked(solmeriaReaderChecked);
        solmeriaReaderCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                onReaderToggled(compoundButton, checked);
            }
        });
    }

    /**
     * Shows the email row. It is editable through the contact dialog while the invite is pending
     * or the app is off.
     */
    private void setupEmailDetail() {

        boolean showEmail = !TextUtils.isEmpty(privilege.user_email);

        if (!showEmail) {
            userPermissionDetail2.setVisibility(View.GONE);
            return;
        }

        FontTextView titleTextView = ButterKnife.findById(userPermissionDetail2, R.id.settingsTitleTextView);
        titleTextView.setText(getString(R.string.email).toUpperCase());

        emailDescriptionView = (FontTextView) ButterKnife.findById(userPermissionDetail2, R.id.settingsDescriptionTextView);
        emailDescriptionView.setText(privilege.user_email);

        ImageView editImageView = (ImageView) ButterKnife.findById(userPermissionDetail2, R.id.settingsEditInfoImageView);
        editImageView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.violet), PorterDuff.Mode.SRC_ATOP));

        // Editing is offered only before the app is in use: while pending or with the app switch
        // off.
        if (privilege.isPending() || !enableAppChecked) {
            editImageView.setVisibility(View.VISIBLE);

            userPermissionDetail2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContactDetailsDialog();
                }
            });
        }

        userPermissionDetail2.setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors the email row for the phone number. This is the last detail row, so its border is
     * hidden.
     */
    private void setupPhoneDetail() {

        boolean showPhone = !TextUtils.isEmpty(privilege.user_phone_number);

        if (!showPhone) {
            userPermissionDetail3.setVisibility(View.GONE);
            return;
        }

        FontTextView titleTextView = ButterKnife.findById(userPermissionDetail3, R.id.settingsTitleTextView);
        titleTextView.setText(getString(R.string.phone).toUpperCase());

        FontTextView descriptionView = ButterKnife.findById(userPermissionDetail3, R.id.settingsDescriptionTextView);

        ImageView editImageView = ButterKnife.findById(userPermissionDetail3, R.id.settingsEditInfoImageView);
        editImageView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.violet), PorterDuff.Mode.SRC_ATOP));

        descriptionView.setText(privilege.user_phone_number);

        if (privilege.isPending() || !enableAppChecked) {
            editImageView.setVisibility(View.VISIBLE);

            userPermissionDetail3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContactDetailsDialog();
                }
            });
        }

        userPermissionDetail3.setVisibility(View.VISIBLE);
        userPermissionDetail3.findViewById(R.id.bottomBorderLineView).setVisibility(View.GONE);
    }

    /**
     * Opens a two-field contact dialog prefilled from the privilege. The text watcher validates
     * both fields live and the OK handler stores them.
     */
    private void showContactDetailsDialog() {

        dialog = AlertUtils.sendDoubleTextFieldAlert(
                getString(R.string.contact_details),
                getString(R.string.contact_details_alert_message),
                getString(R.string.email),
                getString(R.string.phone).toLowerCase(),
                privilege.user_email,
                privilege.user_phone_number,
                activity,
                new AlertUtils.DoubleTextFieldAlertClickListener() {
                    @Override
                    public void onClick(String text1, String text2) {

                        // The checks use the email, phoneNumber, validEmail and validPhoneNumber
                        // values that afterTextChanged last computed. The stored values are the
                        // raw field texts.
                        if (!TextUtils.isEmpty(email)) {
                            if (!validEmail) {
                                dialog.setError(getString(R.string.alert_register_email_invalid));
                                return;
                            }

                            privilege.user_email = text1;
                            // Changing a contact sets the privilege back to pending, since a new
                            // invite is needed.
                            privilege.status = PrivilegeStatus.PrivilegeStatusPending.getValue();
                            permissionChanged = true;

                            reloadActionButton();
                        }

                        if (!TextUtils.isEmpty(phoneNumber)) {
                            if (!validPhoneNumber) {
                                dialog.setError(getString(R.string.alert_register_mobile_not_valid));
                                return;
                            }

                            privilege.user_phone_number = text2;
                            privilege.status = PrivilegeStatus.PrivilegeStatusPending.getValue();
                            permissionChanged = true;

                            reloadActionButton();
                        }

                        // After closing, the whole screen is rebuilt so the rows and invite
                        // section reflect the new contacts.
                        AlertUtils.dismissDialog(dialog);

                        reloadData();
                    }
                },
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence text, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        // Whitespace is removed before validating, so spaces inside a phone number
                        // do not fail the check.
                        email = dialog.getText1().replaceAll("\\s+", "");
                        phoneNumber = dialog.getText2().replaceAll("\\s+", "");

                        boolean emailValid = SCKAuthManager.validateEmail(email);
                        boolean phoneNumberValid = SCKAuthManager.validatePhoneNumber(phoneNumber);

                        int numOfErrors = 0;

                        // Nothing entered, or both fields invalid, counts as two errors. Example:
                        // email "x" and phone "12" both fail, so OK is disabled.
                        if ((TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) || (!emailValid && !phoneNumberValid)) {
                            validEmail = validPhoneNumber = false;
                            numOfErrors = 2;
                        } else if (emailValid && phoneNumberValid) {
                            validEmail = validPhoneNumber = true;
                        } else {

                            // An empty field is not an error when the other is valid. Example:
                            // empty email and a valid phone gives zero errors.
                            if (!emailValid && !TextUtils.isEmpty(email)) {
                                validEmail = false;
                                numOfErrors++;
                            } else {
                                validEmail = true;
                            }

                            if (!phoneNumberValid && !TextUtils.isEmpty(phoneNumber)) {
                                validPhoneNumber = false;
                                numOfErrors++;
                            } else {
                                validPhoneNumber = true;
                            }
                        }

                        // OK is enabled only with zero errors, and any shown error text is cleared
                        // once the input is valid.
                        dialog.toggleOkButton(numOfErrors < 1);
                        dialog.errorView.setText(numOfErrors < 1 ? "" : dialog.errorView.getText());
                    }
                });
    }

    /**
     * After an email invite, stamps the invitation time on the server, logs an analytics event,
     * and then completes the update.
     */
    public void emailSendResult(boolean success) {
        sendInvitationTime();
        CustomEvent customEvent = new CustomEvent("Send key via Mail");
        addAnalyticsAttributes(customEvent);
        Answers.getInstance().logCustom(customEvent);
        onPrivilegeUpdated(success);
    }

    /**
     * The SMS counterpart of emailSendResult, logged under its own event name.
     */
    public void smsSendResult(boolean success) {
        sendInvitationTime();
        CustomEvent customEvent = new CustomEvent("Send key via SMS");
        addAnalyticsAttributes(customEvent);
        Answers.getInstance().logCustom(customEvent);
        onPrivilegeUpdated(success);
    }

    /**
     * Records when an invite was sent. It needs a saved privilege with an id.
     */
    private void sendInvitationTime() {
        if (privilege == null) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: null privilege");
            return;
        }

        if (TextUtils.isEmpty(privilege.id)) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: null privilege.id");
            return;
        }

        // Example: id 42 gives the path /privileges/42/invitation_time.
        String url = "/privileges/".concat(privilege.id).concat("/invitation_time");

        // PUT with no body and a null callback, so the result is neither awaited nor checked.
        sckFacade.gsonCallback(url, Request.Method.PUT, null, ResponseObject.class, null);
    }

    /**
     * Only owner and guest tags change inviteGroupTag. Any other tag leaves it as it was.
     */
    private void resolveGroupTag() {
        if (privilege.group_tag.equals(GroupTags.Owner.getValue())) {
            inviteGroupTag = GroupTags.Owner;
        } else if (privilege.group_tag.equals(GroupTags.Guest.getValue())) {
            inviteGroupTag = GroupTags.Guest;
        }
    }

    /**
     * Lets the caller set the invite role before the screen is built. The accessory availability
     * rules read it.
     */
    public void setInviteGroupTag(GroupTags inviteGroupTag) {
        this.inviteGroupTag = inviteGroupTag;
    }

    /**
     * Shows the language picker in this fragment's manager. Its dismiss callback refreshes the
     * language label.
     */
    public void showLanguagesDialog() {

        FragmentManager fragmentManager = this.getFragmentManager();

        languageDialogFragment = new LanguageDialogFragment();
        languageDialogFragment.setOnLanguageDialogDismissListener(this);
        languageDialogFragment.show(fragmentManager, "languages_dialog");
    }

    /**
     * Fills the invite language panel and selects the invite channels. It is called after every
     * invite rebuild and when languages arrive.
     */
    private void setupLanguageSection() {

        /* Language */
        mailLanguageHeader.setVisibility(View.VISIBLE);
        FontTextView sectionTitleTextView = ButterKnife.findById(mailLanguageHeader, R.id.sectionTitleTextView);
        sectionTitleTextView.setText(getString(R.string.invite_language).toUpperCase());

        selectedLanguageRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguagesDialog();
            }
        });

        // With the invite section shown, only the rows for contacts that exist are visible, and
        // invitesChecked lets onResume refresh the label.
        if (showInviteSection) {
            invitesChecked = true;

            boolean hasEmailAddress = !TextUtils.isEmpty(privilege.user_email);
            boolean hasPhoneNumber = !TextUtils.isEmpty(privilege.user_phone_number);

            inviteDividerLine.setVisibility(hasEmailAddress && hasPhoneNumber ? View.VISIBLE : View.GONE);
            emailInviteLayout.setVisibility(hasEmailAddress ? View.VISIBLE : View.GONE);
            smsInviteLayout.setVisibility(hasPhoneNumber ? View.VISIBLE : View.GONE);

            // callOnClick runs the toggle listener. When both contacts are valid the SMS click
            // runs last, so SMS ends up selected.
            if (privilege.user_email != null && SCKAuthManager.validateEmail(privilege.user_email)) {
                emailCheckBox.callOnClick();
            }

            if (privilege.user_phone_number != null && SCKAuthManager.validatePhoneNumber(privilege.user_phone_number)) {
                smsCheckBox.callOnClick();
            }
        }

        final PrivilegeActivationController activationController = PrivilegeActivationController.getInstance();

        // The panel needs a loaded language list as well as the invite section.
        boolean showLanguagePanel = activationController.languages != null && activationController.languages.size() > 0 &&
                showInviteSection;

        inviteLanguageSection.setVisibility(showLanguagePanel ? View.VISIBLE : View.GONE);
        this.mailLanguageHeader.setVisibility(showLanguagePanel ? View.VISIBLE : View.GONE);
        sectionTitleTextView.setVisibility(showLanguagePanel ? View.VISIBLE : View.GONE);

        // Shows the display name of the selected language code. For example, "it" shows as Italian
        // in an English locale.
        String languageName = new Locale(activationController.invitationLanguage).getDisplayLanguage();
        languageNameTextView.setText(languageName);
    }

    /**
     * Bound by ButterKnife. It saves through the same path as the action-bar icon.
     */
    @OnClick(R.id.confirmButton)
    public void confirmButtonAction() {
        createOrUpdatePrivilege();
    }

    /**
     * A change in the security options fragment marks the privilege changed. The button is
     * refreshed only while this fragment is attached.
     */
    @Override
    public void onSecurityLevelOptionClicked() {
        permissionChanged = true;
        if (isAdded()) {
            reloadActionButton();
        }
    }

    /**
     * Tells handleAccessoryCheck which switch triggered it. Its alert switch sets a flag for the
     * keypad and reader values only.
     */
    private enum AccessoryType {
        AccessoryTypeCalendar,
        AccessoryTypeKeypad,
        AccessoryTypeReader,
        AccessoryTypeRemote
    }
}
