/*
 * Lists badges not yet written and lets the user pair one with a scanned QR code. onViewCreated
 * sets up a swipe list and adapter, then calls reloadData, which fetches badges with written=0 and
 * export_privilege=1. refreshUI shows them, or an empty-state label. Tapping a row's front view
 * stores it in selectedBadge and opens the QR scanner. onBarcodeDetected then writes the scanned
 * value into that badge and hands it to the activity's badge manager, and on success reloads the
 * list and shows an alert. selectBadge must run before onBarcodeDetected, which writes into
 * selectedBadge.
 */
package com.solmeria.solmeria.fragments.accessories.reader;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.android.gms.vision.barcode.Barcode;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.adapters.BadgesAdapter;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.facade.models.Badge;
import com.solmeria.solmeria.facade.models.Badges;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.QrCodeScannerFragment;
import com.solmeria.solmeria.fragments.privileges.PrivilegeDetailFragment;
import com.solmeria.solmeria.managers.SCKBadgeManager;
import com.solmeria.solmeria.utilities.CustomSwipeToRefresh;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.enums.QrCodeScanMode;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.annotation.Nonnull;

public class BadgesFragment extends ActionbarFragment {

    private static final String TAG = "BadgesFragment";

    /**
     * Created in onViewCreated with an empty list. refreshUI replaces its contents after each
     * successful fetch that returns badges.
     */
    private BadgesAdapter badgesAdapter;
    private Unbinder unbinder;
    @BindView(R.id.lockGroupsListView)
    SwipeListView badgesListView;
    /**
     * Looked up by id in onCreateView rather than bound. reloadData starts its spinner, and the
     * response handler stops it.
     */
    private CustomSwipeToRefresh refreshLayout;
    @BindView(R.id.noLockGroupsTextView)
    FontTextView noLockGroupsTextView;

    /**
     * Badge picked by the last front-view tap. It is passed to the scanner and receives the
     * scanned code in onBarcodeDetected.
     */
    private Badge selectedBadge;

    /**
     * Called with a barcode from the scanner. TextUtils.isEmpty treats both null and "" as empty,
     * so such a value is logged and ignored, leaving selectedBadge untouched.
     */
    public void onBarcodeDetected(@NonNull Barcode barcode) {
        String qrcode = barcode.displayValue;
        if(TextUtils.isEmpty(qrcode)) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: null qrcode");
            return;
        }
        MainActivity mainActivity = getMainActivity();
        // Sets the code on the selected badge in place before the write, so it stays on that
        // object even if the write fails.
        selectedBadge.qr_code = qrcode;
        mainActivity.badgeManager.setupBadge(mainActivity, selectedBadge, false, new SCKBadgeManager.WriteBadgeCallback() {
            @Override
            public void callback(boolean cancelled, Badge writtenBadge, boolean success) {
                // Only a successful write triggers a reload and an alert. A cancelled or failed
                // write, and onAdapterDisabled, show nothing here.
                if(success) {
                    reloadData();
                    // The alert text takes the serial code of the badge the manager reports as
                    // written, not the one from selectedBadge.
                    String alert = String.format(Locale.getDefault(), getString(R.string.badge_paired_success), writtenBadge.serial_code);
                    // The empty click handler means tapping the alert's button only closes it.
                    AlertUtils.sendAlert(getString(R.string.solmeria_reader), alert, activity,
                                         new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                             }
                                         });
                }

            }

