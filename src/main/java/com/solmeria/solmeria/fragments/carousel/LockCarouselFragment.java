/*
 * Shows the peripherals the user may use as a swipeable ViewPager carousel, with a slide-up panel
 * that hosts a LockDetailFragment for the selected lock. reloadData builds the list from sckFacade
 * (setUsablePeripherals, then filterUsablePeripherals when the hide-disabled setting is on), hands
 * it to CarouselPagerAdapter and re-selects a page through selectPageAtPosition, which sets
 * currentPage, the field most other methods read. Broadcasts trigger reloads or progress updates
 * on the current page. Bluetooth scanner callbacks move the carousel to a discovered lock, limited
 * by a proximity flag and a two-second throttle. onViewCreated runs initViews before onResume
 * registers listeners and the receiver, and onPause unregisters them.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melvelia.multilocksdk.objects.Lock;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.adapters.CarouselPagerAdapter;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.facade.models.Action;
import com.solmeria.solmeria.facade.models.CanResult;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.flavor.FlavorConfig;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.LockDetailFragment;
import com.solmeria.solmeria.fragments.LockListFragment;
import com.solmeria.solmeria.listeners.OnSwipeTouchListener;
import com.solmeria.solmeria.managers.ReceiverManager;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.managers.entr.ENTRScanCallback;
import com.solmeria.solmeria.models.AppSettings;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.LogHelperFacade;
import com.solmeria.solmeria.utilities.PageIndicator;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.CustomViewPager;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Carousel of the usable locks.
 */
public class LockCarouselFragment extends BaseCarouselPageFragment implements ViewPager.OnPageChangeListener, SCKBluetoothScannerManager.BluetoothScannerListener {
    private static final String TAG = "LockCarouselFragment";

    /**
     * Duration in milliseconds of the info panel open and close animations; initViews uses 0 so
     * the first hide is instant.
     */
    protected final int infoAnimationTime = 300;
    /**
     * Scratch value written by filterUsablePeripherals for each peripheral, so after a filter pass
     * it holds the privilege of the last peripheral examined.
     */
    protected Privilege privilege;
    /**
     * Written together with prevPosition by selectPageAtPosition; comparing the two sets
     * movingForward for the page dots.
     */
    public int currPosition = 0;
    public int prevPosition = 0;
    /**
     * Page fragment for the selected position, set by selectPageAtPosition and openInfoPanel; the
     * broadcast, scanner and panel code all act on it.
     */
    public BaseCarouselPageFragment currentPage;
    private View rootView;
    private CustomViewPager viewPager;
    private ImageView changeModeImageView;
    private ImageView qrcodeImageView;
    private ImageView showInfoImageView;
    private PageIndicator pageIndicator;
    private ImageView pagerLeftImageView;
    private ImageView pagerRightImageView;
    private CarouselPagerAdapter carouselPagerAdapter;
    private LinearLayout infoPanelLayout;
    /**
     * Computed once in initViews; the panel counts as hidden when its bottom margin is
     * -infoPanelHeight and fully open at 0.
     */
    private int infoPanelHeight;
    /**
     * canUsePeripheral, enabledForDate and expired are per-peripheral scratch flags of
     * filterUsablePeripherals, reset or overwritten on each loop turn.
     */
    private boolean canUsePeripheral;
    /**
     * Gate for automatic moves to a discovered lock: onResume and a double tap turn it on, while
     * swiping the pager or swiping the panel up or down turns it off.
     */
    private boolean proximitySearchEnabled = true;
    /**
     * Set by animateInfoPanel when an animation starts, not when it ends, so openInfoPanel and
     * closeInfoPanel see the new state right away.
     */
    private boolean infoPanelShown = false;
    /**
     * Time of the last automatic move attempt; 0 means none yet, which lets the first call pass
     * the two-second throttle.
     */
    private long lastMoveTimeMillis = 0;
    private LockDetailFragment lockDetailFragment;
    private MainActivity mainActivity;

    /**
     * Result of CarouselPagerAdapter.setAll; when it changes, reloadData shifts selectedPosition
     * by one so the same page stays selected.
     */
    private boolean hasPlusPage = false;

    /**
     * Filled in place by setUsablePeripherals and optionally pruned in place by
     * filterUsablePeripherals; its size drives page counts and arrow visibility.
     */
    private ArrayList<Peripheral> usablePeripherals = new ArrayList<>();
    /**
     * Set when the detail fragment is placed in the panel and cleared when switching to the list;
     * it is only read for a warning log.
     */
    private boolean lockDetailSemaphore;

    /**
     * Index into the scanner's discovered list; -1 or any out-of-range value is reset to 0 before
     * use.
     */
    private int currentNearestIndex = -1;
    /**
     * Stays -1 until the first selection; reloadData moves it back into the valid page range.
     */
    private int selectedPosition = -1;
    private boolean movingForward = true;
    private boolean enabledForDate;
    private AppSettings appSettings;
    private boolean expired = false;
    /**
     * Lock chosen by the last automatic move; an immediate move skips it so a double tap advances
     * to a different lock.
     */
    private PPLDiscoveredPeripheral lastDiscoveredPeripheral;

