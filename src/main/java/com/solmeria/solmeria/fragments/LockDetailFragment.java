/*
 * Shows the detail screen of one lock (peripheral) and lets the user change its settings,
 * role-dependent sections, permissions, purchases and PIN sync. onCreate and onResume resolve
 * uiPeripheral from the facade cache or the "EXTRA_BTCODE" argument and pick the privilege to
 * show. refreshData then recomputes the role flags and repaints every section through the refresh*
 * methods in a fixed order. Switch listeners write into uiPeripheral and either save it to the
 * server at once or queue an update through GetDataManager, which onActionBarBackPressed flushes;
 * the ignoreCallbacks and refreshing flags keep switch changes made during a repaint from being
 * taken as user edits. A tap in the invited-by list opens a nested instance of this class whose
 * privilege-position argument hides the peripheral-level sections and shows one received
 * privilege.
 */
package com.solmeria.solmeria.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.solmeria.entrematic.utils.EntrematicUtils;
import com.solmeria.passepartout.managers.TocTocGestureAnalyzer;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.utils.BleUtils;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.AccessoriesActivity;
import com.solmeria.solmeria.activities.ActivateLockActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.PaymentActivity;
import com.solmeria.solmeria.adapters.MultiPrivilegeAdapter;
import com.solmeria.solmeria.adapters.models.MultiPrivilegeListItem;
import com.solmeria.solmeria.callbacks.OnPermissionGrantedCallback;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.PINNumericCodeController;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.enums.ViewMode;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Accessory;
import com.solmeria.solmeria.facade.models.CanResult;
import com.solmeria.solmeria.facade.models.Constraint;
import com.solmeria.solmeria.facade.models.Features;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PinSync;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.PrivilegeOption;
import com.solmeria.solmeria.facade.models.Sender;
import com.solmeria.solmeria.facade.models.TagColor;
import com.solmeria.solmeria.facade.models.TimeConstraints;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.fragments.carousel.LockCarouselFragment;
import com.solmeria.solmeria.fragments.entr.ENTRSettingsFragment;
import com.solmeria.solmeria.fragments.maintenance.LockMaintenanceFragment;
import com.solmeria.solmeria.fragments.otau.OTAUCheckFragment;
import com.solmeria.solmeria.managers.AndroidPermissionsManager;
import com.solmeria.solmeria.managers.PinPukUtils;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.models.AppSettings;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.CustomSwipeToRefresh;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.solmeria.view.NonScrollListView;
import com.solmeria.solmeria.view.OverScrollView;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.sclaksdk.enums.SecurityLevel;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.sclaksdk.managers.PPLBeaconManager;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;
import com.solmeria.sclaksdk.managers.PinSyncManager;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.managers.security.CountDownListener;
import com.solmeria.sclaksdk.managers.security.SecurityLevelManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * uiPeripheral, sckFacade, activity, applicationController, presentedFromCarousel, isPopping and
 * the navigation helpers come from ActionbarFragment. As OverScrollViewListener it closes the
 * carousel info panel on over-scroll. As CountDownListener it receives per-btcode security
 * countdown ticks, cancellation and finish, and ignores each one whose btcode does not match
 * uiPeripheral.
 */
public class LockDetailFragment extends ActionbarFragment implements OverScrollView.OverScrollViewListener, CountDownListener {
    /**
     * Also the fragment tag that onActionBarBackPressed looks up when a nested privilege view
     * returns to its parent.
     */
    private final String logTag = LockDetailFragment.class.getSimpleName();
    /**
     * Tag and back-stack name for the nested single-privilege instance added by the invited-by
     * list. It is a different tag from logTag.
     */
    private final String privilegeFragmentTag = logTag + "Privilege";
    /**
     * Set in onResume only on the full-screen path. It starts from the EditPeripheral check and is
     * forced false when the owner key has expired. It decides whether the action bar shows the
     * edit icon and whether updateEditMode swaps that icon.
     */
    private boolean canEditPeripheral;
    /**
     * True only while refreshData runs its section calls. A listener that swallows a callback
     * clears ignoreCallbacks only when this is false, so every programmatic setChecked during a
     * repaint is swallowed, not just the first one.
     */
    private boolean refreshing;
    /**
     * Set by updateReceiver so that showCalendar rebuilds the calendar once even though
     * calendarShown is already true; showCalendar clears it again.
     */
    private boolean peripheralUpdated;
    /**
     * True only for the top-level view (privilegePosition -1) when the user has received more than
     * one privilege, e.g. invitations from two different senders. It replaces the single
     * invited-by row and the role row with the invited-by list, and suppresses the permissions
     * section and the calendar.
     */
    boolean multiplePrivileges;
    /**
     * Index read from KEY_PRIVILEGE_POS, -1 when absent. A value of 0 or more makes onResume pick
     * that entry of the received privileges and set showingPrivilege, so it must lie within that
     * list's range.
     */
    private int privilegePosition;
    private List<Privilege> receivedPrivileges;
    private Privilege selectedPrivilege;
    /**
     * Manager used for the carousel's nested transactions. A parent copies its own manager into
     * each nested privilege instance so the nested one can pop that back stack when going back.
     */
    public FragmentManager childFragmentManager;
    private Unbinder unbinder;
    /**
     * Loaded in onResume and again lazily in refreshData, because refreshData can run from a
     * broadcast or server callback before onResume has assigned it.
     */
    private AppSettings appSettings;
    /**
     * Argument flag. True gives the full-screen detail with its own title, edit button, tooltip
     * gesture and header location; false is used by the carousel and by nested privilege views.
     */
    private boolean changeActionbar;

    /**
     * Tracks whether a CalendarFragment is attached to the calendar frame, so showCalendar and
     * hideCalendar neither add a second one nor remove one that is absent.
     */
    private boolean calendarShown;

    /**
     * Role flags recomputed from uiPeripheral at the start of each refreshData. They are not
     * exclusive: a user can be admin and owner at once, which refreshDetails shows as a joined
     * role label.
     */
    private boolean isGuest;
    private boolean isOwner;
    private boolean isAdmin;
    private boolean isInstaller;
    private boolean isSuperAdmin;

    /**
     * Views bound by ButterKnife in onCreateView. Unbinding in onDestroyView clears them, so code
     * reached from asynchronous callbacks checks isAdded or the view itself before touching them.
     */
    @BindView(R.id.lockOwnerInvitesSection)
    LinearLayout lockOwnerInvitesSection;
    @BindView(R.id.ownerInvitesListComponent)
    LinearLayout ownerInvitesListComponent;
    @BindView(R.id.ownerGuestsEnableInvitesComponent)
    LinearLayout ownerGuestsEnableInvitesComponent;
    @BindView(R.id.ownerGuestsEnableInvitesNotificationsComponent)
    LinearLayout ownerGuestsEnableInvitesNotificationsComponent;

    @BindView(R.id.lockDetailLayout)
    RelativeLayout mainLayout;

    /**
     * Always hidden by refreshHeader.
     */
    @BindView(R.id.editImageView)
    FontTextView editTextView;

    // Lock header
    @BindView(R.id.lockHeaderInfoLocation)
    LinearLayout lockHeaderInfoLocation;
    @BindView(R.id.lockHeaderImageView)
    ImageView lockHeaderImageView;
    @BindView(R.id.lockListTextView)
    FontTextView lockListTextView;
    @BindView(R.id.lockHeaderNameEditText)
    FontEditText lockHeaderNameEditText;
    @BindView(R.id.lockHeaderDescriptionEditText)
    FontEditText lockHeaderDescriptionEditText;

    // Lock Address
    @BindView(R.id.lockDetailAddressComponent)
    LinearLayout lockDetailAddressComponent;
    @BindView(R.id.lockAddressSubTextView)
    FontTextView lockAddressSubTextView;

    //Lock Detail
    @BindView(R.id.lockDetailHeaderSection)
    LinearLayout lockDetailHeaderSection;
    @BindView(R.id.lockInfoDetailSection)
    LinearLayout lockInfoDetailSection;
    @BindView(R.id.lockMaintenanceComponent)
    LinearLayout lockMaintenanceComponent;

    @BindView(R.id.lockDetailRoleComponent)
    LinearLayout lockDetailRoleComponent;
    @BindView(R.id.lockDetailStatusComponent)
    LinearLayout lockDetailStatusComponent;
    @BindView(R.id.lockDetailBatteryComponent)
    LinearLayout lockDetailBatteryComponent;
    @BindView(R.id.lockDetailInvitedByComponent)
    LinearLayout lockDetailInvitedByComponent;
    @BindView(R.id.lockDetailBtcodeComponent)
    LinearLayout lockDetailBtcodeComponent;
    @BindView(R.id.lockDetailLockSettingsComponent)
    LinearLayout lockDetailLockSettingsComponent;
    @BindView(R.id.entrSettingsSection)
    LinearLayout entrSettingsSection;
    @BindView(R.id.installerSettingsSection)
    LinearLayout installerSettingsSection;
    @BindView(R.id.lockInfoHandleLock)
    LinearLayout lockInfoHandleLock;
    @BindView(R.id.lockInfoHandleUnlock)
    LinearLayout lockInfoHandleUnlock;

    @BindView(R.id.lockDetailPinSyncComponent)
    LinearLayout pinSyncSection;

    @BindView(R.id.lockSecurityControlComponent)
    LinearLayout lockSecurityControlComponent;

    // Lock Settings
    @BindView(R.id.lockInfoSettingsSection)
    LinearLayout lockInfoSettingsSection;
    @BindView(R.id.lockInfoEnableLockDetail)
    LinearLayout lockInfoEnableLockDetail;
    @BindView(R.id.lockInfoAutoOpen)
    LinearLayout lockInfoAutoOpen;
    @BindView(R.id.lockInfoTockTock)
    LinearLayout lockInfoTockTock;
    @BindView(R.id.lockInfoBuzzer)
    LinearLayout lockInfoBuzzer;
    @BindView(R.id.lockInfoLed)
    LinearLayout lockInfoLed;
    @BindView(R.id.lockInfoShakeAndOpen)
    LinearLayout lockInfoShakeAndOpen;
    @BindView(R.id.lockInfoColor)
    LinearLayout lockInfoColor;
    @BindView(R.id.lockInfoperipheralMode)
    LinearLayout lockInfoPeripheralMode;

    @BindView(R.id.peripheralModeDescription)
    FontTextView peripheralModeDescription;
    @BindView(R.id.peripheralModeDoor)
    RelativeLayout peripheralModeDoor;
    @BindView(R.id.peripheralModeDoorImageView)
    ImageView peripheralModeDoorImageView;
    @BindView(R.id.peripheralModeGate)
    RelativeLayout peripheralModeGate;
    @BindView(R.id.peripheralModeGateImageView)
    ImageView peripheralModeGateImageView;
    @BindView(R.id.peripheralModeOverheadDoor)
    RelativeLayout peripheralModeOverheadDoor;
    @BindView(R.id.peripheralModeOverheadDoorImageView)
    ImageView peripheralModeOverheadDoorImageView;
    /**
     * Working copy of the peripheral mode, taken from uiPeripheral in refreshData and changed by
     * peripheralModeClickListener before being written back. Any value other than the door or gate
     * value is treated as garage mode, both for button styling and for disabling auto-open.
     */
    private String peripheralMode;

    /**
     * Auto-open options panel hosted in lockInfoAutoOpenFrame. The reference is kept so
     * showHideAutoOpenPanel can later remove the same instance.
     */
    private AutoOpenOptionsFragment autoOpenFragment;
    /**
     * Switch references are looked up when their rows are rendered and stay null until then. Any
     * code outside the render path that uses one depends on that row having been shown.
     */
    private CheckBox autoOpenSwitch;
    private CheckBox tockTockSwitch;
    private CheckBox shakeAndOpenSwitch;
    private CheckBox enableLockSwitch;
    private CheckBox virtualKeyboardSwitch;
    /**
     * Bottom border of the auto-open row, hidden while the options panel is shown beneath it.
     */
    private View autoOpenBottomLine;

    /**
     * Palette row of the color-tag setting. It is visible only while a color tag is stored or the
     * tag switch is on.
     */
    private LinearLayout colorChoiceLayout;

    // Lock Live view
    @BindView(R.id.lockInfoGuestSection)
    LinearLayout lockInfoGuestSection;
    @BindView(R.id.lockInfoGuestItem)
    LinearLayout lockInfoGuestItem;
    @BindView(R.id.lockInfoGuestBottomLine)
    View lockInfoGuestBottomLine;

    // Lock Access History
    @BindView(R.id.lockInfoAccessControlSection)
    LinearLayout lockInfoAccessControlSection;
    @BindView(R.id.lockInfoAccessControlBottomBorderLineView)
    View lockInfoAccessControlBottomBorderLineView;

    // Lock Invited By
    @BindView(R.id.lockInfoInvitedBySection)
    LinearLayout lockInfoInvitedBySection;
    @BindView(R.id.invitedByBottomLine)
    View invitedByBottomLine;
    @BindView(R.id.invitedByListView)
    View invitedByListView;

    // Lock Purchase Section
    @BindView(R.id.lockInfoPurchaseSection)
    LinearLayout lockInfoPurchaseSection;
    @BindView(R.id.lockInfoPurchaseHeader)
    LinearLayout lockInfoPurchaseHeader;
    @BindView(R.id.lockInfoOwnerKeyStatus)
    LinearLayout lockInfoOwnerKeyStatus;
    @BindView(R.id.lockInfoOwnerKeysPackStatus)
    LinearLayout lockInfoOwnerKeysPackStatus;
    @BindView(R.id.lockInfoGuestPackStatus)
    LinearLayout lockInfoGuestPackStatus;
    @BindView(R.id.gotoStorePanel)
    LinearLayout gotoStorePanel;
    @BindView(R.id.lockInfoGuestPackGotoStore)
    LinearLayout lockInfoGuestPackGotoStore;
    /**
     * Counter label of the user-management row. It is looked up once in bindSectionHeaders and
     * rewritten by refreshGuestSection.
     */
    private FontTextView guestCountTextView;
    /**
     * Description view of the security-level row. refreshPermissions assigns it, and the countdown
     * callbacks write the remaining time or a status text into it.
     */
    private FontTextView countDownTextView;

    // Accessories Section
    @BindView(R.id.accessoriesSection)
    LinearLayout accessoriesSection;
    @BindView(R.id.accessoriesHeaderSection)
    LinearLayout accessoriesHeaderSection;
    @BindView(R.id.accessoriesBodySection)
    LinearLayout accessoriesBodySection;

    // Virtual Keyboard Section
    @BindView(R.id.virtualKeyboardSection)
    LinearLayout virtualKeyboardSection;
    @BindView(R.id.virtualKeyboardHeaderSection)
    LinearLayout virtualKeyboardHeaderSection;
    @BindView(R.id.virtualKeyboardBodySection)
    LinearLayout virtualKeyboardBodySection;
    @BindView(R.id.virtualKeyboardSectionItem)
    LinearLayout virtualKeyboardSectionItem;

    /**
     * Calendar of the selected privilege's time constraints, kept so hideCalendar can remove it.
     */
    private CalendarFragment calendarFragment;
    /**
     * Time constraints of selectedPrivilege. They are copied in refreshPermissions and given the
     * lock's time zone before the calendar is built.
     */
    private TimeConstraints timeConstraints;

    // Your Permissions Section
    @BindView(R.id.lockInfoYourPermissionsSection)
    LinearLayout lockInfoYourPermissionsSection;
    @BindView(R.id.lockInfoPermissionEnabled)
    LinearLayout lockInfoPermissionEnabled;
    @BindView(R.id.lockInfoSecurityLevelPermission)
    LinearLayout lockInfoSecurityLevelPermission;
    @BindView(R.id.lockInfoPermissionOnetime)
    LinearLayout lockInfoPermissionOnetime;
    @BindView(R.id.lockInfoPermissionEntryphone)
    LinearLayout lockInfoPermissionEntryphone;
    @BindView(R.id.keypadPermissionSettings)
    LinearLayout keypadPermissionSettings;
    @BindView(R.id.lockInfoPermissionCalendar)
    LinearLayout lockInfoPermissionCalendar;

    /**
     * Field container inside codeFrame. It is looked up after the PIN view is added and handed to
     * PINNumericCodeController.
     */
    private LinearLayout pinFieldsLayout;
    private FrameLayout codeFrame;
    /**
     * PIN field view, created once per instance with the length of the first PIN shown; later
     * repaints reuse those fields.
     */
    private View pinFieldView;

    @BindView(R.id.yourPermissionsBottomLine)
    View yourPermissionsBottomLine;
    @BindView(R.id.lockInfoScroll)
    OverScrollView scrollView;

    /**
     * True for the nested single-privilege view. Most refresh methods then hide peripheral-level
     * sections such as settings, status, purchase and PIN controls.
     */
    boolean showingPrivilege;

    private CustomSwipeToRefresh swipeRefresh;

    /**
     * Runs when the enter animation ends. Example: a single privilege with a weekly schedule shows
     * the calendar. A user with two received privileges, or a privilege without time constraints,
     * gets it removed.
     */
    public void checkCalendarVisibility() {
        if (!multiplePrivileges && hasTimeConstraints) {
            showCalendar();
        } else {
            hideCalendar();
        }
    }

    /**
     * Resolved once in onCreateView. The selected peripheral-mode icon is tinted grayColor and the
     * other two darkGrayColor. The guest counter uses darkGrayColor when it shows a number.
     */
    private int grayColor;
    private int darkGrayColor;

    /**
     * Rebuilt on every initKeypadFields call, replacing the previous controller.
     */
    private PINNumericCodeController pinController;
    /**
     * Set in refreshPermissions from selectedPrivilege, and read by checkCalendarVisibility and
     * showCalendar.
     */
    private boolean hasTimeConstraints;

    /**
     * Argument keys. They are read in onCreateView and written by the invited-by list when it
     * opens a nested instance.
     */
    public static final String KEY_CHANGE_ACTIONBAR = "changeActionbar";
    public static final String KEY_PRIVILEGE_POS = "privilege_position";
    /**
     * Suppresses switch listeners. refreshData sets it before calling setChecked on switches that
     * already carry listeners, and clears it afterwards. Listeners that revert a switch in code
     * set it first so the revert is swallowed. Example: the user turns a switch on while offline
     * and dismisses the alert; the handler sets this flag and unchecks the switch; the listener
     * sees the flag, clears it because no repaint is running, and returns without saving.
     */
    private boolean ignoreCallbacks;


