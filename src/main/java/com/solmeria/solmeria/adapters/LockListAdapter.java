/*
 * Builds the rows of a pinned-section, swipeable lock list from a list of LockListItem objects:
 * section headers, peripheral groups and single peripherals. getView reuses or inflates a layout
 * for the item's kind and keeps the looked-up child views in a holder stored as the view's tag. It
 * then hands group rows to bindPeripheralGroup, and peripheral rows to showGroupTags,
 * bindPeripheral and updateLockState. updateLockState combines settings, Bluetooth proximity and
 * permissions to choose one of four lock looks, and records in buttonsCount how many swipe buttons
 * the row exposes. The swipe buttons open group detail, delete a group on the server, open an
 * options panel, identify a lock or run the lock action, and each then closes the list's opened
 * swipe items.
 */
package com.solmeria.solmeria.adapters;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.solmeria.entrematic.utils.EntrematicUtils;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.utils.BtcodeUtils;
import com.solmeria.passepartout.utils.NotificationUtility;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.OverPanelActivity;
import com.solmeria.solmeria.adapters.models.LockListItem;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.fragments.LockDirectionsFragment;
import com.solmeria.solmeria.fragments.LockListFragment;
import com.solmeria.solmeria.fragments.lockgroups.LockGroupDetailFragment;
import com.solmeria.solmeria.fragments.lockgroups.LockGroupsFragment;
import com.solmeria.solmeria.managers.PermissionsManager;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PeripheralUIMapper;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.solmeria.view.PinnedSectionListView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * As a PinnedSectionListAdapter it reports which view types stay pinned at the top while
 * scrolling; only section headers, view type 0, are pinned.
 */
