/*
 * Shows the auto-open settings screen: a switch that turns hands-free opening on or off, and a
 * list of the peripherals that have at least one hands-free opening mode enabled. onCreate binds
 * the layout, wires the switch to the beacon monitor and the saved settings, and creates the
 * adapter over the activity's own items list, then fills that list once through loadPeripherals.
 * The inner adapter keeps no list of its own and reads and changes owner.items directly; getView
 * reuses or inflates a row, and bindLockItem resolves the facade's peripheral and its Bluetooth
 * model and picks one of the icon states. proximityChanged callbacks are moved onto the UI thread
 * and redraw only the row whose btcode matches. From onCreate until onDestroy the activity sets
 * skipBackgroundMode and tells the usage manager the app is in the foreground, and onDestroy
 * reverses both.
 */
package com.solmeria.solmeria.activities;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.solmeria.entrematic.utils.EntrematicUtils;
import com.solmeria.passepartout.interfaces.BluetoothEventsListener;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.utils.BtcodeUtils;
import com.solmeria.passepartout.utils.NotificationUtility;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.SCKApplication;
import com.solmeria.solmeria.adapters.BaseLockListAdapter;
import com.solmeria.solmeria.adapters.models.LockListItem;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.managers.PermissionsManager;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.models.AppSettings;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomSwipeToRefresh;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PeripheralUIMapper;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.solmeria.view.PinnedSectionListView;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AutoOpenSettingsActivity extends AppCompatActivity implements BluetoothEventsListener {

    private static final String TAG = AutoOpenSettingsActivity.class.getSimpleName();
    /**
     * Holds the binding made in onCreate; onDestroy calls unbind, which sets the three bound
     * layouts back to null.
     */
    private Unbinder unbinder;

    /**
     * These three layouts stay null until ButterKnife.bind runs in onCreate and are null again
     * after onDestroy, so they are only usable between those two calls.
     */
    @BindView(R.id.settingAutoOpenSection)
    LinearLayout settingAutoOpenSection;
    @BindView(R.id.settingAutoOpenSectionDetail)
    LinearLayout settingAutoOpenSectionDetail;
    @BindView((R.id.peripheralsHeader))
    LinearLayout peripheralsHeader;

    /**
     * Backing list for the adapter, which reads and changes it through its owner field; it must
     * exist before the adapter is asked for any rows.
     */
    private ArrayList<LockListItem> items;
    private SwipeListView listView;
    private CustomSwipeToRefresh refreshLayout;
    private AutoOpenSettingsActivity.AutoOpenLockListAdapter adapter;

    /**
     * Rebinds a single row in place instead of notifying the whole list. The adapter position
     * becomes a child index by subtracting the first visible position: item 7 with item 4 at the
     * top is child 3. Passing that child as convertView lets getView refill the existing row.
     */
    private void updateItemAtPosition(int updatePosition) {
        LogHelperApp.d(TAG, "updateItemAtPosition: " + updatePosition);
        int visiblePosition = listView.getFirstVisiblePosition();
        int deltaPosition = updatePosition - visiblePosition;
        View v = listView.getChildAt(deltaPosition);
        listView.getAdapter().getView(updatePosition, v, listView);
    }

    /**
     * indexOfBtcode returns -1 when no item carries this btcode, and in that case nothing is
     * redrawn.
     */
    private void refreshItemByBtcode(@NonNull String btCode) {
        int position = adapter.indexOfBtcode(btCode);
        if (position >= 0) {
            updateItemAtPosition(position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogHelperApp.i(TAG, "*** onCreate");
        // These two flags are set before any views are built and are undone in onDestroy, so they
        // stay in effect for the whole life of the screen.
        SCKApplication.skipBackgroundMode = true;
        PeripheralUsageManager.getInstance().setAppInBackground(false);

        AppSettings appSettings;

        // The content view must be set before ButterKnife.bind, because binding looks up required
        // views and throws when one is not found.
        setContentView(R.layout.activity_auto_open_settings);
        unbinder = ButterKnife.bind(this);

        // The checkbox listener captures this settings object, changes its flag on each toggle and
        // then writes the preferences.
        appSettings = SettingsUtilities.getInstance().getAppSettings();

        {
            /**
             * Auto open setting
             */
            settingAutoOpenSection.setVisibility(View.VISIBLE);
            // The section header comes from an included layout, so its title is found inside that
            // header view rather than at the top level.
            FontTextView txtSectionTitle = findViewById(R.id.settingAutoOpenSectionHeader).findViewById(R.id.sectionTitleTextView);
            txtSectionTitle.setText(getString(R.string.setting_auto_open).toUpperCase());
        }

        {
            FontTextView txtSectionTitle = settingAutoOpenSectionDetail.findViewById(R.id.settingsTitleTextView);
            txtSectionTitle.setText(R.string.setting_auto_open_enabled_title);

            ImageView iconImageView = settingAutoOpenSectionDetail.findViewById(R.id.settingsImageView);
            iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.autoopen));

            FontTextView descTextView = settingAutoOpenSectionDetail.findViewById(R.id.settingsDescriptionTextView);
            descTextView.setText(R.string.setting_auto_open_enabled_description);

            CheckBox checkBox = settingAutoOpenSectionDetail.findViewById(R.id.settingsSwitch);
            // The saved state is applied before the change listener is attached, so the initial
            // setChecked does not register the beacon monitor or rewrite the preferences.
            checkBox.setOnClickListener(null);
            checkBox.setChecked(SettingsUtilities.getInstance().getAppSettings().isEnableAutoOpen());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the switch on registers the beacon monitor and turning it off
                    // unregisters it. In both cases the flag is then stored and the preferences
                    // are written.
                    if (isChecked) {
                        SCKApplication.getInstance().registerBeaconMonitor();
                    } else {
                        SCKApplication.getInstance().unregisterBeaconMonitor();
                    }
                    appSettings.setEnableAutoOpen(isChecked);
                    SettingsUtilities.getInstance().writeAppSettingsPrefs();
                }
            });

            // The detail row is the last one in its section, so its bottom border is hidden.
            View lineView = settingAutoOpenSectionDetail.findViewById(R.id.bottomBorderLineView);
            lineView.setVisibility(View.GONE);
        }

        {
            FontTextView txtPeripheralsHeaderTitle = peripheralsHeader.findViewById(R.id.sectionTitleTextView);
            txtPeripheralsHeaderTitle.setText(R.string.auto_open_peripherals_title);
        }

        // The list is created before the adapter, since every adapter call goes through
        // owner.items.
        items = new ArrayList<>();
        listView = findViewById(R.id.locksListView);
        adapter = new AutoOpenSettingsActivity.AutoOpenLockListAdapter();
        listView.setAdapter(adapter);
        refreshLayout = findViewById(R.id.locksListRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.violet);
        // The pull gesture calls refresh(). The list itself is filled only by loadPeripherals,
        // once, at creation.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        loadPeripherals();
    }

    @Override
    protected void onDestroy() {
        LogHelperApp.i(TAG, "*** onDestroy");
        // Unbinding nulls the bound layouts, so none of them may be used after this point.
        unbinder.unbind();
        // Reverses the flags set in onCreate.
        SCKApplication.skipBackgroundMode = false;
        PeripheralUsageManager.getInstance().setAppInBackground(true);
        super.onDestroy();
    }

    /**
     * Renders owner.items as pinned-section rows and stores no data of its own. It reports three
     * view types: 0 for section headers, which are the pinned ones, 1 for items that have a
     * peripheral, and 2 for items without one.
     */
    class AutoOpenLockListAdapter extends BaseLockListAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        AutoOpenSettingsActivity owner = AutoOpenSettingsActivity.this;
        public SCKApplicationController controller = SCKApplicationController.getInstance();
        /**
         * Maps a list position to the state computed when that row was last bound: 2 when the open
         * icon was shown, 1 otherwise.
         */
        public SparseIntArray states = new SparseIntArray();

        private PermissionsManager permissionsManager = new PermissionsManager();

        /**
         * Sets the inherited activity field, which the icon, colour and notification helpers below
         * use as their context.
         */
        public AutoOpenLockListAdapter() {
            super();
            activity = AutoOpenSettingsActivity.this;
        }

        /**
         * Looks up each sub-view once per inflated row and caches it in the holder. The four
         * group-tag children are looked up only when their group layout exists.
         */
        private void findHolderViews(BaseLockListAdapter.LockListItemViewHolder holder, View rowView) {
            holder.front = rowView.findViewById(R.id.front);
            holder.back = rowView.findViewById(R.id.back);
            holder.rightArrowImageView = rowView.findViewById(R.id.rightArrowImageView);
            holder.dividerView = rowView.findViewById(R.id.dividerView);
            holder.lockImageView = rowView.findViewById(R.id.lockImageView);
            holder.lockText = rowView.findViewById(R.id.lockListNameTextView);
            holder.lockDescription = rowView.findViewById(R.id.lockListDescriptionTextView);
            holder.addressText = rowView.findViewById(R.id.lockAddressSubTextView);
            holder.locationImageView = rowView.findViewById(R.id.locationImageView);
            holder.lockGroup1Layout = rowView.findViewById(R.id.lockGroup1);
            holder.lockGroup2Layout = rowView.findViewById(R.id.lockGroup2);
            holder.lockGroup3Layout = rowView.findViewById(R.id.lockGroup3);
            holder.lockGroup4Layout = rowView.findViewById(R.id.lockGroup4);
            holder.lockColorView = rowView.findViewById(R.id.lockColorView);

            if (null != holder.lockGroup1Layout) {
                holder.lockGroup1Background = holder.lockGroup1Layout.findViewById(R.id.groupTagBackground);
                holder.lockGroup1Text = holder.lockGroup1Layout.findViewById(R.id.groupTagText);
            }

            if (null != holder.lockGroup2Layout) {
                holder.lockGroup2Background = holder.lockGroup2Layout.findViewById(R.id.groupTagBackground);
                holder.lockGroup2Text = holder.lockGroup2Layout.findViewById(R.id.groupTagText);
            }

            if (null != holder.lockGroup3Layout) {
                holder.lockGroup3Background = holder.lockGroup3Layout.findViewById(R.id.groupTagBackground);
                holder.lockGroup3Text = holder.lockGroup3Layout.findViewById(R.id.groupTagText);
            }

            if (null != holder.lockGroup4Layout) {
                holder.lockGroup4Background = holder.lockGroup4Layout.findViewById(R.id.groupTagBackground);
                holder.lockGroup4Text = holder.lockGroup4Layout.findViewById(R.id.groupTagText);
            }

            holder.locationLayout = rowView.findViewById(R.id.lockListLocationLayout);
            holder.openButton = rowView.findViewById(R.id.openButton);
            holder.moreButton = rowView.findViewById(R.id.moreButton);
        }

        /**
         * Calls setVisibility on all four group layouts with no null check, so the row layout must
         * contain each of them.
         */
        private void hideGroupTags(BaseLockListAdapter.LockListItemViewHolder holder, Peripheral peripheral) {
            holder.lockGroup1Layout.setVisibility(View.GONE);
            holder.lockGroup2Layout.setVisibility(View.GONE);
            holder.lockGroup3Layout.setVisibility(View.GONE);
            holder.lockGroup4Layout.setVisibility(View.GONE);
        }

        /**
         * mutate() gives this row its own drawable state, so a later colour filter does not tint
         * other rows that share the resource. colorRes is read by showOpenLock and showLockedIcon,
         * so this method must run before either of them.
         */
        private void loadLockIcon(Peripheral peripheral, BaseLockListAdapter.LockListItemViewHolder holder) {
            holder.drawable = ContextCompat.getDrawable(activity, R.drawable.lock_violet_big).mutate();
            holder.colorRes = PeripheralUIMapper.getMainColor(peripheral);
        }

        /**
         * Tints both the open button and the lock icon with the peripheral's main colour and shows
         * the button.
         */
        private void showOpenLock(BaseLockListAdapter.LockListItemViewHolder holder) {
            holder.openButton.setBackgroundResource(holder.colorRes);
            holder.drawable.setColorFilter(ContextCompat.getColor(activity, holder.colorRes), PorterDuff.Mode.SRC_ATOP);
            holder.openButton.setVisibility(View.VISIBLE);
            holder.lockImageView.setImageDrawable(holder.drawable);
            holder.lockImageView.setEnabled(true);
        }

        /**
         * Hides the open button and shows the untinted gray outline icon. The enabled state of the
         * image view is left as it was.
         */
        private void showInactiveLock(BaseLockListAdapter.LockListItemViewHolder holder) {
            holder.openButton.setVisibility(View.GONE);
            holder.lockImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.lock_stroke_gray_big));
        }

        /**
         * Same as the open state, but everything is tinted the fixed lock_gray colour instead of
         * the peripheral's colour.
         */
        private void showInstallerLock(BaseLockListAdapter.LockListItemViewHolder holder) {
            holder.openButton.setBackgroundResource(R.color.lock_gray);
            holder.drawable.setColorFilter(ContextCompat.getColor(activity, R.color.lock_gray), PorterDuff.Mode.SRC_ATOP);
            holder.openButton.setVisibility(View.VISIBLE);
            holder.lockImageView.setImageDrawable(holder.drawable);
            holder.lockImageView.setEnabled(true);
        }

        /**
         * Builds a new outline drawable tinted with this row's colorRes and hides the open button.
         */
        private void showLockedIcon(BaseLockListAdapter.LockListItemViewHolder holder) {
            Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.lock_stroke_white_big).mutate();
            drawable.setColorFilter(ContextCompat.getColor(activity, holder.colorRes), PorterDuff.Mode.SRC_ATOP);
            holder.openButton.setVisibility(View.GONE);
            holder.lockImageView.setImageDrawable(drawable);
        }

        /**
         * Linear search over owner.items that returns the first match. Items without a peripheral
         * are skipped, and -1 means no match.
         */
        public int indexOfBtcode(@NonNull String btCode) {
            int output = -1;
            for (int i = 0; i < this.owner.items.size(); i++) {
                LockListItem lockListItem = this.owner.items.get(i);
                if (lockListItem.peripheral != null) {
                    if (lockListItem.peripheral.btcode.equals(btCode)) {
                        return i;
                    }
                }
            }
            return output;
        }

        /**
         * Passes the position straight to the list, so a position outside the list throws
         * IndexOutOfBoundsException.
         */
        public LockListItem getItemAt(int position) {
            return this.owner.items.get(position);
        }

        public void clearItems() {
            this.owner.items.clear();
        }

        public void addItem(LockListItem lockListItem) {
            this.owner.items.add(lockListItem);
        }

        @Override
        public int getCount() {
            return this.owner.items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        /**
         * The id is just the position, so ids are not stable across reloads.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // A position past the end of the list is reported as a peripheral row (type 1) rather
            // than throwing.
            if (this.owner.items.size() <= position) {
                return 1;
            }
            LockListItem item = this.owner.items.get(position);

            // type 1 is a section header
            if (LockListItem.TYPE_SECTION == item.type) {
                return 0;
            }

            if (item.peripheral != null) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Every value that getItemViewType can return (0, 1 and 2) must stay below this count.
            return 3;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == 0;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            BaseLockListAdapter.LockListHolder holder = null;
            final LockListItem item = this.owner.items.get(position);
            LayoutInflater inflater = this.owner.getLayoutInflater();

            // A recycled row is reused only when its tag holder matches the item type. For
            // example, a section row offered for a lock item has a section-holder tag, so holder
            // stays null and a new lock row is inflated.
            if (null != convertView) {
                Object tag = convertView.getTag();
                if (LockListItem.TYPE_SECTION == item.type && tag instanceof BaseLockListAdapter.LockListItemViewSectionHolder) {
                    holder = (BaseLockListAdapter.LockListItemViewSectionHolder) tag;
                } else if (item.type == LockListItem.TYPE_ITEM && tag instanceof BaseLockListAdapter.LockListItemViewHolder) {
                    holder = (BaseLockListAdapter.LockListItemViewHolder) tag;
                }
            }

            View rowView = convertView;

            // A new row stores its holder as its tag, which lets the check above recognise it when
            // it is recycled later.
            if (null == holder) {
                if (LockListItem.TYPE_SECTION == item.type) {
                    holder = new BaseLockListAdapter.LockListItemViewSectionHolder();
                    rowView = inflater.inflate(R.layout.component_lock_list_section_header, parent, false);
                    ((BaseLockListAdapter.LockListItemViewSectionHolder) holder).titleText = rowView.findViewById(R.id.sectionTitleTextView);
                    rowView.setTag(holder);
                } else {
                    holder = new BaseLockListAdapter.LockListItemViewHolder();
                    rowView = inflater.inflate(R.layout.component_lock_item_swipe, parent, false);
                    final BaseLockListAdapter.LockListItemViewHolder lockHolder = (BaseLockListAdapter.LockListItemViewHolder) holder;
                    rowView.setTag(lockHolder);
                    findHolderViews(lockHolder, rowView);
                }
            }

            // Section rows only set their upper-cased title and return here, skipping all the lock
            // binding below.
            if (LockListItem.TYPE_SECTION == item.type) {
                BaseLockListAdapter.LockListItemViewSectionHolder sectionHolder = (BaseLockListAdapter.LockListItemViewSectionHolder) holder;
                if (item.sectionTitle != null) {
                    sectionHolder.titleText.setText(item.sectionTitle.toUpperCase());
                }
                return rowView;
            }

            final BaseLockListAdapter.LockListItemViewHolder lockHolder = (BaseLockListAdapter.LockListItemViewHolder) holder;

            // Recycled rows may carry colours from an earlier item, so both the front and back
            // faces are reset to white.
            lockHolder.front.setBackgroundColor(this.owner.getResources().getColor(R.color.white));
            lockHolder.back.setBackgroundColor(this.owner.getResources().getColor(R.color.white));

            final Peripheral lockPeripheral = item.peripheral;

            // Group tags and the location block are hidden on every bind, whatever the previous
            // item showed.
            hideGroupTags(lockHolder, lockPeripheral);
            lockHolder.locationLayout.setVisibility(View.GONE);

            // bindLockItem returns early when the peripheral is null or the Bluetooth model lookup
            // throws. The open button setup below still runs in those cases.
            bindLockItem(position, lockPeripheral, lockHolder);

            lockHolder.openButton.setText(R.string.open);
            // The action fires on ACTION_DOWN, that is on press rather than on release, and
            // ACTION_UP is also consumed. The parent is cast to SwipeListView so that any rows
            // swiped open are closed.
            lockHolder.openButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            solmeriaAction(lockPeripheral, lockHolder);
                            ((SwipeListView) parent).closeOpenedItems();
                            return true;
                        case MotionEvent.ACTION_UP:
                            return true;
                    }
                    return false;
                }
            });

            // The more button is hidden on every row of this list.
            lockHolder.moreButton.setVisibility(View.GONE);

            return rowView;
        }

        private void bindLockItem(final int position, Peripheral peripheral, final BaseLockListAdapter.LockListItemViewHolder holder) {

            boolean isInRange;
            boolean useProximity = SettingsUtilities.getInstance().getAppSettings().isUseProximity();
            final String btCode;

            // Starts as 1 and becomes 2 only on the branch that shows the open icon.
            int state = 1;

            if (null == peripheral) {
                LogHelperApp.e(TAG, "lock is NULL");
                return;
            }

            btCode = peripheral.btcode;

            // An empty btcode skips the facade lookup, and the list item's own peripheral is used.
            if (!TextUtils.isEmpty(btCode)) {
                SCKFacade facade = SCKFacade.getInstance();
                Peripheral nativePeripheral = facade.getPeripheralWithBtcode(btCode);

                if (null == nativePeripheral) {
                    // When the facade has no peripheral for this btcode, a notification is sent
                    // and binding carries on with the list item's object.
                    NotificationUtility.sendNotification(activity, "Peripheral is NULL, cannot get data from facade", "Lock Adapter", this.getClass(), false, false, true, true);
                } else {
                    // With a non-empty btcode the facade's copy, when present, replaces the list
                    // item's object, so everything below reads facade data. Otherwise the list
                    // item's own object is used.
                    peripheral = nativePeripheral;
                }
            }

            try {
                // In range means a model exists and is either discovered or not idle; a null model
                // counts as out of range. Any exception during the lookup sends a notification and
                // stops the bind.
                holder.solmeriaBTModel = CommonUtilities.getLockBTModel(peripheral.btcode, activity);
                isInRange = holder.solmeriaBTModel != null && (holder.solmeriaBTModel.isDiscovered() || !holder.solmeriaBTModel.isIdle());
            } catch (Exception ex) {
                NotificationUtility.sendNotification(activity, "Cannot get proximity for '" + btCode + "', " + "ex: " + ex.getMessage(), "Lock Adapter", this.getClass(), false, false, true, true);
                return;
            }


            /**
             * name label
             */
            String lockName;

            if (TextUtils.isEmpty(peripheral.name)) {

                // Used as the type name when the peripheral has no type set.
                String peripheralType = "Solmeria";
                if (peripheral.peripheral_type != null) {
                    peripheralType = peripheral.peripheral_type.name;
                }

                // Fallback name is the type name plus a short btcode. A 12-character code uses the
                // half btcode, a longer code its first 8 characters (10 chars "ABCDEFGHIJ" gives
                // "Solmeria ABCDEFGH"), and a shorter one is used whole.
                if (btCode.length() == 12)
                    lockName = String.format(Locale.getDefault(), "%s %s", peripheralType, BtcodeUtils.toHalfBtcode(btCode));
                else {
                    if (btCode.length() > 8) {
                        lockName = String.format(Locale.getDefault(), "%s %s", peripheralType, btCode.substring(0, 8));
                    } else {
                        lockName = String.format(Locale.getDefault(), "%s %s", peripheralType, btCode);
                    }
                }
            } else {
                lockName = peripheral.name;
            }

            holder.lockText.setText(lockName);

            /**
             * address
             */
            String address = "";

            // With no address set, the text falls back to the installer privilege's insert time,
            // formatted as a date-time with a trailing space. It stays empty when there is no
            // installer privilege or no insert time.
            if (TextUtils.isEmpty(peripheral.address)) {
                Privilege installer = peripheral.getPrivilegeForGroupTag(GroupTags.Installer.getValue());

                if (null != installer) {
                    Long installTime = installer.insert_time;

                    if (installTime != null) {
                        address = DateFormat.getDateTimeInstance().format(SCKDateUtils.getDate(installTime)) + " ";
                    }
                }
            } else {
                address = CommonUtilities.getInlineAddress(peripheral.address);
            }

            // The location icon is shown only when some address or install time text was produced.
            if (TextUtils.isEmpty(address)) {
                holder.locationImageView.setVisibility(View.GONE);
            } else {
                holder.locationImageView.setVisibility(View.VISIBLE);
            }

            holder.addressText.setText(address);

            /**
             * description label
             */
            if (TextUtils.isEmpty(peripheral.desc)) {
                // An empty description is hidden with GONE, so it takes no space in the row.
                holder.lockDescription.setVisibility(View.GONE);
            } else {
                holder.lockDescription.setVisibility(View.VISIBLE);
                holder.lockDescription.setText(peripheral.desc);
            }

            /**
             * Entrematic lock color
             */
            if (null == peripheral.peripheral_version || null == peripheral.peripheral_version.code) {
                // INVISIBLE keeps the colour strip's space in the row. Without a version code the
                // strip is never shown, even when a colour tag is set.
                holder.lockColorView.setVisibility(View.INVISIBLE);
            } else {
                // For an entrematic version with a colour tag, the colour comes from
                // EntrematicUtils. Otherwise a non-empty tag is turned into a colour code and
                // parsed, and an empty tag hides the strip.
                if (null != peripheral.color_tag && "entrematic".equals(peripheral.peripheral_version.code)) {
                    holder.lockColorView.setVisibility(View.VISIBLE);
                    holder.lockColorView.setBackgroundColor(EntrematicUtils.getColorForTag(peripheral.color_tag));
                } else {
                    if (TextUtils.isEmpty(peripheral.color_tag)) {
                        holder.lockColorView.setVisibility(View.INVISIBLE);
                    } else {
                        holder.lockColorView.setVisibility(View.VISIBLE);
                        holder.lockColorView.setBackgroundColor(Color.parseColor(Peripheral.getColorCode(peripheral.color_tag)));
                    }
                }
            }

            // isEnabledForDate decides whether the lock is active now, and securityEnabled marks
            // usage that depends on a trusted server date.
            PermissionsManager.PermissionsData permissionsData = permissionsManager.getPeripheralPermissions(peripheral);

            boolean isActive = permissionsData.isEnabledForDate;
            boolean isUsageTrusted = permissionsData.securityEnabled;

            /**
             * Icon
             */
            loadLockIcon(peripheral, holder);

            boolean isENTR = peripheral.isENTR();

            // The state is chosen in this order. A disabled-looking peripheral that is not
            // installer-only shows inactive. A guest whose usage needs a trusted date, checked
            // while the server date is untrusted, is treated as not active. Active peripherals
            // show locked only when proximity is on, they are out of range and they are not ENTR;
            // otherwise they show open. Inactive installer-only peripherals show the installer
            // icon in range and the inactive icon out of range, and all others show locked. For
            // example, an active ENTR peripheral out of range with proximity on still shows open.
            if (permissionsManager.shouldPeripheralAppearDisabled(peripheral) && !peripheral.isOnlyInstaller()) {
                /**
                 * Inactive
                 */
                showInactiveLock(holder);
            } else {
                if (!(peripheral.isPrivilegeGuest() && isUsageTrusted && !ServerDateManager.getInstance().isLastUpdateDateTrusted())
                        && isActive) {
                    /**
                     * Active
                     */
                    if (useProximity && !isInRange && !isENTR) {
                        /**
                         * Locked
                         */
                        showLockedIcon(holder);
                    } else {
                        /**
                         * Open
                         */
                        state = 2;
                        showOpenLock(holder);
                    }
                } else {
                    if (peripheral.isOnlyInstaller()) {
                        if (isInRange) {
                            /**
                             * Proximity
                             */
                            showInstallerLock(holder);
                        } else {
                            /**
                             * No proximity
                             */
                            showInactiveLock(holder);
                        }
                    } else {
                        showLockedIcon(holder);
                    }
                }
            }

            /**
             * click Listener
             */
            final Peripheral lockPeripheral = peripheral;
            // The listener is set in every state, but installer-only peripherals ignore the tap.
            holder.lockImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!lockPeripheral.isOnlyInstaller()) {
                        solmeriaAction(lockPeripheral, holder);
                    }
                }
            });

            // Records the chosen state for this position, replacing any earlier value.
            this.states.put(position, state);

            // These rows have no detail arrow, and the divider is always shown.
            holder.rightArrowImageView.setVisibility(View.GONE);
            holder.dividerView.setVisibility(View.VISIBLE);
        }
    }

    private void refresh() {

    }

    /**
     * Clears the list, then adds one item for each facade peripheral that has any of the four
     * hands-free modes enabled. notifyDataSetChanged runs only after the whole list is built.
     */
    private void loadPeripherals() {
        this.adapter.clearItems();

        for (Peripheral peripheral : SCKFacade.getInstance().getPeripherals()) {
            if (peripheral.isAutoOpenEnabled() || peripheral.isTocTocEnabled() || peripheral.isTwistAndOpenEnabled() || peripheral.isShakeAndOpenEnabled()) {
                LockListItem item = new LockListItem(peripheral);
                this.adapter.addItem(item);
            }
        }

        this.adapter.notifyDataSetChanged();
    }

    /**
     * The callback may arrive off the main thread, and the redraw touches views, so it is posted
     * to the UI thread. The rssi value is not used.
     */
    @Override
    public void proximityChanged(final String btCode, Integer rssi) {
        LogHelperApp.i(TAG, "proximityChanged for btcode: " + btCode);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshItemByBtcode(btCode);
            }
        });
    }

    @Override
    public void discoveryChanged(String btCode, boolean discovered) {

    }
}
