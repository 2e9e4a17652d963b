/*
 * Shows a peripheral's access history in two modes, switched by the Date and Guests buttons. Date
 * mode asks the server for usages one page at a time and writes each page to the AccessHistoryDao
 * cache. It then groups the cached rows by day. Guests mode asks for the sent privileges and lists
 * the guest ones, sorted. reloadData makes the request for the current mode, and reloadUI rebuilds
 * the list from local data only. nextPage, hasMorePages, loadingPage, dateUsages and searchText
 * are shared by the refresh, button, scroll and search handlers, and by the request callbacks. A
 * search field added as the list header filters both modes.
 */
package com.solmeria.solmeria.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.adapters.UserAccessDateMainAdapter;
import com.solmeria.solmeria.adapters.UserAccessGuestAdapter;
import com.solmeria.solmeria.adapters.models.DateUsages;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.LogUsages;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.Privileges;
import com.solmeria.solmeria.realm.realmdaos.AccessHistoryDao;
import com.solmeria.solmeria.realm.realmmodels.AccessHistoryRealmModel;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomSwipeToRefresh;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.view.BlockLayoutListView;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

public class AccessHistoryFragment extends ActionbarFragment {
    
    /**
     * Decides which adapter the list shows and which branch reloadData and reloadUI take.
     */
    private enum Mode {
        Guests,
        Date;
    }
    
    // Constants.
    private final static String logTag = "AccessHistoryFragment";

    // UI Views.
    @BindView(R.id.accessHistoryListView)
    BlockLayoutListView listView;
    /**
     * Not bound by ButterKnife. onCreateView finds it inside the inflated search header.
     */
    private FontEditText searchEditText;
    @BindView(R.id.accessHistoryRefreshLayout)
    CustomSwipeToRefresh refreshLayout;
    @BindView(R.id.accessHistoryDate)
    FontButton dateBtn;
    @BindView(R.id.accessHistoryGuests)
    FontButton guestsBtn;
    @BindView(R.id.accessHistoryBottomLine)
    View bottomLine;

    // Adapters.
    private UserAccessDateMainAdapter dateAdapter;
    private UserAccessGuestAdapter guestAdapter;

    // Properties.
    private ArrayList<DateUsages> dateUsages = new ArrayList<>();
    private ArrayList<Privilege> guestPrivileges = new ArrayList<>();
    /**
     * The fragment starts in Date mode, so setupAdapters first attaches dateAdapter.
     */
    private Mode mode = Mode.Date;
    /**
     * Set from the server's next_page in the date callback, where 0 means false. Gates the
     * scroll-triggered page loads.
     */
    private boolean hasMorePages;
    /**
     * null means no filter. applySearchFilter turns empty text into null.
     */
    private String searchText;
    /**
     * Page argument passed to getPeripheralUsagesCallback. It is set to null on refresh and when
     * Date is chosen, and set to the server's next_page after each successful date fetch.
     */
    private Integer nextPage;
    /**
     * True while a page requested from the scroll listener is still loading.
     */
    private boolean loadingPage;

    /**
     * ButterKnife unbinder
     */
    private Unbinder unbinder;
    