public class LockListAdapter extends BaseLockListAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    
    private static final String TAG = "LockListAdapter";
    /**
     * The constructor stores the caller's list itself rather than a copy, so changes made through
     * either reference show up in the adapter.
     */
    private ArrayList<LockListItem> items;
    public SCKApplicationController applicationController = SCKApplicationController.getInstance();
    /**
     * Number of visible swipe buttons per list position, keyed by position. A modifiable group or
     * an active lock gets 2, a group that cannot be modified gets 0, and every other lock state
     * gets 1. An entry is overwritten each time its row is bound.
     */
    public SparseIntArray buttonsCount = new SparseIntArray();
    /**
     * Owning fragment, used to reload the list after a group is deleted and to push the directions
     * screen.
     */
    private LockListFragment fragment;
    /**
     * Supplies each peripheral's permission data and decides whether a lock should look disabled;
     * updateLockState uses both.
     */
    private PermissionsManager permissionsManager = new PermissionsManager();
    
    /**
     * The activity is stored in the field inherited from the base adapter, and every resource
     * lookup, inflater and dialog in this class goes through it.
     */
    public LockListAdapter(final LockListFragment theFragment, final MainActivity theActivity, final ArrayList<LockListItem> theItems) {
        
        super();
        this.activity = theActivity;
        this.items = theItems;
        this.fragment = theFragment;
    }
    
    /**
     * Fills the text and color parts of a peripheral row: name, address or install date,
     * description and color strip. The lock image and buttons are left to updateLockState.
     */
    private void bindPeripheral(final int thePosition, final Peripheral thePeripheral, final LockListItemViewHolder theHolder) {
        
        String peripheralName = "";
        String aBtcode = thePeripheral.getBtcode();
        
        // An empty name is replaced by "<type> <btcode>", with the type falling back to "Solmeria". A
        // 12-character btcode is shortened with toHalfBtcode, and any other btcode longer than 8
        // characters keeps only its first 8. For example, a 10-character btcode shows its first 8.
        // getBtcode() must not return null here, because length() is called on it.
        if (TextUtils.isEmpty(thePeripheral.name)) {
            
            String peripheralType = thePeripheral.peripheral_type != null ? thePeripheral.peripheral_type.name : "Solmeria";
            
            if (aBtcode.length() == 12) {
                
                aBtcode = BtcodeUtils.toHalfBtcode(aBtcode);
            } else if (aBtcode.length() > 8) {
                
                aBtcode = aBtcode.substring(0, 8);
            }
            
            peripheralName = String.format(Locale.getDefault(), "%s %s", peripheralType, aBtcode);
        } else {
            
            peripheralName = thePeripheral.name;
        }
        
        theHolder.lockText.setText(peripheralName);
        
        // With no address, the text falls back to the insert time of the installer privilege,
        // formatted with the default locale's date-time format. If there is neither an address nor
        // such a date, the text stays empty.
        String peripheralAddress = "";
        
        if (TextUtils.isEmpty(thePeripheral.address)) {
            
            final Privilege aPrivilege = thePeripheral.getPrivilegeForGroupTag(GroupTags.Installer.getValue());
            
            if (aPrivilege != null) {
                
                final Long aDate = aPrivilege.insert_time;
                
                if (aDate != null) {
                    
                    // The trailing space is part of the text, so a row that shows a date never has
                    // an empty address and keeps its location icon.
                    peripheralAddress = DateFormat.getDateTimeInstance().format(SCKDateUtils.getDate(aDate)) + " ";
                }
            }
        } else {
            
            peripheralAddress = CommonUtilities.getInlineAddress(thePeripheral.address);
        }
        
        // The location icon follows the final text, not the address field, so an install date
        // alone still shows it.
        if (TextUtils.isEmpty(peripheralAddress)) {
            
            theHolder.locationImageView.setVisibility(View.GONE);
        } else {
            
            theHolder.locationImageView.setVisibility(View.VISIBLE);
        }
        
        theHolder.addressText.setText(peripheralAddress);
        
        if (TextUtils.isEmpty(thePeripheral.desc)) {
            
            theHolder.lockDescription.setVisibility(View.GONE);
        } else {
            
            theHolder.lockDescription.setVisibility(View.VISIBLE);
            theHolder.lockDescription.setText(thePeripheral.desc);
        }
        
        // The color strip needs a version code. For the version code tested here, a non-null
        // color_tag is mapped through EntrematicUtils. Otherwise an empty tag hides the strip and
        // any other tag goes through Peripheral.getColorCode and Color.parseColor, which throws if
        // the code is not a color string it accepts. INVISIBLE keeps the strip's space, so names
        // stay aligned.
        if (thePeripheral.peripheral_version != null && thePeripheral.peripheral_version.code != null) {
            
            if (thePeripheral.color_tag != null && "entrematic".equals(thePeripheral.peripheral_version.code)) {
                
                theHolder.lockColorView.setVisibility(View.VISIBLE);
                theHolder.lockColorView.setBackgroundColor(EntrematicUtils.getColorForTag(thePeripheral.color_tag));
            } else {
                
                if (TextUtils.isEmpty(thePeripheral.color_tag)) {
                    
                    theHolder.lockColorView.setVisibility(View.INVISIBLE);
                } else {
                    
                    theHolder.lockColorView.setVisibility(View.VISIBLE);
                    theHolder.lockColorView.setBackgroundColor(Color.parseColor(Peripheral.getColorCode(thePeripheral.color_tag)));
                }
            }
        } else {
            
            theHolder.lockColorView.setVisibility(View.INVISIBLE);
        }
        
        // Peripheral rows hide the arrow and group rows show it. Both are set on every bind
        // because a recycled view may come from the other kind of row.
        theHolder.rightArrowImageView.setVisibility(View.GONE);
        theHolder.dividerView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Fills a group row with its name, a guest-count subtitle, a violet group icon and, when the
     * group can be modified, two swipe buttons.
     */
    private void bindPeripheralGroup(final int thePosition, final PeripheralGroup thePeripheralGroup, final LockListItemViewHolder theHolder, final View theView, final ViewGroup theParent) {
        
        theHolder.lockText.setText(thePeripheralGroup.getName());
        String theSubLabel = "";
        int buttonCounter = 0;
        final String guest = activity.getString(R.string.guest);
        final String guests = activity.getString(R.string.guests);
        final int numSentPrivileges = thePeripheralGroup.getSentPrivileges().size();
        // The subtitle is built from the number of sent privileges. For 0 it is the invite text,
        // for 1 it is "1 " plus the singular guest string, and for 3 it is "3 " plus the plural
        // guests string.
        if (numSentPrivileges == 0) {
            
            // Lower-casing first and then capitalizing leaves only the first letter upper case, so
            // a text such as "INVITE FIRST GUEST" becomes "Invite first guest".
            theSubLabel = StringUtils.capitalize(activity.getString(R.string.invite_first_guest).toLowerCase());
        } else {
            
            theSubLabel = (1 == numSentPrivileges) ? guest : guests;
            theSubLabel = String.format(Locale.getDefault(), "%d %s", numSentPrivileges, theSubLabel);
        }
        
        theHolder.rightArrowImageView.setVisibility(View.VISIBLE);
        theHolder.dividerView.setVisibility(View.VISIBLE);
        
        theHolder.lockDescription.setText(theSubLabel);
        
        // mutate gives this row its own drawable state, so the violet filter does not change other
        // drawables loaded from the same resource.
        theHolder.drawable = ContextCompat.getDrawable(activity, R.drawable.lock_groups).mutate();
        theHolder.drawable.setColorFilter(ContextCompat.getColor(activity, R.color.violet), PorterDuff.Mode.SRC_ATOP);
        theHolder.lockImageView.setImageDrawable(theHolder.drawable);
        
        // A modifiable group uses the more button as Delete and the open button as Modify, which
        // makes two buttons. Otherwise both are hidden and the count stays 0.
        if (thePeripheralGroup.canModify()) {
            
            buttonCounter = 2;
            theHolder.moreButton.setText(activity.getString(R.string.delete));
            theHolder.moreButton.setVisibility(View.VISIBLE);
            theHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(final View theV) {
                    
                    // The confirmation dialog is asynchronous, so the swipe closes at once,
                    // whatever the user then answers.
                    confirmDeleteGroup(thePeripheralGroup);
                    ((SwipeListView) theParent).closeOpenedItems();
                }
            });
            
            theHolder.openButton.setText(activity.getString(R.string.modify));
            theHolder.openButton.setVisibility(View.VISIBLE);
            // Navigation runs on ACTION_DOWN, when the button is pressed, not when it is released.
            // Both DOWN and UP are consumed, and any other action returns false and is left to
            // other handlers.
            theHolder.openButton.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(final View theV, final MotionEvent theEvent) {
                    
                    switch (theEvent.getAction()) {
                        
                        case MotionEvent.ACTION_DOWN:
                            
                            openGroupDetail(thePeripheralGroup);
                            ((SwipeListView) theParent).closeOpenedItems();
                            
                            return true;
                            
                        case MotionEvent.ACTION_UP:
                            
                            return true;
                    }
                    
                    return false;
                }
            });
        } else {
            
            theHolder.moreButton.setVisibility(View.GONE);
            theHolder.openButton.setVisibility(View.GONE);
        }
        
        // Stored for the row's position so the swipe behavior can look up how many buttons this
        // group row shows.
        buttonsCount.put(thePosition, buttonCounter);
    }
    
    /**
     * Every item row passes through here before binding because holders are reused. It hides all
     * four tag slots and restores violet text and violet borders, so a recycled row keeps neither
     * old tags nor the gray guest style.
     */
    private void resetLockGroupViews(final LockListItemViewHolder theHolder) {
        
        theHolder.lockGroup1Layout.setVisibility(View.GONE);
        theHolder.lockGroup2Layout.setVisibility(View.GONE);
        theHolder.lockGroup3Layout.setVisibility(View.GONE);
        theHolder.lockGroup4Layout.setVisibility(View.GONE);
        theHolder.lockGroup1Text.setTextColor(activity.getResources().getColor(R.color.violet));
        theHolder.lockGroup2Text.setTextColor(activity.getResources().getColor(R.color.violet));
        theHolder.lockGroup3Text.setTextColor(activity.getResources().getColor(R.color.violet));
        theHolder.lockGroup4Text.setTextColor(activity.getResources().getColor(R.color.violet));
        theHolder.lockGroup1Background.setBackground(ContextCompat.getDrawable(activity, R.drawable.button_circle_border_violet));
        theHolder.lockGroup2Background.setBackground(ContextCompat.getDrawable(activity, R.drawable.button_circle_border_violet));
        theHolder.lockGroup3Background.setBackground(ContextCompat.getDrawable(activity, R.drawable.button_circle_border_violet));
        theHolder.lockGroup4Background.setBackground(ContextCompat.getDrawable(activity, R.drawable.button_circle_border_violet));
    }
    
    /**
     * Looks up only the two views that updateLockState and the show methods draw into, for the
     * throwaway holder built in updateProximityForViewAtPosition.
     */
    private void findSwipeViews(final LockListItemViewHolder theHolder, final View theView) {
        
        theHolder.lockImageView = (ImageView) theView.findViewById(R.id.lockImageView);
        theHolder.openButton = (FontButton) theView.findViewById(R.id.openButton);
    }
    
    /**
     * Tags fill slots 1 to 4 in the fixed order owner, administrator, installer, guest, and only
     * the guest tag is grayed. For example, an admin who is also a guest gets slot 1
     * "administrator" in violet and slot 2 "guest" in gray. There are four checks, so tagCount never
     * exceeds 4 and never exceeds the list size.
     */
    private void showGroupTags(final LockListItemViewHolder theHolder, final Peripheral thePeripheral) {
        
        int tagCount = 0;
        final List<String> tagNames = new ArrayList<>();
        
        if (thePeripheral.isPrivilegeOwner()) {
            
            tagNames.add(activity.getResources().getString(R.string.tag_owner));
            tagCount++;
        }
        
        if (thePeripheral.isPrivilegeAdmin()) {
            
            tagNames.add(activity.getResources().getString(R.string.tag_administrator));
            tagCount++;
        }
        
        if (thePeripheral.isPrivilegeInstaller()) {
            
            tagNames.add(activity.getResources().getString(R.string.tag_installer));
            tagCount++;
        }
        
        if (thePeripheral.isPrivilegeGuest()) {
            
            tagNames.add(activity.getResources().getString(R.string.tag_guest));
            tagCount++;
        }
        
        // Index j selects slot j+1. A slot turns gray when its text equals the guest string, so
        // with owner and guest set, slot 1 stays violet and slot 2 turns gray.
        for (int j = 0; j < tagCount; j++) {
            
            switch (j) {
                
                case 0:
                    theHolder.lockGroup1Layout.setVisibility(View.VISIBLE);
                    theHolder.lockGroup1Text.setText(tagNames.get(j));
                    if (tagNames.get(j).equals(activity.getString(R.string.tag_guest))) {
                        
                        styleGroupTagInactive(theHolder.lockGroup1Text, theHolder.lockGroup1Background);
                    }
                    break;
                    
                case 1:
                    theHolder.lockGroup2Layout.setVisibility(View.VISIBLE);
                    theHolder.lockGroup2Text.setText(tagNames.get(j));
                    if (tagNames.get(j).equals(activity.getString(R.string.tag_guest))) {
                        
                        styleGroupTagInactive(theHolder.lockGroup2Text, theHolder.lockGroup2Background);
                    }
                    break;
                    
                case 2:
                    theHolder.lockGroup3Layout.setVisibility(View.VISIBLE);
                    theHolder.lockGroup3Text.setText(tagNames.get(j));
                    if (tagNames.get(j).equals(activity.getString(R.string.tag_guest))) {
                        
                        styleGroupTagInactive(theHolder.lockGroup3Text, theHolder.lockGroup3Background);
                    }
                    break;
                    
                case 3:
                    theHolder.lockGroup4Layout.setVisibility(View.VISIBLE);
                    theHolder.lockGroup4Text.setText(tagNames.get(j));
                    if (tagNames.get(j).equals(activity.getString(R.string.tag_guest))) {
                        
                        styleGroupTagInactive(theHolder.lockGroup4Text, theHolder.lockGroup4Background);
                    }
                    break;
            }
        }
    }
    
    /**
     * Sends an identify command through the Bluetooth central manager. A null peripheral is
     * logged, and a btcode the manager cannot find or restore does nothing.
     */
    private void identifyPeripheral(final Peripheral thePeripheral) {
        
        if (thePeripheral == null) {
            
            LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: peripheral");
            return;
        }
        
        // The lookup uses the btcode of the peripheral passed in, which in updateLockState's
        // listener is the facade's copy.
        final PPLDiscoveredPeripheral aPeripheral = PPLCentralManager.getInstanceForApplication(activity).getOrRestorePeripheralWithBtcode(thePeripheral.btcode);
        if (aPeripheral != null) {
            
            aPeripheral.sendIdentify();
        }
    }
    
    /**
     * Starts OverPanelActivity with Delete and Edit titles, in that order, plus a cancel title and
     * the lock's btcode. The result goes to the activity under the LockMore request code, not to
     * this adapter.
     */
    private void openItemOverPanel(final Peripheral thePeripheral, final SwipeListView theParent) {
        
        Intent aIntent = new Intent(activity, OverPanelActivity.class);
        
        String[] aButtonTitles = new String[]{activity.getString(R.string.op_delete_lock), activity.getString(R.string.op_edit_lock)};
        
        aIntent.putExtra("buttonTitles", aButtonTitles);
        aIntent.putExtra("cancelTitle", activity.getString(R.string.cancel));
        aIntent.putExtra("EXTRA_BTCODE", thePeripheral.btcode);
        activity.startActivityForResult(aIntent, RequestCode.LockMore.ordinal());
        // The swipe closes as soon as the panel is launched, so the row is closed when the user
        // returns.
        theParent.closeOpenedItems();
    }
    
    /**
     * Must run before any show method that uses holder.drawable or holder.colorRes. It creates a
     * fresh mutated lock drawable, so the color filter applied later tints only this row. colorRes
     * is a color resource id used both as the tint and as the open button's background.
     */
    private void setLockDrawable(@NonNull final Peripheral thePeripheral, @NonNull final LockListItemViewHolder theHolder) {
        
        theHolder.drawable = ContextCompat.getDrawable(activity, R.drawable.lock_violet_big).mutate();
        theHolder.colorRes = PeripheralUIMapper.getMainColor(thePeripheral);
    }
    
    /**
     * Asks for a yes or no answer and does nothing on no. On yes it shows a progress dialog and
     * asks the server to delete the group by id. The reply arrives through requestCallback, which
     * forwards it to handleDeleteResponse.
     */
    private void confirmDeleteGroup(@NonNull final PeripheralGroup thePeripheralGroup) {
        
        final String aMessage = String.format(activity.getString(R.string.alert_delete_lock_question), thePeripheralGroup.getName());
        AlertUtils.sendYesNoAlert(activity.getString(R.string.alert_delete_keyring_title), aMessage, activity, new AlertUtils.OnYesClickListener() {
            
            @Override
            public void onClick(final boolean theYes) {
                
                if (theYes) {
                    
                    final ProgressDialog dialog = CustomProgressDialog.init(LockListAdapter.this.activity, LockListAdapter.this.activity
                                             .getString(R.string.dialog_updating_message));
                    dialog.show();
                    
                    // The delete call takes the group id as a string, so the numeric id is
                    // converted here.
                    final String aPeripheralGroupId = String.valueOf(thePeripheralGroup.id);
                    PeripheralGroup.deletePeripheralGroupCallback(aPeripheralGroupId, new ResponseCallback() {
                        
                        // Not an override: requestCallback is its only caller. The dialog is
                        // dismissed first, so it closes on both success and failure.
                        public void handleDeleteResponse(final boolean theSuccess, final PeripheralGroup theResponseGroup) {
                            
                            AlertUtils.dismissDialog(dialog);
                            
                            if (theSuccess) {
                                
                                // The group leaves the facade cache before the success alert
                                // appears, so the cache no longer holds it when the alert's button
                                // runs the reload.
                                SCKFacade.getInstance().removePeripheralGroupFromCache(thePeripheralGroup);
                                
                                AlertUtils.sendAlert(activity.getString(R.string.alert_delete_keyring_title), String
                                                         .format(LockListAdapter.this.activity
                                                                     .getString(R.string.delete_lock_group_success_message), thePeripheralGroup.name),
                                                        activity,
                                                        new View.OnClickListener() {
                                                            
                                                            @Override
                                                            public void onClick(final View theV) {
                                                                
                                                                // The groups screen's static callback may be null
                                                                // when no groups screen has registered one, so it is
                                                                // checked before use. The list itself is reloaded
                                                                // either way.
                                                                if (LockGroupsFragment.onLockGroupUpdatedCallback != null) {
                                                                    
                                                                    LockGroupsFragment.onLockGroupUpdatedCallback.callback();
                                                                }
                                                                
                                                                LockListAdapter.this.fragment.reloadData();
                                                            }
                                                        });
                                
                            } else {
                                
                                // On failure the server's response object and the group name go to
                                // a server-response alert, and the cache and list stay unchanged.
                                AlertUtils.sendServerResponseAlert(theResponseGroup, thePeripheralGroup.name, LockListAdapter.this.activity);
                            }
                        }
                        
                        @Override
                        public void requestCallback(final boolean theSuccess, final Object theResponse) {
                            
                            // The response must be a PeripheralGroup or null, because the cast
                            // throws for any other type.
                            handleDeleteResponse(theSuccess, (PeripheralGroup) theResponse);
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Grays a tag's text and swaps in a gray circle border. resetLockGroupViews undoes this on the
     * next bind.
     */
    private void styleGroupTagInactive(final FontTextView theText, final View theBackground) {
        
        theText.setTextColor(activity.getResources().getColor(R.color.medium_gray));
        theBackground.setBackground(ContextCompat.getDrawable(activity, R.drawable.button_circle_border_gray));
    }
    
    /**
     * Chooses the lock image look, the open button's visibility and the button count for a
     * peripheral row, then attaches the image's click action. A null peripheral is logged and
     * leaves the row untouched.
     */
    private void updateLockState(final int position, final Peripheral thePeripheral, final LockListItemViewHolder theHolder) {
        
        if (thePeripheral == null) {
            
            LogHelperApp.e(TAG, "lock is NULL");
            return;
        }
        
        final String aBTcode = thePeripheral.btcode;
        // The proximity setting decides whether being out of Bluetooth range can block the active
        // look.
        final boolean useProximity = SettingsUtilities.getInstance().getAppSettings().isUseProximity();
        Peripheral aPeripheral = thePeripheral;
        
        if (!TextUtils.isEmpty(aBTcode)) {
            
            // With a btcode, the facade's copy of the peripheral replaces the one passed in, so
            // the state reflects the cached data. If the facade has no such peripheral, a
            // notification is sent and the row is bound from the peripheral passed in.
            aPeripheral = SCKFacade.getInstance().getPeripheralWithBtcode(aBTcode);
            if (aPeripheral == null) {
                
                NotificationUtility.sendNotification(activity, "Peripheral is NULL, cannot get data from facade", "Lock Adapter", getClass(),
                                        false, false, true, true);
                aPeripheral = thePeripheral;
            }
        }
        
        boolean isInRange;
        
        try {
            
            // isInRange is true when a BT model exists and is either discovered or not idle. Any
            // exception here aborts the update.
            theHolder.solmeriaBTModel = CommonUtilities.getLockBTModel(aPeripheral.btcode, activity);
            isInRange = (theHolder.solmeriaBTModel != null && (theHolder.solmeriaBTModel.isDiscovered() || !theHolder.solmeriaBTModel
                                                                                                              .isIdle()));
        } catch (Exception e) {
            
            // Returning here leaves the row's image, open button and button count as they were
            // before this call.
            NotificationUtility.sendNotification(activity, "Cannot get proximity for '" + aBTcode + "', ex: " + e.getMessage(), "Lock Adapter", getClass(),
                                    false, false, true, true);
            
            return;
        }
        
        // isEnabledForDate and securityEnabled come from the permission data and drive the
        // branches below.
        final PermissionsManager.PermissionsData data = permissionsManager.getPeripheralPermissions(aPeripheral);
        final boolean enabled = data.isEnabledForDate;
        final boolean securityEnabled = data.securityEnabled;
        setLockDrawable(aPeripheral, theHolder);
        final boolean isENTR = aPeripheral.isENTR();
        // Default count. Only the active look raises it to 2, so every other look exposes one
        // swipe button.
        buttonsCount.put(position, 1);
        Peripheral finalPeripheral = aPeripheral;
        
        // A lock that the permissions manager marks as disabled gets the gray outline, unless the
        // user is only an installer. Installer-only users go on to the checks below.
        if (permissionsManager.shouldPeripheralAppearDisabled(aPeripheral) && !aPeripheral.isOnlyInstaller()) {
            
            showDisabledLock(theHolder);
        } else {
            
            // a guest with security enabled needs a trusted server date before the lock can be used
            boolean checkDate = true;
            // checkDate stays true only for a guest with security enabled while the last server
            // date is not trusted. For example, a guest with security enabled and an untrusted
            // date fails this test, so the lock cannot look active.
            if (!aPeripheral.isPrivilegeGuest() || !securityEnabled || ServerDateManager.getInstance().isLastUpdateDateTrusted()) {
                
                checkDate = false;
            }
            
            // The active look needs the date check cleared and the permissions enabled for the
            // current date. Then proximity must be off, the lock in range, or the peripheral ENTR.
            // With proximity on, out of range and not ENTR, the colored outline is shown.
            if (!checkDate && enabled) {
                
                if (!useProximity || isInRange || isENTR) {
                    
                    showActiveLock(theHolder);
                    buttonsCount.put(position, 2);
                } else {
                    
                    showColoredStrokeLock(theHolder);
                }
            } else {
                
                // An installer-only user gets the gray filled installer look when the lock is in
                // range, and the disabled outline when it is not.
                if (aPeripheral.isOnlyInstaller()) {
                    
                    if (isInRange) {
                        
                        showInstallerLock(theHolder);
                    } else {
                        
                        showDisabledLock(theHolder);
                    }
                } else {
                    
                    showColoredStrokeLock(theHolder);
                }
            }
        }
        
        // The listener captures the facade peripheral, not the argument. Installer-only users
        // trigger identify and everyone else triggers solmeriaAction. It is attached in every state,
        // including the disabled look.
        theHolder.lockImageView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {
                
                if (finalPeripheral.isOnlyInstaller()) {
                    
                    identifyPeripheral(finalPeripheral);
                } else {
                    
                    solmeriaAction(finalPeripheral, theHolder);
                }
            }
        });
    }
    
    /**
     * Outline look in the row's color. The open button is hidden, so the lock is shown without its
     * action button.
     */
    private void showColoredStrokeLock(@NonNull final LockListItemViewHolder theHolder) {
        
        final Drawable aStrokeDrawable = ContextCompat.getDrawable(activity, R.drawable.lock_stroke_white_big).mutate();
        
        aStrokeDrawable.setColorFilter(ContextCompat.getColor(activity, theHolder.colorRes), PorterDuff.Mode.SRC_ATOP);
        theHolder.openButton.setVisibility(View.GONE);
        theHolder.lockImageView.setImageDrawable(aStrokeDrawable);
    }
    
    /**
     * Runs once per inflated view. Each tag slot's text and border are looked up inside that
     * slot's layout, and only when the inflated layout contains the slot.
     */
    private void findItemViews(final LockListItemViewHolder theHolder, final View theView) {
        
        theHolder.rightArrowImageView = (ImageView) theView.findViewById(R.id.rightArrowImageView);
        theHolder.dividerView = theView.findViewById(R.id.dividerView);
        theHolder.lockImageView = (ImageView) theView.findViewById(R.id.lockImageView);
        theHolder.lockText = (FontTextView) theView.findViewById(R.id.lockListNameTextView);
        theHolder.lockDescription = (FontTextView) theView.findViewById(R.id.lockListDescriptionTextView);
        theHolder.addressText = (FontTextView) theView.findViewById(R.id.lockAddressSubTextView);
        theHolder.locationImageView = (ImageView) theView.findViewById(R.id.locationImageView);
        theHolder.lockGroup1Layout = (RelativeLayout) theView.findViewById(R.id.lockGroup1);
        theHolder.lockGroup2Layout = (RelativeLayout) theView.findViewById(R.id.lockGroup2);
        theHolder.lockGroup3Layout = (RelativeLayout) theView.findViewById(R.id.lockGroup3);
        theHolder.lockGroup4Layout = (RelativeLayout) theView.findViewById(R.id.lockGroup4);
        theHolder.lockColorView = theView.findViewById(R.id.lockColorView);
        
        if (theHolder.lockGroup1Layout != null) {
            
            theHolder.lockGroup1Background = theHolder.lockGroup1Layout.findViewById(R.id.groupTagBackground);
            theHolder.lockGroup1Text = (FontTextView) theHolder.lockGroup1Layout.findViewById(R.id.groupTagText);
        }
        
        if (theHolder.lockGroup2Layout != null) {
            
            theHolder.lockGroup2Background = theHolder.lockGroup2Layout.findViewById(R.id.groupTagBackground);
            theHolder.lockGroup2Text = (FontTextView) theHolder.lockGroup2Layout.findViewById(R.id.groupTagText);
        }
        
        if (theHolder.lockGroup3Layout != null) {
            
            theHolder.lockGroup3Background = theHolder.lockGroup3Layout.findViewById(R.id.groupTagBackground);
            theHolder.lockGroup3Text = (FontTextView) theHolder.lockGroup3Layout.findViewById(R.id.groupTagText);
        }
        
        if (theHolder.lockGroup4Layout != null) {
            
            theHolder.lockGroup4Background = theHolder.lockGroup4Layout.findViewById(R.id.groupTagBackground);
            theHolder.lockGroup4Text = (FontTextView) theHolder.lockGroup4Layout.findViewById(R.id.groupTagText);
        }
        
        theHolder.locationLayout = (RelativeLayout) theView.findViewById(R.id.lockListLocationLayout);
        theHolder.openButton = (FontButton) theView.findViewById(R.id.openButton);
        theHolder.moreButton = (FontButton) theView.findViewById(R.id.moreButton);
    }
    
    /**
     * Opens the group detail screen only when the activity is a MainActivity; for any other
     * activity the tap does nothing.
     */
    private void openGroupDetail(final PeripheralGroup thePeripheralGroup) {
        
        if (activity instanceof MainActivity) {
            
            final LockGroupDetailFragment aFragment = LockGroupDetailFragment.newInstance(thePeripheralGroup);
            ((MainActivity) activity).replaceFragment(aFragment);
        }
    }
    
    /**
     * Filled look in the row's color: the button background and the tint both use colorRes, and
     * the image is enabled. It relies on setLockDrawable having set drawable and colorRes first.
     */
    private void showActiveLock(@NonNull final LockListItemViewHolder theHolder) {
        
        theHolder.openButton.setBackgroundResource(theHolder.colorRes);
        theHolder.drawable.setColorFilter(ContextCompat.getColor(activity, theHolder.colorRes), PorterDuff.Mode.SRC_ATOP);
        theHolder.openButton.setVisibility(View.VISIBLE);
        theHolder.lockImageView.setImageDrawable(theHolder.drawable);
        theHolder.lockImageView.setEnabled(true);
    }
    
    /**
     * Gray outline from the shared resource, with no color filter, so no mutate is needed. The
     * open button is hidden.
     */
    private void showDisabledLock(@NonNull final LockListItemViewHolder theHolder) {
        
        theHolder.openButton.setVisibility(View.GONE);
        theHolder.lockImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.lock_stroke_gray_big));
    }
    
    /**
     * Same filled look as showActiveLock but always lock gray, for installer-only users whose lock
     * is in range.
     */
    private void showInstallerLock(@NonNull final LockListItemViewHolder theHolder) {
        
        theHolder.openButton.setBackgroundResource(R.color.lock_gray);
        theHolder.drawable.setColorFilter(ContextCompat.getColor(activity, R.color.lock_gray), PorterDuff.Mode.SRC_ATOP);
        theHolder.openButton.setVisibility(View.VISIBLE);
        theHolder.lockImageView.setImageDrawable(theHolder.drawable);
        theHolder.lockImageView.setEnabled(true);
    }
    
    /**
     * Only changes the list; it does not tell the list view, so the rows redraw after the caller
     * signals a data change.
     */
    public void addItem(final LockListItem item) {
        
        items.add(item);
    }
    
    public void clear() {
        
        items.clear();
    }
    
    public int getCount() {
        
        return items.size();
    }
    
    public LockListItem getItem(final int position) {
        
        return items.get(position);
    }
    
    /**
     * The position serves as the id, so an item's id changes whenever items before it are added or
     * removed.
     */
    public long getItemId(final int position) {
        
        return position;
    }
    
    /**
     * Returns 0 for a section, 1 for a row with a peripheral and 2 for any other item row, such as
     * a group. A position past the end gets 1. Every value must stay below getViewTypeCount, which
     * is 3.
     */
    @Override
    public int getItemViewType(final int position) {
        
        int aType;
        
        if (this.items.size() <= position) {
            
            aType = 1;
        } else {
            
            final LockListItem aItem = this.items.get(position);
            
            if (LockListItem.TYPE_SECTION == aItem.type) {
                
                aType = 0;
            } else {
                
                if (aItem.peripheral != null) {
                    
                    aType = 1;
                } else {
                    
                    aType = 2;
                }
            }
        }
        
        return aType;
    }
    
    /**
     * Linear scan that returns the first row whose peripheral has this btcode, or -1 when none
     * does. Each stored peripheral's btcode must be non-null because equals is called on it.
     */
    public int getPositionOfPeripheral(@NonNull final String theBTcode) {
        
        for (int i = 0; i < items.size(); i++) {
            
            final LockListItem aLockItem = items.get(i);
            if (aLockItem.peripheral != null && aLockItem.peripheral.btcode.equals(theBTcode)) {
                
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Builds or reuses the view for one row. Section rows only get their title. Group rows go to
     * bindPeripheralGroup. Peripheral rows get their tags, location action, texts, lock state and
     * swipe button listeners.
     */
    public View getView(final int thePosition, final View theConvertView, final ViewGroup theParent) {
        
        Peripheral aPeripheral;
        final LockListItem aItem = items.get(thePosition);
        final LayoutInflater aInflater = activity.getLayoutInflater();
        View aView = theConvertView;
        LockListHolder aHolder = null;
        
        // A convert view is reused only when its tag holder matches the item's kind: a section
        // holder for a section, an item holder for an item. Otherwise aHolder stays null and a new
        // view is inflated.
        if (theConvertView != null) {
            
            final Object aTag = theConvertView.getTag();
            
            if (LockListItem.TYPE_SECTION == aItem.type && aTag instanceof LockListItemViewSectionHolder) {
                
                aHolder = (LockListItemViewSectionHolder) aTag;
            } else if (aItem.type == LockListItem.TYPE_ITEM && aTag instanceof LockListItemViewHolder) {
                
                aHolder = (LockListItemViewHolder) aTag;
            }
        }
        
        if (aHolder == null) {
            
            // Groups and single peripherals share the holder class but use different swipe
            // layouts; findItemViews fills the holder from whichever layout was inflated.
            if (LockListItem.TYPE_SECTION == aItem.type) {
                
                aHolder = new LockListItemViewSectionHolder();
                aView = aInflater.inflate(R.layout.component_lock_list_section_header, theParent, false);
                final LockListItemViewSectionHolder holder = (LockListItemViewSectionHolder) aHolder;
                holder.titleText = (FontTextView) aView.findViewById(R.id.sectionTitleTextView);
                aView.setTag(holder);
            } else {
                
                int aRes;
                
                if (aItem.peripheralGroup != null) {
                    
                    aHolder = new LockListItemViewHolder();
                    aRes = R.layout.component_lock_group_item_swipe;
                } else {
                    
                    aHolder = new LockListItemViewHolder();
                    aRes = R.layout.component_lock_item_swipe;
                }
                
                aView = aInflater.inflate(aRes, theParent, false);
                final LockListItemViewHolder divHolder = (LockListItemViewHolder) aHolder;
                aView.setTag(divHolder);
                findItemViews(divHolder, aView);
            }
        }
        
        // Section titles are upper-cased in the default locale, and the method returns before any
        // item-only work.
        if (LockListItem.TYPE_SECTION == aItem.type) {
            
            if (aItem.sectionTitle != null) {
                
                final LockListItemViewSectionHolder holder = (LockListItemViewSectionHolder) aHolder;
                holder.titleText.setText(aItem.sectionTitle.toUpperCase());
            }
            
            return aView;
        }
        
        // Item rows are reset before either kind of binding, so tag slots left from a recycled
        // peripheral row disappear on a group row too.
        final LockListItemViewHolder holder = (LockListItemViewHolder) aHolder;
        resetLockGroupViews(holder);
        
        if (aItem.peripheralGroup != null) {
            
            bindPeripheralGroup(thePosition, aItem.peripheralGroup, holder, aView, theParent);
        } else {
            
            aPeripheral = aItem.peripheral;
            final Peripheral finalPeripheral = aPeripheral;
            showGroupTags(holder, aPeripheral);
            // Directions open only when both coordinates are non-zero, so a lock stored at
            // latitude 0.0 counts as having no location, and the tap does nothing.
            holder.locationImageView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(final View theV) {
                    
                    if (finalPeripheral.latitude != 0.0 && finalPeripheral.longitude != 0.0) {
                        
                        fragment.replaceFragment(R.id.content_frame, LockDirectionsFragment.newInstance(finalPeripheral.btcode), LockDirectionsFragment.class.getName(), true, true);
                    }
                }
            });
            
            // The hide-location setting is read on every bind, so a change to it shows up the next
            // time rows are rebound.
            if (SettingsUtilities.getInstance().getAppSettings().isHideLocation()) {
                
                holder.locationLayout.setVisibility(View.GONE);
            } else {
                
                holder.locationLayout.setVisibility(View.VISIBLE);
            }
            
            // Installer-only users see "identify" on the open button, and the button's touch
            // action sends an identify to the lock instead of running solmeriaAction.
            holder.openButton.setText(aPeripheral.isOnlyInstaller() ? R.string.drawer_identify : R.string.open);
            // bindPeripheral fills the texts first. updateLockState then decides the image, button
            // visibility and button count, and replaces the button count with its own value.
            bindPeripheral(thePosition, aPeripheral, holder);
            updateLockState(thePosition, aPeripheral, holder);
            final Peripheral actionPeripheral = aPeripheral;
            // As with the group Modify button, the action runs on ACTION_DOWN. It captures the
            // list's own peripheral, while the image listener set in updateLockState captures the
            // facade's copy.
            holder.openButton.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(final View theV, final MotionEvent theEvent) {
                    
                    switch (theEvent.getAction()) {
                        
                        case MotionEvent.ACTION_DOWN:
                            
                            if (actionPeripheral.isOnlyInstaller()) {
                                
                                identifyPeripheral(actionPeripheral);
                            } else {
                                
                                solmeriaAction(actionPeripheral, holder);
                            }
                            
                            ((SwipeListView) theParent).closeOpenedItems();
                            
                            return true;
                            
                        case MotionEvent.ACTION_UP:
                            
                            return true;
                    }
                    
                    return false;
                }
            });
            // The more button of a lock row always opens the options panel, whatever the lock's
            // state.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(final View theV) {
                    
                    openItemOverPanel(actionPeripheral, (SwipeListView) theParent);
                }
            });
        }
        
        return aView;
    }
    
    /**
     * Matches getItemViewType: sections, peripheral rows and other item rows.
     */
    public int getViewTypeCount() {
        
        return 3;
    }
    
    public boolean isItemViewTypePinned(final int viewType) {
        
        return viewType == 0;
    }
    
    public void showItemOptions(int position) {
        
        Toast.makeText(activity, "not implemented yet", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Redraws the lock look of a row that is already on screen without a full rebind. It uses a
     * throwaway holder with only the image and the open button, which are the only views
     * updateLockState draws into. A null view is logged and ignored.
     */
    public void updateProximityForViewAtPosition(int thePosition, @Nullable View theView) {
        
        LogHelperApp.d(TAG, "updateProximityForViewAtPosition " + thePosition + " view: " + theView);
        
        if (theView == null) {
            
            LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: view is null for position " + thePosition);
            return;
        }
        
        // The position must be inside the list, since getItem reads the backing ArrayList
        // directly.
        final LockListItem aLockListItem = this.getItem(thePosition);
        final Peripheral aOpenLock = aLockListItem.peripheral;
        final LockListItemViewHolder holder = new LockListItemViewHolder();
        findSwipeViews(holder, theView);
        
        // A view whose layout has no lock image or open button is logged and skipped, because the
        // show methods would need both.
        if (holder.lockImageView == null || holder.openButton == null) {
            
            LogHelperApp.e(TAG, "ILLEGAL STATE: holder not correctly filled");
            
            return;
        }
        
        // Fills drawable and colorRes on the new holder, so the show methods called from
        // updateLockState have them.
        setLockDrawable(aOpenLock, holder);
        updateLockState(thePosition, aOpenLock, holder);
    }
}