    /**
     * Registered in onResume and unregistered in onPause. Data changes reload the carousel, while
     * progress and finish events from both managers drive the progress display of the current
     * page.
     */
    @Nullable
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            LogHelperApp.d(TAG, "LockCarouselFragment received broadcast " + action);
            // Intents without an action are ignored, since a null switch value would throw.
            if (action == null) return;

            String btCode = null;
            switch (action) {
                case "kGetDataFinished":
                case "kFacadePeripheralUpdatedNotification": {
                    reloadData(); // reload the carousel when the data changes
                    break;
                }
                case "kAccessManagerProgress": {
                    // A missing extra yields progress 0, and a missing btcode extra yields null,
                    // which setProgressForBtcode ignores.
                    int progress = intent.getIntExtra("kAccessManagerProgressExtra", 0);
                    btCode = intent.getStringExtra("kAccessManagerProgressBtcodeExtra");
                    setProgressForBtcode(btCode, progress);
                    break;
                }
                case "kAccessManagerFinished": {
                    btCode = intent.getStringExtra("kAccessManagerProgressBtcodeExtra");
                    hideProgressForBtcode(btCode);
                    break;
                }
                case "kPinManagerProgress": {
                    int progress = intent.getIntExtra("kPinManagerProgressExtra", 0);
                    btCode = intent.getStringExtra("kPinManagerProgressBtcodeExtra");
                    setProgressForBtcode(btCode, progress);
                    break;
                }
                case "kPinManagerFinished": {
                    btCode = intent.getStringExtra("kPinManagerProgressBtcodeExtra");
                    hideProgressForBtcode(btCode);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Hides both arrows when there is nothing to page through or the flavor is GIVIK, and then
     * disables the info buttons. The dots are still updated with the position and direction, and
     * the arrows are handed to managePagerDots.
     */
    private void updatePagerControls(int pos, boolean forward, @NonNull ImageView pagerLeft, @NonNull ImageView pagerRight) {
        if (usablePeripherals.size() == 0 || FlavorConfig.current() == FlavorConfig.Name.GIVIK) {
            pagerLeft.setVisibility(View.GONE);
            pagerRight.setVisibility(View.GONE);
            updateInfoButtons(true);
        } else {
            pagerLeft.setVisibility(View.VISIBLE);
            pagerRight.setVisibility(View.VISIBLE);
        }
        pageIndicator.managePagerDots(pos, forward, pagerLeft, pagerRight);
    }

    /**
     * Refreshes the current page's peripheral through GetDataManager, but only when
     * peripheralNeedsUpdate reports its btcode. The callback gets (false, null) for a null
     * peripheral or an empty btcode, (true, null) when no update is needed, and otherwise the
     * manager's own result. It may be null. currentPage must already be set.
     */
    private void updatePeripheralData(final ResponseCallback<ResponseObject> callback) {
        if (currentPage.peripheral == null) {
            LogHelperApp.w(TAG, "ILLEGAL ARGUMENT: peripheral is null");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (currentPage.peripheral.btcode.isEmpty()) {
            LogHelperApp.w(TAG, "ILLEGAL ARGUMENT: peripheral btcode is empty");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        GetDataManager getDataManager = GetDataManager.getInstance();
        if (getDataManager.peripheralNeedsUpdate(currentPage.peripheral.btcode)) {
            // Wraps the caller's callback so a null callback is tolerated when the manager reports
            // back.
            getDataManager.updatePeripheralIfChanged(activity, currentPage.peripheral.btcode, new ResponseCallback<ResponseObject>() {
                @Override
                public void requestCallback(boolean success, ResponseObject responseObject) {
                    if (callback != null) callback.requestCallback(success, responseObject);
                }
            });
        } else {
            LogHelperApp.d(TAG, "update peripheral data: " + currentPage.peripheral.btcode + " is NOT in list for update!");
            if (callback != null) callback.requestCallback(true, null);
        }
    }

    /**
     * Null or empty btcodes are ignored, and only a Solmeria page currently showing that btcode is
     * touched; events for other locks are dropped.
     */
    private void hideProgressForBtcode(@Nullable String btCode) {
        if (TextUtils.isEmpty(btCode)) return;

        if (currentPage != null && currentPage instanceof SolmeriaCarouselPageFragment) {
            SolmeriaCarouselPageFragment pageFragment = (SolmeriaCarouselPageFragment) currentPage;
            if (pageFragment.peripheral != null && btCode.equals(pageFragment.peripheral.btcode)) {
                pageFragment.hideProgress();
            }
        }
    }

    /**
     * Same matching as hideProgressForBtcode: an empty btcode, a different lock or a non-Solmeria
     * page leaves the display unchanged, and instanceof also covers a null currentPage.
     */
    private void setProgressForBtcode(@Nullable String btCode, int progress) {
        if (TextUtils.isEmpty(btCode)) return;

        if (currentPage instanceof SolmeriaCarouselPageFragment) {
            SolmeriaCarouselPageFragment pageFragment = (SolmeriaCarouselPageFragment) currentPage;
            if (pageFragment.peripheral != null && btCode.equals(pageFragment.peripheral.btcode)) {
                pageFragment.setProgress(progress);
            }
        }
    }

    /**
     * Removes peripherals from the given list in place through the iterator. A peripheral is kept
     * only if it is enabled, may UsePeripheral, has a privilege valid for the current time in its
     * own time zone (a null privilege counts as valid), and that privilege has not expired by
     * server time. For example, an expire_time whose date falls before the server's now marks it
     * expired, and it is removed.
     */
    private void filterUsablePeripherals(ArrayList<Peripheral> allLocks) {
        Iterator<Peripheral> allIterator = allLocks.iterator();

        while (allIterator.hasNext()) {
            Peripheral peripheral = allIterator.next();
            CanResult result = peripheral.can(PrivilegeAction.UsePeripheral, null);

            privilege = result.privilege;
            canUsePeripheral = result.can;
            // Reset for each peripheral so an expiry found on an earlier one does not carry over.
            expired = false;
            TimeZone timeZone = SCKDateUtils.getTimeZoneFromTimeZoneString(peripheral.time_zone);
            // The date check uses the current time in the peripheral's time zone, not the
            // device's, and is skipped when there is no privilege.
            enabledForDate = privilege == null || privilege.isEnabledForDate(DateTime.now(timeZone), peripheral.time_zone);

            Date serverDateNow = ServerDateManager.getInstance().getServerDateNow();
            // An expire_time of 0 means no expiry, and the comparison uses server time through
            // ServerDateManager rather than the device clock.
            if (privilege != null && privilege.expire_time != 0) {
                Date graceDate = SCKDateUtils.getDate(privilege.expire_time.intValue());
                if (SCKDateUtils.dateIsBefore(graceDate, serverDateNow)) {
                    expired = true;
                }
            }
            if (!(peripheral.isEnabled() && canUsePeripheral && enabledForDate && !expired)) {
                allIterator.remove();
            }
        }

        // Called from reloadData with usablePeripherals itself, so this keeps the same list object
        // that was just pruned.
        this.usablePeripherals = allLocks;
    }

    /**
     * A disabled state makes the info icon INVISIBLE, so it keeps its layout space. The dot
     * indicator is hidden only when no usable peripherals remain or the flavor is GIVIK, and the
     * action bar's right icon gets the opposite of disabled.
     */
    private void updateInfoButtons(boolean disabled) {
        showInfoImageView.setVisibility(disabled || FlavorConfig.current() == FlavorConfig.Name.GIVIK ? View.INVISIBLE : View.VISIBLE);
        pageIndicator.setVisibility(usablePeripherals.size() == 0 || FlavorConfig.current() == FlavorConfig.Name.GIVIK ? View.INVISIBLE : View.VISIBLE);
        showHideRightIcon(!disabled);
    }

    /**
     * Picks an entry from the scanner's discovered list at currentNearestIndex and selects its
     * page. A normal call reuses the index, so the first call from -1 takes entry 0. An immediate
     * call advances one entry and skips any that equal the last chosen lock, trying at most as
     * many times as there are entries. For example, with 3 entries and the index at 0, an
     * immediate call goes to 1, and if entry 1 is the last lock it goes on to 2.
     */
    private void moveToNearestSolmeria(boolean immediate) {
        if (immediate) {
            currentNearestIndex++;
        }

        List<PPLDiscoveredPeripheral> discoveredPeripherals = SCKBluetoothScannerManager.getInstance().getDiscoveredPeripherals();
        // An empty discovered list leaves the carousel and the index untouched.
        if (discoveredPeripherals.isEmpty()) return;
        int numTries = 0;

        PPLDiscoveredPeripheral discoveredPeripheral = null;
        boolean skipablePage;
        do {
            if (currentNearestIndex < 0 || currentNearestIndex >= discoveredPeripherals.size()) {
                currentNearestIndex = 0; // index reset to always start from nearest index
            }
            discoveredPeripheral = discoveredPeripherals.get(currentNearestIndex);

            // skipable because it is already the last discovered
            skipablePage = immediate && lastDiscoveredPeripheral != null && lastDiscoveredPeripheral.equals(discoveredPeripheral);
            if (skipablePage) {
                currentNearestIndex++;
                numTries++;
            }
        }
        while (skipablePage && numTries < discoveredPeripherals.size());

        lastDiscoveredPeripheral = discoveredPeripheral;
        // Any exception from the btcode lookup or the selection is logged, and the move is
        // dropped.
        try {
            final int btcodePosition = carouselPagerAdapter.getBtcodePosition(discoveredPeripheral.btcode);
            // Selects first with force, so when the pager change below fires onPageSelected, its
            // non-forced selectPageAtPosition finds the position already selected and skips.
            selectPageAtPosition(btcodePosition, true);
            // The pager change is posted to the handler, and it is skipped when the pager already
            // shows that item.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (viewPager.getCurrentItem() != btcodePosition) {
                        viewPager.setCurrentItem(btcodePosition);
                    } else {
                        LogHelperApp.d(TAG, "skip locksPager setCurrentItem: same index");
                    }
                }
            });
        } catch (Exception exc) {
            LogHelperApp.e(TAG, "moveToNearest exception: " + exc.getMessage());
        }
    }

