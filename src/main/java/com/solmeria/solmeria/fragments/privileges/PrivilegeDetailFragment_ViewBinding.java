/*
 * Binds the views of a PrivilegeDetailFragment layout to the fragment's fields, wires the confirm
 * button, and clears it all again in unbind. The constructor looks up each id under source and
 * fails when a required view is missing or, for typed lookups, of the wrong type. The confirm
 * button's clicks go through a debouncing listener to confirmButtonAction. unbind works once per
 * binding: it nulls every field, removes the click listener and throws if called again.
 */
package com.solmeria.solmeria.fragments.privileges;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;

public class PrivilegeDetailFragment_ViewBinding implements Unbinder {
  /**
   * Kept so unbind can clear the same fragment; null marks a binding that was already released.
   */
  private PrivilegeDetailFragment target;

  /**
   * Held separately because unbind nulls target.confirmBtn but still needs the view to remove its
   * click listener.
   */
  private View confirmButtonView;

  /**
   * Must run on the main thread, with source being the root of the fragment's inflated layout.
   */
  @UiThread
  public PrivilegeDetailFragment_ViewBinding(final PrivilegeDetailFragment target, View source) {
    this.target = target;

    View view;
    // The description string names the field, so a missing view reports which field could not be
    // bound.
    target.userAppSectionHeader = Utils.findRequiredViewAsType(source, R.id.userAppSectionHeader, "field 'userAppSectionHeader'", LinearLayout.class);
    target.userSettingEnableUser = Utils.findRequiredViewAsType(source, R.id.userSettingEnableUser, "field 'userSettingEnableUser'", LinearLayout.class);
    target.userPermissionSettings = Utils.findRequiredViewAsType(source, R.id.userPermissionSettings, "field 'userPermissionSettings'", LinearLayout.class);
    target.userSettingsSectionHeader = Utils.findRequiredViewAsType(source, R.id.userSettingsSectionHeader, "field 'userSettingsSectionHeader'", LinearLayout.class);
    target.enableAppSetting = Utils.findRequiredViewAsType(source, R.id.enableAppSetting, "field 'enableAppSetting'", LinearLayout.class);
    target.appSettings = Utils.findRequiredViewAsType(source, R.id.appSettings, "field 'appSettings'", LinearLayout.class);
    // Bound as a plain View with no type check, unlike the typed lookups around it.
    target.keyboardPermissionSettingsHeader = Utils.findRequiredView(source, R.id.keyboardPermissionSettingsHeader, "field 'keyboardPermissionSettingsHeader'");
    target.keyboardPermissionSettings = Utils.findRequiredView(source, R.id.keyboardPermissionSettings, "field 'keyboardPermissionSettings'");
    target.userPermissionDetail3 = Utils.findRequiredViewAsType(source, R.id.userPermissionDetail3, "field 'userPermissionDetail3'", LinearLayout.class);
    target.userPermissionDetail2 = Utils.findRequiredViewAsType(source, R.id.userPermissionDetail2, "field 'userPermissionDetail2'", LinearLayout.class);
    // Field names don't always match ids, for example mainLayout comes from userPermissionsLayout
    // and scrollView from userPermissionScroll, so renaming either side means changing this
    // mapping.
    target.mainLayout = Utils.findRequiredViewAsType(source, R.id.userPermissionsLayout, "field 'mainLayout'", RelativeLayout.class);
    target.userPermissionHeader = Utils.findRequiredViewAsType(source, R.id.userPermissionHeader, "field 'userPermissionHeader'", LinearLayout.class);
    target.userPermissionDetails = Utils.findRequiredViewAsType(source, R.id.userPermissionDetails, "field 'userPermissionDetails'", LinearLayout.class);
    // One lookup serves both the field and the click handler, and the message names both so a
    // missing id reports each use.
    view = Utils.findRequiredView(source, R.id.confirmButton, "field 'confirmBtn' and method 'confirmButtonAction'");
    // Checks that the view found is a FontButton before storing it.
    target.confirmBtn = Utils.castView(view, R.id.confirmButton, "field 'confirmBtn'", FontButton.class);
    confirmButtonView = view;
    // The debouncing listener drops clicks that arrive before it re-enables itself on the main
    // thread, so a quick double tap runs confirmButtonAction once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmButtonAction();
      }
    });
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.userPermissionScroll, "field 'scrollView'", ScrollView.class);
    target.instantKeySectionHeader = Utils.findRequiredViewAsType(source, R.id.instantKeySectionHeader, "field 'instantKeySectionHeader'", LinearLayout.class);
    target.purchaseTypeSectionHeader = Utils.findRequiredViewAsType(source, R.id.purchaseTypeSectionHeader, "field 'purchaseTypeSectionHeader'", LinearLayout.class);
    target.purchaseTypeSettings = Utils.findRequiredViewAsType(source, R.id.purchaseTypeSettings, "field 'purchaseTypeSettings'", LinearLayout.class);
    target.purchaseRemainingKeys = Utils.findRequiredViewAsType(source, R.id.purchaseRemainingKeys, "field 'purchaseRemainingKeys'", LinearLayout.class);
    target.instantKeySetting = Utils.findRequiredViewAsType(source, R.id.instantKeySetting, "field 'instantKeySetting'", LinearLayout.class);
    target.securityLevelLayout = Utils.findRequiredView(source, R.id.securityLevelSetting, "field 'securityLevelLayout'");
    target.settingsBottomLine = Utils.findRequiredView(source, R.id.userPermissionsSettingsBottomLine, "field 'settingsBottomLine'");
    target.badgePermissionSettingsHeader = Utils.findRequiredView(source, R.id.badgePermissionSettingsHeader, "field 'badgePermissionSettingsHeader'");
    target.badgeSerialCodeTextView = Utils.findRequiredViewAsType(source, R.id.badgeSerialCodeTextView, "field 'badgeSerialCodeTextView'", FontTextView.class);
    target.badgeSettingLayout = Utils.findRequiredView(source, R.id.badgePermissionSettings, "field 'badgeSettingLayout'");
    target.invitedSummaryLayout = Utils.findRequiredViewAsType(source, R.id.userPermissionInvitedSummary, "field 'invitedSummaryLayout'", LinearLayout.class);
    target.invitedSummaryBottomLine = Utils.findRequiredView(source, R.id.invitedSummaryBottomLine, "field 'invitedSummaryBottomLine'");
    target.inviteLayout = Utils.findRequiredViewAsType(source, R.id.userPermissionInvite, "field 'inviteLayout'", LinearLayout.class);
    target.inviteWithBottomLine = Utils.findRequiredView(source, R.id.inviteWithBottomLine, "field 'inviteWithBottomLine'");
    target.inviteWithSection = Utils.findRequiredViewAsType(source, R.id.inviteWithSection, "field 'inviteWithSection'", LinearLayout.class);
    target.inviteSetting1 = Utils.findRequiredViewAsType(source, R.id.inviteSetting1, "field 'inviteSetting1'", LinearLayout.class);
    target.inviteSetting2 = Utils.findRequiredViewAsType(source, R.id.inviteSetting2, "field 'inviteSetting2'", LinearLayout.class);
    target.mailLanguageHeader = Utils.findRequiredViewAsType(source, R.id.mailLanguageHeader, "field 'mailLanguageHeader'", LinearLayout.class);
    // These two use the same ids as the rows in LanguageDialogFragment's list; here they resolve
    // to the first match under this fragment's source view.
    target.selectedLanguageRelativeLayout = Utils.findRequiredViewAsType(source, R.id.mailLanguageRelativeLayout, "field 'selectedLanguageRelativeLayout'", RelativeLayout.class);
    target.languageNameTextView = Utils.findRequiredViewAsType(source, R.id.invitationLanguageText, "field 'languageNameTextView'", FontTextView.class);
    target.inviteLanguageSection = Utils.findRequiredViewAsType(source, R.id.inviteLanguageSection, "field 'inviteLanguageSection'", LinearLayout.class);
    // Every field in this constructor has a matching null assignment in unbind, so adding a
    // binding here needs a matching line there.
    target.userSettingCalendar = Utils.findRequiredViewAsType(source, R.id.userSettingCalendar, "field 'userSettingCalendar'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PrivilegeDetailFragment target = this.target;
    // A second unbind call fails loudly instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so the binding counts as released even if a later step
    // throws.
    this.target = null;

    // Drops every reference the fragment holds to the bound views, so none remain after its view
    // is torn down.
    target.userAppSectionHeader = null;
    target.userSettingEnableUser = null;
    target.userPermissionSettings = null;
    target.userSettingsSectionHeader = null;
    target.enableAppSetting = null;
    target.appSettings = null;
    target.keyboardPermissionSettingsHeader = null;
    target.keyboardPermissionSettings = null;
    target.userPermissionDetail3 = null;
    target.userPermissionDetail2 = null;
    target.mainLayout = null;
    target.userPermissionHeader = null;
    target.userPermissionDetails = null;
    target.confirmBtn = null;
    target.scrollView = null;
    target.instantKeySectionHeader = null;
    target.purchaseTypeSectionHeader = null;
    target.purchaseTypeSettings = null;
    target.purchaseRemainingKeys = null;
    target.instantKeySetting = null;
    target.securityLevelLayout = null;
    target.settingsBottomLine = null;
    target.badgePermissionSettingsHeader = null;
    target.badgeSerialCodeTextView = null;
    target.badgeSettingLayout = null;
    target.invitedSummaryLayout = null;
    target.invitedSummaryBottomLine = null;
    target.inviteLayout = null;
    target.inviteWithBottomLine = null;
    target.inviteWithSection = null;
    target.inviteSetting1 = null;
    target.inviteSetting2 = null;
    target.mailLanguageHeader = null;
    target.selectedLanguageRelativeLayout = null;
    target.languageNameTextView = null;
    target.inviteLanguageSection = null;
    target.userSettingCalendar = null;

    // Detaching the listener stops the button from calling confirmButtonAction on a fragment whose
    // bindings are gone.
    confirmButtonView.setOnClickListener(null);
    confirmButtonView = null;
  }
}
