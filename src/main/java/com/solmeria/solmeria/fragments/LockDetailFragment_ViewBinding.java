/*
 * Connects a LockDetailFragment to the views of its inflated layout. The constructor finds each
 * required view by resource id, casts it to the declared type and stores it in the matching
 * fragment field. It also attaches debounced click listeners to ten views, each calling one
 * fragment method. unbind undoes this: it nulls every fragment field, removes the ten listeners
 * and drops the binder's own references. The constructor must run first, and unbind may run only
 * once, because a second call throws.
 */
package com.solmeria.solmeria.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.solmeria.view.OverScrollView;

/**
 * One instance binds one fragment to one view hierarchy and serves as the Unbinder handle for it.
 * The fragment field list here and the null list in unbind must stay in step: a field bound but
 * not cleared keeps the old view alive after unbind.
 */
public class LockDetailFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are filled in. unbind sets it to null, and that null is how a second
   * unbind call is detected.
   */
  private LockDetailFragment target;

  /**
   * This field and the nine after it keep the raw View objects that received click listeners.
   * unbind nulls the fragment's fields before it removes listeners, so it needs these separate
   * references to reach the views again.
   */
  private View lockDetailBtcodeComponentView;

  private View lockInfoGuestSectionView;

  private View entrSettingsSectionView;

  private View lockInfoAccessControlSectionView;

  private View lockSecurityControlComponentView;

  private View lockDetailLockSettingsComponentView;

  private View lockMaintenanceComponentView;

  private View lockInfoGuestPackGotoStoreView;

  private View lockDetailAddressComponentView;

  /**
   * Holds the view found under the lockAddressSubTextView id. The name differs from the fragment
   * field it shadows, so match the two by id, not by name.
   */
  private View lockAddressSubView;

  /**
   * Must be called on the main thread, after the layout containing every listed id has been
   * inflated into source. Each lookup fails with an exception whose message contains the quoted
   * description if the id is absent from source. Each cast fails if the element has a different
   * type. So one missing or retyped view in the layout stops the whole binding.
   */
  @UiThread
  public LockDetailFragment_ViewBinding(final LockDetailFragment target, View source) {
    this.target = target;

    // Reused scratch variable for the views that also get a click listener. It is overwritten by
    // each such lookup, so the per-view fields capture it right after each use.
    View view;
    // The resource id and the field name differ here (lockDetailLayout versus mainLayout). The
    // quoted text only labels the field in a failure message and plays no part in the lookup.
    target.mainLayout = Utils.findRequiredViewAsType(source, R.id.lockDetailLayout, "field 'mainLayout'", RelativeLayout.class);
    // The id editImageView is bound as a FontTextView. If the layout element under that id is not
    // a FontTextView, the cast throws when the binder is built, not when the field is first used.
    target.editTextView = Utils.findRequiredViewAsType(source, R.id.editImageView, "field 'editTextView'", FontTextView.class);
    target.accessoriesSection = Utils.findRequiredViewAsType(source, R.id.accessoriesSection, "field 'accessoriesSection'", LinearLayout.class);
    target.virtualKeyboardSection = Utils.findRequiredViewAsType(source, R.id.virtualKeyboardSection, "field 'virtualKeyboardSection'", LinearLayout.class);
    target.lockInfoAutoOpen = Utils.findRequiredViewAsType(source, R.id.lockInfoAutoOpen, "field 'lockInfoAutoOpen'", LinearLayout.class);
    target.peripheralModeDoorImageView = Utils.findRequiredViewAsType(source, R.id.peripheralModeDoorImageView, "field 'peripheralModeDoorImageView'", ImageView.class);
    target.peripheralModeGateImageView = Utils.findRequiredViewAsType(source, R.id.peripheralModeGateImageView, "field 'peripheralModeGateImageView'", ImageView.class);
    target.peripheralModeOverheadDoorImageView = Utils.findRequiredViewAsType(source, R.id.peripheralModeOverheadDoorImageView, "field 'peripheralModeOverheadDoorImageView'", ImageView.class);
    // Clickable views take two steps instead of findRequiredViewAsType. The untyped View is needed
    // both for the typed cast into the fragment and to be saved for removing the listener later.
    // The message names both the field and the method so a failure points at either one.
    view = Utils.findRequiredView(source, R.id.lockInfoGuestSection, "field 'lockInfoGuestSection' and method 'openSentPrivileges'");
    target.lockInfoGuestSection = Utils.castView(view, R.id.lockInfoGuestSection, "field 'lockInfoGuestSection'", LinearLayout.class);
    lockInfoGuestSectionView = view;
    // The debouncing listener drops a click that arrives before the library re-enables clicks on
    // the main thread. For example, if a double tap lands inside one frame, openSentPrivileges
    // runs once and the second tap is ignored. The same gate is shared by all debounced listeners,
    // so a fast tap on another section in that window is dropped too.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Calls through the final constructor parameter, not this.target, so the call still works
        // after unbind has cleared the field. It is unbind's removal of the listener that stops
        // further calls.
        target.openSentPrivileges();
      }
    });
    // Bound with findRequiredView and no cast, so the fragment field is a plain View and any
    // element type in the layout is accepted.
    target.lockInfoGuestBottomLine = Utils.findRequiredView(source, R.id.lockInfoGuestBottomLine, "field 'lockInfoGuestBottomLine'");
    target.lockInfoAccessControlBottomBorderLineView = Utils.findRequiredView(source, R.id.lockInfoAccessControlBottomBorderLineView, "field 'lockInfoAccessControlBottomBorderLineView'");
    target.installerSettingsSection = Utils.findRequiredViewAsType(source, R.id.installerSettingsSection, "field 'installerSettingsSection'", LinearLayout.class);
    // Same pattern as the guest section. A click calls openEntrSettings, and the raw view is kept
    // in entrSettingsSectionView.
    view = Utils.findRequiredView(source, R.id.entrSettingsSection, "field 'entrSettingsSection' and method 'openEntrSettings'");
    target.entrSettingsSection = Utils.castView(view, R.id.entrSettingsSection, "field 'entrSettingsSection'", LinearLayout.class);
    entrSettingsSectionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openEntrSettings();
      }
    });
    target.lockInfoHandleUnlock = Utils.findRequiredViewAsType(source, R.id.lockInfoHandleUnlock, "field 'lockInfoHandleUnlock'", LinearLayout.class);
    target.lockInfoBuzzer = Utils.findRequiredViewAsType(source, R.id.lockInfoBuzzer, "field 'lockInfoBuzzer'", LinearLayout.class);
    target.lockInfoLed = Utils.findRequiredViewAsType(source, R.id.lockInfoLed, "field 'lockInfoLed'", LinearLayout.class);
    target.peripheralModeDescription = Utils.findRequiredViewAsType(source, R.id.peripheralModeDescription, "field 'peripheralModeDescription'", FontTextView.class);
    target.peripheralModeDoor = Utils.findRequiredViewAsType(source, R.id.peripheralModeDoor, "field 'peripheralModeDoor'", RelativeLayout.class);
    target.peripheralModeGate = Utils.findRequiredViewAsType(source, R.id.peripheralModeGate, "field 'peripheralModeGate'", RelativeLayout.class);
    target.keypadPermissionSettings = Utils.findRequiredViewAsType(source, R.id.keypadPermissionSettings, "field 'keypadPermissionSettings'", LinearLayout.class);
    target.peripheralModeOverheadDoor = Utils.findRequiredViewAsType(source, R.id.peripheralModeOverheadDoor, "field 'peripheralModeOverheadDoor'", RelativeLayout.class);
    // The scrolling container is bound from the lockInfoScroll id as the custom OverScrollView
    // type. Changing the layout to a standard ScrollView would make this cast throw.
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.lockInfoScroll, "field 'scrollView'", OverScrollView.class);
    target.lockHeaderInfoLocation = Utils.findRequiredViewAsType(source, R.id.lockHeaderInfoLocation, "field 'lockHeaderInfoLocation'", LinearLayout.class);
    target.lockHeaderImageView = Utils.findRequiredViewAsType(source, R.id.lockHeaderImageView, "field 'lockHeaderImageView'", ImageView.class);
    target.lockHeaderNameEditText = Utils.findRequiredViewAsType(source, R.id.lockHeaderNameEditText, "field 'lockHeaderNameEditText'", FontEditText.class);
    target.lockHeaderDescriptionEditText = Utils.findRequiredViewAsType(source, R.id.lockHeaderDescriptionEditText, "field 'lockHeaderDescriptionEditText'", FontEditText.class);
    target.lockInfoDetailSection = Utils.findRequiredViewAsType(source, R.id.lockInfoDetailSection, "field 'lockInfoDetailSection'", LinearLayout.class);
    // A tap on this component calls openOtau. The view comes from the lockDetailBtcodeComponent id
    // and is kept for listener removal.
    view = Utils.findRequiredView(source, R.id.lockDetailBtcodeComponent, "field 'lockDetailBtcodeComponent' and method 'openOtau'");
    target.lockDetailBtcodeComponent = Utils.castView(view, R.id.lockDetailBtcodeComponent, "field 'lockDetailBtcodeComponent'", LinearLayout.class);
    lockDetailBtcodeComponentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openOtau();
      }
    });
    // A tap calls openLockSettings. The raw view is saved alongside the other clickable views.
    view = Utils.findRequiredView(source, R.id.lockDetailLockSettingsComponent, "field 'lockDetailLockSettingsComponent' and method 'openLockSettings'");
    target.lockDetailLockSettingsComponent = Utils.castView(view, R.id.lockDetailLockSettingsComponent, "field 'lockDetailLockSettingsComponent'", LinearLayout.class);
    lockDetailLockSettingsComponentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openLockSettings();
      }
    });
    // A tap calls openMaintenanceSettings.
    view = Utils.findRequiredView(source, R.id.lockMaintenanceComponent, "field 'lockMaintenanceComponent' and method 'openMaintenanceSettings'");
    target.lockMaintenanceComponent = Utils.castView(view, R.id.lockMaintenanceComponent, "field 'lockMaintenanceComponent'", LinearLayout.class);
    lockMaintenanceComponentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openMaintenanceSettings();
      }
    });
    target.lockDetailStatusComponent = Utils.findRequiredViewAsType(source, R.id.lockDetailStatusComponent, "field 'lockDetailStatusComponent'", LinearLayout.class);
    target.lockDetailBatteryComponent = Utils.findRequiredViewAsType(source, R.id.lockDetailBatteryComponent, "field 'lockDetailBatteryComponent'", LinearLayout.class);
    target.lockDetailRoleComponent = Utils.findRequiredViewAsType(source, R.id.lockDetailRoleComponent, "field 'lockDetailRoleComponent'", LinearLayout.class);
    target.lockDetailInvitedByComponent = Utils.findRequiredViewAsType(source, R.id.lockDetailInvitedByComponent, "field 'lockDetailInvitedByComponent'", LinearLayout.class);
    target.lockDetailHeaderSection = Utils.findRequiredViewAsType(source, R.id.lockDetailHeaderSection, "field 'lockDetailHeaderSection'", LinearLayout.class);
    // A tap on the whole address component calls openLockDirections. The text view inside it is
    // bound next with its own listener and its own method.
    view = Utils.findRequiredView(source, R.id.lockDetailAddressComponent, "field 'lockDetailAddressComponent' and method 'openLockDirections'");
    target.lockDetailAddressComponent = Utils.castView(view, R.id.lockDetailAddressComponent, "field 'lockDetailAddressComponent'", LinearLayout.class);
    lockDetailAddressComponentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openLockDirections();
      }
    });
    // The only clickable view bound as a FontTextView rather than a layout. A tap calls
    // openLockAddress, which is a different method from the directions handler on the enclosing
    // component.
    view = Utils.findRequiredView(source, R.id.lockAddressSubTextView, "field 'lockAddressSubTextView' and method 'openLockAddress'");
    target.lockAddressSubTextView = Utils.castView(view, R.id.lockAddressSubTextView, "field 'lockAddressSubTextView'", FontTextView.class);
    lockAddressSubView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openLockAddress();
      }
    });
    target.lockInfoGuestItem = Utils.findRequiredViewAsType(source, R.id.lockInfoGuestItem, "field 'lockInfoGuestItem'", LinearLayout.class);
    // A tap calls openAccessControl. Its bottom border line is bound separately above as a plain
    // View.
    view = Utils.findRequiredView(source, R.id.lockInfoAccessControlSection, "field 'lockInfoAccessControlSection' and method 'openAccessControl'");
    target.lockInfoAccessControlSection = Utils.castView(view, R.id.lockInfoAccessControlSection, "field 'lockInfoAccessControlSection'", LinearLayout.class);
    lockInfoAccessControlSectionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openAccessControl();
      }
    });
    // The resource id is spelled lockInfoperipheralMode with a lowercase p, while the field uses a
    // capital P. Renaming either side requires matching this exact id.
    target.lockInfoPeripheralMode = Utils.findRequiredViewAsType(source, R.id.lockInfoperipheralMode, "field 'lockInfoPeripheralMode'", LinearLayout.class);
    target.lockInfoSettingsSection = Utils.findRequiredViewAsType(source, R.id.lockInfoSettingsSection, "field 'lockInfoSettingsSection'", LinearLayout.class);
    target.lockInfoEnableLockDetail = Utils.findRequiredViewAsType(source, R.id.lockInfoEnableLockDetail, "field 'lockInfoEnableLockDetail'", LinearLayout.class);
    target.lockInfoColor = Utils.findRequiredViewAsType(source, R.id.lockInfoColor, "field 'lockInfoColor'", LinearLayout.class);
    target.lockInfoTockTock = Utils.findRequiredViewAsType(source, R.id.lockInfoTockTock, "field 'lockInfoTockTock'", LinearLayout.class);
    target.lockInfoShakeAndOpen = Utils.findRequiredViewAsType(source, R.id.lockInfoShakeAndOpen, "field 'lockInfoShakeAndOpen'", LinearLayout.class);
    target.lockOwnerInvitesSection = Utils.findRequiredViewAsType(source, R.id.lockOwnerInvitesSection, "field 'lockOwnerInvitesSection'", LinearLayout.class);
    target.ownerInvitesListComponent = Utils.findRequiredViewAsType(source, R.id.ownerInvitesListComponent, "field 'ownerInvitesListComponent'", LinearLayout.class);
    target.ownerGuestsEnableInvitesComponent = Utils.findRequiredViewAsType(source, R.id.ownerGuestsEnableInvitesComponent, "field 'ownerGuestsEnableInvitesComponent'", LinearLayout.class);
    target.ownerGuestsEnableInvitesNotificationsComponent = Utils.findRequiredViewAsType(source, R.id.ownerGuestsEnableInvitesNotificationsComponent, "field 'ownerGuestsEnableInvitesNotificationsComponent'", LinearLayout.class);
    target.lockInfoInvitedBySection = Utils.findRequiredViewAsType(source, R.id.lockInfoInvitedBySection, "field 'lockInfoInvitedBySection'", LinearLayout.class);
    // This line and the next are bound as plain Views with no cast, so their element types in the
    // layout are not checked.
    target.invitedByBottomLine = Utils.findRequiredView(source, R.id.invitedByBottomLine, "field 'invitedByBottomLine'");
    target.invitedByListView = Utils.findRequiredView(source, R.id.invitedByListView, "field 'invitedByListView'");
    target.lockInfoYourPermissionsSection = Utils.findRequiredViewAsType(source, R.id.lockInfoYourPermissionsSection, "field 'lockInfoYourPermissionsSection'", LinearLayout.class);
    target.lockInfoPermissionEnabled = Utils.findRequiredViewAsType(source, R.id.lockInfoPermissionEnabled, "field 'lockInfoPermissionEnabled'", LinearLayout.class);
    target.lockInfoPermissionOnetime = Utils.findRequiredViewAsType(source, R.id.lockInfoPermissionOnetime, "field 'lockInfoPermissionOnetime'", LinearLayout.class);
    target.lockInfoPermissionEntryphone = Utils.findRequiredViewAsType(source, R.id.lockInfoPermissionEntryphone, "field 'lockInfoPermissionEntryphone'", LinearLayout.class);
    target.lockInfoPermissionCalendar = Utils.findRequiredViewAsType(source, R.id.lockInfoPermissionCalendar, "field 'lockInfoPermissionCalendar'", LinearLayout.class);
    target.lockInfoSecurityLevelPermission = Utils.findRequiredViewAsType(source, R.id.lockInfoSecurityLevelPermission, "field 'lockInfoSecurityLevelPermission'", LinearLayout.class);
    target.yourPermissionsBottomLine = Utils.findRequiredView(source, R.id.yourPermissionsBottomLine, "field 'yourPermissionsBottomLine'");
    target.lockInfoPurchaseSection = Utils.findRequiredViewAsType(source, R.id.lockInfoPurchaseSection, "field 'lockInfoPurchaseSection'", LinearLayout.class);
    target.lockInfoPurchaseHeader = Utils.findRequiredViewAsType(source, R.id.lockInfoPurchaseHeader, "field 'lockInfoPurchaseHeader'", LinearLayout.class);
    target.lockInfoOwnerKeysPackStatus = Utils.findRequiredViewAsType(source, R.id.lockInfoOwnerKeysPackStatus, "field 'lockInfoOwnerKeysPackStatus'", LinearLayout.class);
    target.lockInfoOwnerKeyStatus = Utils.findRequiredViewAsType(source, R.id.lockInfoOwnerKeyStatus, "field 'lockInfoOwnerKeyStatus'", LinearLayout.class);
    target.lockInfoGuestPackStatus = Utils.findRequiredViewAsType(source, R.id.lockInfoGuestPackStatus, "field 'lockInfoGuestPackStatus'", LinearLayout.class);
    target.gotoStorePanel = Utils.findRequiredViewAsType(source, R.id.gotoStorePanel, "field 'gotoStorePanel'", LinearLayout.class);
    // A tap calls openSecurityControl.
    view = Utils.findRequiredView(source, R.id.lockSecurityControlComponent, "field 'lockSecurityControlComponent' and method 'openSecurityControl'");
    target.lockSecurityControlComponent = Utils.castView(view, R.id.lockSecurityControlComponent, "field 'lockSecurityControlComponent'", LinearLayout.class);
    lockSecurityControlComponentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openSecurityControl();
      }
    });
    // A tap calls openStore. The gotoStorePanel bound just above is a separate, non-clickable
    // field.
    view = Utils.findRequiredView(source, R.id.lockInfoGuestPackGotoStore, "field 'lockInfoGuestPackGotoStore' and method 'openStore'");
    target.lockInfoGuestPackGotoStore = Utils.castView(view, R.id.lockInfoGuestPackGotoStore, "field 'lockInfoGuestPackGotoStore'", LinearLayout.class);
    lockInfoGuestPackGotoStoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openStore();
      }
    });
    target.lockInfoHandleLock = Utils.findRequiredViewAsType(source, R.id.lockInfoHandleLock, "field 'lockInfoHandleLock'", LinearLayout.class);
    // The field pinSyncSection comes from the lockDetailPinSyncComponent id. A search by field
    // name will not find the layout element.
    target.pinSyncSection = Utils.findRequiredViewAsType(source, R.id.lockDetailPinSyncComponent, "field 'pinSyncSection'", LinearLayout.class);
    target.accessoriesHeaderSection = Utils.findRequiredViewAsType(source, R.id.accessoriesHeaderSection, "field 'accessoriesHeaderSection'", LinearLayout.class);
    target.accessoriesBodySection = Utils.findRequiredViewAsType(source, R.id.accessoriesBodySection, "field 'accessoriesBodySection'", LinearLayout.class);
    target.virtualKeyboardHeaderSection = Utils.findRequiredViewAsType(source, R.id.virtualKeyboardHeaderSection, "field 'virtualKeyboardHeaderSection'", LinearLayout.class);
    target.virtualKeyboardBodySection = Utils.findRequiredViewAsType(source, R.id.virtualKeyboardBodySection, "field 'virtualKeyboardBodySection'", LinearLayout.class);
    target.virtualKeyboardSectionItem = Utils.findRequiredViewAsType(source, R.id.virtualKeyboardSectionItem, "field 'virtualKeyboardSectionItem'", LinearLayout.class);
    // Last lookup. If any earlier lookup threw, the constructor never reaches here, and the
    // fragment is left with only the fields assigned before the failure.
    target.lockListTextView = Utils.findRequiredViewAsType(source, R.id.lockListTextView, "field 'lockListTextView'", FontTextView.class);
  }

  /**
   * Subclasses that override this must call it, as the CallSuper annotation requires. The first
   * call returns normally; a second call on the same instance throws, because target is already
   * null.
   */
  @Override
  @CallSuper
  public void unbind() {
    // Copies the field into a local before clearing it. The remaining steps can then still reach
    // the fragment while this.target already reads null.
    LockDetailFragment target = this.target;
    // Guards against a repeated unbind. Clearing the field on the next line means any later call
    // stops here before touching views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fragment fields are nulled, so the binder no longer holds the fragment
    // even if a later step throws.
    this.target = null;

    // From here every bound fragment field is set to null, releasing the old view hierarchy.
    // Fragment code that reads these fields after unbind gets null, so it must not run between
    // unbind and a new binding.
    target.mainLayout = null;
    target.editTextView = null;
    target.accessoriesSection = null;
    target.virtualKeyboardSection = null;
    target.lockInfoAutoOpen = null;
    target.peripheralModeDoorImageView = null;
    target.peripheralModeGateImageView = null;
    target.peripheralModeOverheadDoorImageView = null;
    target.lockInfoGuestSection = null;
    target.lockInfoGuestBottomLine = null;
    target.lockInfoAccessControlBottomBorderLineView = null;
    target.installerSettingsSection = null;
    target.entrSettingsSection = null;
    target.lockInfoHandleUnlock = null;
    target.lockInfoBuzzer = null;
    target.lockInfoLed = null;
    target.peripheralModeDescription = null;
    target.peripheralModeDoor = null;
    target.peripheralModeGate = null;
    target.keypadPermissionSettings = null;
    target.peripheralModeOverheadDoor = null;
    target.scrollView = null;
    target.lockHeaderInfoLocation = null;
    target.lockHeaderImageView = null;
    target.lockHeaderNameEditText = null;
    target.lockHeaderDescriptionEditText = null;
    target.lockInfoDetailSection = null;
    target.lockDetailBtcodeComponent = null;
    target.lockDetailLockSettingsComponent = null;
    target.lockMaintenanceComponent = null;
    target.lockDetailStatusComponent = null;
    target.lockDetailBatteryComponent = null;
    target.lockDetailRoleComponent = null;
    target.lockDetailInvitedByComponent = null;
    target.lockDetailHeaderSection = null;
    target.lockDetailAddressComponent = null;
    target.lockAddressSubTextView = null;
    target.lockInfoGuestItem = null;
    target.lockInfoAccessControlSection = null;
    target.lockInfoPeripheralMode = null;
    target.lockInfoSettingsSection = null;
    target.lockInfoEnableLockDetail = null;
    target.lockInfoColor = null;
    target.lockInfoTockTock = null;
    target.lockInfoShakeAndOpen = null;
    target.lockOwnerInvitesSection = null;
    target.ownerInvitesListComponent = null;
    target.ownerGuestsEnableInvitesComponent = null;
    target.ownerGuestsEnableInvitesNotificationsComponent = null;
    target.lockInfoInvitedBySection = null;
    target.invitedByBottomLine = null;
    target.invitedByListView = null;
    target.lockInfoYourPermissionsSection = null;
    target.lockInfoPermissionEnabled = null;
    target.lockInfoPermissionOnetime = null;
    target.lockInfoPermissionEntryphone = null;
    target.lockInfoPermissionCalendar = null;
    target.lockInfoSecurityLevelPermission = null;
    target.yourPermissionsBottomLine = null;
    target.lockInfoPurchaseSection = null;
    target.lockInfoPurchaseHeader = null;
    target.lockInfoOwnerKeysPackStatus = null;
    target.lockInfoOwnerKeyStatus = null;
    target.lockInfoGuestPackStatus = null;
    target.gotoStorePanel = null;
    target.lockSecurityControlComponent = null;
    target.lockInfoGuestPackGotoStore = null;
    target.lockInfoHandleLock = null;
    target.pinSyncSection = null;
    target.accessoriesHeaderSection = null;
    target.accessoriesBodySection = null;
    target.virtualKeyboardHeaderSection = null;
    target.virtualKeyboardBodySection = null;
    target.virtualKeyboardSectionItem = null;
    target.lockListTextView = null;

    // Listeners are removed through the saved raw views because the fragment fields were nulled
    // above. Removing them also drops the anonymous listener objects, which keep the fragment
    // reachable through the captured constructor parameter.
    lockInfoGuestSectionView.setOnClickListener(null);
    lockInfoGuestSectionView = null;
    entrSettingsSectionView.setOnClickListener(null);
    entrSettingsSectionView = null;
    lockDetailBtcodeComponentView.setOnClickListener(null);
    lockDetailBtcodeComponentView = null;
    lockDetailLockSettingsComponentView.setOnClickListener(null);
    lockDetailLockSettingsComponentView = null;
    lockMaintenanceComponentView.setOnClickListener(null);
    lockMaintenanceComponentView = null;
    lockDetailAddressComponentView.setOnClickListener(null);
    lockDetailAddressComponentView = null;
    // Clears the listener of the view bound as lockAddressSubTextView; see the field comment for
    // the name mismatch.
    lockAddressSubView.setOnClickListener(null);
    lockAddressSubView = null;
    lockInfoAccessControlSectionView.setOnClickListener(null);
    lockInfoAccessControlSectionView = null;
    lockSecurityControlComponentView.setOnClickListener(null);
    lockSecurityControlComponentView = null;
    // Last listener removal. After this the binder holds no views and no fragment, and this
    // instance can do nothing but throw on a further unbind.
    lockInfoGuestPackGotoStoreView.setOnClickListener(null);
    lockInfoGuestPackGotoStoreView = null;
  }
}