    /**
     * The security-control row is shown outside the nested privilege view and outside ghost mode.
     * It appears for ENTR locks, for admins and super admins, and for owners and guests only when
     * the lock supports PIN/PUK. Example: an owner of a lock without PIN/PUK support sees no row.
     */
    private void showSecurityControl() {
        boolean visibility = !showingPrivilege &&
                !sckFacade.isGhost() &&
                (
                        uiPeripheral.isENTR()
                        || (isSuperAdmin || isAdmin)
                        || (isOwner && uiPeripheral.isPinPukSupported())
                        || (isGuest && uiPeripheral.isPinPukSupported())
                );


        if (visibility) {
            lockSecurityControlComponent.setVisibility(View.VISIBLE);

            FontTextView titleTextView = ButterKnife.findById(lockSecurityControlComponent, R.id.settingsTitleTextView);
            titleTextView.setText(getString(R.string.security_control).toUpperCase());
            ImageButton arrowImageButton = ButterKnife.findById(lockSecurityControlComponent, R.id.settingsArrowImageButton);
            // Guests see the row without the navigation arrow.
            arrowImageButton.setVisibility(isGuest ? View.GONE : View.VISIBLE);
            FontTextView descriptionTextView = ButterKnife.findById(lockSecurityControlComponent, R.id.settingsDescriptionTextView);
            descriptionTextView.setText(getString(R.string.security_control_description));
        } else {
            lockSecurityControlComponent.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.btnSecurityControl)
    void openSecurityControl() {
        // Only the first peripheral group is passed, when the lock is in one.
        SecurityControlFragment fragment = SecurityControlFragment.newInstance(uiPeripheral.btcode);
        // The presentation context is copied so the opened screen knows whether it came from the
        // carousel.
        fragment.presentedFromCarousel = presentedFromCarousel;
        if (uiPeripheral.peripheral_groups != null && !uiPeripheral.peripheral_groups.isEmpty()) {
            fragment.setPeripheralGroup(uiPeripheral.peripheral_groups.get(0));
        }
        replaceFragment(R.id.content_frame, fragment, SecurityControlFragment.class.getName(), true, true);
    }

    /**
     * Opens the list of privileges this user has sent, in the mode that allows changing them. It
     * is also the fallback target of openAccessControl.
     */
    @OnClick(R.id.btnPermissionList)
    void openSentPrivileges() {
        SentPrivilegesFragment fragment = SentPrivilegesFragment.newInstance(uiPeripheral);
        fragment.currMode = SentPrivilegesFragment.LockUserMode.UpdatePermissions;
        replaceFragment(fragment);
    }

    @OnClick(R.id.btnEntrSettings)
    void openEntrSettings() {
        replaceFragment(ENTRSettingsFragment.newInstance(uiPeripheral.btcode), ENTRSettingsFragment.class.getName(), true, true);
    }

    /**
     * A zero latitude or a zero longitude counts as having no position, so the tap does nothing.
     * openLockDirections applies the same rule and opens the same screen.
     */
    @OnClick(R.id.btnLockAddress)
    void openLockAddress() {
        if (uiPeripheral.latitude != 0 && uiPeripheral.longitude != 0) {
            replaceFragment(LockDirectionsFragment.newInstance(uiPeripheral.btcode));
        }
    }

    /**
     * Guests get no action, and neither do users with proximity disabled. This matches
     * refreshDetails, which hides the arrow of this row when proximity is off.
     */
    @OnClick(R.id.btnMaintenance)
    void openMaintenanceSettings() {
        if (isGuest) {
            return;
        }

        if (!appSettings.isUseProximity()) {
            return;
        }

        replaceFragment(LockMaintenanceFragment.newInstance(uiPeripheral.btcode));
    }

    @OnClick(R.id.btnLockDirections)
    void openLockDirections() {
        if (uiPeripheral.latitude != 0 && uiPeripheral.longitude != 0) {
            replaceFragment(LockDirectionsFragment.newInstance(uiPeripheral.btcode));
        }
    }

    /**
     * Only admins and owners of a non-ENTR lock can open it. refreshDetails uses the same rule to
     * show the arrow on the serial-number row.
     */
    @OnClick(R.id.btnOtau)
    void openOtau() {
        if ((!isAdmin && !isOwner) || uiPeripheral.isENTR()) {
            return;
        }

        replaceFragment(OTAUCheckFragment.newInstance(uiPeripheral));
    }

    /**
     * Guests get no action; refreshDetails also hides this row's arrow for them.
     */
    @OnClick(R.id.btnLockSettings)
    void openLockSettings() {
        if (isGuest) {
            return;
        }

        replaceFragment(LockDetailSettingsFragment.newInstance(uiPeripheral.btcode));
    }

    /**
     * With guests, or for the two lock kinds checked here, it opens the access history; otherwise
     * it opens the sent-privileges list. refreshAccessControl dims this row to half opacity when
     * there are no guests, but the tap still leads to one of these screens.
     */
    @OnClick(R.id.lockInfoAccessControlSection)
    void openAccessControl() {
        if (uiPeripheral.hasGuests() || uiPeripheral.isSolmeriaCRLock() || uiPeripheral.isSolmeriaGear()) {
            AccessHistoryFragment fragment = new AccessHistoryFragment();
            fragment.setUiPeripheral(uiPeripheral);
            replaceFragment(fragment);
        } else {
            openSentPrivileges();
        }
    }

    /**
     * Obtained in onResume. The PIN-sync tap uses it to get the Bluetooth peripheral object for
     * the btcode.
     */
    private PPLCentralManager centralManager;

    /**
     * Requests the current PIN-sync status from the server when the lock has paired accessories;
     * with none, nothing is requested and refreshPinSync keeps the section hidden. refreshData
     * calls it last, and the sync completion callback calls it again to show the new status.
     */
    private void fetchPinSync() {
        if (uiPeripheral == null) {
            loadPeripheralFromArguments();
        }

        // Precondition: uiPeripheral is non-null here, either already set or resolved from the
        // btcode argument.
        if (uiPeripheral.hasPairedAccessories()) {
            uiPeripheral.getPinSyncCallback(new ResponseCallback() {

                // The response arrives asynchronously. The status is stored on uiPeripheral,
                // pushed into the facade cache and repainted; requestCallback only casts and
                // forwards here.
                public void handleResponse(boolean result, PinSync response) {
                    if (result) {

                        if (uiPeripheral == null) {
                            loadPeripheralFromArguments();
                        }

                        if (uiPeripheral != null) {
                            uiPeripheral.pin_sync = response;
                            sckFacade.updatePeripheralCache(uiPeripheral, true);
                            refreshPinSync();
                        }
                    }
                }

                @Override
                public void requestCallback(boolean result, Object response) {
                    handleResponse(result, (PinSync) response);
                }
            });
        }
    }

    /**
     * Resolves uiPeripheral from the "EXTRA_BTCODE" argument through the facade cache. A missing
     * argument, an empty btcode or a btcode the cache does not know leaves the current value,
     * possibly null, unchanged.
     */
    private void loadPeripheralFromArguments() {
        if (getArguments() != null) {
            String btCode = getArguments().getString("EXTRA_BTCODE");
            if (!TextUtils.isEmpty(btCode)) {
                Peripheral peripheralWithBtcode = SCKFacade.getInstance().getPeripheralWithBtcode(btCode);
                if (peripheralWithBtcode != null) {
                    this.uiPeripheral = peripheralWithBtcode;
                }
            }
        }
    }

    /**
     * Runs once per view creation. The title and the guest counter live in included layouts, so
     * they are found inside their parent sections rather than bound by id.
     */
    private void bindSectionHeaders() {
        // Lock Detail
        FontTextView sectionLockDetailTitleTextView = ButterKnife.findById(lockDetailHeaderSection, R.id.sectionTitleTextView);
        sectionLockDetailTitleTextView.setText(getString(R.string.details).toUpperCase());
        guestCountTextView = ButterKnife.findById(lockInfoGuestItem, R.id.userLabelTextView);
    }

    /**
     * An empty name falls back to the btcode, e.g. name "" shows the btcode as title. The header
     * image uses the grey lock when the lock is disabled. In the nested privilege view the whole
     * location header is hidden instead.
     */
    private void refreshHeader() {
        editTextView.setVisibility(View.GONE);
        if (!showingPrivilege) {
            lockHeaderImageView.setImageResource(uiPeripheral.isEnabled() ? R.drawable.locks_stroke_small : R.drawable.lock_grey_small);
            lockHeaderNameEditText.setText(uiPeripheral.name.length() == 0 ? uiPeripheral.btcode : uiPeripheral.name);
            lockHeaderDescriptionEditText.setText(uiPeripheral.desc);
            lockListTextView.setVisibility(View.GONE);
        } else {
            lockHeaderInfoLocation.setVisibility(View.GONE);
        }
    }

    /**
     * Only admins see the owner-invites section, and never in the nested privilege view. Each
     * switch is set to its stored setting before its listener is attached. A listener attached by
     * an earlier repaint is still present when setChecked runs, which is why refreshData keeps
     * ignoreCallbacks set.
     */
    private void refreshOwnerInvites() {
        if (showingPrivilege) {
            lockOwnerInvitesSection.setVisibility(View.GONE);
        } else {
            boolean visibility = isAdmin;
            int visibilityInt = visibility ? View.VISIBLE : View.GONE;
            lockOwnerInvitesSection.setVisibility(visibilityInt);

            if (visibility) {
                LinearLayout ownerInvitesHeaderSection = ButterKnife.findById(lockOwnerInvitesSection, R.id.ownerInvitesHeaderSection);
                FontTextView sectionTitleTextView = ButterKnife.findById(ownerInvitesHeaderSection, R.id.sectionTitleTextView);
                sectionTitleTextView.setText(getString(R.string.owner_invites_header).toUpperCase());

                FontTextView ownerInvitesTextView = ButterKnife.findById(ownerInvitesListComponent, R.id.userLabelTextView);
                ownerInvitesTextView.setText(uiPeripheral.getOwnerInvites() + " " + getString(R.string.owner_invites_list_title).toUpperCase());

                FontTextView ownerGuestEnableInvitesTitleTextView = ButterKnife.findById(ownerGuestsEnableInvitesComponent, R.id.titleTextView);
                ownerGuestEnableInvitesTitleTextView.setText(getString(R.string.enable_owner_invites_title).toUpperCase());
                FontTextView ownerGuestEnableInvitesDescriptionTextView = ButterKnife.findById(ownerGuestsEnableInvitesComponent, R.id.descriptionTextView);
                ownerGuestEnableInvitesDescriptionTextView.setText(getString(R.string.enable_owner_invites_description));

                CheckBox inviteswitch = ButterKnife.findById(ownerGuestsEnableInvitesComponent, R.id.checkBox);
                // Both settings are strings; getBooleanFromString turns each one into the switch
                // state.
                boolean invitedEnabled = CommonUtilities.getBooleanFromString(uiPeripheral.getOwnerPostPrivilegeEnabledSetting());
                inviteswitch.setChecked(invitedEnabled);
                inviteswitch.setOnCheckedChangeListener(ownerInvitesListener);

                FontTextView ownerGuestEnableInvitesNotificationTitleTextView = ButterKnife.findById(ownerGuestsEnableInvitesNotificationsComponent, R.id.titleTextView);
                ownerGuestEnableInvitesNotificationTitleTextView.setText(getString(R.string.enable_owner_invites_notifications_title).toUpperCase());
                FontTextView ownerGuestEnableInvitesNotificationDescriptionTextView = ButterKnife.findById(ownerGuestsEnableInvitesNotificationsComponent, R.id.descriptionTextView);
                ownerGuestEnableInvitesNotificationDescriptionTextView.setText(getString(R.string.enable_owner_invites_notifications_description));

                // The notifications row is only dimmed to half opacity when invites are not
                // exactly "1"; its switch stays usable.
                ownerGuestsEnableInvitesNotificationsComponent.setAlpha(uiPeripheral.getOwnerPostPrivilegeEnabledSetting().equals("1") ? 1 : 0.5f);

                ButterKnife.findById(ownerGuestsEnableInvitesNotificationsComponent, R.id.bottomBorderLineView).setVisibility(View.GONE);

                CheckBox pushSwitch = ButterKnife.findById(ownerGuestsEnableInvitesNotificationsComponent, R.id.checkBox);
                boolean pushEnabled = CommonUtilities.getBooleanFromString(uiPeripheral.getOwnerPostPrivilegePushSetting());
                pushSwitch.setChecked(pushEnabled);
                pushSwitch.setOnCheckedChangeListener(ownerPushListener);
            }
        }
    }

    /**
     * Fills the detail rows: address, status, battery, role, invited-by, serial number with
     * firmware, the settings shortcut and maintenance. Each row is shown or hidden from the role
     * flags, showingPrivilege and multiplePrivileges, so refreshData must set those first.
     */
    private void refreshDetails() {
        // The address row needs the top-level view, a non-empty address and the hide-location app
        // setting turned off.
        boolean visibility = !showingPrivilege && !appSettings.isHideLocation() && !TextUtils.isEmpty(uiPeripheral.address);
        int visibilityInt = visibility ? View.VISIBLE : View.GONE;
        if (visibility) {
            lockDetailAddressComponent.setVisibility(visibilityInt);
            FontTextView lockSectionTitleTextView = ButterKnife.findById(lockDetailAddressComponent, R.id.componentTitleTextView);
            lockSectionTitleTextView.setText(getString(R.string.address).toUpperCase());

            lockDetailAddressComponent.setVisibility(View.VISIBLE);
            lockAddressSubTextView.setText(uiPeripheral.address);
        } else {
            lockDetailAddressComponent.setVisibility(visibilityInt);
        }

        if (!showingPrivilege) {
            FontTextView statusSectionTitleTextView = ButterKnife.findById(lockDetailStatusComponent, R.id.settingsTitleTextView);
            statusSectionTitleTextView.setText(getString(R.string.status).toUpperCase());

            FontTextView statusSectionDescriptionTextView = ButterKnife.findById(lockDetailStatusComponent, R.id.settingsDescriptionTextView);
            statusSectionDescriptionTextView.setText(getString(uiPeripheral.isEnabled() ? R.string.lock_enabled : R.string.lock_disabled));
        } else {
            lockDetailStatusComponent.setVisibility(View.GONE);
        }
        // The battery row needs a peripheral type that reports a battery and a battery object.
        // Example: percentage 80 prints "80 %"; the %% in the pattern is a literal percent sign.
        visibility = !showingPrivilege && uiPeripheral.peripheral_type != null && uiPeripheral.peripheral_type.hasBattery() && uiPeripheral.battery != null;
        visibilityInt = visibility ? View.VISIBLE : View.GONE;
        if (visibility) {
            lockDetailBatteryComponent.setVisibility(visibilityInt);
            FontTextView batterySectionTitleTextView = ButterKnife.findById(lockDetailBatteryComponent, R.id.settingsTitleTextView);
            batterySectionTitleTextView.setText(getString(R.string.battery_charge).toUpperCase());
            FontTextView batterySectionDescriptionTextView = ButterKnife.findById(lockDetailBatteryComponent, R.id.settingsDescriptionTextView);
            batterySectionDescriptionTextView.setText(String.format("%s %%", uiPeripheral.battery.percentage));
        } else {
            lockDetailBatteryComponent.setVisibility(visibilityInt);
        }

        // Roles are listed in the fixed order installer, super admin, admin, owner, guest and
        // joined with ", ", then the trailing ", " is cut. Example: admin and owner give "<admin>,
        // <owner>". No role gives an empty label, and the isEmpty check keeps that from being cut.
        if (!multiplePrivileges) {
            FontTextView roleSectionTitleTextView = ButterKnife.findById(lockDetailRoleComponent, R.id.settingsTitleTextView);
            roleSectionTitleTextView.setText(getString(R.string.role).toUpperCase());
            FontTextView roleSectionDescriptionTextView = ButterKnife.findById(lockDetailRoleComponent, R.id.settingsDescriptionTextView);
            String roleLabel = "";
            ArrayList<String> roles = new ArrayList<>();

            if (isInstaller) {
                roles.add(getString(R.string.installer));
            }
            if (isSuperAdmin) {
                roles.add(getString(R.string.super_admin));
            }
            if (isAdmin) {
                roles.add(getString(R.string.admin));
            }
            if (isOwner) {
                roles.add(getString(R.string.owner));
            }
            if (isGuest) {
                roles.add(getString(R.string.guest));
            }

            for (String role : roles) {
                roleLabel += role + ", ";
            }
            if (!roleLabel.isEmpty()) {
                roleLabel = roleLabel.substring(0, roleLabel.length() - 2);
            }
            roleSectionDescriptionTextView.setText(roleLabel);
        } else {
            lockDetailRoleComponent.setVisibility(View.GONE);
        }

        // The single invited-by row appears only for one received privilege whose sender is
        // someone other than the current user. Its text is the sender's full name, followed by
        // email and phone on their own lines when present.
        visibility = !multiplePrivileges;
        String invitedBy = "";

        if (selectedPrivilege != null) {
            Sender sender = selectedPrivilege.sender;
            User user = sckFacade.getUser();
            if (sender != null && !user.id.equals(sender.id)) {
                invitedBy = sender.getFullName();
                if (sender.email != null && !TextUtils.isEmpty(sender.email.email)) {
                    invitedBy += "\n" + sender.email.email;
                }
                if (sender.phone_number != null && !TextUtils.isEmpty(sender.phone_number)) {
                    invitedBy += "\n" + sender.phone_number;
                }
            }
        }

        visibility &= !TextUtils.isEmpty(invitedBy);
        visibilityInt = visibility ? View.VISIBLE : View.GONE;
        lockDetailInvitedByComponent.setVisibility(visibilityInt);

        FontTextView invitedBysectionTitleTextView = ButterKnife.findById(lockDetailInvitedByComponent, R.id.settingsTitleTextView);
        invitedBysectionTitleTextView.setText(getString(R.string.invited_by).toUpperCase());
        invitedBysectionTitleTextView.setVisibility(visibilityInt);
        FontTextView invitedBysectionDescriptionTextView = ButterKnife.findById(lockDetailInvitedByComponent, R.id.settingsDescriptionTextView);
        FontTextView invitedBysectionOptionalTextView = ButterKnife.findById(lockDetailInvitedByComponent, R.id.settingsOptionalTextView);
        invitedBysectionOptionalTextView.setVisibility(visibilityInt);
        ButterKnife.findById(lockDetailInvitedByComponent, R.id.bottomBorderLineView).setVisibility(visibilityInt);

        if (visibility) {
            // Mostra nome utente e data
            invitedBysectionDescriptionTextView.setText(invitedBy);

            // Picks the insert time of the highest role held, in the order installer, admin,
            // owner, guest, each missing role falling back to the one below. Example: a guest who
            // is also admin but neither owner nor installer gets guest g, owner g, admin a,
            // installer a, so the "since" date shows a. Every flag that is set needs
            // getPrivilegeForGroupTag to return a privilege for that group.
            long guestInsertTime = 0;
            long ownerInsertTime = 0;
            long adminInsertTime = 0;
            long installerInsertTime = 0;

            if (isGuest) {
                Privilege guestPrivilege = uiPeripheral.getPrivilegeForGroupTag(GroupTags.Guest.getValue());
                guestInsertTime = guestPrivilege.insert_time;
            }

            if (isOwner) {
                Privilege ownerPrivilege = uiPeripheral.getPrivilegeForGroupTag(GroupTags.Owner.getValue());
                ownerInsertTime = ownerPrivilege.insert_time;
            } else {
                ownerInsertTime = guestInsertTime;
            }

            if (isAdmin) {
                Privilege adminPrivilege = uiPeripheral.getPrivilegeForGroupTag(GroupTags.Administrator.getValue());
                adminInsertTime = adminPrivilege.insert_time;
            } else {
                adminInsertTime = ownerInsertTime;
            }

            if (isInstaller) {
                Privilege installerPrivilege = uiPeripheral.getPrivilegeForGroupTag(GroupTags.Installer.getValue());
                installerInsertTime = installerPrivilege.insert_time;
            } else {
                installerInsertTime = adminInsertTime;
            }

            long sinceDate = installerInsertTime;

            // insert_time goes through SCKDateUtils.getDate and is printed with the default-locale
            // date format after the "since" string.
            invitedBysectionOptionalTextView.setText(String.format("%s %s", getString(R.string.since), DateFormat.getDateInstance().format(SCKDateUtils.getDate(sinceDate))));
        }

        // The serial number uses the separated btcode. With a non-empty firmware version it reads
        // "<btcode> firmware v. <version>"; otherwise it shows the btcode in upper case.
        if (!showingPrivilege) {
            FontTextView detailSectionTitleTextView = ButterKnife.findById(lockDetailBtcodeComponent, R.id.settingsTitleTextView);
            detailSectionTitleTextView.setText(getString(R.string.detail_serial_number).toUpperCase());
            ImageButton detailsectionArrowImageButton = ButterKnife.findById(lockDetailBtcodeComponent, R.id.settingsArrowImageButton);
            // The arrow is shown only for admins or owners of a non-ENTR lock, matching openOtau.
            visibility = uiPeripheral != null && !uiPeripheral.isENTR() && (isAdmin || isOwner);
            detailsectionArrowImageButton.setVisibility(visibility ? View.VISIBLE : View.GONE);

            FontTextView detailSectionDescriptionTextView = ButterKnife.findById(lockDetailBtcodeComponent, R.id.settingsDescriptionTextView);
            if (uiPeripheral != null && uiPeripheral.peripheral_firmware != null && uiPeripheral.peripheral_firmware.version != null && uiPeripheral.peripheral_firmware.version.length() > 0) {
                String serialNumberAndFw = String.format("%s firmware v. %s", uiPeripheral.getBtcodeSeparated(), uiPeripheral.peripheral_firmware.version);
                detailSectionDescriptionTextView.setText(serialNumberAndFw);
            } else {
                if (uiPeripheral == null) {
                    lockDetailBtcodeComponent.setVisibility(View.GONE);
                } else {
                    detailSectionDescriptionTextView.setText(uiPeripheral.getBtcodeSeparated().toUpperCase());
                }
            }
        } else {
            lockDetailBtcodeComponent.setVisibility(View.GONE);
        }

        // The settings shortcut is for installers and admins of non-ENTR locks in the top-level
        // view. Its arrow is hidden when the same user is also a guest.
        if (showingPrivilege || uiPeripheral.isENTR() || (!isInstaller && !isAdmin)) {
            lockDetailLockSettingsComponent.setVisibility(View.GONE);
        } else {
            FontTextView lockSettingsSectionTitleTextView = ButterKnife.findById(lockDetailLockSettingsComponent, R.id.settingsTitleTextView);
            lockSettingsSectionTitleTextView.setText(getString(R.string.settings).toUpperCase());
            ImageButton sectionArrowImageButton = ButterKnife.findById(lockDetailLockSettingsComponent, R.id.settingsArrowImageButton);
            sectionArrowImageButton.setVisibility(isGuest ? View.GONE : View.VISIBLE);
            FontTextView lockSettingsSectionDescriptionTextView = ButterKnife.findById(lockDetailLockSettingsComponent, R.id.settingsDescriptionTextView);
            lockSettingsSectionDescriptionTextView.setText(getString(R.string.lock_settings_description));
        }

        // Maintenance is shown to super admins, admins and owners. A plain installer sees it only
        // when a peripheral replacement exists and is requested or accepted. Example: an installer
        // with no replacement record gets the row hidden; with a requested replacement it is
        // shown. The nested view and ENTR locks always hide it.
        if (showingPrivilege || uiPeripheral.isENTR() || (
                !isSuperAdmin
                        && !isAdmin
                        && !isOwner
                        && (
                        !isInstaller ||
                                uiPeripheral.peripheral_replacement == null ||
                                (
                                        !uiPeripheral.peripheral_replacement.isRequested() &&
                                                !uiPeripheral.peripheral_replacement.isAccepted()
                                )
                )
        )) {
            lockMaintenanceComponent.setVisibility(View.GONE);
        } else {
            FontTextView maintenanceSectionTitleTextView = ButterKnife.findById(lockMaintenanceComponent, R.id.settingsTitleTextView);
            maintenanceSectionTitleTextView.setText(getString(R.string.maintenance).toUpperCase());
            ImageButton maintenanceSectionArrowImageButton = ButterKnife.findById(lockMaintenanceComponent, R.id.settingsArrowImageButton);
            FontTextView maintenanceSectionDescriptionTextView = ButterKnife.findById(lockMaintenanceComponent, R.id.settingsDescriptionTextView);
            String maintenanceDescription = getString(R.string.maintenance_description);
            // With proximity disabled, the description gets an extra paragraph and the arrow
            // disappears. This matches the early return in openMaintenanceSettings.
            if (!appSettings.isUseProximity()) {
                maintenanceDescription += "\n\n";
                maintenanceDescription += getString(R.string.proximity_disabled);
                maintenanceSectionArrowImageButton.setVisibility(View.GONE);
            } else {
                maintenanceSectionArrowImageButton.setVisibility(View.VISIBLE);
            }
            maintenanceSectionDescriptionTextView.setText(maintenanceDescription);

        }
    }

    /**
     * Renders the PIN-sync row for super admins, admins and owners of a lock with paired
     * accessories. It is reached from fetchPinSync's asynchronous callback, so it first returns if
     * the fragment is detached or the views were unbound.
     */
    private void refreshPinSync() {
        if (!isAdded()) {
            return;
        }

        if (pinSyncSection == null) {
            return;
        }

        boolean showPinSync = isSuperAdmin || isAdmin || isOwner;
        showPinSync &= uiPeripheral.hasPairedAccessories();

        if (!showPinSync) {
            pinSyncSection.setVisibility(View.GONE);
            return;
        }

        FontTextView pinSyncSectionTitleTextView = ButterKnife.findById(pinSyncSection, R.id.settingsTitleTextView);
        pinSyncSectionTitleTextView.setText(getString(R.string.pin_sync).toUpperCase());

        FontTextView pinSyncDescriptionTextView = ButterKnife.findById(pinSyncSection, R.id.settingsDescriptionTextView);
        String pinSyncDescription = getString(R.string.loading);

        // Four texts are possible. No status yet shows the loading string. Pins needing sync with
        // a mandatory sync give a two-line text whose mandatory line is violet. Pins needing sync
        // without it give the optional wording, and zero pending gives the all-synced text.
        // Example: needed 3 and mandatory 1 fill the tap-to-sync template with "3" and add the
        // mandatory line.
        if (uiPeripheral.pin_sync != null) {
            if (uiPeripheral.pin_sync.pin_sync_needed > 0 &&
                    uiPeripheral.pin_sync.pin_sync_mandatory > 0) {

                String mandatoryPart = getString(R.string.sync_mandatory);
                String fullText = String.format(Locale.getDefault(),
                        "%s\n%s",
                        String.format(Locale.getDefault(), getString(R.string.tap_to_sync), String.valueOf(uiPeripheral.pin_sync.pin_sync_needed)),
                        mandatoryPart
                );

                // The whole text is first colored dark gray; then the first occurrence of the
                // mandatory line is recolored violet on top.
                SpannableString spanString = new SpannableString(fullText);
                spanString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.dark_gray)),
                        0,
                        spanString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                int startIndex = fullText.indexOf(mandatoryPart);
                int endIndex = startIndex + mandatoryPart.length();
                spanString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.violet)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                pinSyncDescriptionTextView.setText(spanString, TextView.BufferType.SPANNABLE);

            } else {
                pinSyncDescription = uiPeripheral.pin_sync.pin_sync_needed > 0 ?
                        String.format(Locale.getDefault(), "%s\n%s",
                                String.format(Locale.getDefault(), getString(R.string.tap_to_sync), String.valueOf(uiPeripheral.pin_sync.pin_sync_needed)),
                                getString(R.string.sync_optional)
                        )
                        :
                        getString(R.string.all_pin_synced);
                pinSyncDescriptionTextView.setText(pinSyncDescription);
            }
        } else {
            pinSyncDescriptionTextView.setText(pinSyncDescription);
        }

        pinSyncSection.setVisibility(View.VISIBLE);
        // A tap first requires a stored PUK for this btcode; without one, the user is offered the
        // security-control screen instead. It then returns when no PIN needs syncing, and only
        // after that starts a Bluetooth sync.
        pinSyncSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!pinManager.hasPUKForBtcode(uiPeripheral.btcode)) {
                    AlertUtils.sendTwoButtonsAlert(
                            getString(R.string.puk),
                            getString(R.string.puk_code_not_valid_reinsert_question),
                            getString(R.string.security_control),
                            getString(R.string.cancel),
                            activity,
                            new AlertUtils.OnYesClickListener() {
                                @Override
                                public void onClick(boolean confirm) {
                                    if (confirm) {
                                        SecurityControlFragment fragment = SecurityControlFragment.newInstance(uiPeripheral.btcode);
                                        fragment.presentedFromCarousel = presentedFromCarousel;
                                        if (uiPeripheral.peripheral_groups != null && !uiPeripheral.peripheral_groups.isEmpty()) {
                                            fragment.setPeripheralGroup(uiPeripheral.peripheral_groups.get(0));
                                        }
                                        replaceFragment(fragment);
                                    }
                                }
                            }
                    );

                    return;
                }

                // The peripheral is reloaded from arguments in case the field became null while
                // the fragment was waiting.
                if (uiPeripheral == null) {
                    loadPeripheralFromArguments();
                }

                if (uiPeripheral.pin_sync == null || uiPeripheral.pin_sync.pin_sync_needed == 0) {
                    LogHelperApp.i(logTag, "pin sync not needed. skipping...");
                    return;
                }

                // The date is written to the device peripheral object and scanning is stopped
                // before the sync starts. The callback disconnects, requests the new status and
                // restarts scanning whether or not the sync succeeded, checking the peripheral
                // object for null before disconnecting.
                PinSyncManager pinSyncManager = PinSyncManager.getInstance();
                final SolmeriaPeripheral solmeriaPeripheral = centralManager.getOrRestorePeripheralWithBtcode(SolmeriaPeripheral.class, uiPeripheral.btcode);
                PeripheralUsageManager.setDateOnSolmeria(solmeriaPeripheral);
                SCKBluetoothScannerManager.getInstance().stopScan();
                pinSyncManager.executeSync(activity, uiPeripheral, solmeriaPeripheral, true, false, new PinSyncManager.SyncCallback() {
                    @Override
                    public void callback(boolean result, BluetoothResponseException error) {
                        if (solmeriaPeripheral != null) {
                            solmeriaPeripheral.disconnect();
                        }

                        fetchPinSync();
                        SCKBluetoothScannerManager.getInstance().restartScan();
                    }
                });
            }
        });
    }

    /**
     * Builds the settings section: peripheral-mode buttons, enable switch, auto-open, knock
     * gesture, shake-and-open and color tag. In the nested privilege view every row is hidden and
     * nothing else is done. It reads peripheralMode, so refreshData must set that first.
     */
    private void refreshSettings() {

        boolean applySettings = uiPeripheral == null || !uiPeripheral.isOnlyInstaller();
        if (showingPrivilege) {
            lockInfoPeripheralMode.setVisibility(View.GONE);
            lockInfoSettingsSection.setVisibility(View.GONE);
            lockInfoEnableLockDetail.setVisibility(View.GONE);
            lockInfoAutoOpen.setVisibility(View.GONE);
            lockInfoTockTock.setVisibility(View.GONE);
            lockInfoShakeAndOpen.setVisibility(View.GONE);
            lockInfoColor.setVisibility(View.GONE);
            return;
        }

        // Asks whether the user may edit the peripheral with "enabled" set to "0", i.e. turn the
        // lock off. Only then is the enable switch offered.
        boolean enableOutPermission = uiPeripheral.can(PrivilegeAction.EditPeripheral, new Constraint("enabled", new ArrayList<String>() {{
            add("0");
        }})).can;
        // The auto-open and gesture rows all need permission to use the lock, a non-latching lock
        // and the matching support flag.
        boolean showAutoOpenPermission = uiPeripheral.can(PrivilegeAction.UsePeripheral, null).can && !uiPeripheral.isLatching() && uiPeripheral.supportAutoOpen();
        boolean showTockTockPermission = uiPeripheral.can(PrivilegeAction.UsePeripheral, null).can && !uiPeripheral.isLatching() && uiPeripheral.supportTocToc();
        boolean showShakePermission = uiPeripheral.can(PrivilegeAction.UsePeripheral, null).can && !uiPeripheral.isLatching() && uiPeripheral.supportTocToc();
        boolean showColorTagPermission = isGuest || isOwner || isAdmin;

        // Counts the rows that will be visible. The section header is shown only when the count is
        // above zero, and the enable row loses its bottom border when it is the only row counted.
        int settingCounter = 0;

        if (enableOutPermission) {
            settingCounter++;
        }
        if (showAutoOpenPermission) {
            settingCounter++;
        }
        if (showTockTockPermission) {
            settingCounter++;
        }
        if (showColorTagPermission) {
            settingCounter++;
        }

        // Mode buttons appear only for locks passing isSolmeria and only for non-guests. Each
        // button carries its mode value as tag, which peripheralModeClickListener reads back.
        if (uiPeripheral.isSolmeria() && !isGuest) {
            settingCounter++;
            //peripheral mode
            peripheralModeDoor.setTag(Peripheral.getPeripheralModeDoorValue());
            // The touch listener returns false, so touches are not consumed and the click listener
            // still fires.
            peripheralModeDoor.setOnTouchListener(noOpTouchListener);
            peripheralModeDoor.setOnClickListener(peripheralModeClickListener);
            peripheralModeGate.setTag(Peripheral.getPeripheralModeGateValue());
            peripheralModeGate.setOnTouchListener(noOpTouchListener);
            peripheralModeGate.setOnClickListener(peripheralModeClickListener);
            peripheralModeOverheadDoor.setTag(Peripheral.getPeripheralModeGarageValue());
            peripheralModeOverheadDoor.setOnTouchListener(noOpTouchListener);
            peripheralModeOverheadDoor.setOnClickListener(peripheralModeClickListener);

            // The selected mode gets the violet background and the gray tint; the others get the
            // dark-gray border and tint. This styling matches peripheralModeClickListener, so a
            // change to one must be mirrored in the other.
            if (peripheralMode.equals(Peripheral.getPeripheralModeDoorValue())) {
                peripheralModeDescription.setText(R.string.SOLMERIA_TYPE_DOOR_DESCRIPTION);
                peripheralModeDoor.setBackgroundResource(R.drawable.button_violet_background);
                peripheralModeGate.setBackgroundResource(R.drawable.button_dark_gray_border);
                peripheralModeOverheadDoor.setBackgroundResource(R.drawable.button_dark_gray_border);

                peripheralModeDoorImageView.setColorFilter(new PorterDuffColorFilter(grayColor, PorterDuff.Mode.MULTIPLY));
                peripheralModeGateImageView.setColorFilter(new PorterDuffColorFilter(darkGrayColor, PorterDuff.Mode.MULTIPLY));
                peripheralModeOverheadDoorImageView.setColorFilter(new PorterDuffColorFilter(darkGrayColor, PorterDuff.Mode.MULTIPLY));
            } else if (peripheralMode.equals(Peripheral.getPeripheralModeGateValue())) {
                peripheralModeDescription.setText(R.string.SOLMERIA_TYPE_GATE_DESCRIPTION);
                peripheralModeDoor.setBackgroundResource(R.drawable.button_dark_gray_border);
                peripheralModeGate.setBackgroundResource(R.drawable.button_violet_background);
                peripheralModeOverheadDoor.setBackgroundResource(R.drawable.button_dark_gray_border);

                peripheralModeDoorImageView.setColorFilter(new PorterDuffColorFilter(darkGrayColor, PorterDuff.Mode.MULTIPLY));
                peripheralModeGateImageView.setColorFilter(new PorterDuffColorFilter(grayColor, PorterDuff.Mode.MULTIPLY));
                peripheralModeOverheadDoorImageView.setColorFilter(new PorterDuffColorFilter(darkGrayColor, PorterDuff.Mode.MULTIPLY));
            } else {
                peripheralModeDescription.setText(R.string.SOLMERIA_TYPE_GARAGE_DESCRIPTION);
                peripheralModeDoor.setBackgroundResource(R.drawable.button_dark_gray_border);
                peripheralModeGate.setBackgroundResource(R.drawable.button_dark_gray_border);
                peripheralModeOverheadDoor.setBackgroundResource(R.drawable.button_violet_background);

                peripheralModeDoorImageView.setColorFilter(new PorterDuffColorFilter(darkGrayColor, PorterDuff.Mode.MULTIPLY));
                peripheralModeGateImageView.setColorFilter(new PorterDuffColorFilter(darkGrayColor, PorterDuff.Mode.MULTIPLY));
                peripheralModeOverheadDoorImageView.setColorFilter(new PorterDuffColorFilter(grayColor, PorterDuff.Mode.MULTIPLY));
            }
            lockInfoPeripheralMode.setVisibility(View.VISIBLE);
        } else {
            lockInfoPeripheralMode.setVisibility(View.GONE);
        }

        if (!applySettings) {
            lockInfoSettingsSection.setVisibility(View.GONE);
            lockInfoEnableLockDetail.setVisibility(View.GONE);
        }

        // The section header follows the row count.
        lockInfoSettingsSection.setVisibility(settingCounter > 0 ? View.VISIBLE : View.GONE);

        // Hidden here, and shown again at the end of the color-tag block only when a tag is
        // stored.
        colorChoiceLayout = ButterKnife.findById(lockInfoColor, R.id.colorChoiceLayout);
        colorChoiceLayout.setVisibility(View.GONE);

        FontTextView sectionTitleTextView = ButterKnife.findById(lockInfoSettingsSection, R.id.sectionTitleTextView);
        sectionTitleTextView.setText(R.string.settings);

        if (enableOutPermission) {
            FontTextView enableLockTitleTextView = ButterKnife.findById(lockInfoEnableLockDetail, R.id.settingsTitleTextView);
            enableLockTitleTextView.setText(R.string.setting_enable_lock);
            enableLockTitleTextView.setVisibility(View.VISIBLE);

            ImageView enableLockImageView = ButterKnife.findById(lockInfoEnableLockDetail, R.id.settingsImageView);
            enableLockImageView.setImageResource(R.drawable.enable_user);

            FontTextView enableLockDescriptionTextView = ButterKnife.findById(lockInfoEnableLockDetail, R.id.settingsDescriptionTextView);
            enableLockDescriptionTextView.setText(R.string.setting_enable_lock_description);


            enableLockSwitch = ButterKnife.findById(lockInfoEnableLockDetail, R.id.settingsSwitch);
            enableLockSwitch.setChecked(uiPeripheral.isEnabled());
            enableLockSwitch.setOnCheckedChangeListener(enableLockListener);

            // Example: with only the enable row counted, its bottom border is hidden.
            ButterKnife.findById(lockInfoEnableLockDetail, R.id.bottomBorderLineView).setVisibility(settingCounter == 1 ? View.GONE : View.VISIBLE);

        }
        lockInfoEnableLockDetail.setVisibility(enableOutPermission ? View.VISIBLE : View.GONE);

        boolean useProximity = appSettings.isUseProximity();
        if (showAutoOpenPermission) {
            // Auto Open
            FontTextView autoOpenTitleTextView = ButterKnife.findById(lockInfoAutoOpen, R.id.settingsTitleTextView);
            autoOpenTitleTextView.setText(R.string.setting_auto_open);

            ImageView autoOpenImageView = ButterKnife.findById(lockInfoAutoOpen, R.id.settingsImageView);
            autoOpenImageView.setImageResource(R.drawable.autoopen);

            FontTextView autoOpenDescriptionTextView = ButterKnife.findById(lockInfoAutoOpen, R.id.settingsDescriptionTextView);
            String autoOpenDescription = getString(R.string.setting_auto_open_description);
            if (!useProximity) {
                autoOpenDescription += "\n\n";
                autoOpenDescription += getString(R.string.proximity_disabled);
            }
            autoOpenDescriptionTextView.setText(autoOpenDescription);

            // The listener is attached before the switch is set, so the setChecked calls below run
            // it; ignoreCallbacks keeps that from saving anything.
            autoOpenSwitch = ButterKnife.findById(lockInfoAutoOpen, R.id.settingsSwitch);
            autoOpenSwitch.setOnCheckedChangeListener(autoOpenListener);
            autoOpenSwitch.setEnabled(useProximity);
            autoOpenBottomLine = ButterKnife.findById(lockInfoAutoOpen, R.id.bottomBorderLineView);

            // Auto-open is dimmed, unchecked, made unclickable and has its panel hidden when
            // proximity is off, the mode is garage, or the first privilege requires confirmation.
            // Precondition: getPrivileges() holds at least one entry.
            if (!useProximity || peripheralMode.equals(Peripheral.getPeripheralModeGarageValue()) || uiPeripheral.getPrivileges().get(0).isConfirmRequired()) {
                lockInfoAutoOpen.setAlpha(0.5f);
                autoOpenSwitch.setChecked(false);
                autoOpenSwitch.setClickable(false);
                showHideAutoOpenPanel(false);
            } else {
                // Otherwise the switch and the options panel follow auto_open, where 1 means on.
                lockInfoAutoOpen.setAlpha(1);
                autoOpenSwitch.setChecked(uiPeripheral.auto_open == 1);
                autoOpenSwitch.setClickable(true);
                showHideAutoOpenPanel(uiPeripheral.auto_open == 1);
                lockInfoAutoOpen.setOnClickListener(null);
            }
        }
        lockInfoAutoOpen.setVisibility(showAutoOpenPermission ? View.VISIBLE : View.GONE);

        if (showTockTockPermission) {
            // Toc Toc
            FontTextView tockTockTitleTextView = ButterKnife.findById(lockInfoTockTock, R.id.settingsTitleTextView);
            tockTockTitleTextView.setText(R.string.setting_tock_tock);

            ImageView tockTockImageView = ButterKnife.findById(lockInfoTockTock, R.id.settingsImageView);
            tockTockImageView.setImageResource(R.drawable.tock_tock);

            FontTextView tockTockDescriptionTextView = ButterKnife.findById(lockInfoTockTock, R.id.settingsDescriptionTextView);
            String tockTockDescription = getString(R.string.setting_tock_tock_description);
            if (!useProximity) {
                tockTockDescription += "\n\n";
                tockTockDescription += getString(R.string.proximity_disabled);
            }

            tockTockDescriptionTextView.setText(tockTockDescription);

            tockTockSwitch = ButterKnife.findById(lockInfoTockTock, R.id.settingsSwitch);
            tockTockSwitch.setEnabled(useProximity);
            // The bottom border of the gesture rows shows only when the color row follows them.
            ButterKnife.findById(lockInfoTockTock, R.id.bottomBorderLineView).setVisibility(showColorTagPermission ? View.VISIBLE : View.GONE);
            // The gesture switches are usable only with proximity on and no confirmation required
            // on the first privilege; otherwise they are shown off, dimmed and unclickable.
            if (useProximity && !uiPeripheral.getPrivileges().get(0).isConfirmRequired()) {
                tockTockSwitch.setChecked(uiPeripheral.isTocTocEnabled());
                tockTockSwitch.setOnCheckedChangeListener(tockTockListener);
                lockInfoTockTock.setAlpha(1);
                tockTockSwitch.setClickable(true);
                lockInfoTockTock.setOnClickListener(null);
            } else {
                lockInfoTockTock.setAlpha(0.5f);
                tockTockSwitch.setChecked(false);
                tockTockSwitch.setClickable(false);
            }
        }
        lockInfoTockTock.setVisibility(showTockTockPermission ? View.VISIBLE : View.GONE);

        if (showShakePermission) {
            // Shake and open
            FontTextView shakeAndOpenTitleTextView = ButterKnife.findById(lockInfoShakeAndOpen, R.id.settingsTitleTextView);
            shakeAndOpenTitleTextView.setText(R.string.setting_shake_and_open);

            ImageView shakeAndOpenImageView = ButterKnife.findById(lockInfoShakeAndOpen, R.id.settingsImageView);
            shakeAndOpenImageView.setImageResource(R.drawable.tock_tock);

            FontTextView shakeAndOpenDescriptionTextView = ButterKnife.findById(lockInfoShakeAndOpen, R.id.settingsDescriptionTextView);
            String shakeAndOpenDescription = getString(R.string.setting_shake_and_open_description);
            if (!useProximity) {
                shakeAndOpenDescription += "\n\n";
                shakeAndOpenDescription += getString(R.string.proximity_disabled);
            }

            shakeAndOpenDescriptionTextView.setText(shakeAndOpenDescription);

            shakeAndOpenSwitch = ButterKnife.findById(lockInfoShakeAndOpen, R.id.settingsSwitch);
            shakeAndOpenSwitch.setEnabled(useProximity);
            ButterKnife.findById(lockInfoShakeAndOpen, R.id.bottomBorderLineView).setVisibility(showColorTagPermission ? View.VISIBLE : View.GONE);
            if (useProximity && !uiPeripheral.getPrivileges().get(0).isConfirmRequired()) {
                shakeAndOpenSwitch.setChecked(uiPeripheral.isShakeAndOpenEnabled());
                shakeAndOpenSwitch.setOnCheckedChangeListener(shakeAndOpenListener);
                lockInfoShakeAndOpen.setAlpha(1);
                shakeAndOpenSwitch.setClickable(true);
                lockInfoShakeAndOpen.setOnClickListener(null);
            } else {
                lockInfoShakeAndOpen.setAlpha(0.5f);
                shakeAndOpenSwitch.setChecked(false);
                shakeAndOpenSwitch.setClickable(false);
            }
        }
        lockInfoShakeAndOpen.setVisibility(showShakePermission ? View.VISIBLE : View.GONE);

        // Rebuilds the palette. Both button lists are cleared and refilled in index order, the
        // circle for color i being found through the view id "colorSelection" + (i + 1). Example:
        // three colors use colorSelection1 to colorSelection3, so the layout must hold one such
        // view for each color.
        if (showColorTagPermission) {
            // Color Tag
            colorButtons.clear();
            colorSelectionButtons.clear();
            FontTextView colorTagTitleTextView = ButterKnife.findById(lockInfoColor, R.id.settingsTitleTextView);
            colorTagTitleTextView.setText(R.string.setting_color_tag);

            ImageView colorTagImageView = ButterKnife.findById(lockInfoColor, R.id.settingsImageView);
            colorTagImageView.setImageResource(R.drawable.colors_tag);

            FontTextView colorTagDescriptionTextView = ButterKnife.findById(lockInfoColor, R.id.settingsDescriptionTextView);
            colorTagDescriptionTextView.setText(R.string.setting_color_tag_description);

            List<TagColor> tagColors;
            // One peripheral version code selects a separate color list; every other lock uses
            // Peripheral.getTagColors().
            if ("entrematic".equals(uiPeripheral.peripheral_version.code)) {
                tagColors = EntrematicUtils.getTagColors();
            } else {
                tagColors = Peripheral.getTagColors();
            }
            for (int i = 0; i < tagColors.size(); i++) {
                TagColor tagColor = tagColors.get(i);
                int buttonId = getResources().getIdentifier("colorSelection" + (i + 1), "id", activity.getPackageName());
                View button = ButterKnife.findById(lockInfoColor, buttonId);
                // Each circle's background must be a GradientDrawable; it is recolored with the
                // tag's code, and Color.parseColor throws on a code it cannot parse.
                FontButton colorButton = ButterKnife.findById(button, R.id.circleColorFontButton);
                colorButtons.add(colorButton);
                ((GradientDrawable) colorButtons.get(i).getBackground()).setColor(Color.parseColor(tagColor.code));
                colorButtons.get(i).setOnClickListener(colorSelectionClickListener);
                FontButton colorSelectionButton = ButterKnife.findById(button, R.id.circleColorSelectionFontButton);
                colorSelectionButtons.add(colorSelectionButton);
                // The selection overlay is tagged with the color name, the value stored in
                // color_tag, so findViewWithTag below can locate the overlay of the stored tag.
                colorSelectionButtons.get(i).setTag(tagColor.name);
            }

            CheckBox colorTagSwitch = ButterKnife.findById(lockInfoColor, R.id.settingsSwitch);
            // All overlays are hidden first, so at most the stored tag's overlay ends up visible.
            hideColorSelections();
            View colorButton = lockInfoColor.findViewWithTag(uiPeripheral.color_tag);
            // The switch is on only when the stored tag is non-empty and matches an overlay in the
            // current palette.
            boolean isTagSet = uiPeripheral.color_tag != null && !uiPeripheral.color_tag.isEmpty() && colorButton != null;

            if (isTagSet) {
                colorTagSwitch.setChecked(true);
                colorButton.setVisibility(View.VISIBLE);
            } else {
                colorTagSwitch.setChecked(false);
            }
            colorTagSwitch.setOnCheckedChangeListener(colorTagListener);

            ButterKnife.findById(lockInfoColor, R.id.bottomBorderLineView).setVisibility(View.GONE);

            // The palette row itself depends only on the stored tag being non-empty.
            colorChoiceLayout.setVisibility(uiPeripheral.color_tag != null && !uiPeripheral.color_tag.isEmpty() ? View.VISIBLE : View.GONE);
        }
        lockInfoColor.setVisibility(showColorTagPermission ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the user-management row when the user may add at least one of admins, owners or
     * guests, and never in the nested privilege view. The labels and the counter depend on which
     * groups can be added and on how many privileges the user has sent.
     */
    private void refreshGuestSection() {
        if (uiPeripheral == null) {
            LogHelperApp.w(logTag, "uiPeripheral is NULL");
            return;
        }

        boolean canManage = !showingPrivilege;

        // Installers of a peripheral not yet tested cannot manage users
        boolean canShowAdmin = false;
        boolean canShowOwner = false;
        boolean canShowGuest = false;

        if (isInstaller && !uiPeripheral.isTested()) {
            canManage = false;
        }

        // Each AddPrivilege check uses a group_tag constraint with a single group value.
        if (canManage) {
            canShowAdmin = uiPeripheral.can(PrivilegeAction.AddPrivilege, new Constraint("group_tag", new ArrayList<String>() {{
                add(GroupTags.Administrator.getValue());
            }})).can;
            canShowOwner = uiPeripheral.can(PrivilegeAction.AddPrivilege, new Constraint("group_tag", new ArrayList<String>() {{
                add(GroupTags.Owner.getValue());
            }})).can;
            canShowGuest = uiPeripheral.can(PrivilegeAction.AddPrivilege, new Constraint("group_tag", new ArrayList<String>() {{
                add(GroupTags.Guest.getValue());
            }})).can;

            canManage = canShowAdmin || canShowOwner || canShowGuest;
        }

        if (!canManage) {
            lockInfoGuestSection.setVisibility(View.GONE);
            return;
        }

        FontTextView sectionTitleTextView = ButterKnife.findById(lockInfoGuestSection, R.id.sectionTitleTextView);
        String sectionTitle = "";
        String pluralLabel = "";
        String singularLabel = "";
        String noLabel = "";

        // Labels are chosen by override: the admin wording comes first and is replaced by the
        // owner-and-guest wording when both can be added, or by the guest wording when only guests
        // can. Example: a user who can add admins and guests gets the guest wording. A
        // non-installer who can add only owners keeps all labels empty.
        if (canShowAdmin || isInstaller) {
            sectionTitle = getString(R.string.user_admins_list);
            pluralLabel = getString(R.string.user_admins);
            singularLabel = getString(R.string.user_admin);
            noLabel = getString(R.string.user_no_admin);
        }

        if (canShowOwner && canShowGuest) {
            sectionTitle = getString(R.string.user_owner_guest_list);
            pluralLabel = getString(R.string.user_owners_guests);
            singularLabel = getString(R.string.user_owner_guest);
            noLabel = getString(R.string.invite_first_guest);
        } else if (canShowGuest) {
            sectionTitle = getString(R.string.user_guests_list);
            pluralLabel = getString(R.string.user_guests);
            singularLabel = getString(R.string.user_guest);
            noLabel = getString(R.string.user_no_guest);
        }

        // The count is the number of privileges this user has sent, across all groups.
        long countGuests = uiPeripheral.getAllSentPrivileges().size();

        // Aggiorna il testo del contatore se la view è già stata inizializzata
        if (guestCountTextView != null) {
            // Exactly one uses the singular label, and zero shows the no-users wording in violet.
            // Example: 2 gives "2 <plural label>" in dark gray.
            String label = (countGuests == 1) ? singularLabel.toUpperCase() : pluralLabel.toUpperCase();
            if (countGuests >= 1) {
                guestCountTextView.setText(String.format(Locale.getDefault(), "%d %s", countGuests, label));
                guestCountTextView.setTextColor(darkGrayColor);
            } else {
                guestCountTextView.setText(noLabel.toUpperCase());
                guestCountTextView.setTextColor(getResources().getColor(R.color.violet));
            }
        }
        sectionTitleTextView.setText(sectionTitle.toUpperCase());

        lockInfoGuestSection.setVisibility(View.VISIBLE);
        lockInfoGuestBottomLine.setVisibility(View.VISIBLE);
    }

    // Sends the cleaned peripheral to the server and refreshes the view on success
    private boolean savePeripheral() {
        // The blocking dialog is shown before the request and dismissed in both outcomes.
        final SolmeriaDialog dialog = new SolmeriaDialog(activity);
        dialog.setTitle(getString(R.string.settings));
        dialog.setMessage(getString(R.string.dialog_updating_message));
        dialog.setShowIndicator(true);
        dialog.show();

        GetDataManager dataManager = GetDataManager.getInstance();
        // The server receives makeCleanCopyForServer's copy, not uiPeripheral itself. On failure
        // the response is shown as an alert, ignoreCallbacks is cleared and the server copy is
        // reloaded. On success the response replaces uiPeripheral and the screen is repainted.
        sckFacade.updatePeripheralCallback(dataManager.makeCleanCopyForServer(uiPeripheral), new ResponseCallback() {

            public void handleResponse(boolean result, Peripheral response) {
                if (!result) {
                    AlertUtils.dismissDialog(dialog);
                    AlertUtils.sendServerResponseAlert(
                            response,
                            getString(R.string.title_lock_detail),
                            activity
                    );
                    ignoreCallbacks = false;
                    restoreFromServer();
                } else {
                    uiPeripheral = response;
                    AlertUtils.dismissDialog(dialog);
                    refreshData();
                }
            }

            @Override
            public void requestCallback(boolean result, Object response) {
                handleResponse(result, (Peripheral) response);
            }
        });

        // Returns as soon as the request is sent; the outcome arrives only through the callback.
        return true;
    }

    // Reloads the server copy into the model, cache and view after a rejected save
    private void restoreFromServer() {
        // A failed fetch or a null response leaves the model and the screen as they are, without
        // an alert.
        sckFacade.getPeripheralCallback(uiPeripheral.btcode, true, new ResponseCallback() {
            @Override
            public void requestCallback(boolean result, Object response) {
                if (result && response != null) {
                    uiPeripheral = (Peripheral) response;
                    sckFacade.updatePeripheralCache(uiPeripheral, false);
                    refreshData();
                }
            }
        });
    }

    // Listener - Buttons
    private CompoundButton.OnCheckedChangeListener ownerInvitesListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // Pattern shared by every switch listener. A callback during a repaint is swallowed
            // and the flag kept; outside a repaint, the first swallowed callback also clears it.
            if (ignoreCallbacks) {
                if (!refreshing) ignoreCallbacks = false;
                return;
            }

            // Changing owner invites asks for confirmation first, with a message that depends on
            // the new state.
            AlertUtils.sendTwoButtonsAlert(
                    getString(R.string.alert_warning_title),
                    isChecked ? getString(R.string.enable_owner_invites_alert_message) : getString(R.string.disable_owner_invites_alert_message),
                    getString(R.string.confirm),
                    getString(R.string.cancel),
                    activity,
                    new AlertUtils.OnYesClickListener() {
                        @Override
                        public void onClick(boolean confirm) {
                            // Set before any branch so the reverting setChecked calls below are
                            // swallowed. On the confirm path it stays set until savePeripheral's
                            // callback ends with refreshData or with the failure reset.
                            ignoreCallbacks = true;
                            if (confirm) {
                                // Offline, the change is not saved, and dismissing the alert
                                // reverts the switch.
                                if (!ConnectivityUtils.connectionIsOn(activity)) {
                                    AlertUtils.sendAlert(
                                            activity.getString(R.string.alert_lock_detail_title),
                                            activity.getString(R.string.alert_no_internet_connection),
                                            activity,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    ignoreCallbacks = true;
                                                    buttonView.setChecked(!isChecked);
                                                }
                                            }
                                    );

                                    return;
                                }

                                // The new value is written locally before saving, and the cache
                                // receives it at once, before the server answers.
                                uiPeripheral.setOwnerPostPrivilegeEnabled(isChecked ? "1" : "0");
                                if (!savePeripheral()) {
                                    buttonView.setChecked(!isChecked);
                                    uiPeripheral.setOwnerPostPrivilegeEnabled(!isChecked ? "1" : "0");
                                    if (!isChecked) {
                                        uiPeripheral.setOwnerPostPrivilegePush("0");
                                    }
                                }

                                sckFacade.updatePeripheralCache(uiPeripheral, false);
                            } else {
                                // On cancel the switch is reverted, that callback is swallowed,
                                // and the flag is then cleared explicitly.
                                buttonView.setChecked(!isChecked);
                                ignoreCallbacks = false;
                            }

                        }
                    }
            );

        }
    };

    /**
     * Push notifications for owner invites are saved straight away, without a confirmation step.
     * Offline, the switch is reverted when the alert is dismissed.
     */
    private CompoundButton.OnCheckedChangeListener ownerPushListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            if (ignoreCallbacks) {
                if (!refreshing) ignoreCallbacks = false;
                return;
            }

            if (!ConnectivityUtils.connectionIsOn(activity)) {
                AlertUtils.sendAlert(
                        activity.getString(R.string.alert_lock_detail_title),
                        activity.getString(R.string.alert_no_internet_connection),
                        activity,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ignoreCallbacks = true;
                                buttonView.setChecked(!isChecked);
                            }
                        }
                );

                return;
            }

            uiPeripheral.setOwnerPostPrivilegePush(isChecked ? "1" : "0");
            if (!savePeripheral()) {
                ignoreCallbacks = true;
                buttonView.setChecked(!isChecked);
                uiPeripheral.setOwnerPostPrivilegePush(!isChecked ? "1" : "0");
            }

            sckFacade.updatePeripheralCache(uiPeripheral, false);
        }
    };

    /**
     * Stores the enabled state as "1" or "0" and saves it straight away; the cache gets the local
     * value before the server answers.
     */
    private CompoundButton.OnCheckedChangeListener enableLockListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            if (ignoreCallbacks) {
                if (!refreshing) ignoreCallbacks = false;
                return;
            }

            if (!ConnectivityUtils.connectionIsOn(activity)) {
                AlertUtils.sendAlert(
                        activity.getString(R.string.alert_lock_detail_title),
                        activity.getString(R.string.alert_no_internet_connection),
                        activity,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ignoreCallbacks = true;
                                enableLockSwitch.setChecked(!isChecked);
                            }
                        }
                );

                return;
            }

            uiPeripheral.enabled = (isChecked ? "1" : "0");
            if (!savePeripheral()) {
                ignoreCallbacks = true;
                enableLockSwitch.setChecked(!isChecked);
                uiPeripheral.enabled = (!isChecked ? "1" : "0");
            }

            sckFacade.updatePeripheralCache(uiPeripheral, false);
        }
    };

    /**
     * Same confirm-then-save flow as owner invites. Afterwards, if the carousel is the current
     * fragment, its data is reloaded.
     */
    private CompoundButton.OnCheckedChangeListener virtualKeyboardListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            if (ignoreCallbacks) {
                if (!refreshing) ignoreCallbacks = false;
                return;
            }

            AlertUtils.sendTwoButtonsAlert(
                    getString(R.string.alert_warning_title),
                    isChecked ? getString(R.string.enable_virtual_keyboard_alert_message) : getString(R.string.disable_virtual_keyboard_alert_message),
                    getString(R.string.confirm),
                    getString(R.string.cancel),
                    activity,
                    new AlertUtils.OnYesClickListener() {
                        @Override
                        public void onClick(boolean confirm) {
                            ignoreCallbacks = true;
                            if (confirm) {
                                if (!ConnectivityUtils.connectionIsOn(activity)) {
                                    AlertUtils.sendAlert(
                                            activity.getString(R.string.alert_lock_detail_title),
                                            activity.getString(R.string.alert_no_internet_connection),
                                            activity,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    ignoreCallbacks = true;
                                                    buttonView.setChecked(!isChecked);
                                                }
                                            }
                                    );

                                    return;
                                }

                                uiPeripheral.setVirtualKeyboardEnabled(isChecked ? "1" : "0");
                                if (!savePeripheral()) {
                                    buttonView.setChecked(!isChecked);
                                    uiPeripheral.setVirtualKeyboardEnabled(!isChecked ? "1" : "0");
                                }

                                sckFacade.updatePeripheralCache(uiPeripheral, false);

                                ActionbarFragment currFragment = getMainActivity().getCurrFragment();
                                if (currFragment instanceof LockCarouselFragment) {
                                    ((LockCarouselFragment) currFragment).reloadData();
                                }
                            } else {
                                buttonView.setChecked(!isChecked);
                                ignoreCallbacks = false;
                            }
                        }
                    }
            );
        }
    };

    /**
     * Auto-open is not saved to the server here. When location permission is granted, the new
     * value is written to uiPeripheral, the btcode is queued with GetDataManager if the value
     * changed, and the cache is updated; onActionBarBackPressed flushes the queue.
     */
    private CompoundButton.OnCheckedChangeListener autoOpenListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            if (ignoreCallbacks) {
                if (!refreshing) ignoreCallbacks = false;
                return;
            }

            // Without Bluetooth LE support, the switch is reverted when the alert is dismissed.
            if (!BleUtils.isBleSupported()) {
                AlertUtils.sendAlert(
                        getString(R.string.title_lock_detail),
                        getString(R.string.blocking_alert_bt_description),
                        activity,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ignoreCallbacks = true;
                                autoOpenSwitch.setChecked(!isChecked);
                            }
                        }
                );

                return;
            }

            // Latching locks cannot enable auto-open. The switch is forced off, which runs this
            // listener again with false.
            if (isChecked && uiPeripheral.isLatching()) {
                autoOpenSwitch.setChecked(false);
                AlertUtils.sendAlert(
                        getString(R.string.title_lock_detail),
                        getString(R.string.feature_not_allowed),
                        activity,
                        null
                );

                return;
            }

            // This confirmation check uses the guest-group privilege; when there is no guest
            // privilege it passes.
            Privilege guestPrivilege = uiPeripheral.getPrivilegeForGroupTag(GroupTags.Guest.getValue());
            if (guestPrivilege != null && guestPrivilege.isConfirmRequired()) {
                autoOpenSwitch.setChecked(false);
                AlertUtils.sendAlert(
                        getString(R.string.title_lock_detail),
                        getString(R.string.alert_operation_not_valid_when_confirm_is_required),
                        activity,
                        null
                );

                return;
            }

            // The callback is stored on the activity and also handed to checkLocationPermissions.
            activity.onPermissionGrantedCallback = new OnPermissionGrantedCallback() {
                @Override
                public void onPermissionGranted(boolean isGranted) {
                    if (isGranted) {
                        // The update is queued only when the stored value actually changes; e.g.
                        // auto_open 0 with isChecked true queues one update.
                        if (uiPeripheral.auto_open != (isChecked ? 1 : 0)) {
                            GetDataManager.getInstance().addPeripheralUpdate(uiPeripheral.btcode);
                        }

                        showHideAutoOpenPanel(isChecked);
                        uiPeripheral.auto_open = (isChecked ? 1 : 0);
                        // auto_open_proximity is set to 2 when enabled and to 0 when disabled.
                        uiPeripheral.auto_open_proximity = isChecked ? 2 : 0;

                        if (isChecked) {
                            Answers.getInstance().logCustom(new CustomEvent("Auto open enabled"));
                        } else {
                            LogHelperApp.e(logTag + " #AutoOpenList", "AutoOpen Listener");
                            // Turning auto-open off also removes the btcode from the beacon
                            // manager's auto-open set.
                            PPLBeaconManager.getInstanceForApplication(activity).removeFromAutoOpen(uiPeripheral.btcode);
                        }

                        sckFacade.updatePeripheralCache(uiPeripheral, false);
                    } else {
                        // A denied permission turns the switch back off, which runs this listener
                        // again.
                        autoOpenSwitch.setChecked(false);
                    }
                }
            };

            AndroidPermissionsManager.checkLocationPermissions(activity, activity.onPermissionGrantedCallback);
        }
    };

    /**
     * Same queue-and-cache flow as auto-open, for the knock gesture stored in knock_knock.
     * Enabling is additionally gated by stored preferences about whether the gesture works on this
     * device.
     */
    private CompoundButton.OnCheckedChangeListener tockTockListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            if (ignoreCallbacks) {
                if (!refreshing) ignoreCallbacks = false;
                return;
            }

            if (!BleUtils.isBleSupported()) {
                AlertUtils.sendAlert(
                        getString(R.string.title_lock_detail),
                        getString(R.string.blocking_alert_bt_description),
                        activity,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ignoreCallbacks = true;
                                tockTockSwitch.setChecked(!isChecked);
                            }
                        }
                );

                return;
            }

            if (isChecked && uiPeripheral.isLatching()) {
                AlertUtils.sendAlert(
                        getString(R.string.title_lock_detail),
                        getString(R.string.feature_not_allowed),
                        activity, null);
                tockTockSwitch.setChecked(false);

                return;
            }

            // Uses the first privilege, so the privilege list must be non-empty.
            if (uiPeripheral.getPrivileges().get(0).isConfirmRequired()) {
                tockTockSwitch.setChecked(false);
                AlertUtils.sendAlert(
                        getString(R.string.title_lock_detail),
                        getString(R.string.alert_operation_not_valid_when_confirm_is_required),
                        activity,
                        null
                );

                return;
            }

            // Enabling while "knockKnockAvailable" is false or missing is refused. If no test
            // result is stored and no test is running, the user is offered a test; if a test
            // result exists, the gesture is reported unavailable. The setChecked(false) reruns
            // this listener with false, which takes the final branch, before knock_knock is set to
            // 0 here.
            if (!Prefs.getInstance().getBoolFromPrefs("knockKnockAvailable", false) && isChecked) {
                tockTockSwitch.setChecked(false);
                uiPeripheral.knock_knock = 0;
                if (!Prefs.getInstance().contains("knockKnockTested")) {
                    if (!Prefs.getInstance().contains("knockKnockAvailable") && !applicationController.knockknockTestStarted) {
                        AlertUtils.sendTwoButtonsAlert(
                                getString(R.string.alert_attention_title),
                                String.format(getString(R.string.knock_knock_not_verified), getString(R.string.do_test)),
                                getString(R.string.do_test),
                                getString(R.string.cancel),
                                activity,
                                new AlertUtils.OnYesClickListener() {
                                    @Override
                                    public void onClick(boolean confirm) {
                                        if (confirm) {
                                            // Marks the test as running on the application
                                            // controller, so the check above does not offer a
                                            // second one, and starts listening with MainActivity's
                                            // accelerometer listener.
                                            applicationController.knockknockTestStarted = true;
                                            TocTocGestureAnalyzer.getInstance(activity).startListening(getMainActivity().getAccelerometerManagerLister());
                                        }
                                    }
                                }
                        );
                    }
                } else {
                    AlertUtils.sendAlert(
                            getString(R.string.title_lock_detail),
                            getString(R.string.knock_knock_not_available),
                            activity, null
                    );
                }
            } else {
                // Same change detection as auto-open: the update is queued only when knock_knock
                // differs from the new value.
                if (uiPeripheral.knock_knock != (isChecked ? 1 : 0)) {
                    GetDataManager.getInstance().addPeripheralUpdate(uiPeripheral.btcode);
                }

                uiPeripheral.knock_knock = (isChecked ? 1 : 0);

                if (isChecked) {
                    Answers.getInstance().logCustom(new CustomEvent("Toc Toc enabled"));
                } else {
                    LogHelperApp.e(logTag + " #AutoOpenList", "Toc Toc Listener");
                    PPLBeaconManager.getInstanceForApplication(activity).removeFromAutoOpen(uiPeripheral.btcode);
                }

                sckFacade.updatePeripheralCache(uiPeripheral, false);
            }
        }
    };

    /**
     * Called when the gesture test ends. A pass checks the switch, which runs tockTockListener
     * with all its checks again. Precondition: the knock row has been rendered, so tockTockSwitch
     * is set.
     */
    public void knockKnockTestEnd(boolean testPassed) {
        if (testPassed) {
            tockTockSwitch.setChecked(true);
        }
    }

    /**
     * Builds the PIN display with one digit per field, no keyboard on load, no color change on
     * edit, and masked fields when hidePinCode is true. A null pinCode gives zero fields.
     * refreshPermissions calls it, passing true when a future check-in exists.
     */
    public void initKeypadFields(@Nullable String pinCode, boolean hidePinCode) {
        int pinLength = pinCode != null ? pinCode.length() : 0;
        pinController = new PINNumericCodeController(activity, pinFieldsLayout, pinLength, true, uiPeripheral.peripheral_type.code);
        pinController.setToggleKeyboardOnLoad(false);
        pinController.setChangeColorOnEdit(false);
        pinController.setMaxChars(1);
        pinController.setArePasswordFields(hidePinCode);
        pinController.init(activity);
        pinController.insertCode(pinCode);
    }

    /**
     * Same flow as the knock gesture, for shake-and-open stored in shake_and_open, but without the
     * device-test gate.
     */
    private CompoundButton.OnCheckedChangeListener shakeAndOpenListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            if (ignoreCallbacks) {
                if (!refreshing) ignoreCallbacks = false;
                return;
            }

            if (!BleUtils.isBleSupported()) {
                AlertUtils.sendAlert(
                        getString(R.string.title_lock_detail),
                        getString(R.string.blocking_alert_bt_description),
                        activity,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ignoreCallbacks = true;
                                shakeAndOpenSwitch.setChecked(!isChecked);
                            }
                        }
                );

                return;
            }

            if (isChecked && uiPeripheral.isLatching()) {
                AlertUtils.sendAlert(
                        getString(R.string.title_lock_detail),
                        getString(R.string.feature_not_allowed),
                        activity, null);
                shakeAndOpenSwitch.setChecked(false);

                return;
            }

            if (uiPeripheral.getPrivileges().get(0).isConfirmRequired()) {
                shakeAndOpenSwitch.setChecked(false);
                AlertUtils.sendAlert(
                        getString(R.string.title_lock_detail),
                        getString(R.string.alert_operation_not_valid_when_confirm_is_required),
                        activity,
                        null
                );

                return;
            }

            if (uiPeripheral.shake_and_open != (isChecked ? 1 : 0)) {
                GetDataManager.getInstance().addPeripheralUpdate(uiPeripheral.btcode);
            }

            uiPeripheral.shake_and_open = (isChecked ? 1 : 0);

            if (isChecked) {
                Answers.getInstance().logCustom(new CustomEvent("Shake and open enabled"));
            } else {
                LogHelperApp.e(logTag + " #AutoOpenList", "Shake and open Listener");
                PPLBeaconManager.getInstanceForApplication(activity).removeFromAutoOpen(uiPeripheral.btcode);
            }

            sckFacade.updatePeripheralCache(uiPeripheral, false);
        }
    };

    /**
     * Turning the tag off clears color_tag and queues an update. Turning it on queues an update
     * only if a color was tapped earlier and differs from the stored tag. In both cases the cache
     * is updated and the palette is shown or hidden.
     */
    private CompoundButton.OnCheckedChangeListener colorTagListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (ignoreCallbacks) {
                if (!refreshing) ignoreCallbacks = false;
                return;
            }

            if (!isChecked) {
                uiPeripheral.color_tag = "";
                sendPeripheralUpdate();
            } else {
                updateColorSelection();
            }

            sckFacade.updatePeripheralCache(uiPeripheral, true);
            colorChoiceLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Overlay of the last tapped color. colorButtons and colorSelectionButtons are parallel lists,
     * where entry i of each belongs to the same color.
     */
    private FontButton selectedColorButton = null;
    private List<FontButton> colorButtons = new ArrayList<>();
    private List<FontButton> colorSelectionButtons = new ArrayList<>();

    /**
     * Finds the tapped circle's index by comparing background drawables. Drawable does not
     * override equals, so this matches the same drawable object; the overlay at that index becomes
     * the selection.
     */
    private View.OnClickListener colorSelectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideColorSelections();

            int buttonCounter = 0;
            for (FontButton colorButton : colorButtons) {
                if (!((GradientDrawable) colorButton.getBackground()).equals(v.getBackground())) {
                    buttonCounter++;
                    continue;
                }

                selectedColorButton = colorSelectionButtons.get(buttonCounter);
                selectedColorButton.setVisibility(View.VISIBLE);
                // updateColorSelection runs before color_tag is overwritten, so it compares the
                // old tag with the new choice and queues an update only on a real change. Example:
                // stored "red" and tapped "blue" queues one; tapping "red" again does not.
                updateColorSelection();
                uiPeripheral.color_tag = (selectedColorButton.getTag().toString());
                sckFacade.updatePeripheralCache(uiPeripheral, true);
                break;
            }
        }
    };

    private View.OnTouchListener noOpTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the event unconsumed, so the view's click handling still
            // runs.
            return false;
        }
    };

    /**
     * Applies a mode tap. It restyles the three buttons, re-enables auto-open for door and gate or
     * disables it for garage, then writes the mode to uiPeripheral, the cache and the update
     * queue.
     */
    private View.OnClickListener peripheralModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            peripheralMode = (String) v.getTag();

            if (peripheralMode.equals(Peripheral.getPeripheralModeDoorValue())) {
                peripheralModeDescription.setText(R.string.SOLMERIA_TYPE_DOOR_DESCRIPTION);
                peripheralModeDoor.setBackgroundResource(R.drawable.button_violet_background);
                peripheralModeGate.setBackgroundResource(R.drawable.button_dark_gray_border);
                peripheralModeOverheadDoor.setBackgroundResource(R.drawable.button_dark_gray_border);

                peripheralModeDoorImageView.setColorFilter(new PorterDuffColorFilter(grayColor, PorterDuff.Mode.MULTIPLY));
                peripheralModeGateImageView.setColorFilter(new PorterDuffColorFilter(darkGrayColor, PorterDuff.Mode.MULTIPLY));
                peripheralModeOverheadDoorImageView.setColorFilter(new PorterDuffColorFilter(darkGrayColor, PorterDuff.Mode.MULTIPLY));
                lockInfoAutoOpen.setOnClickListener(null);
                lockInfoAutoOpen.setAlpha(1);
                // When the auto-open row was never rendered, the switch is null, and the auto-open
                // listener is called directly with the stored state instead.
                if (autoOpenSwitch == null) {
                    autoOpenListener.onCheckedChanged(null, uiPeripheral.auto_open == 1);
                } else {
                    autoOpenSwitch.setChecked(uiPeripheral.auto_open == 1);
                    autoOpenSwitch.setClickable(true);
                }
            } else if (peripheralMode.equals(Peripheral.getPeripheralModeGateValue())) {
                peripheralModeDescription.setText(R.string.SOLMERIA_TYPE_GATE_DESCRIPTION);
                peripheralModeDoor.setBackgroundResource(R.drawable.button_dark_gray_border);
                peripheralModeGate.setBackgroundResource(R.drawable.button_violet_background);
                peripheralModeOverheadDoor.setBackgroundResource(R.drawable.button_dark_gray_border);

                peripheralModeDoorImageView.setColorFilter(new PorterDuffColorFilter(darkGrayColor, PorterDuff.Mode.MULTIPLY));
                peripheralModeGateImageView.setColorFilter(new PorterDuffColorFilter(grayColor, PorterDuff.Mode.MULTIPLY));
                peripheralModeOverheadDoorImageView.setColorFilter(new PorterDuffColorFilter(darkGrayColor, PorterDuff.Mode.MULTIPLY));
                lockInfoAutoOpen.setOnClickListener(null);
                lockInfoAutoOpen.setAlpha(1);
                if (autoOpenSwitch == null) {
                    autoOpenListener.onCheckedChanged(null, uiPeripheral.auto_open == 1);
                } else {
                    autoOpenSwitch.setChecked(uiPeripheral.auto_open == 1);
                    autoOpenSwitch.setClickable(true);
                }
            } else {
                peripheralModeDescription.setText(R.string.SOLMERIA_TYPE_GARAGE_DESCRIPTION);
                peripheralModeDoor.setBackgroundResource(R.drawable.button_dark_gray_border);
                peripheralModeGate.setBackgroundResource(R.drawable.button_dark_gray_border);
                peripheralModeOverheadDoor.setBackgroundResource(R.drawable.button_violet_background);

                peripheralModeDoorImageView.setColorFilter(new PorterDuffColorFilter(darkGrayColor, PorterDuff.Mode.MULTIPLY));
                peripheralModeGateImageView.setColorFilter(new PorterDuffColorFilter(darkGrayColor, PorterDuff.Mode.MULTIPLY));
                peripheralModeOverheadDoorImageView.setColorFilter(new PorterDuffColorFilter(grayColor, PorterDuff.Mode.MULTIPLY));

                lockInfoAutoOpen.setAlpha(0.5f);
                if (autoOpenSwitch != null) {
                    autoOpenSwitch.setChecked(false);
                    autoOpenSwitch.setClickable(false);
                } else {
                    autoOpenListener.onCheckedChanged(null, uiPeripheral.auto_open == 1);
                }
            }

            uiPeripheral.setPeripheralMode(peripheralMode);
            sckFacade.updatePeripheralCache(uiPeripheral, true);
            GetDataManager.getInstance().addPeripheralUpdate(uiPeripheral.btcode);
        }
    };

    /**
     * The only mode; the invited-by list copies it into nested instances.
     */
    public enum LockDetailMode {
        Lock
    }

    /**
     * Show or Edit. The right action-bar button toggles it, and updateEditMode makes the header
     * fields editable only outside Show.
     */
    public ViewMode mode = ViewMode.Show;
    public LockDetailMode currMode = LockDetailMode.Lock;
    /**
     * When true, swipe-to-refresh is disabled and onResume leaves Bluetooth scanning running.
     */
    public boolean shownFromCarouselPanel = false;

    // Fragment Life Cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolves the peripheral early from its btcode argument; onResume resolves it again.
        if (getArguments() != null) {
            loadPeripheralFromArguments();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_info, container, false);

        // Binding must come before bindSectionHeaders and every other view access.
        unbinder = ButterKnife.bind(this, view);
        grayColor = ContextCompat.getColor(getContext(), R.color.gray);
        darkGrayColor = ContextCompat.getColor(getContext(), R.color.dark_gray);

        bindSectionHeaders();

        Bundle args = getArguments();

        if (args != null) {
            changeActionbar = args.getBoolean(KEY_CHANGE_ACTIONBAR);
            // The default of -1 means the top-level view.
            privilegePosition = args.getInt(KEY_PRIVILEGE_POS, -1);

        }

        // Hands the bound store panel to the inherited gotoStoreLayout field.
        gotoStoreLayout = gotoStorePanel;

        swipeRefresh = (CustomSwipeToRefresh) view.findViewById(R.id.refreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.violet);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down fetches a fresh server copy through reloadData.
                reloadData();
            }
        });

        return view;
    }

    /**
     * Set once the view exists. Until then, refreshData only records pendingRefresh.
     */
    private boolean viewCreated;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewCreated = true;
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            // Registers this instance with MainActivity when one is attached.
            mainActivity.setLockDetailFragment(this);
        }
    }

    @Override
    public void onDestroyView() {
        // After unbind, every bound view field is null.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // With no animation resource, the default is used and checkCalendarVisibility is not
        // called from here.
        if (nextAnim == 0) {
            return null;
        }

        Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        // The calendar is shown only after the entering slide finishes, through
        // checkCalendarVisibility.
        if (enter) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    checkCalendarVisibility();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        return anim;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while popping. onPause then releases the receiver only if it is registered.
        if (isPopping) {
            return;
        }

        // The filter is built once and reused across resumes. The receiver is registered on every
        // resume and released in onPause.
        if (updateFilter == null) {
            updateFilter = new IntentFilter();
            updateFilter.addAction("kFacadePeripheralUpdatedNotification");
        }
        activity.registerReceiver(updateReceiver, updateFilter);

        // A peripheral held in the static replacedModel takes precedence. Its btcode is then
        // looked up in the facade cache, which supplies the current object.
        if (replacedModel != null) {
            uiPeripheral = replacedModel;
        }

        if (uiPeripheral != null) {
            uiPeripheral = sckFacade.getPeripheralWithBtcode(uiPeripheral.btcode);
        }

        // If the cache does not know the btcode either, the argument btcode is tried. If that also
        // fails, onResume stops here and the screen stays unfilled.
        if (uiPeripheral == null) {
            loadPeripheralFromArguments();

            if (uiPeripheral == null) {
                LogHelperApp.e(logTag, "ILLEGAL STATE: null uiPeripheral");
                return;
            }
        }

        centralManager = PPLCentralManager.getInstanceForApplication(activity);
        appSettings = SettingsUtilities.getInstance().getAppSettings();
        // In the carousel panel, scanning keeps running and pull-to-refresh is off. Elsewhere,
        // scanning is stopped here.
        swipeRefresh.setEnabled(!shownFromCarouselPanel);
        if (!shownFromCarouselPanel) {
            SCKBluetoothScannerManager.getInstance().stopScan();
        }

        receivedPrivileges = uiPeripheral.getAllReceivedPrivileges();

        // Privilege choice: for a nested view, the requested position in the received list;
        // otherwise the first received privilege. With none received, it takes the privilege
        // granting UsePeripheral, then the one granting TestPeripheral. Example: an installer with
        // nothing received but test rights gets the TestPeripheral privilege.
        if (privilegePosition > -1) {
            selectedPrivilege = receivedPrivileges.get(privilegePosition);
            showingPrivilege = true;
        } else if (receivedPrivileges.size() > 0) {
            selectedPrivilege = receivedPrivileges.get(0);
        } else {
            selectedPrivilege = uiPeripheral.can(PrivilegeAction.UsePeripheral).privilege;
            if (selectedPrivilege == null) {
                selectedPrivilege = uiPeripheral.can(PrivilegeAction.TestPeripheral).privilege;
            }
        }

        // Example: a top-level view with three received privileges sets this true; a nested view
        // is never multiple.
        multiplePrivileges = privilegePosition == -1 && receivedPrivileges.size() > 1;

        // The full-screen path turns on the tooltip gesture when the hint setting is on, and
        // decides edit rights.
        if (changeActionbar) {

            gestureListenerEnabled = appSettings.isShowHint();
            mainLayout.setOnTouchListener(tooltipSwipeGestureListener);
            setTooltipText(getString(R.string.tooltip_lock_detail));

            Privilege ownerPrivilege;

            canEditPeripheral = uiPeripheral.can(PrivilegeAction.EditPeripheral, null).can;
            ownerPrivilege = uiPeripheral.getPrivilegeForGroupTag(GroupTags.Owner.getValue());
            if (ownerPrivilege == null) {
                LogHelperApp.e(logTag, "owner privilege is NULL");
            } else {
                // A null or zero expire_time means no expiry. A date before the server's current
                // date blocks editing and shows the store panel with the expired-key message.
                // Example: a past expire_time on a lock the user owns hides the edit icon.
                if (ownerPrivilege.expire_time != null && ownerPrivilege.expire_time != 0) {
                    Date expireDate = SCKDateUtils.getDate(ownerPrivilege.expire_time.intValue());

                    if (SCKDateUtils.dateIsBefore(expireDate, ServerDateManager.getInstance().getServerDateNow())) {
                        canEditPeripheral = false;
                        inflateStorePanel(uiPeripheral.btcode);
                        LogHelperApp.w(logTag, "OWNER KEY " + uiPeripheral.btcode + " IS EXPIRED");

                        String ownerKeyExpired = getString(R.string.lock_owner_key_expired_description);
                        showHideGotoStorePanel(true, getString(R.string.lock_owner_key_expired), ownerKeyExpired, R.drawable.alert_owner_pack);
                    }
                }
            }
            // The right icon is passed as -1 when editing is not allowed.
            setActionbar(getString(R.string.title_lock_detail),
                    R.drawable.left_arrow_black,
                    canEditPeripheral ? R.drawable.edit_black : -1, this);
        } else {
            // A nested view gets back navigation and its own right icon, and the tooltip listener
            // is dropped.
            if (privilegePosition > -1) {
                setActionbar(R.drawable.left_arrow_black, R.drawable.non_secure_83);
            }
            tooltipSwipeGestureListener = null;
        }

        // The location header shows only on the full-screen path.
        lockHeaderInfoLocation.setVisibility(changeActionbar ? View.VISIBLE : View.GONE);

        // Catches up on a refreshData call made before the view existed, such as the one made when
        // the invited-by list creates a nested instance.
        if (pendingRefresh) {
            refreshData();
        }

        scrollView.setOverScrollViewListener(this);

        // Resets an application-controller flag for the next fragment pop.
        applicationController.skipOverPanelOnPopFragment = false;
    }

    /**
     * Set by refreshData when it is called before the view is created; read in onResume.
     */
    private boolean pendingRefresh;

    // REFRESH DATA --------------------------------------------------------------------------------------

    public void refreshData() {
        // Three guards: no peripheral, a view not yet created (deferred to onResume through
        // pendingRefresh), or a detached fragment.
        if (uiPeripheral == null) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: null uiPeripheral");
            return;
        }

        if (!viewCreated) {
            pendingRefresh = true;
            return;
        }

        if (!isAdded()) {
            return;
        }

        // Both flags stay set through every section call, so the setChecked calls inside them do
        // not reach the save logic.
        refreshing = true;
        ignoreCallbacks = true;

        if (appSettings == null) {
            appSettings = SettingsUtilities.getInstance().getAppSettings();
        }

        // The role flags come first, because every refresh method reads them.
        isGuest = uiPeripheral.isPrivilegeGuest();
        isOwner = uiPeripheral.isPrivilegeOwner();
        isAdmin = uiPeripheral.isPrivilegeAdmin();
        isInstaller = uiPeripheral.isPrivilegeInstaller();
        isSuperAdmin = uiPeripheral.isPrivilegeSuperAdmin();

        boolean canPurchaseKeys = uiPeripheral.can(PrivilegeAction.PurchaseKeys, null).can;
        boolean canPurchaseGuestPacks = uiPeripheral.can(PrivilegeAction.PurchaseGuestPacks, null).can;

        // Must be read before refreshSettings, which styles the mode buttons from it.
        peripheralMode = uiPeripheral.getPeripheralMode();

        // Each section method reads the flags set above. refreshPermissions also records
        // hasTimeConstraints, which checkCalendarVisibility reads later.
        refreshHeader();
        refreshOwnerInvites();
        refreshDetails();
        refreshPinSync();
        refreshSettings();
        showSecurityControl();
        refreshInvitedBy();
        refreshPermissions();
        refreshGuestSection();
        refreshAccessControl();
        refreshAccessories();
        refreshVirtualKeyboard();
        refreshPurchaseSection(canPurchaseKeys, canPurchaseGuestPacks);
        updateEditMode();
        scrollCounter = 0;
        // Cleared only after every section call. The PIN-sync status is then fetched, and its
        // answer repaints only that section.
        ignoreCallbacks = false;
        refreshing = false;
        fetchPinSync();
    }

    public int scrollCounter = 0;

    private void refreshVirtualKeyboard() {
        // The virtual-keyboard section is for admins of PIN/PUK locks in the top-level view. Its
        // switch is set before its listener is reattached, while ignoreCallbacks is still set.
        boolean showVirtualKeyboard = uiPeripheral.isPinPukSupported() && isAdmin && !showingPrivilege;
        if (showVirtualKeyboard) {
            virtualKeyboardSection.setVisibility(View.VISIBLE);
            virtualKeyboardHeaderSection.setVisibility(View.VISIBLE);

            FontTextView sectionTitleTextView = ButterKnife.findById(virtualKeyboardHeaderSection, R.id.sectionTitleTextView);
            sectionTitleTextView.setText(getString(R.string.virtual_keyboard_section_title).toUpperCase());

            virtualKeyboardBodySection.setVisibility(View.VISIBLE);
            ImageView keyboardImageView = ButterKnife.findById(virtualKeyboardSectionItem, R.id.settingsImageView);
            keyboardImageView.setImageResource(R.drawable.keyboard);

            FontTextView titleTextView = ButterKnife.findById(virtualKeyboardSectionItem, R.id.settingsTitleTextView);
            titleTextView.setText(R.string.virtual_keyboard_item_title);

            virtualKeyboardSwitch = ButterKnife.findById(virtualKeyboardSectionItem, R.id.settingsSwitch);
            virtualKeyboardSwitch.setChecked(uiPeripheral.isVirtualKeyboardEnabled());
            virtualKeyboardSwitch.setOnCheckedChangeListener(virtualKeyboardListener);

            FontTextView descriptionTextView = ButterKnife.findById(virtualKeyboardSectionItem, R.id.settingsDescriptionTextView);
            descriptionTextView.setText(R.string.virtual_keyboard_item_description);

            ButterKnife.findById(virtualKeyboardSectionItem, R.id.bottomBorderLineView).setVisibility(View.GONE);
        }
    }

    /**
     * The accessories entry appears outside the nested view for installers, owners and admins,
     * when the peripheral type supports accessories and the user may pair.
     */
    private void refreshAccessories() {
        if (showingPrivilege) {
            return;
        }

        boolean showAccessories = isInstaller || isOwner || isAdmin;
        if (showAccessories) {
            CanResult canResult = uiPeripheral.can(PrivilegeAction.PairPeripheral, null);
            showAccessories = uiPeripheral.peripheral_type.supportsAccessories() && canResult.can;
            if (showAccessories) {
                String label;
                List<Accessory> accessories = uiPeripheral.getPairedAccessories();
                // The label depends on the count. Several accessories give "<count> <accessories
                // label>", e.g. "3 <accessories label>". One accessory is named by its type code,
                // with two literal codes having their own labels. None gives the add-accessory
                // text.
                if (accessories.size() > 1) {
                    label = accessories.size() + " " + getString(R.string.accessories).toUpperCase();
                } else if (accessories.size() == 1) {
                    Accessory accessory = accessories.get(0);
                    if (Peripheral.getFobType().equals(accessory.peripheral_type.code)) {
                        label = "SOLMERIA " + getString(R.string.remote_control).toUpperCase();
                    } else if (Peripheral.getKeypadType().equals(accessory.peripheral_type.code)) {
                        label = "SOLMERIA " + getString(R.string.keyboard).toUpperCase();
                    } else if (Peripheral.getSolmeriaTagType().equals(accessory.peripheral_type.code)) {
                        label = "SOLMERIA " + getString(R.string.solmeria_reader).toUpperCase();
                    } else if ("50001".equals(accessory.peripheral_type.code)) {
                        label = getString(R.string.integrated_keypad).toUpperCase();
                    } else if ("50002".equals(accessory.peripheral_type.code)) {
                        label = getString(R.string.integrated_reader).toUpperCase();
                    } else {
                        label = getString(R.string.accessory);
                    }
                } else {
                    label = getString(R.string.add_accessory);
                }

                accessoriesSection.setVisibility(View.VISIBLE);
                accessoriesHeaderSection.setVisibility(View.VISIBLE);

                FontTextView sectionTitleTextView = ButterKnife.findById(accessoriesHeaderSection, R.id.sectionTitleTextView);
                sectionTitleTextView.setText(getString(R.string.advanced_settings).toUpperCase());
                accessoriesBodySection.setVisibility(View.VISIBLE);

                // A tap opens the accessories activity for this btcode.
                accessoriesBodySection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(
                                new Intent(getActivity(), AccessoriesActivity.class)
                                        .putExtra("EXTRA_BTCODE", uiPeripheral.btcode)

                        );
                    }
                });

                FontTextView accessoriesLabelTextView = ButterKnife.findById(accessoriesBodySection, R.id.addAccessoryLabelTextView);
                accessoriesLabelTextView.setText(label);

                FontTextView userDescriptionTextView = ButterKnife.findById(accessoriesBodySection, R.id.userDescriptionTextView);
                userDescriptionTextView.setVisibility(View.VISIBLE);
                userDescriptionTextView.setText(R.string.accessories_description);
            }
        }
    }

    private void refreshPermissions() {
        // The permissions section is for guests with a single received privilege. All four rows
        // are first shown or hidden together with the section, and each row narrows its own
        // visibility further below.
        boolean showPermissions = !multiplePrivileges && isGuest;
        FontTextView sectionTitleTextView = ButterKnife.findById(lockInfoYourPermissionsSection, R.id.sectionTitleTextView);
        sectionTitleTextView.setText(R.string.your_permissions);
        lockInfoYourPermissionsSection.setVisibility(showPermissions ? View.VISIBLE : View.GONE);
        lockInfoPermissionEnabled.setVisibility(showPermissions ? View.VISIBLE : View.GONE);
        lockInfoPermissionOnetime.setVisibility(showPermissions ? View.VISIBLE : View.GONE);
        lockInfoPermissionEntryphone.setVisibility(showPermissions ? View.VISIBLE : View.GONE);
        lockInfoPermissionCalendar.setVisibility(showPermissions ? View.VISIBLE : View.GONE);

        // Without a selected privilege, the rows keep those visibilities and the method stops.
        if (selectedPrivilege == null) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: null selectedPrivilege");
            return;
        }

        PrivilegeOption privilegeOption = selectedPrivilege.privilege_option;
        // The security row needs a privilege option with security enabled, stored as an int flag,
        // and a visible section.
        boolean showSecurityLevel = privilegeOption != null && CommonUtilities.getBooleanFromInt(privilegeOption.security_enabled);
        showSecurityLevel = showPermissions && showSecurityLevel;
        lockInfoSecurityLevelPermission.setVisibility(showSecurityLevel ? View.VISIBLE : View.GONE);

        // time_constraints must be non-null here.
        hasTimeConstraints = !selectedPrivilege.time_constraints.isEmpty();
        timeConstraints = selectedPrivilege.time_constraints;

        if (showPermissions) {
            // A guest privilege counts as enabled only if it is not disabled and has a coupon;
            // other groups only need to be not disabled.
            boolean enabled = selectedPrivilege.isPrivilegeGuest() ? !selectedPrivilege.isDisabled() && selectedPrivilege.coupon != null : !selectedPrivilege.isDisabled();
            boolean onetime = selectedPrivilege.getOne_time();
            boolean entryphone = selectedPrivilege.isConfirmRequired();
            FontTextView enabledTitleTextView = ButterKnife.findById(lockInfoPermissionEnabled, R.id.permissionTitleTextView);
            String enabledTitle = enabled ? getString(R.string.enabled) : getString(R.string.disabled);
            enabledTitleTextView.setText(enabledTitle.toUpperCase());

            ImageView enabledImageView = ButterKnife.findById(lockInfoPermissionEnabled, R.id.permissionImageView);
            enabledImageView.setImageResource(R.drawable.enable_user);
            // Each row's bottom line is shown only when a later row is visible, so the last
            // visible row has none.
            ButterKnife.findById(lockInfoPermissionEnabled, R.id.permissionBottomLineView).setVisibility(showSecurityLevel || onetime || entryphone || hasTimeConstraints ? View.VISIBLE : View.GONE);
            if (showSecurityLevel) {
                // security_level is used as an index into SecurityLevel.values(), so it must lie
                // within that range. A level without a case here leaves the title untouched.
                SecurityLevel securityLevel = SecurityLevel.values()[privilegeOption.security_level];
                FontTextView securityLevelTitleTextView = ButterKnife.findById(lockInfoSecurityLevelPermission, R.id.permissionTitleTextView);
                if (securityLevel.equals(SecurityLevel.SecurityLevelHigh)) {
                    securityLevelTitleTextView.setText(getString(R.string.security_level_permission_update_required_high).toUpperCase());
                } else if (securityLevel.equals(SecurityLevel.SecurityLevelMedium)) {
                    securityLevelTitleTextView.setText(getString(R.string.security_level_permission_update_required_medium).toUpperCase());
                } else if (securityLevel.equals(SecurityLevel.SecurityLevelLow)) {
                    securityLevelTitleTextView.setText(getString(R.string.security_level_permission_update_required_low).toUpperCase());
                }

                countDownTextView = ButterKnife.findById(lockInfoSecurityLevelPermission, R.id.permissionDescriptionTextView);
                ImageView timerImageView = ButterKnife.findById(lockInfoSecurityLevelPermission, R.id.permissionImageView);
                timerImageView.setImageResource(R.drawable.icon_security);

                TimeZone lockTimeZone = SCKDateUtils.getTimeZoneFromTimeZoneString(uiPeripheral.time_zone);
                ServerDateManager serverDateManager = ServerDateManager.getInstance();
                // Online, the text only reports whether the last update date is trusted. Offline
                // with an untrusted date, it asks for an update and stops any countdown. Offline
                // with a trusted date, it registers this fragment for countdown ticks in the
                // lock's time zone.
                if (ConnectivityUtils.connectionIsOn(activity)) {
                    if (serverDateManager.isLastUpdateDateTrusted()) {
                        countDownTextView.setText(getString(R.string.permissions_updated));
                    } else {
                        countDownTextView.setText(getString(R.string.update_your_permissions));
                    }
                } else {
                    if (!serverDateManager.isLastUpdateDateTrusted()) {
                        countDownTextView.setText(getString(R.string.update_your_permissions));
                        SecurityLevelManager.getInstance().removeCountDownListener(uiPeripheral.btcode);
                    } else {
                        SecurityLevelManager.getInstance().addCountDownListener(activity, uiPeripheral.btcode, this, securityLevel, lockTimeZone);
                    }
                }

                ButterKnife.findById(lockInfoSecurityLevelPermission, R.id.permissionBottomLineView).setVisibility(View.GONE);
            }

            FontTextView oneTimeTitleTextView = ButterKnife.findById(lockInfoPermissionOnetime, R.id.permissionTitleTextView);
            oneTimeTitleTextView.setText(getString(R.string.onetime).toUpperCase());

            ImageView oneTimeImageView = ButterKnife.findById(lockInfoPermissionOnetime, R.id.permissionImageView);
            oneTimeImageView.setImageResource(R.drawable.one_time);
            // Example of the bottom-line rule: the one-time row is followed by a line only when
            // the entryphone or calendar row shows.
            ButterKnife.findById(lockInfoPermissionOnetime, R.id.permissionBottomLineView).setVisibility(entryphone || hasTimeConstraints ? View.VISIBLE : View.GONE);
            lockInfoPermissionOnetime.setVisibility(onetime ? View.VISIBLE : View.GONE);

            FontTextView entryPhoneTitleTextView = ButterKnife.findById(lockInfoPermissionEntryphone, R.id.permissionTitleTextView);
            entryPhoneTitleTextView.setText(getString(R.string.entryphone).toUpperCase());

            ImageView entryPhoneImageView = ButterKnife.findById(lockInfoPermissionEntryphone, R.id.permissionImageView);
            entryPhoneImageView.setImageResource(R.drawable.entryphone);
            ButterKnife.findById(lockInfoPermissionEntryphone, R.id.permissionBottomLineView).setVisibility(hasTimeConstraints ? View.VISIBLE : View.GONE);
            lockInfoPermissionEntryphone.setVisibility(entryphone ? View.VISIBLE : View.GONE);

            FontTextView calendarTitleTextView = ButterKnife.findById(lockInfoPermissionCalendar, R.id.permissionTitleTextView);
            calendarTitleTextView.setText(getString(R.string.calendar).toUpperCase());

            ImageView calendarImageView = ButterKnife.findById(lockInfoPermissionCalendar, R.id.permissionImageView);
            calendarImageView.setImageDrawable(getResources().getDrawable(R.drawable.timedate));
            ButterKnife.findById(lockInfoPermissionCalendar, R.id.permissionBottomLineView).setVisibility(View.GONE);
            lockInfoPermissionCalendar.setVisibility(hasTimeConstraints ? View.VISIBLE : View.GONE);

            // The keypad row appears when the privilege has a PIN and the clear PIN from
            // getClearPinCode is non-empty.
            if (selectedPrivilege.pin_code != null) {
                String pinCode = selectedPrivilege.getClearPinCode();
                boolean showKeypad = !TextUtils.isEmpty(pinCode);
                if (showKeypad) {
                    keypadPermissionSettings.setVisibility(View.VISIBLE);
                    codeFrame = ButterKnife.findById(keypadPermissionSettings, R.id.codeFrame);
                    // The PIN view is added once, and later repaints reuse it.
                    if (pinFieldView == null) {
                        pinFieldView = PinPukUtils.getPinFieldView(activity, pinCode.length(), codeFrame);
                        codeFrame.addView(pinFieldView);
                    }

                    LinearLayout pinPukTitleLayout = ButterKnife.findById(keypadPermissionSettings, R.id.pinPukTitleLayout);

                    FontTextView holderTitleTextView = ButterKnife.findById(pinPukTitleLayout, R.id.pinPukTextView);
                    holderTitleTextView.setText(R.string.request_pin_code);

                    CheckBox pinPukTitleSwitchView = ButterKnife.findById(pinPukTitleLayout, R.id.pinPukSettingsSwitch);
                    pinPukTitleSwitchView.setVisibility(View.GONE);

                    FontTextView descriptionTextView = ButterKnife.findById(keypadPermissionSettings, R.id.pinPukDescriptionTextView);
                    descriptionTextView.setVisibility(View.GONE);

                    pinFieldsLayout = ButterKnife.findById(codeFrame, R.id.pinPukFieldsMainLayout);

                    TimeZone lockTimeZone = uiPeripheral.getTimeZone();
                    // A future check-in after the server's current time, in the lock's time zone,
                    // masks the PIN digits and shows the hidden-PIN note.
                    boolean checkInExist = selectedPrivilege.nextFutureCheckinDate(ServerDateManager.getInstance().getServerDateNow(), lockTimeZone) != null;

                    if (checkInExist) {
                        FontTextView distancePinCodeTextView = ButterKnife.findById(keypadPermissionSettings, R.id.revealPinCodeTextView);
                        distancePinCodeTextView.setText(R.string.keypad_pin_hidden_checkin_description);
                        distancePinCodeTextView.setVisibility(View.VISIBLE);
                    }

                    initKeypadFields(pinCode, checkInExist);
                } else {
                    keypadPermissionSettings.setVisibility(View.GONE);
                }
            } else {
                keypadPermissionSettings.setVisibility(View.GONE);
            }
        }

        // Always removes the calendar here. It is added back later by checkCalendarVisibility
        // after the enter animation, or by a direct showCalendar call.
        hideCalendar();
        yourPermissionsBottomLine.setVisibility(showPermissions ? View.VISIBLE : View.GONE);
    }

    private void updateEditMode() {
        // Header fields are editable only in Edit mode. The right icon swaps between edit and
        // confirm only on the full-screen path with edit rights.
        lockHeaderNameEditText.setEnabled(mode != ViewMode.Show);
        lockHeaderDescriptionEditText.setEnabled(mode != ViewMode.Show);
        if (changeActionbar && canEditPeripheral) {
            setOptionImage(mode.equals(ViewMode.Show) ? R.drawable.edit_black : R.drawable.confirm_black);
        }
    }

    private void refreshInvitedBy() {
        // The invited-by list is used only with several received privileges; otherwise the single
        // row in refreshDetails covers it.
        if (!multiplePrivileges) {
            lockInfoInvitedBySection.setVisibility(View.GONE);
            return;
        }

        FontTextView headerTitleTextView = ButterKnife.findById(lockInfoInvitedBySection, R.id.sectionTitleTextView);
        headerTitleTextView.setText(getString(R.string.invited_by).toUpperCase());
        User user = sckFacade.getUser();
        ArrayList<MultiPrivilegeListItem> multiPrivilegeListItems = new ArrayList<>();

        // Lists privileges whose sender is someone other than the current user, skipping admin
        // privileges. Each item keeps i, its index in getPrivileges(), which becomes the nested
        // instance's privilege position.
        for (int i = 0; i < uiPeripheral.getPrivileges().size(); i++) {
            Privilege privilege = uiPeripheral.getPrivileges().get(i);
            Sender sender = privilege.sender;
            if (sender != null && !user.id.equals(sender.id)) {
                if (privilege.isPrivilegeAdmin()) {
                    LogHelperApp.d(logTag, "hide invite by installer");
                    continue;
                }
                String name = sender.getFullName();
                // A sender without a name is listed under the unnamed-user string.
                if (TextUtils.isEmpty(name)) {
                    name = getString(R.string.unnamed_user);
                }

                if (!name.isEmpty()) {
                    // insert_time must be non-null. The item shows "since <date>" and owner or
                    // guest, depending on the privilege group.
                    String since = String.format("%s %s", getString(R.string.since), DateFormat.getDateInstance().format(SCKDateUtils.getDate(privilege.insert_time.longValue())));
                    String description = getString(privilege.isPrivilegeOwner() ? R.string.owner : R.string.guest);
                    multiPrivilegeListItems.add(new MultiPrivilegeListItem(name, since, description, i));
                }
            }
        }

        final MultiPrivilegeAdapter adapter = new MultiPrivilegeAdapter(activity, R.layout.multi_privilege_list_item, multiPrivilegeListItems);
        NonScrollListView listView = ButterKnife.findById(lockInfoInvitedBySection, R.id.invitedByListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MultiPrivilegeListItem item = (MultiPrivilegeListItem) adapter.getItem(position);
                if (item == null) {
                    LogHelperApp.e(logTag, "ILLEGAL STATE: null item");
                    return;
                }

                Bundle args = new Bundle();
                // The nested instance gets its own arguments: no action-bar takeover, plus the
                // chosen privilege position.
                args.putBoolean(KEY_CHANGE_ACTIONBAR, false);
                args.putInt(KEY_PRIVILEGE_POS, item.position);

                LockDetailFragment privilegeInfoFragment = new LockDetailFragment();
                privilegeInfoFragment.setUiPeripheral(uiPeripheral);
                privilegeInfoFragment.setArguments(args);
                privilegeInfoFragment.mode = ViewMode.Show;
                privilegeInfoFragment.currMode = currMode;
                privilegeInfoFragment.presentedFromCarousel = presentedFromCarousel;
                // In the carousel, the carousel is pointed at the nested instance, and the
                // transaction uses the child manager and the info panel container.
                if (presentedFromCarousel) {
                    getMainActivity().lockCarouselFragment.setLockDetailFragment(privilegeInfoFragment);
                }
                privilegeInfoFragment.childFragmentManager = childFragmentManager;
                // Called before the fragment is attached, so it only sets pendingRefresh; the real
                // repaint happens in the nested instance's onResume.
                privilegeInfoFragment.refreshData();
                FragmentTransaction transaction = (presentedFromCarousel ? childFragmentManager : fm).beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
                transaction.replace(presentedFromCarousel ? R.id.lockInfoPanel : R.id.content_frame, privilegeInfoFragment, privilegeFragmentTag);
                transaction.addToBackStack(privilegeFragmentTag);
                // Added to the back stack under privilegeFragmentTag, so back navigation returns
                // here. commitAllowingStateLoss lets the commit go through even after state was
                // saved.
                transaction.commitAllowingStateLoss();
            }
        });

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    private void refreshPurchaseSection(boolean canPurchaseKeys, boolean canPurchaseGuestPacks) {
        // The server date is read once and shared by most expiry checks below.
        Date dateNow = ServerDateManager.getInstance().getServerDateNow();
        // The nested view hides both the purchase section and the store shortcut.
        if (showingPrivilege) {
            lockInfoGuestPackGotoStore.setVisibility(View.GONE);
            lockInfoPurchaseSection.setVisibility(View.GONE);
            return;
        }

        // The section appears when the user may buy keys or guest packs; the rows inside it decide
        // their own visibility separately.
        boolean showPurchase = canPurchaseKeys || canPurchaseGuestPacks;
        lockInfoPurchaseSection.setVisibility(showPurchase ? View.VISIBLE : View.GONE);

        if (showPurchase) {
            FontTextView purchaseTitle = ButterKnife.findById(lockInfoPurchaseHeader, R.id.sectionTitleTextView);
            purchaseTitle.setText(getString(R.string.lock_purchase_title).toUpperCase());

            Features features = uiPeripheral.features;
            Privilege ownerPrivilege = null;
            Privilege guestPrivilege = null;

            // With key-purchase rights, the key-status row shows the owner key. It shows the guest
            // key instead when the user holds no owner privilege, and is hidden when neither
            // exists.
            if (canPurchaseKeys) {
                ownerPrivilege = uiPeripheral.getPrivilegeForGroupTag(GroupTags.Owner.getValue());
                if (ownerPrivilege != null) {
                    lockInfoOwnerKeyStatus.setVisibility(View.VISIBLE);
                    FontTextView titleTextView = ButterKnife.findById(lockInfoOwnerKeyStatus, R.id.purchaseSettingTitleTextView);
                    titleTextView.setText(getString(R.string.lock_owner_key_title).toUpperCase());

                    FontTextView counterTextView = ButterKnife.findById(lockInfoOwnerKeyStatus, R.id.purchaseSettingCounterTextView);
                    counterTextView.setVisibility(View.GONE);

                    ImageView purchaseImageView = ButterKnife.findById(lockInfoOwnerKeyStatus, R.id.purchaseSettingImageView);
                    purchaseImageView.setImageResource(R.drawable.owner_status);

                    FontTextView descriptionTextView = ButterKnife.findById(lockInfoOwnerKeyStatus, R.id.purchaseSettingDescriptionTextView);

                    String expireDescription = "";
                    // A null or zero expire_time means a lifetime key. Otherwise the date is compared
                    // with the server's current date, not the device clock.
                    Date expireDate = ownerPrivilege.expire_time == null ? null : SCKDateUtils.getDate(ownerPrivilege.expire_time.intValue());
                    // Three cases for the owner key: no expiry gives "<expire>: <lifetime>", a
                    // past date gives "<expired>: <date>", and otherwise "<expire>: <date>", all
                    // upper-cased. Example: a date one week ahead gives the expire label with that
                    // date.
                    if (ownerPrivilege.expire_time == null || ownerPrivilege.expire_time == 0) {
                        expireDescription = String.format(Locale.getDefault(), "%s: %s", getString(R.string.lock_purchase_expire), getString(R.string.lock_key_lifetime));
                        expireDescription = expireDescription.toUpperCase();
                    } else if (SCKDateUtils.dateIsBefore(expireDate, dateNow)) {
                        expireDescription = String.format(Locale.getDefault(), "%s: %s", getString(R.string.lock_key_expired), DateFormat.getDateInstance().format(expireDate));
                        expireDescription = expireDescription.toUpperCase();
                    } else if (!SCKDateUtils.dateIsBefore(expireDate, dateNow)) {
                        expireDescription = String.format(Locale.getDefault(), "%s: %s", getString(R.string.lock_purchase_expire), DateFormat.getDateInstance().format(expireDate));
                        expireDescription = expireDescription.toUpperCase();
                    }

                    descriptionTextView.setText(expireDescription);
                } else {
                    lockInfoOwnerKeyStatus.setVisibility(View.GONE);
                }

                // Only this branch assigns guestPrivilege, which later decides the store shortcut.
                if (ownerPrivilege == null) {
                    guestPrivilege = uiPeripheral.getPrivilegeForGroupTag(GroupTags.Guest.getValue());
                    if (guestPrivilege != null) {
                        lockInfoOwnerKeyStatus.setVisibility(View.VISIBLE);
                        FontTextView titleTextView = ButterKnife.findById(lockInfoOwnerKeyStatus, R.id.purchaseSettingTitleTextView);
                        titleTextView.setText(getString(R.string.lock_guest_key_title).toUpperCase());
                        FontTextView counterTextView = ButterKnife.findById(lockInfoOwnerKeyStatus, R.id.purchaseSettingCounterTextView);
                        counterTextView.setVisibility(View.GONE);
                        ImageView purchaseImageView = ButterKnife.findById(lockInfoOwnerKeyStatus, R.id.purchaseSettingImageView);
                        purchaseImageView.setImageResource(R.drawable.owner_status);
                        FontTextView descriptionTextView = ButterKnife.findById(lockInfoOwnerKeyStatus, R.id.purchaseSettingDescriptionTextView);
                        String expireDescription = "";
                        Date expireDate = guestPrivilege.expire_time == null ? null : SCKDateUtils.getDate(guestPrivilege.expire_time.intValue());
                        if (guestPrivilege.expire_time == null || guestPrivilege.expire_time.intValue() == 0) {
                            expireDescription = String.format(Locale.getDefault(), "%s: %s", getString(R.string.lock_purchase_expire), getString(R.string.lock_key_lifetime));
                        } else {
                            expireDescription = SCKDateUtils.dateIsBefore(expireDate, dateNow)
                                    ? String.format(Locale.getDefault(), "%s: %s", getString(R.string.lock_key_expired), DateFormat.getDateInstance().format(expireDate))
                                    : String.format(Locale.getDefault(), "%s: %s", getString(R.string.lock_purchase_expire), DateFormat.getDateInstance().format(expireDate));
                        }

                        descriptionTextView.setText(expireDescription.toUpperCase());
                    } else {
                        lockInfoOwnerKeyStatus.setVisibility(View.GONE);
                    }
                }

                // Admins also see how many owner keys remain: -1 reads as unlimited, 0 as none
                // left, 1 uses the singular label, and any other count the plural label. Example:
                // 4 gives "4 <keys left>".
                if (isAdmin) {
                    lockInfoOwnerKeysPackStatus.setVisibility(View.VISIBLE);
                    FontTextView titleTextView = ButterKnife.findById(lockInfoOwnerKeysPackStatus, R.id.purchaseSettingTitleTextView);
                    titleTextView.setText(getString(R.string.owner_keys).toUpperCase());
                    FontTextView descriptionTextView = ButterKnife.findById(lockInfoOwnerKeysPackStatus, R.id.purchaseSettingDescriptionTextView);
                    descriptionTextView.setVisibility(View.GONE);
                    FontTextView counterTextView = ButterKnife.findById(lockInfoOwnerKeysPackStatus, R.id.purchaseSettingCounterTextView);
                    ImageView purchaseImageView = ButterKnife.findById(lockInfoOwnerKeysPackStatus, R.id.purchaseSettingImageView);
                    purchaseImageView.setImageResource(R.drawable.owner_status);
                    int keyCounter = features.getAvailabilityForGroupTag(GroupTags.Owner.getValue(), dateNow);
                    String counterDescription = "";
                    if (keyCounter == -1) {
                        counterDescription = getString(R.string.infinite_owner_keys).toUpperCase();
                    } else if (keyCounter == 0) {
                        counterDescription = getString(R.string.no_keys_left).toUpperCase();
                    } else if (keyCounter == 1) {
                        counterDescription = String.format(Locale.getDefault(), "%d %s", keyCounter, getString(R.string.key_left).toUpperCase());
                    } else {
                        counterDescription = String.format(Locale.getDefault(), "%d %s", keyCounter, getString(R.string.keys_left).toUpperCase());
                    }

                    counterTextView.setVisibility(View.VISIBLE);
                    counterTextView.setText(counterDescription);
                } else {
                    lockInfoOwnerKeysPackStatus.setVisibility(View.GONE);
                }
            }

            // Guest-pack status has three states. An expired pack shows the expired text. A pack
            // that has not expired and still has invitations shows its expiry and counter when
            // activated, or a not-yet-activated note otherwise. A pack that has not expired but
            // has zero availability shows the zero-availability text.
            if (canPurchaseGuestPacks) {
                lockInfoGuestPackStatus.setVisibility(View.VISIBLE);
                FontTextView titleTextView = ButterKnife.findById(lockInfoGuestPackStatus, R.id.purchaseSettingTitleTextView);
                titleTextView.setText(getString(R.string.lock_guest_keys_title).toUpperCase());
                ImageView purchaseImageView = ButterKnife.findById(lockInfoGuestPackStatus, R.id.purchaseSettingImageView);
                purchaseImageView.setImageResource(R.drawable.guest_status);
                FontTextView descriptionTextView = ButterKnife.findById(lockInfoGuestPackStatus, R.id.purchaseSettingDescriptionTextView);
                FontTextView counterTextView = ButterKnife.findById(lockInfoGuestPackStatus, R.id.purchaseSettingCounterTextView);

                // keyCounter and isAvailabilityZero come from the same availability call with the
                // same date.
                int keyCounter = features.getAvailabilityForGroupTag(GroupTags.Guest.getValue(), dateNow);
                boolean isGuestPackExpired = features.isGuestPackExpired(ServerDateManager.getInstance().getServerDateNow());
                boolean isGuestPackActivated = features.isPurchasedFeatureForGroupTag(GroupTags.Guest.getValue());
                boolean isAvailabilityZero = features.getAvailabilityForGroupTag(GroupTags.Guest.getValue(), dateNow) == 0;

                if (isGuestPackExpired) {
                    descriptionTextView.setText(getString(R.string.lock_guest_pack_expired_description));
                    LogHelperApp.w(logTag, "GUEST PACK IS EXPIRED");
                    descriptionTextView.setVisibility(View.VISIBLE);
                    counterTextView.setVisibility(View.GONE);
                    counterTextView.setText("");
                } else if (!isAvailabilityZero) {
                    // Guest pack not expired and with invitations available
                    if (isGuestPackActivated) {
                        counterTextView.setVisibility(View.VISIBLE);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // An expire time of 0 means a lifetime pack.
                        long expireTime = features.getExpireTimeForGroupTag(GroupTags.Guest.getValue());
                        Date expireDate = SCKDateUtils.getDate(expireTime);
                        Date serverDateNow = ServerDateManager.getInstance().getServerDateNow();
                        String expireDescription;
                        if (expireTime == 0L) {
                            expireDescription = String.format(Locale.getDefault(), "%s: %s", getString(R.string.lock_purchase_expire), getString(R.string.lock_key_lifetime));
                        } else {
                            expireDescription = SCKDateUtils.dateIsBefore(expireDate, serverDateNow)
                                    ? String.format(Locale.getDefault(), "%s: %s", getString(R.string.lock_key_expired), DateFormat.getDateInstance().format(expireDate))
                                    : String.format(Locale.getDefault(), "%s: %s", getString(R.string.lock_purchase_expire), DateFormat.getDateInstance().format(expireDate));
                        }

                        expireDescription = expireDescription.toUpperCase();
                        descriptionTextView.setText(expireDescription);

                        String counterDescription = "";
                        // -1 reads as unlimited; other counts use the invitations-left label, for
                        // one invitation as well as for several.
                        if (keyCounter == -1) {
                            counterDescription = getString(R.string.infinite_owner_keys).toUpperCase();
                        } else if (keyCounter == 0) {
                            counterDescription = getString(R.string.no_keys_left).toUpperCase();
                        } else if (keyCounter == 1) {
                            counterDescription = String.format(Locale.getDefault(), "%d %s", keyCounter, getString(R.string.lock_guest_invitations_left).toUpperCase());
                        } else {
                            counterDescription = String.format(Locale.getDefault(), "%d %s", keyCounter, getString(R.string.lock_guest_invitations_left).toUpperCase());
                        }

                        counterTextView.setText(counterDescription);
                    } else {
                        descriptionTextView.setVisibility(View.VISIBLE);
                        counterTextView.setVisibility(View.GONE);
                        descriptionTextView.setText(getString(R.string.GUEST_PACK_NOT_YET_ACTIVATED));
                    }
                } else {
                    // Guest pack not expired but with no invitations left
                    counterTextView.setText(getString(R.string.guest_pack_0_availability));
                    // Zero availability shows the zero-availability counter together with the
                    // expired-pack description.
                    descriptionTextView.setVisibility(View.VISIBLE);
                    counterTextView.setVisibility(View.VISIBLE);
                    descriptionTextView.setText(getString(R.string.lock_guest_pack_expired_description));
                }
            }

            // The store shortcut is hidden only when a guest key was found above and its purchase
            // type is "sender"; in every other case it is shown.
            boolean isSenderPurchase = guestPrivilege != null && "sender".equals(guestPrivilege.getPurchaseType());
            boolean showBuyKeys = !isSenderPurchase;

            if (showBuyKeys) {
                lockInfoGuestPackGotoStore.setVisibility(View.VISIBLE);
                ImageView gotoStoreImageView = ButterKnife.findById(lockInfoGuestPackGotoStore, R.id.imageTextComponentImageView);
                gotoStoreImageView.setImageResource(R.drawable.go_store);

                FontTextView storeTitleTextView = ButterKnife.findById(lockInfoGuestPackGotoStore, R.id.imageTextComponentTextView);
                storeTitleTextView.setText(R.string.btn_goto_store);
            } else {
                lockInfoGuestPackGotoStore.setVisibility(View.GONE);
            }
        }
    }


    @OnClick(R.id.btnGoPurchase)
    void openStore() {
        // Needs a connection. The activity starts the payment screen with RequestCode.Payment's
        // ordinal as request code, so the result goes to the activity.
        if (ConnectivityUtils.connectionIsOn(activity)) {
            activity.startActivityForResult(new Intent(activity, PaymentActivity.class).putExtra("EXTRA_BTCODE", getUiPeripheral().btcode), RequestCode.Payment.ordinal());
        } else {
            AlertUtils.sendAlert(getString(R.string.title_store), getString(R.string.alert_no_internet_connection), activity, null);
        }
    }

    public void showCalendar() {

        // Refuses a second show unless a peripheral update has arrived since the last one. Without
        // a selected privilege, it only logs.
        if (calendarShown && !peripheralUpdated) {
            LogHelperApp.w(logTag, "timeConstraints already shown, cannot show");
            return;
        }

        if (selectedPrivilege == null) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: null selectedPrivilege");
            return;
        }

        // The update flag is consumed here, so each broadcast leads to at most one rebuild.
        peripheralUpdated = false;

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Without time constraints, the transaction is committed empty and calendarShown is left
        // unchanged.
        if (hasTimeConstraints) {
            //set the time constraint time zone to correctly show hour tags
            if (uiPeripheral.time_zone != null) {
                timeConstraints.setTimeZone(uiPeripheral.time_zone);
            }
            calendarFragment = new CalendarFragment(timeConstraints, false, false, false);
            transaction.replace(R.id.lockInfoPermissionCalendarFrame, calendarFragment, LockDetailFragment.class.toString());
            calendarShown = true;
        }
        transaction.commit();
    }

    public void hideCalendar() {
        // Removal needs a calendar reference, and calendarShown is cleared only when one existed.
        if (!calendarShown) {
            LogHelperApp.w(logTag, "timeConstraints not shown, cannot hide");
            return;
        }

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (calendarFragment != null) {
            LogHelperApp.d(logTag, "hide timeConstraints");
            transaction.remove(calendarFragment);
            calendarShown = false;
        }
        transaction.commit();
    }

    private void refreshAccessControl() {
        // The access-history row is for owners, admins and super admins in the top-level view. An
        // installer of an untested lock does not get it, even with another role.
        boolean showAccessControl = !showingPrivilege && (isOwner || isAdmin || isSuperAdmin);
        if (isInstaller) {
            if (!uiPeripheral.isTested()) {
                showAccessControl = false;
            }
        }

        lockInfoAccessControlSection.setVisibility(showAccessControl ? View.VISIBLE : View.GONE);
        lockInfoAccessControlBottomBorderLineView.setVisibility(showAccessControl ? View.VISIBLE : View.GONE);

        if (showAccessControl) {
            ImageView accessControlImageView = ButterKnife.findById(lockInfoAccessControlSection, R.id.iconImageView);
            accessControlImageView.setImageResource(R.drawable.acces_control);
            FontTextView accessControlHeaderTextView = ButterKnife.findById(lockInfoAccessControlSection, R.id.userLabelTextView);
            accessControlHeaderTextView.setText(getString(R.string.access_history_section_title).toUpperCase());
            FontTextView accessControlDescriptionTextView = ButterKnife.findById(lockInfoAccessControlSection, R.id.userDescriptionTextView);
            accessControlDescriptionTextView.setText(R.string.access_history_section_description);
            // Full opacity with guests, half without; the tap still works and falls back to the
            // sent list.
            lockInfoAccessControlSection.setAlpha(uiPeripheral.hasGuests() ? 1 : 0.5f);
        }
    }

    private void openActivateLock() {
        // Opens activation for this btcode, not as installer. The result returns to the activity
        // under RequestCode.ActivationCode's ordinal.
        Intent intent = new Intent(activity, ActivateLockActivity.class);
        intent.putExtra("fromMainActivity", true);
        intent.putExtra("btcode_key", uiPeripheral.btcode);
        SCKApplicationController.getInstance().activateAsInstaller = false;
        activity.startActivityForResult(intent, RequestCode.ActivationCode.ordinal());
    }

    @Override
    public void onActionBarBackPressed() {
        GetDataManager dataManager = GetDataManager.getInstance();
        // Three back paths. The full-screen view with queued updates for this btcode flushes them
        // before leaving. A nested view in the carousel points the carousel back at the fragment
        // found by logTag and pops the child back stack. Anything else uses the default back
        // handling.
        if (uiPeripheral != null && uiPeripheral.btcode != null && dataManager.peripheralNeedsUpdate(uiPeripheral.btcode) && changeActionbar) {
            dataManager.updatePeripheralsIfNeeded(activity);
            super.onActionBarBackPressed();
        } else if (showingPrivilege && childFragmentManager != null) {
            LockDetailFragment fragment = (LockDetailFragment) getFragmentManager().findFragmentByTag(logTag);
            getMainActivity().lockCarouselFragment.setLockDetailFragment(fragment);
            childFragmentManager.popBackStack();
        } else {
            super.onActionBarBackPressed();
        }
    }

    @Override
    public void onRightButtonClicked() {
        // Outside the full-screen view, the right button only opens activation, and only when the
        // current fragment is the lock list.
        if (!changeActionbar) {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity.getCurrFragment() instanceof LockListFragment) {
                openActivateLock();
                return;
            } else {
                return;
            }
        }

        // Toggles between Show and Edit; leaving Edit saves the header fields.
        if (mode.equals(ViewMode.Show)) {
            mode = ViewMode.Edit;
        } else {
            mode = ViewMode.Show;
            saveHeaderDetails();
        }
        updateEditMode();
    }

    private void saveHeaderDetails() {
        // The typed values go into uiPeripheral before the request, and uiPeripheral itself is
        // sent rather than a clean copy as in savePeripheral.
        uiPeripheral.name = (lockHeaderNameEditText.getText().toString());
        uiPeripheral.desc = (lockHeaderDescriptionEditText.getText().toString());

        final ProgressDialog progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.dialog_updating_message));
        progressDialog.show();

        sckFacade.updatePeripheralCallback(uiPeripheral, new ResponseCallback() {

            public void handleResponse(boolean result, Peripheral response) {
                AlertUtils.dismissDialog(progressDialog);
                if (!result) {
                    AlertUtils.sendServerResponseAlert(
                            response,
                            getString(R.string.alert_lock_detail_title),
                            activity
                    );
                } else {
                    // On success, the server copy replaces the model and refills the header
                    // fields.
                    uiPeripheral = response;
                    AlertUtils.sendAlert(
                            getString(R.string.alert_lock_detail_title),
                            getString(R.string.alert_lock_detail_success),
                            activity,
                            null
                    );
                    lockHeaderNameEditText.setText(uiPeripheral.name);
                    lockHeaderDescriptionEditText.setText(uiPeripheral.desc);
                }
            }

            @Override
            public void requestCallback(boolean result, Object response) {
                handleResponse(result, (Peripheral) response);
            }
        });
    }

    private void sendPeripheralUpdate() {
        // Queues the btcode for a later batched update instead of saving now.
        GetDataManager.getInstance().addPeripheralUpdate(uiPeripheral.btcode);
    }

    private void updateColorSelection() {
        // Queues only when a color has been selected and it differs from the stored tag; color_tag
        // must be non-null.
        if (selectedColorButton != null && !uiPeripheral.color_tag.equals(selectedColorButton.getTag().toString())) {
            sendPeripheralUpdate();
        }
    }

    private void hideColorSelections() {
        // INVISIBLE keeps each overlay's space, so the circles do not shift.
        for (FontButton colorSelectionButton : colorSelectionButtons) {
            colorSelectionButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * On a peripheral-update broadcast, the model is replaced by the cached copy and the screen is
     * repainted; peripheralUpdated lets the calendar be rebuilt.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelperApp.d(logTag, "LockUsersFragment received broadcast " + intent.getAction());
            if (intent.getAction().equals("kFacadePeripheralUpdatedNotification")) {
                peripheralUpdated = true;
                if (uiPeripheral != null) {
                    try {
                        // Any exception from the lookup or the repaint is logged instead of being
                        // thrown out of onReceive.
                        uiPeripheral = sckFacade.getPeripheralWithBtcode(uiPeripheral.btcode);
                        refreshData();
                    } catch (Exception e) {
                        LogHelperApp.e(logTag, "Exception", e);
                    }
                }
            }
        }
    };
    private IntentFilter updateFilter = null;

    @Override
    public void countDownCanceled(String btcode) {
        // Ignores callbacks for other locks; when attached, the row reads as updated.
        if (btcode == null) {
            LogHelperApp.e(logTag, "onCountDown btCode is NULL");
            return;
        }

        if (!btcode.equals(uiPeripheral.btcode)) {
            LogHelperApp.i(logTag, "onCountDown skipping wrong btCode");
            return;
        }

        if (isAdded()) {
            countDownTextView.setText(getString(R.string.permissions_updated));
        }
    }

    @Override
    public void onCountDown(String btcode, long millis) {
        if (!isAdded()) {
            return;
        }

        if (btcode == null) {
            LogHelperApp.e(logTag, "onCountDown btCode is NULL");
            return;
        }

        if (!btcode.equals(uiPeripheral.btcode)) {
            LogHelperApp.i(logTag, "onCountDown skipping wrong btCode");
            return;
        }

        // Splits the remaining time into days and the remainder. Example: 90,061,000 ms is 1 day,
        // 1 h, 1 min and 1 s, printed as "  1 <day> 01:01:01" with the singular label; 2 days
        // switch to the plural label.
        long day = TimeUnit.MILLISECONDS.toDays(millis);
        String dayLabel = day == 1 ? getString(R.string.day) : getString(R.string.days);
        String countDown = String.format(" %2d %s %02d:%02d:%02d", day, dayLabel,
                TimeUnit.MILLISECONDS.toHours(millis) -
                        TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millis)),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );

        countDownTextView.setText(getString(R.string.remaining_time) + countDown);
    }

    @Override
    public void onFinish(String btcode) {
        if (btcode == null) {
            LogHelperApp.e(logTag, "onCountDown btCode is NULL");
            return;
        }

        if (!btcode.equals(uiPeripheral.btcode)) {
            LogHelperApp.i(logTag, "onCountDown skipping wrong btCode");
            return;
        }

        // When the countdown ends, the row asks the user to update permissions.
        if (isAdded()) {
            countDownTextView.setText(getString(R.string.update_your_permissions));
        }
    }

    @Override
    public void onOverScrolled() {
        // Over-scrolling past the end closes the carousel's info panel when this view sits in the
        // carousel.
        if (presentedFromCarousel) {
            ActionbarFragment fragment = getMainActivity().getCurrFragment();
            if (fragment != null && fragment instanceof LockCarouselFragment) {
                ((LockCarouselFragment) fragment).closeInfoPanel();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A fragment resumed before the pop still holds the receiver, so it is released here if
        // registered.
        if (isPopping) {
            try {
                activity.unregisterReceiver(updateReceiver);
            } catch (IllegalArgumentException e) {
                LogHelperApp.d(logTag, "receiver not registered");
            }
            return;
        }

        // When not popping, the receiver is unregistered directly and the security countdown for
        // this lock is stopped.
        if (updateReceiver != null) {
            activity.unregisterReceiver(updateReceiver);
        }

        if (uiPeripheral != null) {
            SecurityLevelManager.getInstance().removeCountDownListener(uiPeripheral.btcode);
        }
    }

    /**
     * Static and public. When set, onResume of any instance uses it as the starting model before
     * the cache lookup; onResume does not clear it.
     */
    public static Peripheral replacedModel;

    @Override
    public void reloadData() {
        // Fetches a fresh copy from the server. On success it replaces the model, and if still
        // attached stops the refresh spinner and repaints. On failure it shows the server response
        // as an alert.
        if (uiPeripheral == null) {
            LogHelperApp.i(logTag, "ILLEGAL STATE: null uiPeripheral");
            return;
        }

        if (!isAdded()) {
            return;
        }

        sckFacade.getPeripheralCallback(uiPeripheral.btcode, true, new ResponseCallback() {

            public void handleResponse(boolean result, Peripheral response) {
                if (result) {
                    uiPeripheral = response;

                    if (isAdded()) {
                        swipeRefresh.setRefreshing(false);
                        refreshData();
                    }

                } else {
                    AlertUtils.sendServerResponseAlert(response, getString(R.string.alert_generic_error_title), activity);
                }
            }

            @Override
            public void requestCallback(boolean result, Object response) {
                handleResponse(result, (Peripheral) response);
            }
        });
    }

    /**
     * Shows the options panel only while the carousel or a lock detail is the current fragment;
     * hiding removes the kept instance. The row's bottom border is shown exactly when the panel is
     * not.
     */
    public void showHideAutoOpenPanel(boolean show) {
        try {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            if (show) {
                MainActivity mainActivity = getMainActivity();
                if (mainActivity != null && mainActivity.getCurrFragment() != null
                        && (mainActivity.getCurrFragment() instanceof LockCarouselFragment
                        || getMainActivity().getCurrFragment() instanceof LockDetailFragment)) {
                    LogHelperApp.d(logTag, "show auto openActionCallback options");
                    autoOpenFragment = new AutoOpenOptionsFragment();
                    Bundle args = new Bundle();
                    args.putString("EXTRA_BTCODE", uiPeripheral.btcode);
                    autoOpenFragment.setArguments(args);
                    transaction.replace(R.id.lockInfoAutoOpenFrame, autoOpenFragment, AutoOpenOptionsFragment.class.toString());
                }
            } else if (autoOpenFragment != null) {
                LogHelperApp.d(logTag, "hide auto openActionCallback options");
                transaction.remove(autoOpenFragment);
            }
            autoOpenBottomLine.setVisibility(show ? View.GONE : View.VISIBLE);
            // Any exception, such as a commit after state was saved or a null bottom-border
            // reference, is logged.
            transaction.commit();
        } catch (Exception e) {
            LogHelperApp.e(logTag, "cannot show auto openActionCallback panel");
        }
    }
}
