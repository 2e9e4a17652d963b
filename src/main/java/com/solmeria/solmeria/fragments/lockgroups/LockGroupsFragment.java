/*
 * Shows the user's peripheral groups in a swipeable list with pull-to-refresh, a plus button in
 * the action bar, and a tap on a row that opens that group's permissions. onViewCreated builds the
 * adapter and fills it first from the groups sckFacade already holds. It then calls loadGroups,
 * whose server callback passes the result to refreshUI. A static OnLockGroupUpdatedCallback is
 * published so other code, such as LockGroupsAdapter after a delete, can make the fragment reload.
 * onDestroy clears that hook only if it still belongs to this instance. onCreateView keeps the
 * inflated root, so a later pass reuses the same views and fields.
 */
package com.solmeria.solmeria.fragments.lockgroups;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.PeripheralGroups;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.SentPrivilegesFragment;
import com.solmeria.solmeria.fragments.lockgroups.adapters.LockGroupsAdapter;
import com.solmeria.solmeria.utilities.CustomSwipeToRefresh;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;

public class LockGroupsFragment extends ActionbarFragment {

    /**
     * Static hook that other code calls to make the live fragment reload its groups;
     * LockGroupsAdapter calls it after a successful delete. It is null until onViewCreated runs
     * and after the owning instance is destroyed.
     */
    public static OnLockGroupUpdatedCallback onLockGroupUpdatedCallback;
    public static interface OnLockGroupUpdatedCallback {
        void callback();
    }

    private static final String TAG = "LockGroupsFragment";

    private View rootView;
    private LockGroupsAdapter adapter;
    private SwipeListView listView;
    private CustomSwipeToRefresh swipeRefreshLayout;
    /**
     * This instance's own copy of the hook, kept so onDestroy can tell whether the static field
     * still points at it.
     */
    private OnLockGroupUpdatedCallback groupUpdatedCallback;

    /**
     * The mode and navigation flags are set on the new fragment before replaceFragment, so they
     * are in place when that screen starts.
     */
    private void openGroupPermissions(PeripheralGroup group) {
        SentPrivilegesFragment teamsPrivilegesFragment = SentPrivilegesFragment.newInstance(group);
        teamsPrivilegesFragment.currMode = SentPrivilegesFragment.LockUserMode.UpdatePermissions;
        teamsPrivilegesFragment.isLockGroupNavigation = true;
        replaceFragment(teamsPrivilegesFragment);
    }

    /**
     * Asynchronous server fetch: on success the returned list replaces the adapter contents
     * through refreshUI; on failure the response object goes to the server-alert helper with the
     * accessories title.
     */
    public void loadGroups() {
        PeripheralGroup.getPeripheralGroupsCallback(new ResponseCallback() {
            @Override
            public void requestCallback(boolean success, Object response) {
                handleGroupsResponse(success, (PeripheralGroups)response);
            }
            public void handleGroupsResponse(boolean success, PeripheralGroups groups) {
                if (success) {
                    refreshUI(groups.list);
                } else {
                    AlertUtils.sendServerResponseAlert(groups, getString(R.string.accessories), activity, null);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Clear the static hook only if no newer instance has replaced it, so destroying an old
        // fragment cannot unhook a live one.
        if (onLockGroupUpdatedCallback == groupUpdatedCallback) {
            onLockGroupUpdatedCallback = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse the view built on an earlier pass, detaching it from its old parent first, because
        // a View that already has a parent cannot be added to another container.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_lock_groups, container, false);
        listView = (SwipeListView) rootView.findViewById(R.id.lockGroupsListView);
        swipeRefreshLayout = (CustomSwipeToRefresh) rootView.findViewById(R.id.lockGroupsRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.violet);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stops at once instead of waiting for the request; the list changes
                // whenever the loadGroups callback arrives.
                swipeRefreshLayout.setRefreshing(false);
                loadGroups();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.peripheral_groups), R.drawable.menu_black, R.drawable.plus_black, this);

        // Collapses any row left swiped open when the fragment returns to the front.
        listView.closeOpenedItems();
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();
        replaceFragment(LockGroupDetailFragment.newInstance());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Screen width is read once here and captured by the swipe listener to compute the open
        // offset.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        adapter = new LockGroupsAdapter(activity,
                R.layout.lock_group_swipe_item, new ArrayList<PeripheralGroup>());
        listView.setAdapter(adapter);
        listView.setChoiceMode(SwipeListView.CHOICE_MODE_SINGLE);
        listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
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

            // The null checks guard against the listener firing before both fields are set. Only
            // one row is open at a time: the others are closed, then the left offset is set to the
            // screen width minus the row_lock_height dimension. For example, 1080 − 200 gives 880
            // pixels.
            @Override
            public void onStartOpen(int position, int action, boolean right) {
                if (listView == null) {
                    LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: swipeListView is NULL");
                    return;
                }

                if (adapter == null) {
                    LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: lockListAdapter is NULL");
                    return;
                }

                listView.closeOpenedItems();
                listView.setOffsetLeft(outMetrics.widthPixels - activity.getResources().getDimension(
                        R.dimen.row_lock_height));
            }

            @Override
            public void onStartClose(int position, boolean right) {
            }

            @Override
            public void onClickFrontView(int position) {
                // The position indexes the adapter's current list, so the group opened is the one
                // shown in that row.
                PeripheralGroup group = adapter.getItem(position);
                openGroupPermissions(group);
            }

            @Override
            public void onClickBackView(int position) {
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }
        });

        // The same instance is stored both statically and in the field, so onDestroy can compare
        // the two by identity.
        onLockGroupUpdatedCallback = groupUpdatedCallback = new OnLockGroupUpdatedCallback() {
            @Override
            public void callback() {
                loadGroups();
            }
        };

        // Groups the facade already holds are shown first, so the list is not blank while
        // loadGroups waits for the server.
        refreshUI(sckFacade.getPeripheralGroups());
        loadGroups();
    }

    /**
     * A non-empty list replaces the adapter's contents and shows the list. An empty list hides the
     * list and shows the no-groups text, but leaves the adapter's previous items in place.
     */
    public void refreshUI(ArrayList<PeripheralGroup> groups) {
        if (groups.size() > 0) {
            adapter.clear();
            adapter.addAll(groups);
            adapter.notifyDataSetChanged();
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.noLockGroupsTextView).setVisibility(View.GONE);
        } else {
            swipeRefreshLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.noLockGroupsTextView).setVisibility(View.VISIBLE);
        }
    }
}