    /**
     * Needs listView and refreshLayout, so it must run after ButterKnife.bind in onCreateView.
     */
    private void setupAdapters() {
        dateAdapter = new UserAccessDateMainAdapter(activity, R.layout.component_user_access_date_item_with_section);
        guestAdapter = new UserAccessGuestAdapter(activity, R.layout.component_user_access_item);
        listView.setAdapter(mode == Mode.Guests ? guestAdapter : dateAdapter);
        refreshLayout.setColorSchemeResources(R.color.violet);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                // The spinner is hidden at once; it is not kept up until the request finishes.
                refreshLayout.setRefreshing(false);
                // Only Date mode resets paging and the day groups, so the fetch restarts and the
                // groups are rebuilt. Guests mode rebuilds its list from scratch anyway.
                if (mode.equals(Mode.Date)) {
                    nextPage = null;
                    dateUsages.clear();
                }
                reloadData();
            }
        });
    }
    
    /**
     * Adds the cached rows for this peripheral and searchText into dateUsages, one group per
     * locale-formatted day. Existing groups are kept, so callers clear dateUsages first when they
     * want a fresh rebuild. Example: rows at 09:00 and 18:00 on one day and one row the next day
     * make two groups, the first holding two rows.
     */
    private void loadDateUsages() {
        for (AccessHistoryRealmModel usage : AccessHistoryDao.getInstance().load(uiPeripheral.id, searchText)) {
            Date dateForUsage = SCKDateUtils.getDate(usage.getInsertTime());
            String formattedDate = DateFormat.getDateInstance().format(dateForUsage);
            // Ends as the position of the matching group. When no group matches it equals the list
            // size and is not used.
            int indexMatchingDate = 0;
            DateUsages foundDateUsage = null;
            for (DateUsages dateUsage : dateUsages) {
                if (dateUsage.formatDate.equals(formattedDate)) {
                    foundDateUsage = dateUsage;
                    break;
                } else {
                    indexMatchingDate++;
                }
            }
            if (foundDateUsage != null) {
                // dateUsages survives between calls unless cleared, so a row already in its group
                // is skipped rather than added twice.
                if (!dateUsages.get(indexMatchingDate).usages.contains(usage)) {
                    dateUsages.get(indexMatchingDate).usages.add(usage);
                }
            } else {
                dateUsages.add(new DateUsages(dateForUsage, formattedDate, usage));
            }
        }
        // Can run from a network callback after the fragment has been detached, so the adapter is
        // only updated while the fragment is added.
        if (isAdded()) {
            dateAdapter.setItems(dateUsages);
        }
    }

    private void loadGuestPrivileges() {
        guestPrivileges.clear();
        // Rebuilt from empty on each call. A guest privilege is kept when its full name contains
        // searchText as literal text, ignoring case: Pattern.quote stops characters such as '.'
        // acting as regex. For example, "ann" matches "Joanne".
        for (Privilege privilege : uiPeripheral.getAllSentPrivileges()) {
            // First filter out non-guest privileges.
            if (privilege.isPrivilegeGuest()) {
                // Now, filter with searchText if needed.
                if (searchText == null || Pattern.compile(Pattern.quote(searchText),Pattern.CASE_INSENSITIVE).matcher(privilege.getFullName()).find()) {
                    guestPrivileges.add(privilege);
                }
            }
        }
        // Uses Privilege's natural ordering.
        Collections.sort(guestPrivileges);
        if (isAdded()) {
            guestAdapter.setItems(guestPrivileges);
        }
    }

    private void setupListeners() {
        guestsBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Switches the adapter and shows the local list at once, then fetches fresh
                // privileges.
                mode = Mode.Guests;
                listView.setAdapter(guestAdapter);
                loadGuestPrivileges();
                updateButtonStates();
                reloadData();
            }
        });
        dateBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                mode = Mode.Date;
                // Resets paging and groups so the date list restarts from the first response. It
                // also removes the item click listener that the Guests branch of reloadData
                // installs.
                nextPage = null;
                dateUsages.clear();
                listView.setOnItemClickListener(null);
                listView.setAdapter(dateAdapter);
                loadDateUsages();
                updateButtonStates();
                reloadData();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last row is visible. Example: first 8, visible 5, total 13 gives
                // 14 > 13, so it fires; with first 7 it gives 13, so it does not. The total
                // includes the search header.
                if ((firstVisibleItem + 1 + visibleItemCount) > totalItemCount) {
                    // onScroll fires many times while scrolling, so loadingPage keeps only one
                    // page request in flight. The date callback clears it on both success and
                    // failure.
                    if (hasMorePages && Mode.Date == mode && !loadingPage) {
                        loadingPage = true;
                        reloadData();
                    }
                }
            }
        });
        // Gives the buttons the state of the starting mode before any click.
        updateButtonStates();
    }

    /**
     * Marks the button of the current mode as selected and the other as not. bottomLine is hidden
     * in both modes.
     */
    private void updateButtonStates() {
        if (mode.equals(Mode.Guests)) {
            CommonUtilities.changeButtonStatus(getResources(), guestsBtn, true, true, true, null);
            CommonUtilities.changeButtonStatus(getResources(), dateBtn, false, true, false, null);
        } else if (mode.equals(Mode.Date)) {
            CommonUtilities.changeButtonStatus(getResources(), guestsBtn, false, true, false, null);
            CommonUtilities.changeButtonStatus(getResources(), dateBtn, true, true, true, null);
        }
        bottomLine.setVisibility(View.GONE);
    }
    
    /** -----------------
     *  region Search
     */
    
    private void applySearchFilter() {
        // Runs on every text change. dateUsages is cleared so the rebuilt day groups hold only
        // rows matching the new text.
        dateUsages.clear();
        String text = searchEditText.getText().toString();
        if (TextUtils.isEmpty(text)) {
            searchText = null;
        } else {
            searchText = text;
        }
        reloadUI();
    }
    
    /**
     * Clearing the text also fires the text watcher, so applySearchFilter runs as well as the
     * reloadUI call below.
     */
    private void clearSearch() {
        dateUsages.clear();
        CommonUtilities.hideKeyBoard(activity);
        searchText = null;
        searchEditText.getText().clear();
        searchEditText.clearFocus();
        reloadUI();
    }
    /**
     *  endregion Search
     * -----------------
     */

    /** -----------------
     *  region LifeCycle Callbacks
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ButterKnife binds before the header is inflated, because listView is used as the
        // header's layout parent.
        View rootView = inflater.inflate(R.layout.fragment_access_history, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        // Inflated with listView for layout parameters but not attached; addHeaderView attaches it
        // before setupAdapters sets the adapter.
        FrameLayout searchViewContainer = (FrameLayout) inflater.inflate(R.layout.component_search_view, listView, false);
        searchEditText = (FontEditText) searchViewContainer.findViewById(R.id.searchEditText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable editable) {
                applySearchFilter();
            }
        });
        Button searchTextClearButton = (Button) searchViewContainer.findViewById(R.id.searchTextClearBtn);
        searchTextClearButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                clearSearch();
            }
        });
        listView.addHeaderView(searchViewContainer);
        setupAdapters();
        setupListeners();
        return rootView;
    }
    
    @Override public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.title_access_history), R.drawable.left_arrow_black, -1, this);
        // The action bar's bottom line belongs to the activity, not to this fragment's layout.
        activity.findViewById(R.id.actionbarBottomLine).setVisibility(View.GONE);
        // Shows the cached data first, then asks the server for fresh data.
        reloadUI();
        reloadData();
    }
    
    @Override public void onStop() {
        super.onStop();
    }
    
    @Override public void onDestroy() {
        // A fragment that the system recreated on the back stack may end without ever making its view.
        if (unbinder != null) unbinder.unbind();
        super.onDestroy();
    }
    
    @Override public void onActionBarBackPressed() {
        super.onActionBarBackPressed();
    }
    
    @Override public void onRightButtonClicked() {
        super.onRightButtonClicked();
    }
    /**
     *  endregion LifeCycle Callbacks
     * -----------------
     */
    
    @Override public void reloadData() {
        // Without a peripheral there is nothing to request, so the call only logs a warning.
        if (uiPeripheral == null) {
            LogHelperApp.w(logTag, "peripheral or sent_privileges is NULL");
            return;
        }
        switch (mode) {
            case Guests:
                HashMap<String, String> params = new HashMap<>();
                // Request parameters for the peripheral's sent privileges.
                params.put("btcode", uiPeripheral.btcode);
                params.put("export_peripheral_groups", "1");                
                Privilege.getSentPrivilegesCallback(activity, params, new ResponseCallback() {
                    @Override
                    public void requestCallback(boolean success, Object object) {
                        onGuestPrivilegesResult(success, (Privileges) object);
                    }

                    /**
                     * callback handling the return of getSentPrivilegesCallback method 
                     * @param success indicating if request had success or not
                     * @param privilegesResults the list of privileges returned in case of success
                     */
                    protected void onGuestPrivilegesResult(boolean success, Privileges privilegesResults) {
                        if (success) {
                            // The user may have switched to Date while the request was running, so
                            // the list is rebuilt only if Guests is still shown. The rebuild reads
                            // uiPeripheral.getAllSentPrivileges() and does not read
                            // privilegesResults.
                            if (Mode.Guests == mode) {
                                loadGuestPrivileges();
                            }
                        } else {
                            // Failure can arrive after the fragment is detached; the alert needs
                            // getString, so it is guarded.
                            if (isAdded()) {
                                AlertUtils.sendServerResponseAlert(privilegesResults, getString(R.string.title_access_history), activity);
                            }
                            LogHelperApp.e(logTag, "cannot get peripheral usages for " + uiPeripheral.btcode);
                        }
                    }
                });
                // Installed on every Guests reload and removed by the Date button.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Read through listView.getAdapter(), which wraps the header, so position
                        // counts the search row.
                        Privilege privilege = (Privilege) listView.getAdapter().getItem(position);
                        // A last_usage_time of 0 shows a warning alert instead of opening the
                        // detail screen.
                        if (0 == privilege.last_usage_time) {
                            AlertUtils.sendAlert(getString(R.string.alert_warning_title), getString(R.string.ACCESS_LOG_NO_ACCESS_FOR_THIS_USER), activity, null);
                        } else {
                            replaceFragment(new AccessHistoryGuestDetailFragment(privilege, uiPeripheral));
                        }
                    }
                });
                break;
            default:
                // Passes nextPage, which is null after a reset and otherwise the last next_page
                // returned.
                sckFacade.getPeripheralUsagesCallback(uiPeripheral.btcode, nextPage, new ResponseCallback() {
                    @Override
                    public void requestCallback(boolean success, Object object) {
                        onDateUsagesResult(success, (LogUsages) object);
                    }

                    /**
                     * callback handling the result of getPeripheralUsagesCallback method
                     * @param success indicating if request had success or not
                     * @param usagesResult the usages search result
                     */
                    protected void onDateUsagesResult(boolean success, LogUsages usagesResult) {
                        // Cleared before the success check so that a failed page does not stop
                        // later scroll loads.
                        loadingPage = false;
                        if (success) {
                            nextPage = usagesResult.next_page;
                            // For example, next_page 4 allows another scroll load, and 0 stops
                            // them.
                            hasMorePages = (nextPage != 0);
                            if (Mode.Date == mode) {
                                // The page is cached only if Date is still shown. reloadUI then
                                // regroups the whole cache onto the existing dateUsages, and the
                                // duplicate check keeps earlier rows from appearing twice.
                                AccessHistoryDao.getInstance().updateAccessHistoryCache(usagesResult.list, uiPeripheral.id);
                                reloadUI();
                            }
                        } else {
                            if (isAdded()) {
                                AlertUtils.sendServerResponseAlert(usagesResult, getString(R.string.title_access_history), activity);
                            }
                            LogHelperApp.e(logTag, "cannot get peripheral usages for " + uiPeripheral.btcode);
                        }
                    }
                });
                break;
        }
    }
    
    /**
     * Rebuilds the current mode's list from local data without any request.
     */
    public void reloadUI() {
        if (uiPeripheral == null) {
            LogHelperApp.w(logTag, "peripheral or sent_privileges is NULL");
            return;
        }
        switch (mode) {
            case Guests:
                loadGuestPrivileges();
                break;
            default:
                loadDateUsages();
                break;
        }
    }
}