            @Override
            public void onAdapterDisabled() {
            }
        });
    }

    public static BadgesFragment newInstance() {
        return new BadgesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_badges, container, false);

        // Binding must come before the lookups below, since it fills badgesListView and
        // noLockGroupsTextView.
        unbinder = ButterKnife.bind(this, view);

        // init views
        badgesListView = (SwipeListView) view.findViewById(R.id.lockGroupsListView);
        // Both binding and this lookup resolve the same id to the same view, so the reassignment
        // above leaves badgesListView pointing at that view.
        this.refreshLayout = (CustomSwipeToRefresh) view.findViewById(R.id.lockGroupsRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.violet);
        // listener for reload data
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unbinding nulls only the two bound views. refreshLayout and badgesAdapter keep their
        // references.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.tags), R.drawable.left_arrow_black, -1, this);
        // Collapses any row left swiped open when the screen comes back to the foreground.
        this.badgesListView.closeOpenedItems();
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // adjust swipe menu
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Screen width in pixels. The listener below captures it to compute the left offset each
        // time a row starts to open.
        int rightOffset = metrics.widthPixels;

        //init listview
        badgesAdapter = new BadgesAdapter(activity, this, R.layout.badge_swipe_item, new ArrayList<Badge>());
        badgesListView.setAdapter(badgesAdapter);
        // Single choice mode lets at most one row be marked as chosen at a time.
        badgesListView.setChoiceMode(SwipeListView.CHOICE_MODE_SINGLE);
        badgesListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {

            }

            @Override
            public void onClosed(int position, boolean fromRight) {

            }

            @Override
            public void onListChanged() {

            }

            @Override
            public void onMove(int position, float x) {

            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                // Both guards log and return without touching the offset, so the row opens with
                // whatever offset was set before.
                if (badgesListView == null) {
                    LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: swipeListView is NULL");
                    return;
                }

                if (badgesAdapter == null) {
                    LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: lockListAdapter is NULL");
                    return;
                }

                // Closing the other rows first keeps a single row open.
                badgesListView.closeOpenedItems();
                // update menu dimension
                float offset = BadgesFragment.this.activity.getResources().getDimension(R.dimen.row_lock_height)
                                    * 2.0f;

                // Offset is the screen width minus twice the row height. Example: 1080 px wide
                // with a 72 px row height gives 1080 − 144 = 936.
                badgesListView.setOffsetLeft(rightOffset - offset);
            }

            @Override
            public void onStartClose(int position, boolean right) {
            }

            @Override
            public void onClickFrontView(int position) {
                // The list position indexes the adapter directly, and selecting the item starts
                // the QR scan flow.
                selectBadge(badgesAdapter.getItem(position));
            }

            @Override
            public void onClickBackView(int position) {
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }
        });

        // First load once the adapter is attached, so refreshUI has an adapter to fill.
        reloadData();
    }

    /**
     * Opens the privilege detail for a badge. A group-targeted privilege opens with its peripheral
     * group, and any other privilege with its single peripheral. The badge must carry a non-null
     * privilege.
     */
    public void openBadgeDetail(@Nonnull Badge badge) {
        PrivilegeDetailFragment privilegeDetailFragment;

        Privilege privilege = badge.privilege;
        if(privilege.isGroupTargetType()) {
            privilegeDetailFragment = PrivilegeDetailFragment.newInstance(privilege,  privilege.peripheralGroup());
        }
        else {
            privilegeDetailFragment = PrivilegeDetailFragment.newInstance(privilege, privilege.peripheral());
        }
        privilegeDetailFragment.fragmentsToPop = 1;
        privilegeDetailFragment.newInvite = false;
        // The group tag string is converted to its enum before it reaches the detail screen.
        privilegeDetailFragment.setInviteGroupTag(GroupTags.getEnumFromString(privilege.group_tag));
        activity.replaceFragment(privilegeDetailFragment);
    }

    /**
     * An empty list hides the refresh layout and shows the label, but the adapter keeps its old
     * items. A non-empty list replaces every item. Example: a fetch of 3 after a fetch of 5 shows
     * exactly 3.
     */
    public void refreshUI(ArrayList<Badge> badges) {
        if (badges.size() > 0) {
            badgesAdapter.clear();
            badgesAdapter.addAll(badges);
            badgesAdapter.notifyDataSetChanged();
            refreshLayout.setVisibility(View.VISIBLE);
            noLockGroupsTextView.setVisibility(View.GONE);
        }
        else {
            refreshLayout.setVisibility(View.GONE);
            noLockGroupsTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void reloadData() {
        // The spinner shows for both pull and code-driven reloads and is cleared in the handler
        // whatever the outcome.
        refreshLayout.setRefreshing(true);
        HashMap<String, String> params = new HashMap<String, String>();
        // Both filters are sent as string values.
        params.put("written", "0");
        params.put("export_privilege", "1");

        Badge.getBadgesCallback(params, new ResponseCallback() {
            @Override
            public void requestCallback(boolean success, Object response) {
                // The response is cast to Badges on both paths, because the failure alert also
                // takes it as its server response.
                handleBadgesResponse(success, (Badges)response);
            }

            private void handleBadgesResponse(boolean success, Badges badges) {
                refreshLayout.setRefreshing(false);
                if (success) {
                    // Success hands the returned list straight to refreshUI, which chooses between
                    // showing the list and showing the empty label.
                    refreshUI(badges.list);
                }
                else {
                    // show error alert
                    AlertUtils.sendServerResponseAlert(badges, getString(R.string.solmeria_reader), activity, null);
                }
            }
        });
    }

    //region prv
    public void selectBadge(@Nonnull Badge badge) {
        this.selectedBadge = badge;
        showQrCodeScan(QrCodeScanMode.BADGE);
    }

    @Override
    protected void showQrCodeScan(@NonNull QrCodeScanMode mode) {
        this.qrCodeScannerFragment = QrCodeScannerFragment.newInstance(mode, selectedBadge);
        replaceFragment(qrCodeScannerFragment);
    }
    //endregion
}
