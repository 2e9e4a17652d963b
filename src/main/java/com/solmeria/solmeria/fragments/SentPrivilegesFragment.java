/*
 * Shows the privileges sent for one peripheral or for a peripheral group, with a read-only header
 * for the lock or group, a text search, pull-to-refresh and swipeable rows. A factory stores the
 * target on the instance and puts its id in the arguments. Each resume registers a broadcast
 * receiver and calls refreshList, which reloads privileges from sckFacade. initAdapter then sorts
 * them, works out from the privilege rules whether users may be added and delete buttons shown,
 * and rebinds the list. Tapping a row opens PrivilegeDetailFragment, while the plus button or an
 * empty list opens OverPanelActivity with invite options.
 */
package com.solmeria.solmeria.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.OverPanelActivity;
import com.solmeria.solmeria.adapters.SentPrivilegesAdapter;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.CreateUserController;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.facade.models.Constraint;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.PeripheralGroupUpdateParams;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.fragments.lockgroups.LockGroupDetailFragment;
import com.solmeria.solmeria.fragments.lockgroups.LockGroupPeripheralsFragment;
import com.solmeria.solmeria.fragments.privileges.PrivilegeDetailFragment;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.CustomSwipeToRefresh;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

@SuppressWarnings("unused")
public class SentPrivilegesFragment extends ActionbarFragment {

    @SuppressWarnings("unused")
    public enum LockUserMode implements Serializable {
        Invite,
        UpdatePermissions, LockUserMode, SendCodeForReset
    }

    private final static String logTag = SentPrivilegesFragment.class.getSimpleName();

    @BindView(R.id.sentPrivilegesHeader)
    LinearLayout headerLayout;

    @BindView(R.id.keysInLockGroupRelativeLayout)
    RelativeLayout keysInLockGroupRelativeLayout;

    @BindView(R.id.lockHeaderImageView)
    ImageView lockImage;

    @BindView(R.id.lockHeaderNameEditText)
    FontEditText lockNameEditText;

    @BindView(R.id.lockHeaderDescriptionEditText)
    FontEditText lockDescriptionEditText;

    @BindView(R.id.lockListTextView)
    FontTextView lockListTextView;

    @BindView(R.id.keysInLockGroupTextView)
    FontTextView keysInLockTextView;

    @BindView(R.id.editImageView)
    FontTextView editImageView;

    /**
     * Starts as UpdatePermissions; no method in this class changes or reads it.
     */
    public LockUserMode currMode = LockUserMode.UpdatePermissions;
    /**
     * Recomputed by initAdapter and reset to false in onResume; passed to the adapter and used to
     * size the swipe offset.
     */
    public boolean showDeleteButton;
    /**
     * Neither factory sets this flag, so the caller must set it; onCreateView reads it. When true,
     * refresh, header, invite panel and edit mode all work from peripheralGroup instead of
     * uiPeripheral.
     */
    public boolean isLockGroupNavigation;
    public PeripheralGroup peripheralGroup;

    /**
     * Full list for the current target: refreshList clears and refills it in place, and the
     * adapter is built on this same list.
     */
    public ArrayList<Privilege> privileges = new ArrayList<Privilege>();
    /**
     * Reused by the search watcher, which clears and refills it on each non-empty query.
     */
    private ArrayList<Privilege> filteredPrivileges = new ArrayList<Privilege>();

    private SentPrivilegesAdapter adapter;
    private Unbinder unbinder;

    @BindView(R.id.contactsSwipeListView)
    SwipeListView swipeListView;

    @BindView(R.id.searchEditText)
    FontEditText searchEditText;

    @BindView(R.id.searchTextClearBtn)
    Button searchTextClearBtn;

    /**
     * Set by initAdapter and reset in onResume; controls the plus icon and the automatic invite
     * panel.
     */
    private boolean canAddUsers;

    /**
     * Blocks a second OverPanelActivity launch until onResume clears it again.
     */
    private boolean overPanelShowing;

    private ProgressDialog progressDialog;

