/*
 * Loads one guest's usages on a peripheral from the server page by page, caches each page, and
 * redraws from the cache. The constructor or onCreate supplies privilege and uiPeripheral.
 * onCreateView builds the views, and onViewCreated schedules the first reloadData. Each successful
 * response stores next_page in nextPage, writes the rows to AccessHistoryDao, and calls
 * loadUsages. loadUsages regroups the full cache into yearUsages and shows or hides the "more
 * results" footer. Tapping the footer fetches nextPage, and pull-to-refresh resets nextPage and
 * the groups first.
 */
package com.solmeria.solmeria.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.adapters.UserAccessGuestDetailMainAdapter;
import com.solmeria.solmeria.adapters.models.DateUsages;
import com.solmeria.solmeria.adapters.models.GuestDetailUsages;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.LogUsages;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.realm.realmdaos.AccessHistoryDao;
import com.solmeria.solmeria.realm.realmmodels.AccessHistoryRealmModel;
import com.solmeria.solmeria.utilities.CustomSwipeToRefresh;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Shows one guest's usages on a peripheral, grouped by year and then by day, with a footer that
 * loads the next page. The lint rule on fragments with constructor arguments is suppressed; the
 * constructor also keeps privilege and peripheral in the arguments, which onCreate reads back when
 * the system recreates the fragment.
 */
@SuppressLint("ValidFragment")
public class AccessHistoryGuestDetailFragment extends ActionbarFragment {

    // Constants.
    private final static String logTag = "AccessHistoryGuestDetailFragment";

    // UI Views.
    private View rootView;
    /**
     * Inflated without a parent in onCreateView before setupViews, which adds it to the list as a
     * footer.
     */
    private View moreResultsFooter;
    private ListView listView;
    private CustomSwipeToRefresh refreshLayout;
    private FontTextView moreResultsText;

    // Adapters.
    private UserAccessGuestDetailMainAdapter usagesAdapter;

    // Properties.
    private ArrayList<GuestDetailUsages> yearUsages = new ArrayList<>();
    private String searchText;
    private Privilege privilege;
    /**
     * null until the first response; the footer shows only when it is neither null nor 0.
     */
    private Integer nextPage;

    /** -----------------
     *  region Constructor
     */
    
    /**
     * constructor for this fragment
     * @param privilege the privilege the user is currently showing usages from.
     * @param peripheral the peripheral for this privilege.
     */
    public AccessHistoryGuestDetailFragment() {
        // The system uses this constructor when it recreates the fragment. privilege is then null,
        // and onCreate restores both fields from the arguments.
        super();
    }

    public AccessHistoryGuestDetailFragment(Privilege privilege, Peripheral peripheral) {
        super();
        this.privilege = privilege;
        this.uiPeripheral = peripheral;
        Bundle args = new Bundle();
        // Saves the btcode and the privilege as JSON, the two values onCreate reads back.
        args.putString(EXTRA_BTCODE, peripheral.btcode);
        args.putString("privilege", SCKFacade.gson.toJson(privilege));
        setArguments(args);
    }

    /**
     *  endregion Constructor
     * -----------------
     */
    
    /** -----------------
     *  region Setup methods
     */