    /**
     * Binds the views and installs the adapter. It sizes the info panel and hides it by setting
     * its bottom margin to -infoPanelHeight with a zero-length animation. It needs rootView
     * inflated and activity attached, because calculateInfoPanelHeight reads the window. The GIVIK
     * flavor removes the mode switch, the info button and the dots.
     */
    private void initViews() {
        viewPager = (CustomViewPager) rootView.findViewById(R.id.lockCarouselView);
        changeModeImageView = (ImageView) rootView.findViewById(R.id.changeModeImageView);
        qrcodeImageView = (ImageView) rootView.findViewById(R.id.qrcodeImageView);
        pageIndicator = (PageIndicator) rootView.findViewById(R.id.locksPager);
        pagerLeftImageView = (ImageView) rootView.findViewById(R.id.pagerLeft);
        pagerRightImageView = (ImageView) rootView.findViewById(R.id.pagerRight);
        pageIndicator.dotSelectedColor = getResources().getColor(R.color.dark_gray);
        changeModeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLockList();
            }
        });

        // The adapter uses the child fragment manager, so the page fragments belong to this
        // fragment; reloadData later sets the same adapter again.
        carouselPagerAdapter = new CarouselPagerAdapter(LockCarouselFragment.this, getChildFragmentManager());
        viewPager.setAdapter(carouselPagerAdapter);

        infoPanelLayout = (LinearLayout) rootView.findViewById(R.id.lockInfoPanel);

        calculateInfoPanelHeight();
        infoPanelLayout.setMinimumHeight(infoPanelHeight);
        infoPanelLayout.getLayoutParams().height = infoPanelHeight;
        animateInfoPanel(0, -infoPanelHeight, false);
        showInfoImageView = (ImageView) rootView.findViewById(R.id.showInfoImageView);
        showInfoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelperApp.d(TAG, "openActionCallback info panel");
                openInfoPanel();
            }
        });

        if (FlavorConfig.current() == FlavorConfig.Name.GIVIK) {
            changeModeImageView.setVisibility(View.GONE);
            showInfoImageView.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless this fragment is attached and the activity is alive. It then replaces
     * the shared frame with the activity's cached LockListFragment, creating and caching it on
     * first use, and fades between the two.
     */
    private void openLockList() {
        if (!isAdded() || mainActivity == null || mainActivity.isDestroyed() || mainActivity.isFinishing()) return;

        LogHelperApp.d(TAG, "change to list");
        lockDetailSemaphore = false;
        MainActivity.userChangedSelection = true;

        LockListFragment lockListFragment = mainActivity.lockListFragment;
        if (lockListFragment == null) {
            lockListFragment = mainActivity.lockListFragment = new LockListFragment();
        }
        // Cleared before the swap; onResume sets it back to true when the carousel returns.
        shouldStopBeaconScanner = false;
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(activity.getFrameToReplace(), lockListFragment, null);
        transaction.commit();
    }

    /**
     * Panel height is the display height minus the carousel head, a large margin, the action bar,
     * the navigation bar and the status bar. On API 17 and up, the navigation bar is the
     * difference between getDisplayHeight and the window metrics. For example, with 1920 and 1794
     * it is 126, so with a head of 400, a margin of 32, an action bar of 168 and a status bar of
     * 72, the panel is 1920-400-32-168-126-72 = 1122 pixels.
     */
    private void calculateInfoPanelHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int normalHeight = 0;
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            normalHeight = metrics.heightPixels;

            int realHeight = CommonUtilities.getDisplayHeight(activity);

            int navBarHeight = 0;
            if (realHeight > normalHeight) navBarHeight = realHeight - normalHeight;

            infoPanelHeight = CommonUtilities.getDisplayHeight(activity) - getResources().getDimensionPixelSize(R.dimen.carousel_lock_head_height) - getResources().getDimensionPixelSize(R.dimen.margin_large) - getResources().getDimensionPixelSize(R.dimen.actionbar_height) - navBarHeight;
        } else {
            // Older APIs cannot measure the difference, so a dimension resource is subtracted only
            // when the application controller reports a navigation bar.
            int navHeight = (int) getResources().getDimension(R.dimen.navigation_bar_height);

            // the navigation bar height is left out when the display has one
            infoPanelHeight = CommonUtilities.getDisplayHeight(activity) - getResources().getDimensionPixelSize(R.dimen.carousel_lock_head_height) - getResources().getDimensionPixelSize(R.dimen.margin_large) - getResources().getDimensionPixelSize(R.dimen.actionbar_height)
                    + (applicationController.hasNavigationBarOnDisplay ? 0 - navHeight : 0);
        }
        // getIdentifier returns 0 when the system has no such dimension, and then nothing is
        // subtracted.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            infoPanelHeight -= getResources().getDimensionPixelSize(resId);
        }
    }

    /**
     * Puts lockDetailFragment into the panel container through the child fragment manager and adds
     * it to the back stack under the class name. commitAllowingStateLoss avoids the exception a
     * plain commit throws after the state has been saved. lockDetailFragment must be set before
     * the call.
     */
    private void showLockDetailInPanel() {
        if (lockDetailSemaphore) {
            LogHelperApp.w(TAG, "lockDetailFragmentSemaphor: "+ lockDetailSemaphore);
        }
        lockDetailSemaphore = true;

        String backStackName = LockDetailFragment.class.getName();

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.lockInfoPanel, lockDetailFragment, backStackName);
        transaction.addToBackStack(backStackName);

        transaction.commitAllowingStateLoss();
    }

    /**
     * Animates the panel's bottom margin from its current value to distance: 0 shows it fully,
     * -infoPanelHeight hides it, and -tooltipHeight leaves it partly lowered. infoPanelShown is
     * set at the start: opening always sets true, and otherwise it is true only when distance is
     * 0.
     */
    protected void animateInfoPanel(int time, int distance, final boolean isInfoLockOpening) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoPanelLayout.getLayoutParams();

        // Create an ValueAnimator
        ValueAnimator va = ValueAnimator.ofInt(params.bottomMargin, distance);
        final RelativeLayout.LayoutParams layoutParams = params;

        // Define the animation
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The margin change takes effect only after a new layout pass, so each animation
                // frame requests one.
                layoutParams.bottomMargin = (Integer) animation.getAnimatedValue();
                infoPanelLayout.requestLayout();
            }
        });
        va.setDuration(time);

        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The detail fragment may have been dropped by closeInfoPanel or onDestroyView
                // before the animation ends, hence the null check.
                if (lockDetailFragment != null)
                    lockDetailFragment.checkCalendarVisibility();
            }
        });
        va.start();

        if (!isInfoLockOpening) {
            this.infoPanelShown = distance != 0 ? false : true;
        } else {
            this.infoPanelShown = isInfoLockOpening;
        }
    }

    /**
     * No-op while the panel is hidden. Otherwise it hides the detail calendar, drops the detail
     * fragment so selectPageAtPosition stops refreshing it, slides the panel down, restarts
     * scanning, refreshes the lock data and redraws the page's buttons. currentPage must be set,
     * which openInfoPanel guarantees before showing the panel.
     */
    public void closeInfoPanel() {
        if (!this.infoPanelShown) return;

        LogHelperApp.d(TAG, "Close info panel, index: " + currPosition);

        if (lockDetailFragment != null) {
            lockDetailFragment.hideCalendar();
            lockDetailFragment = null;
        }

        animateInfoPanel(infoAnimationTime, -infoPanelHeight, false);
        SCKBluetoothScannerManager.getInstance().startScan(true);
        updatePeripheralData(null);
        if (currentPage.peripheral != null) {
            currentPage.reloadButtonUI();
        }
    }

    public void enableOpenInfoLockButton(boolean enable) {
        showInfoImageView.setClickable(enable);
        showInfoImageView.setEnabled(enable);
    }

    public boolean isProximitySearchEnabled() {
        return proximitySearchEnabled;
    }

    /**
     *
     * @param bypassTimeDiff skip time check verification
     */
    public void moveToNearestSolmeriaIfNeeded(boolean bypassTimeDiff) {
        if (!isProximitySearchEnabled()) {
            LogHelperApp.w(TAG, "proximity search is disabled. skipping...");
            return;
        }

        long currTimeMillis = System.currentTimeMillis();
        if (!bypassTimeDiff && 0 != lastMoveTimeMillis) {
            long diff = currTimeMillis - lastMoveTimeMillis;
            if (diff < 2000) return;
        }

        // The timestamp is recorded before the panel check, so an attempt blocked by an open panel
        // still restarts the two-second wait.
        lastMoveTimeMillis = currTimeMillis;
        if (!infoPanelShown) {
            moveToNearestSolmeria(bypassTimeDiff);
        } else {
            LogHelperApp.w(TAG, "moveToNearestSolmeria is disabled because infoLockPanelShown. skipping...");
        }
    }

    @Override
    public void onActionBarBackPressed() {
        super.onActionBarBackPressed();
        // Refreshes only when the current page has a lock with a btcode, because
        // updatePeripheralData would otherwise just report failure.
        if (currentPage != null && currentPage.peripheral != null && currentPage.peripheral.btcode != null) {
            updatePeripheralData(null);
        }
    }

    /**
     * Keeps one rootView across view recreations: a reused view is removed from its old parent
     * first, because a view can have only one parent. The receiver manager is initialised only on
     * the first inflation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
        } else {
            rootView = inflater.inflate(R.layout.fragment_lock_carousel, container, false);
            tooltipSwipeGestureListener = null;
            ReceiverManager.init(activity);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is gone, so the detail fragment is forgotten and later selections or closes do
        // not touch it.
        lockDetailFragment = null;
    }

    /**
     * Loads the Bluetooth model for lock pages that lack one (plus and keyboard pages have none).
     * While no automatic move has happened yet and the current lock is not discovered, it tries a
     * throttled move, and it redraws the current page when the found lock is its own.
     */
    @Override
    public void onDiscoveredPeripheral(@NonNull PPLDiscoveredPeripheral discoveredPeripheral) {
        if (currentPage != null && currentPage.solmeriaBTModel == null && !(currentPage instanceof PlusCarouselPageFragment) && !(currentPage instanceof VirtualKeyboardCarouselPageFragment)) {
            currentPage.loadBTModel();
        }
        if (lastDiscoveredPeripheral == null && currentPage != null && currentPage.solmeriaBTModel != null && !currentPage.solmeriaBTModel.isDiscovered()) {
            this.moveToNearestSolmeriaIfNeeded(false);
        }
        // The current page is redrawn when its own lock is found, as when it is lost.
        if (currentPage != null && currentPage.isAdded() && currentPage.viewCreated && currentPage.peripheral != null && discoveredPeripheral.btcode.equals(currentPage.peripheral.btcode)) {
            currentPage.reloadButtonUI();
        }

        LogHelperApp.i(TAG, "CARtest onDiscoveredPeripheral " + discoveredPeripheral.btcode + " discovered: " + (discoveredPeripheral.isDiscovered() ? "true" : "false"));
    }

    @Override
    public void onLostPeripherals(@NonNull List<PPLDiscoveredPeripheral> lostPeripherals) {
        for (PPLDiscoveredPeripheral lostPeripheral : lostPeripherals) {
            String btcode = lostPeripheral.getBtcode();
            // Entries without a btcode cannot match a page and are skipped.
            if (btcode == null) continue;
            if (currentPage != null && currentPage.isAdded() && currentPage.viewCreated && currentPage.peripheral != null && btcode.equals(currentPage.peripheral.btcode)) {
                currentPage.reloadButtonUI();
            }
        }
    }

    /**
     * The swipe and double-tap listener is removed while the pager is dragging or settling and
     * restored when it is idle, so these gestures do not fire mid-scroll.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if(state != ViewPager.SCROLL_STATE_IDLE){
            viewPager.setOnTouchListener(null);
            return;
        }
        viewPager.setOnTouchListener(swipeListener);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int pos) {
        // Closes the panel first, so the detail of the previous lock is not left open over the new
        // page.
        closeInfoPanel();
        // A page reached by the user's swipe disables proximity search, so an automatic move does
        // not pull the user back.
        if (viewPager.swiping) {
            LogHelperApp.d(TAG, "onPageSelected while swiping: locked proximity search");
            setProximitySearchEnabled(false);
        }
        // The non-forced call skips positions already selected by moveToNearestSolmeria; a skip
        // leaves currentPage as it was, and the refresh below uses that page.
        selectPageAtPosition(pos, false);
        if (currentPage.peripheral != null) {
            updatePeripheralData(null);
        }
    }

    /**
     * Pairs with onResume: a final data refresh, then the receiver and the page listener are
     * removed.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (currentPage != null && currentPage.peripheral != null) {
            updatePeripheralData(null);
        }
        activity.unregisterReceiver(activityReceiver);
        viewPager.removeOnPageChangeListener(this);
    }

    /**
     * Ignored while the current page is reloading. Otherwise it loads a missing Bluetooth model,
     * tries a throttled move, and redraws the page only when the first entry of the reported list
     * is the current lock.
     */
    @Override
    public void onProximityChanged(@NonNull List<PPLDiscoveredPeripheral> discoveredPeripherals) {
        if (currentPage != null && currentPage.isReloading) {
            LogHelperApp.w(TAG, "is currently reloading, skip proximity");
            return;
        }

        if (currentPage != null && currentPage.solmeriaBTModel == null && !(currentPage instanceof PlusCarouselPageFragment) && !(currentPage instanceof VirtualKeyboardCarouselPageFragment)) {
            currentPage.loadBTModel();
        }
        moveToNearestSolmeriaIfNeeded(false);

        if (discoveredPeripherals.size() > 0) {
            PPLDiscoveredPeripheral discoveredPeripheral = discoveredPeripherals.get(0);
            String btcode = discoveredPeripheral.getBtcode();
            if (btcode == null) return;

            if (currentPage != null && currentPage.isAdded() && currentPage.viewCreated && currentPage.peripheral != null && btcode.equals(currentPage.peripheral.btcode)) {
                currentPage.reloadButtonUI();
            }
        }
    }

    /**
     * Restores the action bar and pager listeners, enables proximity search, registers the
     * receiver for the six actions it handles, reloads the data, and starts scanning only when the
     * proximity setting is on.
     */
    @Override
    public void onResume() {
        super.onResume();

        // settare toolbar
        String title = (sckFacade.getApiDomain().equals("https://api.vendor.example") ? getString(R.string.title_lock_list) : sckFacade.getApiDomain());
        setActionbar(title, R.drawable.menu_black, R.drawable.non_secure_83, this);

        viewPager.addOnPageChangeListener(this);
        viewPager.setOnTouchListener(swipeListener);
        setProximitySearchEnabled(true);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("kFacadePeripheralUpdatedNotification");
        intentFilter.addAction("kGetDataFinished");
        intentFilter.addAction("kPinManagerProgress");
        intentFilter.addAction("kPinManagerFinished");
        intentFilter.addAction("kAccessManagerProgress");
        intentFilter.addAction("kAccessManagerFinished");
        activity.registerReceiver(activityReceiver, intentFilter);

        // reloadData returns early unless the activity's current fragment is this carousel, which
        // onViewCreated has already set. It also assigns the appSettings read below.
        reloadData();

        mainActivity.setCurrFragment(this);

        // Uses selectedPosition as left by reloadData, without marking the direction as forward.
        updatePagerControls(selectedPosition, false, pagerLeftImageView, pagerRightImageView);

        applicationController.skipOverPanelOnPopFragment = false;

        // Cleared by openLockList before switching to the list and restored here when the carousel
        // resumes.
        shouldStopBeaconScanner = true;
        if (appSettings.isUseProximity()) {
            SCKBluetoothScannerManager.getInstance().setBluetoothScannerListener(this);
            SCKBluetoothScannerManager.getInstance().startScan(true);
        }
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Registers this fragment on MainActivity as the current fragment and the carousel before the
     * views are built, since reloadData checks that registration.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.setCurrFragment(this);
            mainActivity.lockCarouselFragment = this;
        }

        initViews();
    }

    /**
     * Ignored when the panel is already shown or the flavor is GIVIK. It re-reads the page at
     * currPosition, builds a fresh LockDetailFragment and places it in the panel. The panel slides
     * up only when that page has a lock. If a tooltip is shown, it stops tooltipHeight short of
     * fully open.
     */
    protected void openInfoPanel() {
        if (infoPanelShown || FlavorConfig.current() == FlavorConfig.Name.GIVIK) return;
        currentPage = (BaseCarouselPageFragment) carouselPagerAdapter.getItem(currPosition);
        if (currentPage == null) {
            LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: fragment");
            return;
        }

        Bundle arguments = new Bundle();
        lockDetailFragment = new LockDetailFragment();
        lockDetailFragment.setArguments(arguments);
        lockDetailFragment.presentedFromCarousel = true;
        lockDetailFragment.childFragmentManager = getChildFragmentManager();

        lockDetailFragment.setUiPeripheral(currentPage.peripheral);

        showLockDetailInPanel();

        // Pages without a lock still get the detail fragment placed in the hidden panel, but
        // infoPanelShown stays false, so closeInfoPanel will not clear it.
        if (currentPage.peripheral == null) return;

        LogHelperApp.d(TAG, "Open info panel, index: " + currPosition);

        boolean visible = !tooltipShown;
        animateInfoPanel(infoAnimationTime, visible ? 0 : -activity.tooltipHeight, true);

        lockDetailFragment.shownFromCarouselPanel = true;
        lockDetailFragment.setUiPeripheral(currentPage.peripheral);
        lockDetailFragment.refreshData();
    }

    /**
     * Rebuilds the whole carousel, but only while this fragment is the activity's current one. The
     * page count is the number of locks, plus one for the plus page, plus one more outside GIVIK.
     * For example, 3 locks with a plus page outside GIVIK give 5 pages, indices 0 to 4. The
     * selection is kept in range and then re-applied with force.
     */
    @Override
    public synchronized void reloadData() {
        LogHelperApp.i(TAG, "reloadData");
        ActionbarFragment currentFragment = mainActivity.getCurrFragment();

        if (mainActivity == null || currentFragment == null || !(currentFragment instanceof LockCarouselFragment)) {
            return;
        }
        setUsablePeripherals();
        appSettings = SettingsUtilities.getInstance().getAppSettings();
        if (appSettings.isHideDisabled()) {
            filterUsablePeripherals(usablePeripherals); // drop disabled, not permitted, out of date or expired peripherals
        }
        boolean oldHasPlusPage = hasPlusPage;
        hasPlusPage = carouselPagerAdapter.setAll(usablePeripherals);

        int extra = hasPlusPage ? 1 : 0;
        if (FlavorConfig.current() != FlavorConfig.Name.GIVIK) extra++;
        int virtualCount = usablePeripherals.size() + extra;
        int virtualCountIndex = virtualCount - 1;

        // keep the same page selected when the plus page appears or disappears
        if (oldHasPlusPage && !hasPlusPage) {
            selectedPosition--;
        } else if (!oldHasPlusPage && hasPlusPage) {
            selectedPosition++;
        }

        pageIndicator.setNumPages(virtualCount);
        pageIndicator.setVisibility(virtualCount > 1 ? View.VISIBLE : View.GONE);

        // An unset or out-of-range selection falls back to 1 when there are locks and a plus page,
        // otherwise to 0; for example, -1 with 3 locks and a plus page becomes 1.
        if (selectedPosition < 0 || selectedPosition > virtualCountIndex) {
            selectedPosition = usablePeripherals.size() > 0 && hasPlusPage ? 1 : 0;
        }

        // Setting the adapter again makes the pager drop its old pages and rebuild them from the
        // new data.
        viewPager.setAdapter(carouselPagerAdapter);
        if (selectedPosition <= virtualCountIndex) {
            try {
                // Any exception from moving the pager is only logged, and the selection below
                // still runs.
                viewPager.setCurrentItem(selectedPosition, false);
            } catch (Exception e) {
                LogHelperApp.d(TAG, "Exception: " + e);
            }
            selectPageAtPosition(selectedPosition, true);
        }
    }

    /**
     * Makes position the current page unless it is already selected and force is false. Keyboard
     * pages get no lock and a cleared PIN, plus pages get no lock, and other pages get their lock
     * from the adapter and load its Bluetooth model. It then updates the position fields, syncs or
     * closes the info panel, schedules a UI reload and refreshes the controls. Exceptions while
     * fetching the page are logged, and the method carries on with whatever currentPage holds.
     */
    public void selectPageAtPosition(int position, boolean force) {
        if (!force && this.selectedPosition == position) {
            LogHelperApp.w(TAG, "selectPageAtPosition: page " + position + " already selected, skipping...");
            return;
        }

        try {
            currentPage = (BaseCarouselPageFragment) carouselPagerAdapter.getItem(position);
            if (currentPage == null) {
                LogHelperApp.e(TAG, "ILLEGAL STATE: null page at position " + position);
                return;
            }
            // Pages created by the adapter may not have their activity yet, so this fragment's
            // MainActivity is given to them.
            if (currentPage.activity == null) {
                currentPage.activity = mainActivity;
            }
            if (currentPage instanceof VirtualKeyboardCarouselPageFragment) {
                currentPage.peripheral = null;
                ((VirtualKeyboardCarouselPageFragment) currentPage).clearPin();
            } else if (currentPage instanceof PlusCarouselPageFragment) {
                currentPage.peripheral = null;
            } else {
                currentPage.peripheral = carouselPagerAdapter.getPeripheral(position);
                currentPage.loadBTModel();
            }
        } catch (Exception exc) {
            LogHelperApp.e(TAG, "Exception", exc);
        }

        // Counts the lock pages plus the plus page; only positions below this count refresh an
        // open detail panel.
        int locksSize = usablePeripherals.size();
        if (hasPlusPage) locksSize++;


        // The positions are updated even when the page lookup failed, so the dots still follow the
        // pager.
        this.selectedPosition = position;
        this.prevPosition = this.currPosition;
        this.currPosition = position;
        // Revisiting the same position counts as not moving forward.
        this.movingForward = this.currPosition > this.prevPosition;

        if (currentPage == null || currentPage.peripheral == null) {
            closeInfoPanel();
        } else {
            // Leaves early, skipping the delayed reload and the control updates, when a page has a
            // lock but the list is empty.
            if (usablePeripherals.size() == 0) {
                LogHelperApp.w(TAG, "ILLEGAL STATE: locks size is zero");
                return;
            }

            if (lockDetailFragment != null && position < locksSize) {
                lockDetailFragment.setUiPeripheral(currentPage.peripheral);
                lockDetailFragment.refreshData();
            }
        }

        if (currentPage != null && currentPage.peripheral != null) {
            // The 200 ms delayed reload reads currentPage when it runs, so after fast paging it
            // reloads whichever page is current by then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentPage != null)
                        currentPage.reloadUI(true);
                }
            }, 200);
        }

        updatePagerControls(position, movingForward, pagerLeftImageView, pagerRightImageView);
        updateInfoButtons(currentPage == null || currentPage.peripheral == null);
    }

    public void setLockDetailFragment(LockDetailFragment fragment) {
        lockDetailFragment = fragment;
    }

    public void setProximitySearchEnabled(boolean proximitySearchEnabled) {
        this.proximitySearchEnabled = proximitySearchEnabled;
    }

    /**
     * Swiping up opens the panel and swiping down closes it, and both stop proximity moves. A
     * double touch turns proximity search back on and forces an immediate move to the next
     * discovered lock, bypassing the throttle.
     */
    OnSwipeTouchListener swipeListener = new OnSwipeTouchListener() {
        @Override
        public boolean onSwipeTop() {
            LogHelperApp.v(TAG, "swipe carousel TOP");
            setProximitySearchEnabled(false);
            openInfoPanel();
            return false;
        }

        @Override
        public boolean onSwipeBottom() {
            LogHelperApp.v(TAG, "swipe carousel BOTTOM");
            closeInfoPanel();
            setProximitySearchEnabled(false);
            return false;
        }

        @Override
        public boolean onDoubleTouch() {
            LogHelperApp.d(TAG, "onDoubleTouch");
            setProximitySearchEnabled(true);
            moveToNearestSolmeriaIfNeeded(true);
            return false;
        }
    };

    /**
     * Refills usablePeripherals from a copy of the facade's peripherals. It skips any without
     * privileges and any whose type is pairable. A peripheral is kept when any privilege that is
     * active, disabled, pending reset or pending acceptance lists the UsePeripheral action. The
     * result is sorted by Peripheral's natural order.
     */
    public void setUsablePeripherals() {
        LogHelperFacade.d(TAG, "setUsablePeripherals");
        this.usablePeripherals.clear();
        ArrayList<Peripheral> peripherals = new ArrayList<>(sckFacade.getPeripherals());
        boolean usablePeriph = false;
        for (Peripheral p: peripherals) {
            usablePeriph = false;
            List<Privilege> privileges = p.getPrivileges();

            if(privileges == null)continue;
            if(p.peripheral_type != null && p.peripheral_type.isPairable()) continue;

            //check usable privileges
            for (Privilege privilege: privileges){
                // The disabled and pending states count too, so locks that are not currently
                // usable are listed here; filterUsablePeripherals removes them when hide-disabled
                // is set.
                if (privilege.isActive() || privilege.isDisabled() || privilege.isPendingReset() || privilege.isPendingAcceptance()) {
                    //check usable actions
                    for (Action action : privilege.getActions()) {
                        if (action.action.equals(PrivilegeAction.UsePeripheral.getValue())) {
                            usablePeriph = true;
                            break;
                        }
                    }
                }
                // Stops at the first privilege that grants use, and contains() keeps a peripheral
                // equal to an earlier one from being added twice.
                if (usablePeriph) {
                    if (!usablePeripherals.contains(p)) {
                        usablePeripherals.add(p);
                    }
                    break;
                }
            }
        }
        Collections.sort(usablePeripherals);
        LogHelperFacade.d(TAG, "setUsablePeripherals generated " + usablePeripherals.size() + " results");
    }

    /**
     * Scan results from this callback lead only to a throttled move attempt; the found lock lists
     * are not read.
     */
    private ENTRScanCallback scanCallback = new ENTRScanCallback(3) {
        @Override
        public void devicesFound(Lock lockFound, List<Lock> allLocksFound, List<Lock> duplicatesFound) {
            moveToNearestSolmeriaIfNeeded(false);
        }
    };
}