    //--------------------------------------------------------------------------------------------
    // Fragments factories
    //--------------------------------------------------------------------------------------------

    public static SentPrivilegesFragment newInstance(Peripheral peripheral) {
        // With a null peripheral the arguments stay empty and uiPeripheral is set to null.
        Bundle args = new Bundle();

        if (peripheral != null) args.putString("EXTRA_BTCODE", peripheral.btcode);

        SentPrivilegesFragment fragment = new SentPrivilegesFragment();
        fragment.setUiPeripheral(peripheral);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The group id goes into the arguments, and uiPeripheral becomes the group's lowest-id
     * peripheral so per-peripheral checks still have a peripheral to work on.
     */
    public static SentPrivilegesFragment newInstance(PeripheralGroup peripheralGroup) {
        Bundle args = new Bundle();

        if (peripheralGroup != null) {
            args.putInt("EXTRA_PERIPHERAL_GROUP_ID", peripheralGroup.id);
        }

        SentPrivilegesFragment fragment = new SentPrivilegesFragment();

        if (peripheralGroup != null) {
            fragment.peripheralGroup = peripheralGroup;
            fragment.uiPeripheral = peripheralGroup.getPeripheralWithLowestId();
        }

        fragment.setArguments(args);
        return fragment;
    }

    //--------------------------------------------------------------------------------------------
    // evaluateCases
    //--------------------------------------------------------------------------------------------

    private boolean isOwner() {
        // Counts as owner only when a privilege with the Owner group tag exists and is active, so
        // an inactive owner privilege gives false.
        Privilege ownerPriv = uiPeripheral.getPrivilegeForGroupTag(GroupTags.Owner.getValue());
        return (ownerPriv != null) && (ownerPriv.isActive());
    }

    //--------------------------------------------------------------------------------------------
    // UI
    //--------------------------------------------------------------------------------------------

    private void showOverPanelIfEmpty() {
        // Opens the invite flow on its own only for an empty list, when adding is allowed and the
        // controller flag to skip it is not set.
        if (swipeListView.getAdapter().getCount() == 0 && !applicationController.skipOverPanelOnPopFragment && canAddUsers) {
            onInviteClicked();
        }
    }

    private void updateActionbar() {
        // The plus icon appears only when canAddUsers is true; otherwise -1 is passed in its
        // place.
        setActionbar(getString(R.string.title_user_list), R.drawable.left_arrow_black, canAddUsers ? R.drawable.plus_black : -1, this);
    }

    private void updateHeader() {
        // Returns early when detached, because getString and getResources below need an attached
        // activity.
        if (!isAdded()) {
            return;
        }

        if (lockImage != null) {
            // A group gets the violet-tinted group icon; a single peripheral gets the coloured or
            // grey icon by its enabled state, and only when enabled is not null.
            if (peripheralGroup != null) {
                lockImage.setImageResource(R.drawable.lock_groups);
                lockImage.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.violet), PorterDuff.Mode.MULTIPLY));
            } else if (uiPeripheral != null && uiPeripheral.enabled != null) {
                lockImage.setImageDrawable(uiPeripheral.isEnabled() ? activity.getResources().getDrawable(R.drawable.locks_stroke_small) : activity.getResources().getDrawable(R.drawable.lock_grey_small));
            }
        }

        if (headerLayout != null) {
            String lockName = "";
            String lockDescription = "";

            // Group mode shows the lock list and shows the edit button only if the group can be
            // modified. Single mode hides the group rows and falls back to the btcode when the
            // name is empty.
            if (isLockGroupNavigation) {
                updateLockListText();
                editImageView.setVisibility(peripheralGroup.canModify() ? View.VISIBLE : View.GONE);
                lockName = peripheralGroup != null ? peripheralGroup.name : "";
            } else {
                lockListTextView.setVisibility(View.GONE);
                keysInLockGroupRelativeLayout.setVisibility(View.GONE);
                editImageView.setVisibility(View.GONE);
                if (uiPeripheral != null) {
                    lockName = uiPeripheral.name.length() == 0 ? uiPeripheral.btcode : uiPeripheral.name;
                    lockDescription = uiPeripheral.desc;
                }
            }

            // Both fields are disabled here, so the header is display-only until toggleEditMode
            // enables the name field.
            lockNameEditText.setText(lockName);
            lockNameEditText.setEnabled(false);
            lockDescriptionEditText.setText(lockDescription);
            lockDescriptionEditText.setEnabled(false);
        }
    }

    /**
     * Builds a heading, a blank line, then one line per peripheral, using the presentation name or
     * else the btcode. For peripherals "A" and "B" the text is heading + "\n\nA\nB\n". An empty
     * group shows the selection hint instead.
     */
    private void updateLockListText() {
        List<Peripheral> peripherals = peripheralGroup.getPeripheralsInGroup();
        String description;

        if (peripherals.size() > 0) {
            description = getString(R.string.keys_in_keyring) + "\n\n";

            for (Peripheral peripheral : peripherals) {
                String name = !TextUtils.isEmpty(peripheral.getPresentationName()) ? peripheral.getPresentationName() : peripheral.btcode;
                description += name + "\n";
            }
        } else {
            description = getString(R.string.lock_group_peripheral_selection_description);
        }

        lockListTextView.setText(description);
    }

    //--------------------------------------------------------------------------------------------
    // Checks & Conds
    //--------------------------------------------------------------------------------------------

    private boolean checkCanInvite() {
        // Refuses only when a peripheral is set and AddPrivilege is not allowed on it; with no
        // uiPeripheral it returns true.
        if (uiPeripheral != null && !uiPeripheral.can(PrivilegeAction.AddPrivilege).can) {
            LogHelperApp.w(logTag, "you are a GUEST for peripheral " + uiPeripheral.name + ", cannot invite!");
            return false;
        }

        return true;
    }

    //--------------------------------------------------------------------------------------------
    // Actions
    //--------------------------------------------------------------------------------------------

    private void toggleEditMode() {

        // Group mode opens the group detail screen. Otherwise each call flips the name field's
        // enabled state, and the flip back to disabled sends the typed name through
        // updatePeripheralGroup.
        if (isLockGroupNavigation) {
            replaceFragment(LockGroupDetailFragment.newInstance(peripheralGroup));
        } else {
            lockNameEditText.setEnabled(!lockNameEditText.isEnabled());

            if (!lockNameEditText.isEnabled()) {
                updatePeripheralGroup();
            }
        }
    }

    private void onInviteClicked() {
        boolean isAlertView = false;
        String message = "";

        // Group mode skips these checks and goes straight to the panel.
        if (!isLockGroupNavigation) {
            // A user without an Administrator privilege is blocked unless the owner-invite setting
            // equals "1".
            if (uiPeripheral.getPrivilegeForGroupTag(GroupTags.Administrator.getValue()) == null) {
                if (!uiPeripheral.getOwnerPostPrivilegeEnabledSetting().equals("1")) {
                    isAlertView = true;
                    message = getString(R.string.owner_invites_disabled_alert_message);
                }
            }

            // Checked only if no alert is chosen yet, so at most one message is shown and the
            // owner-setting alert takes priority.
            if (!isAlertView && uiPeripheral.haveOnePendingReset()) {
                isAlertView = true;
                message = getString(R.string.alert_privege_pending_reset);
            }
        }

        if (isAlertView) {
            AlertUtils.sendAlert(getString(R.string.alert_invite_user_title), message, activity, null);
        } else {
            showOverPanel();
        }
    }

    private void showOverPanel() {
        LogHelperApp.i(logTag, "showOverPanel");

        // Needs a peripheral or a group to invite to.
        if (uiPeripheral == null && peripheralGroup == null) {
            return;
        }

        if (!isAdded() || overPanelShowing) {
            return;
        }

        // Stays true after the activity starts, so repeated taps before onResume launch only one
        // panel.
        overPanelShowing = true;

        Intent intent = new Intent(activity, OverPanelActivity.class);
        ArrayList<String> options = new ArrayList<String>();

        // These two options are always offered; the third is added only for an admin who is not
        // the owner.
        options.add(getString(R.string.op_import_phone));
        options.add(getString(R.string.op_create_user));

        if (uiPeripheral != null) {
            if (!uiPeripheral.isPrivilegeOwner() && uiPeripheral.isPrivilegeAdmin()) {
                options.add(getString(R.string.op_set_me_as_owner));
            }
        }

        // Copies the options into an array of the exact size for the string-array extra.
        String[] optionsArray = new String[options.size()];
        optionsArray = options.toArray(optionsArray);

        intent.putExtra("buttonTitles", optionsArray);
        intent.putExtra("cancelTitle", getString(R.string.cancel));

        // Static flag set just before the launch, recording whether this invite is for a group.
        CreateUserController.isLockGroupInvite = isLockGroupNavigation;
        if (isLockGroupNavigation) {
            intent.putExtra("EXTRA_PERIPHERAL_GROUP_ID", peripheralGroup.id);
        } else {
            intent.putExtra("EXTRA_BTCODE", uiPeripheral.btcode);
        }

        // The AddGuest ordinal is the request code, and the result goes to the hosting activity.
        activity.startActivityForResult(intent, RequestCode.AddGuest.ordinal());
    }

    //--------------------------------------------------------------------------------------------
    // Util
    //--------------------------------------------------------------------------------------------

    private void clearSearchFocus() {
        // Turning focusable off drops the current focus; turning focusable-in-touch-mode back on
        // lets a later tap focus the field again.
        searchEditText.setFocusable(false);
        searchEditText.setFocusableInTouchMode(true);

        CommonUtilities.hideKeyBoard(activity);
    }

    //--------------------------------------------------------------------------------------------
    // Data
    //--------------------------------------------------------------------------------------------
    public void initAdapter() {
        // Skips work when detached, since the adapter needs the activity.
        if (!isAdded()) {
            return;
        }


        // Sorted by name, then surname ignoring case, then newest insert_time first.
        Collections.sort(privileges, new PrivilegeComparator());

        if (!isLockGroupNavigation) {
            // For an installer-only user, adding is allowed only on an empty list, and delete only
            // when the single privilege is pending. With one pending privilege, canAddUsers is
            // false and showDeleteButton is true.
            if (uiPeripheral.isOnlyInstaller()) {
                canAddUsers = privileges.size() == 0;
                showDeleteButton = privileges.size() == 1 && privileges.get(0).isPending();
            } else {
                // The constraint limits the AddPrivilege check to the Owner group tag; the check
                // below does the same for the Guest tag.
                boolean canInviteOwner = uiPeripheral.can(PrivilegeAction.AddPrivilege, new Constraint("group_tag", new ArrayList<String>() {
                    {
                        add(GroupTags.Owner.getValue());
                    }
                })).can;

                boolean canInviteGuest = uiPeripheral.can(PrivilegeAction.AddPrivilege, new Constraint("group_tag", new ArrayList<String>() {
                    {
                        add(GroupTags.Guest.getValue());
                    }
                })).can;

                // Allowed if the user may invite owners, or may invite guests and is an active
                // owner; adding and deleting share this result.
                showDeleteButton = (canInviteOwner || (canInviteGuest && isOwner()));
                canAddUsers = showDeleteButton;
            }
        } else {
            // In group mode, adding and deleting are always enabled.
            showDeleteButton = true;
            canAddUsers = true;
        }


        // The adapter is nulled before the text is cleared, so the watcher's onTextChanged returns
        // early instead of reloading the old adapter.
        adapter = null;
        searchEditText.setText("");
        clearSearchFocus();
        adapter = new SentPrivilegesAdapter(activity, R.layout.component_user_list_item_swipe, privileges, this, showDeleteButton, activity);
        swipeListView.setAdapter(adapter);
        // The list height is set from its rows after binding, so every row is measured.
        CommonUtilities.setListViewHeightBasedOnChildren(swipeListView, adapter);

        // Runs after canAddUsers is known and the list is bound, since showOverPanelIfEmpty reads
        // both.
        showOverPanelIfEmpty();
    }

    @Override
    public void onActionBarBackPressed() {
        super.onActionBarBackPressed();
    }


    //--------------------------------------------------------------------------------------------
    // Fragment
    //--------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sent_privileges, container, false);
        // Binding fills the @BindView fields; the returned unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, rootView);

        // The store panel is looked up by hand into an inherited field.
        this.gotoStoreLayout = (LinearLayout) ButterKnife.findById(rootView, R.id.gotoStorePanel);

        keysInLockTextView.setText(WordUtils.capitalize(getString(R.string.keys)));

        // Tapping the keys row opens the group's peripherals screen.
        keysInLockGroupRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replaceFragment(LockGroupPeripheralsFragment.newInstance(peripheralGroup));
            }
        });

        // Hidden for a group that cannot be modified; otherwise it gets the modify label.
        if (isLockGroupNavigation && !peripheralGroup.canModify()) {
            editImageView.setVisibility(View.GONE);
        } else {
            editImageView.setText(R.string.modify);
        }

        editImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode();
            }
        });

        // Screen width in pixels feeds the swipe offsets below.
        Display display = activity.getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        swipeListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // The opened row leaves two row heights of back view. For example, a 1080 px width and a
        // 90 px row height give an offset of 900.
        swipeListView.setOffsetLeft(outMetrics.widthPixels - activity.getResources().getDimension(R.dimen.row_lock_height) * 2);

        swipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                // Tapping a row front opens its detail through selectItemAtIndex.
                selectItemAtIndex(position);
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                // Leave room for the delete button only when it is shown
                swipeListView.setOffsetLeft(outMetrics.widthPixels - activity.getResources().getDimension(R.dimen.row_lock_height) * (showDeleteButton ? 2 : 1));
            }

            @Override
            public void onListChanged() {

            }

            @Override
            public void onMove(int position, float x) {

            }

            @Override
            public void onClickBackView(int position) {
                LogHelperApp.d(logTag, "onClickBackView " + position);
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {

            }

            @Override
            public void onStartClose(int position, boolean right) {

            }

            @Override
            public void onOpened(int position, boolean toRight) {
            }

        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done closes the keyboard; true is returned for every action, so the action is
                // always consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    clearSearchFocus();
                }

                return true;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                String text = charSequence.toString();

                // Typing before the first adapter exists, or while initAdapter clears the text,
                // changes nothing.
                if (adapter == null) {
                    return;
                }

                // Matches case-insensitively against "name surname" with default values for empty
                // parts, so "ann" matches "Anna Rossi". The matches are sorted the same way as the
                // full list.
                if (text != null && !text.isEmpty()) {
                    filteredPrivileges.clear();

                    for (int i = 0; i < privileges.size(); i++) {
                        if (String.format("%s %s",
                                CommonUtilities.setDefaultNameIfEmpty(privileges.get(i).user_name, getContext(), false),
                                CommonUtilities.setDefaultSurnameIfEmpty(privileges.get(i).user_surname, false))
                                .toUpperCase().contains(text.toUpperCase())) {
                            filteredPrivileges.add(privileges.get(i));
                        }
                    }

                    Collections.sort(filteredPrivileges, new PrivilegeComparator());

                    adapter.reloadItems(filteredPrivileges);
                } else {
                    // Empty text restores the full list.
                    adapter.reloadItems(privileges);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // The clear button shows only while there is text.
                if (editable.length() > 0) {
                    searchTextClearBtn.setVisibility(View.VISIBLE);
                } else {
                    searchTextClearBtn.setVisibility(View.GONE);
                }
            }
        });

        // This layout is not bound by ButterKnife, so it is looked up directly before the listener
        // is attached.
        refreshLayout = (CustomSwipeToRefresh) rootView.findViewById(R.id.lockUserRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.violet);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down fetches fresh data from the server through reloadData.
                reloadData();
            }
        });

        updateHeader();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {

        // Releases the ButterKnife bindings made in onCreateView.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // When popping, onResume does not register the receiver, but a fragment resumed before
        // the pop still holds it, so it is released here if registered.
        if (isPopping) {
            try {
                activity.unregisterReceiver(refreshReceiver);
            } catch (IllegalArgumentException e) {
                LogHelperApp.d(logTag, "receiver not registered");
            }
            return;
        }

        // Outside a pop the receiver was registered in onResume, so it is unregistered without a
        // guard.
        activity.unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // While popping, the receiver is not registered and the list is not refreshed.
        if (isPopping) {
            return;
        }

        // Either facade update action, for a group or for a peripheral, reloads the list.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("kFacadePeripheralGroupUpdatedNotification");
        intentFilter.addAction("kFacadePeripheralUpdatedNotification");
        activity.registerReceiver(refreshReceiver, intentFilter);

        // Flags are cleared here and recomputed by refreshList through initAdapter.
        overPanelShowing = false;
        showDeleteButton = false;
        canAddUsers = false;

        // Group mode stops any running refresh spinner on resume.
        if (isLockGroupNavigation) {
            refreshLayout.setRefreshing(false);
        }

        refreshList();
        updateHeader();
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();

        // The action bar plus button uses the same checks as the automatic invite.
        onInviteClicked();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is intentionally not saved
    }

    //--------------------------------------------------------------------------------------------
    // Callbacks
    //--------------------------------------------------------------------------------------------

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelperApp.d(logTag, "received broadcast " + intent.getAction());

            // Each received broadcast rebuilds the list from the facade.
            refreshList();
        }
    };

    /**
     * Comparator interno
     */
    private class PrivilegeComparator implements Comparator {
        /**
         * Compares by name, then surname, ignoring case, then insert_time reversed so the newer
         * privilege sorts first. Any exception, such as a null e1 name, which throws
         * NullPointerException, makes the pair compare as equal.
         */
        public int comparePrivileges(Privilege e1, Privilege e2) {
            try {
                int nameComp = e1.user_name.compareToIgnoreCase(e2.user_name);
                if (nameComp != 0) return nameComp;
                int surnameComp = e1.user_surname.compareToIgnoreCase(e2.user_surname);
                if (surnameComp != 0) return surnameComp;
                return (e1.insert_time.compareTo(e2.insert_time)) * -1;
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // The raw Comparator casts both sides, so the list must hold only Privilege objects.
            return comparePrivileges((Privilege) lhs, (Privilege) rhs);
        }
    }

    public void refreshList() {
        if (!isAdded()) {
            return;
        }

        LogHelperApp.i(logTag, "refreshList");

        // Single mode needs a peripheral; group mode does not check the group here.
        if (!isLockGroupNavigation && (uiPeripheral == null || privileges == null)) {
            LogHelperApp.w(logTag, "peripheral or sent_privileges is NULL");
            return;
        }

        // The list is cleared and refilled in place from the facade's current object, looked up by
        // id, so the adapter's list matches the facade.
        privileges.clear();

        if (isLockGroupNavigation) {
            peripheralGroup = sckFacade.getPeripheralGroupWithId(peripheralGroup.id);

            privileges.addAll(peripheralGroup.getSentPrivileges());
        } else {
            uiPeripheral = sckFacade.getPeripheralWithId(uiPeripheral.id);

            privileges.addAll(uiPeripheral.getAllSentPrivileges());
        }

        // initAdapter runs before updateActionbar because it sets canAddUsers, which chooses the
        // plus icon.
        initAdapter();
        updateActionbar();
    }

    @Override
    public void reloadData() {
        // Fetches the group by id when one is set, otherwise the peripheral by btcode. Both
        // callbacks stop the spinner; on success they replace the stored object and refresh, and
        // on failure they only log.
        if (peripheralGroup != null) {
            PeripheralGroup.getPeripheralGroupCallback(String.valueOf(peripheralGroup.id), new ResponseCallback<PeripheralGroup>() {
                @Override
                public void requestCallback(boolean success, PeripheralGroup response) {
                    refreshLayout.setRefreshing(false);

                    if (success) {
                        peripheralGroup = response;
                        // Keeps uiPeripheral in step with the new group, as the group factory
                        // does.
                        uiPeripheral = response.getPeripheralWithLowestId();

                        refreshList();
                        updateHeader();
                    } else {
                        LogHelperApp.w(logTag, "cannot refresh peripheral_group");
                    }
                }
            });
        } else {
            sckFacade.getPeripheralCallback(uiPeripheral.btcode, new ResponseCallback<Peripheral>() {
                @Override
                public void requestCallback(boolean success, Peripheral response) {
                    refreshLayout.setRefreshing(false);

                    if (success) {
                        uiPeripheral = response;

                        refreshList();
                        updateHeader();
                    } else {
                        LogHelperApp.w(logTag, "cannot refresh peripherals");
                    }
                }
            });
        }
    }

    public void selectItemAtIndex(int index) {

        // Permission is checked before any detail opens; without AddPrivilege only an alert is
        // shown.
        if (!checkCanInvite()) {
            AlertUtils.sendAlert(getString(R.string.alert_invite_user_title), getString(R.string.alert_invite_user_permission_denied), activity, null);
        } else {
            // The index refers to the adapter's current items, which can be the filtered list.
            Privilege privilege = adapter.getItem(index);

            if (privilege == null) {
                LogHelperApp.e(logTag, "ILLEGAL STATE: privilege null");
                return;
            }

            // Re-read from the facade by id so the detail gets current data; if it is missing, the
            // method logs and stops.
            Privilege actualPrivilege = sckFacade.getPrivilegeWithId(privilege.id);

            if (actualPrivilege == null) {
                LogHelperApp.e(logTag, "ILLEGAL STATE: sent privilege not found in facade with id: " + privilege.id);
                return;
            }

            PrivilegeDetailFragment fragment;

            // A privilege that targets a group opens with its group; otherwise it opens with this
            // screen's peripheral.
            if (actualPrivilege.isGroupTargetType()) {
                fragment = PrivilegeDetailFragment.newInstance(actualPrivilege, actualPrivilege.peripheralGroup());
            } else {
                fragment = PrivilegeDetailFragment.newInstance(actualPrivilege, uiPeripheral);
            }

            // Asks the detail screen to pop one fragment when it finishes, and passes the group
            // tag as an enum.
            fragment.fragmentsToPop = 1;
            fragment.setInviteGroupTag(GroupTags.getEnumFromString(actualPrivilege.group_tag));
            replaceFragment(fragment);
        }
    }

    @OnClick(R.id.searchTextClearBtn)
    void clearSearchText() {
        // Setting empty text fires the watcher, which restores the full list and hides this
        // button.
        searchEditText.setText("");
    }

    /**
     * Assigned in onCreateView and used by onResume and the reloadData callbacks.
     */
    private CustomSwipeToRefresh refreshLayout;

    /**
     * Shows a progress dialog and sends only the name field; the callback closes the dialog on
     * both outcomes, then shows a success alert or the server response alert.
     */
    public void updatePeripheralGroup() {
        progressDialog = CustomProgressDialog.init(activity, getString(R.string.updating));
        progressDialog.show();

        PeripheralGroupUpdateParams updateParams = new PeripheralGroupUpdateParams();
        updateParams.name = lockNameEditText.getText().toString();

        PeripheralGroup.updatePeripheralGroupCallback(String.valueOf(peripheralGroup.id), updateParams, new ResponseCallback<PeripheralGroup>() {
            @Override
            public void requestCallback(boolean success, PeripheralGroup response) {

                AlertUtils.dismissDialog(progressDialog);
                if (success) {
                    AlertUtils.sendAlert(getString(R.string.peripheral_group), getString(R.string.keyring_updated), activity, null);
                } else {
                    AlertUtils.sendServerResponseAlert(response, getString(R.string.peripheral_group), activity);
                }
            }
        });
    }
}