    private void setupRefreshLayout() {
        // Uses rootView, so it must run after the layout is inflated in onCreateView.
        refreshLayout = (CustomSwipeToRefresh) rootView.findViewById(R.id.accessHistoryGuestRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.violet);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(false);
                // Clears the groups and the page so the fetch starts again and loadUsages rebuilds
                // the list.
                yearUsages.clear();
                nextPage = null;
                reloadData();
            }
        });
    }

    /**
     * Groups cached rows for this privilege into years, then into days within each year. Two rows
     * on one day and one on another day of the same year give one year group holding two day
     * groups. The groups are rebuilt from the whole cache, which holds the pages fetched before.
     */
    private void loadUsages() {
        yearUsages.clear();
        // The DAO query takes the peripheral id, searchText and this privilege.
        for (AccessHistoryRealmModel usage : AccessHistoryDao.getInstance().find(uiPeripheral.id, searchText, privilege)) {
            Date dateForUsage = SCKDateUtils.getDate(usage.getInsertTime());
            String formattedDate = SCKDateUtils.dateFormatter.format(dateForUsage);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateForUsage);
            // The year is kept as text and matched against GuestDetailUsages.year.
            String year = String.valueOf(calendar.get(Calendar.YEAR));
            int indexMatchingYear = 0;
            GuestDetailUsages foundYearUsages = null;
            for (GuestDetailUsages guestDetailUsages : yearUsages) {
                if (guestDetailUsages.year.equals(year)) {
                    foundYearUsages = guestDetailUsages;
                    break;
                } else {
                    indexMatchingYear++;
                }
            }
            if (foundYearUsages != null) {
                int indexMatchingDate = 0;
                DateUsages foundDateUsages = null;
                for (DateUsages dateUsages : yearUsages.get(indexMatchingYear).dateUsages) {
                    if (dateUsages.formatDate.equals(formattedDate)) {
                        foundDateUsages = dateUsages;
                        break;
                    } else {
                        indexMatchingDate++;
                    }
                }
                if (foundDateUsages != null) {
                    // yearUsages is rebuilt from empty on each call, so each cached row is placed
                    // once.
                    yearUsages.get(indexMatchingYear).dateUsages.get(indexMatchingDate).usages.add(usage);
                } else {
                    yearUsages.get(indexMatchingYear).dateUsages.add(new DateUsages(dateForUsage, formattedDate, usage));
                }
            } else {
                yearUsages.add(new GuestDetailUsages(dateForUsage, year, usage));
            }
        }
        // The adapter is created on the first load and attached to the list; later loads only hand
        // it the new groups.
        if (usagesAdapter == null) {
            usagesAdapter = new UserAccessGuestDetailMainAdapter(activity, R.layout.component_user_access_date_item_with_section, yearUsages);
            listView.setAdapter(usagesAdapter);
        } else {
            usagesAdapter.setUsages(yearUsages);
        }
        // With no groups the footer keeps its previous visibility, which starts as GONE.
        if (yearUsages.size() > 0) {
            // Example: nextPage 3 shows the footer, while 0 or null hides it.
            moreResultsFooter.setVisibility((nextPage != null && nextPage != 0) ? View.VISIBLE : View.GONE);
            moreResultsText.setVisibility((nextPage != null && nextPage != 0) ? View.VISIBLE : View.GONE);
        }
    }

    private void setupViews() {
        listView = (ListView) rootView.findViewById(R.id.accessHistoryGuestListView);
        // The footer is added before loadUsages later sets the adapter.
        listView.addFooterView(moreResultsFooter);
        moreResultsText = (FontTextView) moreResultsFooter.findViewById(R.id.accessHistoryMoreResultsTextView);
        moreResultsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests the page held in nextPage.
                reloadData();
            }
        });
        moreResultsFooter.setVisibility(View.GONE);
        moreResultsText.setVisibility(View.GONE);
        View userHeader = rootView.findViewById(R.id.accessHistoryGuestDetailUserHeader);
        FontEditText header;
        // The name and surname views each hold an edit field with the same id, so each is found
        // through its container.
        header = (FontEditText) userHeader.findViewById(R.id.nameTextView).findViewById(R.id.editFieldText);
        header.setText(privilege.user_name);
        header = (FontEditText) userHeader.findViewById(R.id.surnameTextView).findViewById(R.id.editFieldText);
        header.setText(privilege.user_surname);
        FontTextView unlockLabel = (FontTextView) rootView.findViewById(R.id.accessHistoryGuestDetailLockLabelTextView);
        unlockLabel.setText(getString(R.string.lock).toUpperCase());
        FontTextView unlockName = (FontTextView) rootView.findViewById(R.id.accessHistoryGuestDetailLockNameTextView);
        unlockName.setText(uiPeripheral.name);
    }

    /**
     *  endregion Setup methods
     * -----------------
     */

    /** -----------------
     *  region LifeCycle Callbacks
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null privilege means the system recreated the fragment through the no-arg constructor.
        // The peripheral is looked up again by the saved btcode.
        if (privilege == null) {
            privilege = SCKFacade.gson.fromJson(getArguments().getString("privilege"), Privilege.class);
            uiPeripheral = sckFacade.getPeripheralWithBtcode(getArguments().getString(EXTRA_BTCODE));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_access_history_guest_detail, container, false);
        // Inflated with no parent because the ListView attaches it as a footer.
        moreResultsFooter = inflater.inflate(R.layout.component_more_results, null, false);
        setupRefreshLayout();
        setupViews();
        return rootView;
    }
    
    @Override public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first fetch runs 300 ms after the view exists, on the looper of the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadData();
            }
        }, 300);
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.title_access_history), R.drawable.left_arrow_black, -1, this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActionBarBackPressed() {
        super.onActionBarBackPressed();
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();
    }

    /**
     *  endregion LifeCycle Callbacks
     * -----------------
     */

    @Override
    public void reloadData() {
        // Without a user id there is no request; only the cached rows are shown.
        if (privilege.user_id == null) {
            loadUsages();
        } else {
            sckFacade.getPeripheralUsagesCallback(uiPeripheral.btcode, nextPage, Integer.valueOf(privilege.user_id), new ResponseCallback() {
                @Override
                public void requestCallback(boolean success, Object object) {
                    onUsagesResult(success, (LogUsages) object);
                }

                /**
                 * callback handling the results of getPeripheralUsagesCallback call for a specific user
                 * @param success indicating if the request succeeded or not
                 * @param usagesResult the usages search result returned by the server
                 */
                protected void onUsagesResult(boolean success, LogUsages usagesResult) {
                    if (success) {
                        // Saved before loadUsages so the footer reflects whether another page
                        // exists.
                        nextPage = usagesResult.next_page;
                        AccessHistoryDao.getInstance().updateAccessHistoryCache(usagesResult.list, uiPeripheral.id);
                        loadUsages();
                    } else {
                        // On failure the server's error_message is shown; the cache and list are
                        // left unchanged.
                        AlertUtils.sendAlert(activity.getString(R.string.title_access_history), usagesResult.error_message, activity, null);
                        LogHelperApp.e(logTag, "cannot get peripheral usages for " + uiPeripheral.btcode);
                    }
                }
            });
        }
    }
}
