package com.solmeria.solmeria.activities;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmeria.passepartout.managers.TocTocGestureAnalyzer;
import com.solmeria.passepartout.managers.TocTocGestureCallback;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.utils.BleUtils;
import com.solmeria.passepartout.utils.NotificationUtility;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.SCKApplication;
import com.solmeria.solmeria.adapters.MenuAdapter;
import com.solmeria.solmeria.callbacks.OnPermissionGrantedCallback;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.LockViewType;
import com.solmeria.solmeria.enums.MenuType;
import com.solmeria.solmeria.enums.PeripheralStatus;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Device;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.ScanToOpen;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.flavor.FlavorConfig;
import com.solmeria.solmeria.fragments.AccessLogFragment;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.AutoOpenSettingsFragment;
import com.solmeria.solmeria.fragments.InputOperativeCodeFragment;
import com.solmeria.solmeria.fragments.InputPinOrPukFragment;
import com.solmeria.solmeria.fragments.LegacyFragment;
import com.solmeria.solmeria.fragments.LockDetailFragment;
import com.solmeria.solmeria.fragments.LockListFragment;
import com.solmeria.solmeria.fragments.LoginFragment;
import com.solmeria.solmeria.fragments.ProfileFragment;
import com.solmeria.solmeria.fragments.QrCodeScannerFragment;
import com.solmeria.solmeria.fragments.RegisterMenuFragment;
import com.solmeria.solmeria.fragments.SolmeriaSequenceFragment;
import com.solmeria.solmeria.fragments.SettingsFragment;
import com.solmeria.solmeria.fragments.UserGuideFragment;
import com.solmeria.solmeria.fragments.accessories.reader.BadgesFragment;
import com.solmeria.solmeria.fragments.airbnb.AirbnbListFragment;
import com.solmeria.solmeria.fragments.airbnb.AirbnbReservationFragment;
import com.solmeria.solmeria.fragments.carousel.LockCarouselFragment;
import com.solmeria.solmeria.fragments.carousel.QrCodeSummaryFragment;
import com.solmeria.solmeria.fragments.privileges.CheckinPrivilegeFragment;
import com.solmeria.solmeria.fragments.privileges.PrivilegeDetailFragment;
import com.solmeria.solmeria.fragments.tutorial.TutorialUserCategoriesFragment;
import com.solmeria.solmeria.managers.AndroidPermissionsManager;
import com.solmeria.solmeria.managers.EntryPhoneManager;
import com.solmeria.solmeria.managers.InstallerResponseManager;
import com.solmeria.solmeria.managers.OverpanelManager;
import com.solmeria.solmeria.managers.SCKBadgeManager;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.models.AppSettings;
import com.solmeria.solmeria.models.MenuItem;
import com.solmeria.solmeria.realm.realmdaos.SolmeriaSequenceDao;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.IScreenReceiverListener;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.solmeria.utilities.SCKFacadeUtilities;
import com.solmeria.solmeria.utilities.ScreenReceiver;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.utilities.SmsSendObserver;
import com.solmeria.solmeria.view.SCKMapFrameLayout;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.sclaksdk.enums.QrCodeScanMode;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.sclaksdk.managers.IEntryPhoneManager;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.managers.SCKQrCodeScannerManager;
import com.solmeria.sclaksdk.managers.security.SecurityLevelManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Besides hosting fragments, the activity receives three kinds of callback: QR scan replies for
 * scan-to-open, badge and web-login modes; SMS send outcomes from the SMS observer; and map touch
 * down/up events, which it forwards to mapDragListener.
 */
public class MainActivity extends BluetoothActivity
        implements
        SmsSendObserver.SmsSendListener,
        SCKMapFrameLayout.UpdateMapAfterUserInteraction,
        SCKQrCodeScannerManager.ScanToOpenInterface {

    /**
     * Intent extra read by createLocksFragment; when true, and the user has not changed the
     * selection, the lock screen opens as a list even if settings would pick the carousel.
     */
    public static final String FORCE_LIST_VIEW_TYPE = "force_lock_view_type";
    /**
     * Broadcast action sent whenever the operative code email activity returns, on both OK and
     * cancel, so listeners must not take it as proof that the email went out.
     */
    public static final String OPERATIVE_CODE_EMAIL_SENT = "OPCODE_SENT";
    private static final String logTag = MainActivity.class.getSimpleName();
    /**
     * While true, createLocksFragment keeps the current applicationController.lockViewType instead
     * of recomputing it from the intent extra and the app settings.
     */
    public static boolean userChangedSelection = false;
    /**
     * Cleared in onDestroy only when it still points at this activity, so an older instance being
     * destroyed after a newer one was created does not wipe the newer reference.
     */
    private static MainActivity instance = null;
    public DrawerLayout mDrawerLayout;
    public LinearLayout mDrawerLinearLayout;
    public LockCarouselFragment lockCarouselFragment;
    public LockListFragment lockListFragment;
    public SCKBadgeManager badgeManager;
    /**
     * Last outcome reported by the SMS observer; onActivityResult only reports an SMS failure to
     * the privilege detail screen while this is false.
     */
    public boolean SMSSent = false;
    /**
     * Set only when onDestroy runs while the activity is finishing, not when it is destroyed for
     * recreation.
     */
    public boolean isDestroying = false;
    /**
     * Receives the map touch events forwarded by touchDown and touchUp; when null those events are
     * dropped.
     */
    public InstallerActivity.OnMapDragListener mapDragListener;
    public static final String EXTRA_GOTO_LOCK_DETAIL = "gotoLockDetail";
    public static final String EXTRA_RESET_KEY = "resetKey";

    private SCKFacade facade;
    private ListView drawerList;
    private List<MenuItem> menuItems;
    private List<MenuItem> allMenuItems;
    private MenuAdapter menuAdapter;
    private RelativeLayout userLayout;
    private TextView emailText;
    private TextView fullNameText;
    private TextView titleText;
    private ImageView editProfileImage;
    /**
     * Each dialog reference is set once when its battery alert first shows and is never reset
     * here, so each of the 20% and 10% alerts appears at most once per activity instance.
     */
    private SolmeriaDialog battery20Dialog, battery10Dialog = null;
    /**
     * Registered for the peripheral group update broadcast; it only logs and does not refresh the
     * menu.
     */
    BroadcastReceiver peripheralGroupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelperApp.i(logTag, "BroadcastReceiver -> user peripheral groups updated");
        }
    };
    private MenuType menuType;
    /**
     * Set when the knock-knock test ends; the screen listener checks and clears it on the next
     * display-on event to show the result alert once.
     */
    private boolean knockKnockTestPending = false;
    /**
     * Screen set through setLockDetailFragment that is told the knock-knock test result; null
     * means nobody is waiting for it.
     */
    private LockDetailFragment lockDetail = null;
    private ActionBar actionBar = null;
    /**
     * Rebuilds the drawer on login so login and register entries are swapped for profile and
     * logout.
     */
    BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelperApp.i(logTag, "BroadcastReceiver -> user logged in");
            updateMenu();
        }
    };
    /**
     * Peripheral updates can change the ghost state the menu is built from, so the drawer is
     * rebuilt on each one.
     */
    BroadcastReceiver peripheralsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelperApp.i(logTag, "BroadcastReceiver -> user peripherals updated");
            updateMenu();
        }
    };
    /**
     * Shared callback for the knock-knock analyzer; the first two methods do nothing, only the end
     * of the test has an effect.
     */
    private TocTocGestureCallback knockKnockCallback = new TocTocGestureCallback() {
        @Override
        public void onKnockKnock() {

        }

        @Override
        public void onAccelerationChanged(float x, float y, float z) {

        }

        @Override
        public void onKnockKnockTestEnd(boolean result) {
            // Clearing the started flag stops the screen listener from starting another test on
            // the next display-off event.
            applicationController.knockknockTestStarted = false;
            knockKnockTestPending = true;
            TocTocGestureAnalyzer manager = TocTocGestureAnalyzer.getInstance(MainActivity.this);
            // Sampling is switched off and the analyzer leaves background mode before it stops
            // listening, undoing what startKnockKnockTest set up.
            manager.sampling = false;
            manager.setIsBackground(false);
            manager.stopListening();

            // Both keys are read back by the screen listener when the display turns on;
            // "knockKnockTested" tells it whether "knockKnockAvailable" holds a real result.
            Prefs.getInstance().saveBoolToPrefs("knockKnockTested", true);
            Prefs.getInstance().saveBoolToPrefs("knockKnockAvailable", result);
            // A lock detail screen registered through setLockDetailFragment gets the result
            // directly as well as through the later alert.
            if (lockDetail != null) {
                lockDetail.knockKnockTestEnd(result);
            }
        }
    };
    /**
     * Built once on first registration and reused, so repeated calls add the same listener object
     * rather than new ones.
     */
    private IScreenReceiverListener screenListener;
    private AppSettings appSettings;
    /**
     * When true at resume, showPinPukInputIfNeeded offers manual pin/puk entry for the peripheral
     * whose btcode is in pendingBtcode.
     */
    private boolean pinPukPending;
    private String pendingBtcode;
    /**
     * Counted down on each display on or off event while its count is above zero, so a thread
     * awaiting it resumes after that many screen changes.
     */
    private CountDownLatch displayLatch;
    private OverpanelManager overpanelManager;
    private InstallerResponseManager installerResponseManager;
    private FragmentManager fragmentManager;

    /**
     * Returns the static instance field, set in onCreate and cleared in onDestroy.
     */
    public static MainActivity sharedInstance() {
        return instance;
    }

    /**
     * Only BADGE mode has an effect here: the privilege detail screen, if it is the current one,
     * is told to end its navigation; every other mode is ignored.
     */
    @Override
    public void onQrCodeFinished(QrCodeScanMode mode, boolean success, ResponseObject reply) {
        if (QrCodeScanMode.BADGE == mode) {
            ActionbarFragment fragment = getCurrFragment();
            if (fragment instanceof PrivilegeDetailFragment) {
                ((PrivilegeDetailFragment) fragment).finishNavigation();
            }
        }
    }

    /**
     * SCAN_TO_OPEN with a failed reply does nothing. A successful reply without an authenticated
     * session starts the registration check and finishes this activity; with a session it opens
     * the QR code summary for the scanned data. WEB_LOGIN starts a separate login request with its
     * own listener.
     */
    @Override
    public void onQrCodeReceived(QrCodeScanMode mode, boolean success, ScanToOpen scanToOpen) {
        LogHelperApp.d(logTag, "QrCode server response received.");
        switch (mode) {
            case SCAN_TO_OPEN:
                if (success) {
                    if (!SCKFacade.getInstance().isAuthenticated()) {
                        applicationController.startCheckRegistered(MainActivity.this, false, true);
                        MainActivity.this.finish();
                    } else {
                        replaceFragment(QrCodeSummaryFragment.newInstance(scanToOpen));
                    }
                }

                break;
            case WEB_LOGIN:

                // The progress dialog is dismissed only in the inner listener below, so it stays
                // up until the login request replies.
                final ProgressDialog progressDialog = CustomProgressDialog.init(MainActivity.this, getString(R.string.dialog_updating_message));
                progressDialog.show();

                // The inner listener only acts on onQrCodeReceived; its other two callbacks are
                // empty, so canOpen and finish events of this request are not handled.
                SCKQrCodeScannerManager.getInstance().startScanToLoginRequest(MainActivity.this, new SCKQrCodeScannerManager.ScanToOpenInterface() {
                    @Override
                    public void onQrCodeFinished(QrCodeScanMode mode, boolean success, ResponseObject reply) {

                    }

                    @Override
                    public void canOpen(@NonNull Peripheral peripheral) {

                    }

                    @Override
                    public void onQrCodeReceived(QrCodeScanMode mode, boolean success, ScanToOpen scanToOpen) {
                        // The reply may arrive after the activity was finished or destroyed;
                        // dismissing dialogs or popping fragments then would touch a dead window.
                        if (!isFinishing() && !isDestroyed()) {
                            AlertUtils.dismissDialog(progressDialog);

                            // On success the user profile is requested again through reloadData;
                            // on failure the scanner is still closed below.
                            if (success)
                                reloadData();

                            ActionbarFragment fragment = getCurrFragment();
                            if (fragment != null) {
                                QrCodeScannerFragment scannerFragment = fragment.getQrCodeScannerFragment();
                                if (scannerFragment != null) {
                                    // Popping only when the scanner fragment is attached avoids
                                    // popping a fragment that was already removed.
                                    if (scannerFragment.isAdded()) {
                                        MainActivity.this.getCurrFragment().getQrCodeScannerFragment().popBack();
                                    }
                                }
                            }
                        }
                    }
                });

                break;

        }
    }


    /**
     * Requires a current fragment that holds a scanner fragment; if either is null this throws a
     * NullPointerException.
     */
    @Override
    public void canOpen(@NonNull Peripheral peripheral) {
        MainActivity.this.getCurrFragment().getQrCodeScannerFragment().popBack();
    }


    /**
     * The type check runs on the calling thread but the current fragment is read again inside the
     * runnable, so the icon goes to whichever fragment is current when the UI thread runs it.
     */
    public void changeActionbarOptionIcon(final int iconRes) {
        if (getCurrFragment() instanceof ActionbarFragment) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCurrFragment().setOptionImage(iconRes);
                }
            });
        }
    }

    /**
     * Picks carousel or list for the locks entry. The location permission check is started first,
     * and its callback takes no action.
     */
    public ActionbarFragment createLocksFragment() {
        LogHelperApp.i(logTag, "createLocksFragment");

        AndroidPermissionsManager.checkLocationPermissions(this, new OnPermissionGrantedCallback() {
            @Override
            public void onPermissionGranted(boolean success) {

            }
        });

        // The view type is recomputed only when the user has not changed it. Example: the
        // FORCE_LIST_VIEW_TYPE extra true, or the useLockList setting on, gives the list; both
        // false gives the carousel.
        if (!userChangedSelection) {
            if (getIntent().getBooleanExtra(FORCE_LIST_VIEW_TYPE, false) || SettingsUtilities.getInstance().getAppSettings().isUseLockList()) {
                applicationController.lockViewType = LockViewType.LockTypeList;
            } else {
                applicationController.lockViewType = LockViewType.LockTypeCarousel;
            }
        }

        ActionbarFragment newFragment;

        if (LockViewType.LockTypeCarousel == applicationController.lockViewType) {
            // A carousel choice is downgraded to the list when shouldPresentCarousel is false, and
            // lockViewType is updated so later reads see the list too.
            boolean showCarousel = shouldPresentCarousel();
            if (!showCarousel) {
                applicationController.lockViewType = LockViewType.LockTypeList;
            }
            newFragment = showCarousel ? new LockCarouselFragment() : new LockListFragment();
            LogHelperApp.i(logTag, "created carousel fragment");
        } else {
            newFragment = new LockListFragment();
            LogHelperApp.i(logTag, "created lock list fragment");
        }

        return newFragment;
    }

    /**
     * The current fragment's gesture detector sees each touch before normal dispatch. Without a
     * current fragment, or if the detector throws, the event still goes to normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            if (getCurrFragment() != null && getCurrFragment().getGestureDetector() != null) {
                getCurrFragment().getGestureDetector().onTouchEvent(ev);
            }
        } catch (Exception e) {
            LogHelperApp.e(logTag, "Exception: " + e);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Lets other screens start the analyzer with this same callback, so the end-of-test handling
     * above always runs.
     */
    public TocTocGestureCallback getAccelerometerManagerLister() {
        return knockKnockCallback;
    }

    /**
     * Builds the drawer for a login state. Example: full menu [locks, login, register, profile,
     * logout] with MenuLogged gives [locks, profile, logout]; MenuNotRegistered gives [locks,
     * login, register]; any other type keeps all five.
     */
    private void applyMenuType(MenuType type) {
        menuType = type;
        // Only the GIVIK flavor has the user header, and initViews looks up its views only for
        // that flavor, so these views are null in other flavors.
        if (FlavorConfig.current() == FlavorConfig.Name.GIVIK) {
            if (type == MenuType.MenuLogged) {
                userLayout.setVisibility(View.VISIBLE);
                fullNameText.setText(facade.getUser().getFullName());
                emailText.setText(facade.getUser().getPrimaryEmail());

            } else {
                userLayout.setVisibility(View.GONE);
            }
        }

        // A fresh copy is taken each call because menuItems starts out as the same list as
        // allMenuItems; removing from it directly would drop entries from the full menu for good.
        menuItems = new ArrayList<>();
        menuItems.addAll(allMenuItems);
        // Entries are collected first and removed after the loop, since removing inside the
        // for-each would throw ConcurrentModificationException.
        List<MenuItem> menuItemsToRemove = new ArrayList<>();
        for (MenuItem item : menuItems) {
            if (MenuType.MenuLogged == type) {
                if ("login".equals(item.id) || "register".equals(item.id)) {
                    menuItemsToRemove.add(item);
                }
            } else if (MenuType.MenuNotRegistered == type) {
                if ("profile".equals(item.id) || "logout".equals(item.id)) {
                    menuItemsToRemove.add(item);
                }
            }
        }
        menuItems.removeAll(menuItemsToRemove);

        // The adapter and its click listener are created only on the first call; later calls just
        // swap the item list and redraw.
        if (menuAdapter == null) {
            menuAdapter = new MenuAdapter(this, R.layout.component_menu_item, menuItems, null);
            drawerList.setAdapter(menuAdapter);

            // drawerList item click listener
            drawerList.setOnItemClickListener(new DrawerItemClickListener());
        } else {
            menuAdapter.setItems(menuItems);
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void openPrivilegeDetail(Privilege privilege, Peripheral peripheral) {
        replaceFragment(PrivilegeDetailFragment.newInstance(privilege, peripheral));
    }

    /**
     * Replaces the content frame with the fragment and records it as the current fragment and
     * frame, which getCurrFragment and the other checks in this class read.
     */
    private void showFragment(ActionbarFragment fragment, String className) {
        replaceFragment(R.id.content_frame, fragment, className, false, false);
        setCurrFragment(fragment);
        setCurrFrameToReplace(R.id.content_frame);
    }

    /**
     * A btcode with no matching peripheral is only logged; the detail screen still opens with a
     * null peripheral. Unlike showFragment, this does not record the fragment as current.
     */
    private void openLockDetail(@NonNull String btcode) {
        LogHelperApp.d(logTag, "manageGotoLockDetail called");

        Peripheral peripheral = facade.getPeripheralWithBtcode(btcode);

        if (peripheral == null)
            LogHelperApp.e(logTag, "ILLEGAL STATE: manageGotoLockDetail peripheral null with btcode: " + btcode);


        Bundle bundle = new Bundle();
        bundle.putBoolean("changeActionbar", true);

        LockDetailFragment fragment = new LockDetailFragment();
        fragment.setUiPeripheral(peripheral);
        fragment.setArguments(bundle);
        fragment.currMode = LockDetailFragment.LockDetailMode.Lock;
        fragment.presentedFromCarousel = false;
        fragment.refreshData();
        replaceFragment(R.id.content_frame, fragment, LockDetailFragment.class.getName(), true, false);
    }

    /**
     * Opens a privilege sent for a lock. The peripheral's sent privileges are searched first; if
     * none has the id, the privilege is fetched from the server and opened when it arrives. A
     * missing peripheral or sent-privilege list stops here with a warning.
     */
    private void openPrivilegeOfLock(String btcode, int privilegeId) {
        Privilege privilege = null;
        Peripheral peripheral = facade.getPeripheralWithBtcode(btcode);

        if (peripheral == null || peripheral.getSentPrivileges() == null) {
            LogHelperApp.w(logTag, "peripheral or sent_privileges is NULL");
            return;
        }

        boolean found = false;

        for (Privilege p : peripheral.getSentPrivileges()) {
            // Example: privilegeId 42 with sent ids [7, 42] opens the local privilege at once;
            // with [7] it falls back to the server request.
            if (Integer.valueOf(p.id).equals(privilegeId)) {
                found = true;
                privilege = p;
                break;
            }
        }

        if (!found) {
            Privilege.getPrivilegeCallback(this, privilegeId, new ResponseCallback() {
                @Override
                public void requestCallback(boolean success, Object response) {
                    // The response is cast to Privilege without a check, so the callback must
                    // always deliver a Privilege or null.
                    handlePrivilegeResponse(success, (Privilege) response);
                }

                void handlePrivilegeResponse(boolean success, Privilege privilege) {
                    if (success) {
                        openPrivilegeDetail(privilege, peripheral);
                    } else {
                        LogHelperApp.e(logTag, "cannot get privilege with id: " + privilegeId + " for btcode: " + btcode);
                    }
                }
            });
        } else {
            openPrivilegeDetail(privilege, peripheral);
        }
    }

    /**
     * Only a confirmed answer starts the peripheral update and logout; declining leaves the user
     * on the current screen.
     */
    private void showLogoutAlert(String title, String confirmMessage) {
        AlertUtils.sendYesNoAlert(title, confirmMessage, this, new AlertUtils.OnYesClickListener() {
            @Override
            public void onClick(boolean confirm) {
                if (confirm) {
                    updatePeripheralsAndLogout(true);
                }
            }
        });
    }

    /**
     * No alert when finishing, since an alert needs a live window. Title and message both follow
     * the flag: true gives the information title with the available text.
     */
    private void showKnockKnockResult(boolean available) {
        if (isFinishing()) {
            return;
        }

        int title = available ? R.string.alert_information_title : R.string.alert_attention_title;
        int message = available ? R.string.knock_knock_available : R.string.knock_knock_not_available;
        AlertUtils.sendAlert(getString(title), getString(message), this, null);
    }

    /**
     * Branches are checked in this order: entryphone, profile, permission, Airbnb, lock detail.
     * Profile, permission, Airbnb and lock detail remove their own extras, so a later onResume with
     * the same intent does not run them again. Entryphone extras are left in place.
     */
    private boolean handleIntentExtras(Intent intent) {
        // Returns true only for the Airbnb branch; onResume uses that to skip opening the first
        // drawer item, so every other branch leaves that fallback in place.
        Intent incomingIntent = intent;

        // No bundle or an empty bundle returns false without touching the intent.
        if (incomingIntent.getExtras() == null || (incomingIntent.getExtras() != null && incomingIntent.getExtras().size() == 0)) {
            LogHelperApp.w(logTag, "no intent extra data...");
            return false;
        }

        boolean fromEntryphone = intent.getBooleanExtra("entryphone", false);

        if (fromEntryphone) {
            // No entryphone manager means the entryphone request is silently skipped.
            IEntryPhoneManager manager = PeripheralUsageManager.getInstance().getEntryPhoneManager();
            if (manager != null) {
                manager.checkIfShowEntryPhoneAlert(this, intent);
            }

        } else if (Boolean.TRUE.equals(incomingIntent.getBooleanExtra("gotoProfile", false))) {
            handleProfileIntent(intent);

        } else if (Boolean.TRUE.equals(incomingIntent.getBooleanExtra("gotoPermission", false))) {
            handlePermissionIntent(intent);

        } else if (Boolean.TRUE.equals(incomingIntent.getBooleanExtra("gotoAirbnb", false))) {
            handleAirbnbIntent(intent);
            return true;

        } else if (incomingIntent.getBooleanExtra(EXTRA_GOTO_LOCK_DETAIL, false)) {
            // The btcode is read from "EXTRA_BTCODE" while only the goto flag is removed, so the
            // btcode extra stays on the intent.
            openLockDetail(incomingIntent.getStringExtra("EXTRA_BTCODE"));
            incomingIntent.removeExtra(EXTRA_GOTO_LOCK_DETAIL);
            return false;

        } else {
            // With none of the goto flags set, the intent's data URI is cleared.
            incomingIntent.getBooleanExtra(EXTRA_RESET_KEY, false);
            intent.setData(null);
        }

        return false;
    }

    /**
     * Must run before initViews, which reads facade and appSettings; the entryphone manager is
     * installed here so handleIntentExtras can find it later.
     */
    private void initManagers() {
        appSettings = SettingsUtilities.getInstance().getAppSettings();
        facade = SCKFacade.getInstance();
        overpanelManager = new OverpanelManager(this);
        installerResponseManager = new InstallerResponseManager(this);
        fragmentManager = getSupportFragmentManager();
        badgeManager = new SCKBadgeManager(this);
        PeripheralUsageManager.getInstance().setEntryPhoneManager(new EntryPhoneManager());
    }

    /**
     * A missing privilege id becomes 0. All three extras are removed before opening, so a later
     * onResume on the same intent does not open the privilege again.
     */
    private void handlePermissionIntent(Intent intent) {
        LogHelperApp.d(logTag, "manage goto peripheral permission");
        String btcode = intent.getStringExtra("btcode");
        Integer privilegeId = intent.getIntExtra("privilege_id", 0);
        intent.removeExtra("gotoPermission");
        intent.removeExtra("btcode");
        intent.removeExtra("privilege_id");
        openPrivilegeOfLock(btcode, privilegeId);
    }

    /**
     * Normally the adapter already exists, since onCreate runs applyMenuType through updateMenu,
     * so the first branch is the one taken; the selected id is marked either way.
     */
    private void refreshDrawerMenu(String lastSelectedItemId) {
        if (this.menuAdapter != null || this.menuItems == null) {
            menuAdapter.setItems(menuItems);
            menuAdapter.notifyDataSetChanged();
        } else {
            menuAdapter = new MenuAdapter(this, R.layout.component_menu_item, menuItems, lastSelectedItemId);
            drawerList.setAdapter(menuAdapter);

            // drawerList item click listener
            drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openMenuItemAtIndex((int) id);
                }
            });
        }

        menuAdapter.setSelectedItem(lastSelectedItemId);
    }

    /**
     * Sets up the custom action bar title and menu icon, the drawer views and the GIVIK profile
     * header, then parses the menu and applies the current login state.
     */
    private void initViews() {
        setContentView(R.layout.activity_main);

        actionBar = getSupportActionBar();

        // Without an action bar the title view stays null; the drawer listener's setTitle checks
        // for this before writing.
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.custom_actionbar);

            titleText = (TextView) findViewById(R.id.title_TextView);
            titleText.setText(getResources().getString(R.string.app_name));

            ImageView iconImageView = (ImageView) findViewById(R.id.icon_ImageView);
            iconImageView.setImageResource(R.drawable.menu_black);
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerLinearLayout = (LinearLayout) findViewById(R.id.drawer_view);

        if (FlavorConfig.current() == FlavorConfig.Name.GIVIK) {
            userLayout = (RelativeLayout) findViewById(R.id.userLinearLayout);
            fullNameText = (TextView) findViewById(R.id.fullNameTextView);
            emailText = (TextView) findViewById(R.id.emailTextView);
            editProfileImage = (ImageView) findViewById(R.id.editProfileImageView);

            editProfileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFragment(new ProfileFragment(), ProfileFragment.class.getName());
                    MainActivity.this.mDrawerLayout.closeDrawer(MainActivity.this.mDrawerLinearLayout);
                }
            });
        }

        // A transparent scrim leaves the content behind an open drawer undimmed.
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);

        allMenuItems = facade.parseMenu();
        // menuItems shares the parsed list only until updateMenu, which runs right after, replaces
        // it with a filtered copy.
        menuItems = allMenuItems;

        updateMenu();
    }

    /**
     * The flag is removed before opening so a repeated resume does not reopen Airbnb.
     */
    private void handleAirbnbIntent(Intent intent) {
        LogHelperApp.d(logTag, "manage goto airbnb");
        intent.removeExtra("gotoAirbnb");

        openAirbnb();
    }

    /**
     * The passcode screen opens only when all four hold: authenticated, not told to skip, passcode
     * enabled in settings, and no right passcode entered yet in this app session.
     */
    private void showPasscodeIfNeeded() {
        LogHelperApp.i(logTag, "showPasscodeActivity");
        if (facade.isAuthenticated() && !applicationController.skipPasscode && appSettings.isUsePasscode() && !SCKApplication.rightPasscodeInserted) {
            Intent intent = new Intent(getBaseContext(), PasscodeActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is set because the activity is started from the base context
            // rather than from this activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * The goto flag is checked again here; both extras are removed before the alert, which is
     * shown only after a devices request answers.
     */
    private void handleProfileIntent(Intent intent) {
        boolean gotoProfile = intent.getBooleanExtra("gotoProfile", false);
        LogHelperApp.d(logTag, "manage goto profile? " + gotoProfile);

        if (gotoProfile) {
            String message = intent.getStringExtra("gotoProfileMessage");
            intent.removeExtra("gotoProfile");
            intent.removeExtra("gotoProfileMessage");
            sendGotoProfileAlert(message);
        }
    }

    /**
     * On display off with a test flagged as started, the knock-knock sampling begins, so the test
     * runs with the screen off. On the next display on, a pending result is shown once.
     */
    private void registerScreenListener() {
        if (screenListener == null) {
            screenListener = new IScreenReceiverListener() {
                @Override
                public void DisplayChanged(boolean displayON) {
                    LogHelperApp.d(logTag, "+++ DISPLAY " + (displayON ? "ON" : "OFF"));
                    applicationController.isDisplayON = displayON;

                    if (displayON) {
                        // Example: the test ended with result false, so Prefs has tested true and
                        // available false, and the next display on shows the attention title with
                        // the not-available text.
                        if (knockKnockTestPending) {
                            knockKnockTestPending = false;
                            if (Prefs.getInstance().getBoolFromPrefs("knockKnockTested", false)) {
                                showKnockKnockResult(Prefs.getInstance().getBoolFromPrefs("knockKnockAvailable", false));
                            } else {
                                AlertUtils.sendAlert(getString(R.string.alert_warning_title), getString(R.string.knock_knock_not_available), MainActivity.this, null);
                            }
                        }
                    } else {
                        if (applicationController.knockknockTestStarted) {
                            startKnockKnockTest();
                        }
                    }

                    // The latch is counted down on every display change, on and off alike.
                    if (displayLatch != null && displayLatch.getCount() > 0) {
                        displayLatch.countDown();
                    }
                }
            };
        }

        ScreenReceiver.addListener(screenListener);
    }

    /**
     * Counts peripherals not yet installed, stopping at two. Example: statuses [installed,
     * pending, pending] reach two, so when the carousel is showing the user is asked to open the
     * list filtered to installer locks. Only one pending peripheral gives no alert.
     */
    private void checkInstallationProgress() {
        int counter = 0;

        try {
            for (Peripheral peripheral : facade.getPeripherals()) {
                // Any status equal to or above the installed value counts as installed.
                if (peripheral.status >= PeripheralStatus.PeripheralStatusInstalled.getValue()) {
                    continue;
                } else {
                    counter++;
                    if (counter > 1) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogHelperApp.d(logTag, "Exception: " + e);
        }

        if (counter > 1 && getCurrFragment() instanceof LockCarouselFragment) {
            AlertUtils.sendTwoButtonsAlert(getString(R.string.alert_attention_title), getString(R.string.alert_finish_installation), getString(R.string.title_lock_list), getString(R.string.cancel), this, new AlertUtils.OnYesClickListener() {
                @Override
                public void onClick(boolean confirmed) {
                    if (confirmed) {
                        // The list is opened only if it is not already current, with the installer
                        // filter set before the fragment is created.
                        if (!(getCurrFragment() instanceof LockListFragment)) {
                            applicationController.filterType = GroupTags.Installer;
                            Fragment fragment = new LockListFragment();
                            showFragment((ActionbarFragment) fragment, LockListFragment.class.getName());
                        }
                    }
                }
            });
        }
    }

    /**
     * The saved Z force is used when present; before any is saved, the analyzer's current XY
     * threshold serves as the Z threshold.
     */
    private void loadKnockKnockThreshold() {
        TocTocGestureAnalyzer manager = TocTocGestureAnalyzer.getInstance(this);
        manager.setForceZThreshold(Prefs.getInstance().getFloatFromPrefs("knockKnockZForce", manager.getForceXYThreshold()));

        LogHelperApp.d(logTag, "Current Accelerometer force Z: " + manager.getForceZThreshold());
    }

    /**
     * A device lacking either a hardware back key or a hardware home key is treated as having an
     * on-screen navigation bar.
     */
    private void checkNavigationBar() {

        final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        final boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        applicationController.hasNavigationBarOnDisplay = !hasBackKey || !hasHomeKey;

    }

    /**
     * Called from onResume and undone by unregisterReceivers in onPause; each pair must stay
     * balanced, since unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private void registerReceivers() {
        registerReceiver(peripheralsReceiver, new IntentFilter("kFacadePeripheralUpdatedNotification"));
        registerReceiver(peripheralGroupReceiver, new IntentFilter("kFacadePeripheralGroupUpdatedNotification"));
        registerReceiver(loginReceiver, new IntentFilter("kFacadeDidLoginNotification"));
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the battery receiver gets the current
        // level as soon as it is registered on each resume.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    private void unregisterReceivers() {
        unregisterReceiver(peripheralsReceiver);
        unregisterReceiver(loginReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(peripheralGroupReceiver);
    }

    /**
     * Does nothing when the current filtered menu has no "airbnb" entry.
     */
    private void openAirbnb() {
        openMenuItemWithId("airbnb");
    }

    /**
     * Results are switched on result code first, then on request code; request codes are
     * RequestCode ordinals, so each branch matches only while the code used to start the activity
     * comes from the same constant. Result codes other than OK and canceled are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogHelperApp.d(logTag, "*** onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        switch (resultCode) {

            case RESULT_OK:
                if (requestCode == RequestCode.AddGuest.ordinal()) {
                    // Example: an AddGuest screen returning OK hands its data to the over-panel
                    // manager, while the same screen canceled makes the current fragment go back.
                    overpanelManager.mainActivityResponseFromLockUserFragment(data);

                } else if (requestCode == RequestCode.SmsSent.ordinal()) {
                    // As on cancel, a send the observer already reported stands.
                    if (!SMSSent) {
                        SCKApplication.skipBackgroundMode = false;
                        if (getCurrFragment() instanceof PrivilegeDetailFragment) {
                            ((PrivilegeDetailFragment) getCurrFragment()).smsSendResult(false);
                        }
                    }

                } else if (requestCode == RequestCode.InvitationChoice.ordinal()) {
                    overpanelManager.mainActivityResponseFromCreateUserFragment(data);

                } else if (requestCode == RequestCode.LockMore.ordinal()) {
                    overpanelManager.mainActivityResponseFromLockListAdapter(this, data);

                } else if (requestCode == RequestCode.BlockingAlert.ordinal()) {
                    // A missing action extra gives -1, which matches no alert action.
                    int action = data.getIntExtra("action", -1);
                    if (action == BlockingAlertActivity.AlertAction.CheckBluetooth.ordinal()) {
                        Prefs.getInstance().saveBoolToPrefs("hideBTBlockingAlert", true);
                    }

                } else if (requestCode == RequestCode.EnableBluetooth.ordinal()) {
                    applicationController.skipPasscode = false;

                } else if (requestCode == RequestCode.EmailPrivilegeSent.ordinal()) {
                    SCKApplication.skipBackgroundMode = false;
                    if (getCurrFragment() instanceof PrivilegeDetailFragment) {
                        ((PrivilegeDetailFragment) getCurrFragment()).emailSendResult(false);
                    } else if (getCurrFragment() instanceof AirbnbReservationFragment) {
                        ((AirbnbReservationFragment) getCurrFragment()).emailSendResult(false);
                    }

                } else if (requestCode == RequestCode.EmailOperativeCodeSent.ordinal()) {
                    sendBroadcast(new Intent(OPERATIVE_CODE_EMAIL_SENT));

                } else if (requestCode == RequestCode.EmailEditingValidation.ordinal()) {
                    overpanelManager.mainActivityResponseFromProfileFragmentEmailValidation(data);

                } else if (requestCode == RequestCode.LockGroup.ordinal()) {
                    overpanelManager.mainActivityResponseFromLockGroupFragment(data);

                } else if (requestCode == RequestCode.ActivationCode.ordinal()) {
                    installerResponseManager.activateLockActivityResponseOK(data);

                } else if (requestCode == RequestCode.Installer.ordinal()) {
                    installerResponseManager.installerActivityResponseOK();

                } else {
                    // Request codes not listed above go to the over-panel callback when one is
                    // set.
                    OverPanelActivity.OverPanelCallback callback = getOverPanelCallback();
                    if (callback != null) {
                        callback.callback(requestCode, resultCode, data);
                    }
                }

                LogHelperApp.d(logTag, "MainActivity OK result for " + requestCode);
                break;

            case RESULT_CANCELED:
                if (requestCode == RequestCode.AddGuest.ordinal()) {
                    // Requires a current fragment; with none this throws a NullPointerException.
                    getCurrFragment().onActionBarBackPressed();

                } else if (requestCode == RequestCode.SmsSent.ordinal()) {
                    // As on OK, a send already reported by the observer is not overridden by the
                    // cancel.
                    if (!SMSSent) {
                        SCKApplication.skipBackgroundMode = false;
                        if (getCurrFragment() instanceof PrivilegeDetailFragment) {
                            ((PrivilegeDetailFragment) getCurrFragment()).smsSendResult(false);
                        }
                    }

                } else if (requestCode == RequestCode.EnableBluetooth.ordinal()) {
                    applicationController.skipPasscode = false;

                } else if (requestCode == RequestCode.EmailPrivilegeSent.ordinal()) {
                    SCKApplication.skipBackgroundMode = false;
                    if (getCurrFragment() instanceof PrivilegeDetailFragment) {
                        ((PrivilegeDetailFragment) getCurrFragment()).emailSendResult(false);
                    } else if (getCurrFragment() instanceof AirbnbReservationFragment) {
                        ((AirbnbReservationFragment) getCurrFragment()).emailSendResult(false);
                    }

                } else if (requestCode == RequestCode.EmailOperativeCodeSent.ordinal()) {
                    // The operative code broadcast is sent on cancel too, so its receivers cannot
                    // tell the two outcomes apart.
                    sendBroadcast(new Intent(OPERATIVE_CODE_EMAIL_SENT));

                } else if (requestCode == RequestCode.Installer.ordinal()) {
                    installerResponseManager.installerActivityResponseCancel();

                } else {
                    LogHelperApp.d(logTag, "MainActivity CANCEL result for " + requestCode);
                }
                break;
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: the instance is published first, managers precede views because initViews
     * reads them, and the screen listener is registered before the knock-knock threshold is
     * loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // Display density detection runs only outside production builds.
        if (!SCKFacadeUtilities.BUILD_PRODUCTION) {
            CommonUtilities.detectDisplayDensity(this, true);
        }

        this.initManagers();
        this.initViews();
        this.registerScreenListener();
        this.checkNavigationBar();

        loadKnockKnockThreshold();
    }

    @Override
    public void onDestroy() {

        // Peripherals are disconnected only when the activity is really finishing, not when it is
        // destroyed to be recreated, such as on a configuration change.
        if (isFinishing()) {
            isDestroying = true;
            LogHelperApp.d(logTag, "called onDestroy()");
            NotificationUtility.sendNotification(this, "Application is destroying...", logTag, this.getClass(), false, false, true, true);

            SCKApplication.getInstance().disconnectAllPeripherals();

            NotificationUtility.sendNotification(this, "Application destroyed", logTag, this.getClass(), false, false, true, true);
        }

        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Back is fully handled here and not passed to super: an open drawer is closed first,
     * otherwise normal back navigation runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDrawerLayout.isDrawerOpen(mDrawerLinearLayout)) {
                mDrawerLayout.closeDrawer(mDrawerLinearLayout);
            } else {
                this.onBackPressed();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * getIntent is not replaced here, so this call handles the new intent's extras while onResume
     * keeps reading the intent the activity was first started with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogHelperApp.i(logTag, "onNewIntent");

        this.badgeManager.onNewIntent(intent);
        handleIntentExtras(intent);
    }

    /**
     * Mirrors onResume: receivers are unregistered, badge foreground dispatch is turned off and
     * Bluetooth scanning stops while the activity is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceivers();
        badgeManager.disableForegroundDispatch(this);

        SCKBluetoothScannerManager.getInstance().stopScan();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mDrawerLayout.isDrawerOpen(mDrawerLinearLayout);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Notification actions are handled before intent extras, and the first drawer item opens only
     * if no extra navigated and no fragment is current. The pin/puk and passcode prompts come last
     * so they appear over whatever screen was opened.
     */
    @Override
    public void onResume() {
        super.onResume();

        registerReceivers();
        badgeManager.enableForegroundDispatch(this);
        this.handleNotificationAction();


        final PPLCentralManager centralManager = PPLCentralManager.getInstanceForApplication(this);
        centralManager.mainActivityClass = MainActivity.class;

        // Sequences are synced on every resume, not only once at start.
        SolmeriaSequenceDao.getInstance().syncSequences(this);

        if (!handleIntentExtras(this.getIntent())) {
            if (getCurrFragment() == null) {
                openMenuItemAtIndex(0);
            }
        }

        showPinPukInputIfNeeded();
        showPasscodeIfNeeded();
    }

    /**
     * An empty btcode or an unknown peripheral returns before clearing the pending state, so the
     * prompt is tried again on the next resume.
     */
    private void showPinPukInputIfNeeded() {
        if (pinPukPending) {
            LogHelperApp.d(logTag, "auto openActionCallback or knock knock failure, insert pin/puk manually");
            // pendingBtcode must be non-null while pinPukPending is true, or isEmpty throws a
            // NullPointerException.
            if (pendingBtcode.isEmpty()) {
                LogHelperApp.e(logTag, "cannot openActionCallback input pin/puk because btcode is empty");
                return;
            }
            Peripheral peripheral = facade.getPeripheralWithBtcode(pendingBtcode);
            if (peripheral == null) {
                LogHelperApp.e(logTag, "cannot openActionCallback input pin/puk because peripheral is NULL");
                return;
            }
            InputPinOrPukFragment.showIfPinPukAreSupported(this, peripheral);
            pinPukPending = false;
            pendingBtcode = "";
        }
    }

    /**
     * Handles the accept and deny actions of an entryphone notification. Example: action
     * "accept_entryphone" with privilege_id "57" sends the confirm request, cancels notification
     * 57 and clears the action.
     */
    private void handleNotificationAction() {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: null mNotificationManager");
            return;
        }

        Intent intent = this.getIntent();
        // Intents without an action, such as most launches, stop here after the log.
        if (intent.getAction() == null) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: null intent.getAction()");
            return;
        }

        Integer notificationId = null;

        if ("accept_entryphone".equals(intent.getAction())) {
            final String privilegeId = intent.getStringExtra("privilege_id");
            final String btcode = intent.getStringExtra("btcode");

            SCKFacade.getInstance().confirmPrivilegeCallback(privilegeId, btcode, new ResponseCallback() {
                @Override
                public void requestCallback(boolean success, Object response) {
                    handleConfirmResponse(success, (ResponseObject) response);
                }

                void handleConfirmResponse(boolean success, ResponseObject responseObject) {
                    if (success) {
                        LogHelperApp.i(logTag, "confirmed access to privilege: " + privilegeId);
                    } else {
                        LogHelperApp.e(logTag, "an error occurred while confirm access to privilege: " + privilegeId);
                        AlertUtils.sendServerResponseAlert(responseObject, getString(R.string.intercom_mode), MainActivity.this);
                    }
                }
            });

            // The privilege id doubles as the notification id; a non-numeric id makes
            // Integer.valueOf throw NumberFormatException.
            notificationId = Integer.valueOf(privilegeId);

        } else if ("deny_entryphone".equals(intent.getAction())) {
            final String privilegeId = intent.getStringExtra("privilege_id");

            SCKFacade.getInstance().denyPrivilegeCallback(privilegeId, new ResponseCallback() {
                @Override
                public void requestCallback(boolean success, Object response) {
                    handleDenyResponse(success, (ResponseObject) response);
                }

                void handleDenyResponse(boolean success, ResponseObject responseObject) {
                    if (success) {
                        LogHelperApp.i(logTag, "denied access to privilege: " + privilegeId);
                    } else {
                        LogHelperApp.e(logTag, "an error occurred while deny access to privilege: " + privilegeId);
                        AlertUtils.sendServerResponseAlert(responseObject, getString(R.string.intercom_mode), MainActivity.this);
                    }
                }
            });

            notificationId = Integer.valueOf(privilegeId);
        }


        if (notificationId != null) {
            // Clearing the action keeps a later resume on the same intent from sending the confirm
            // or deny request again.
            intent.setAction(null);
            mNotificationManager.cancel(notificationId.intValue());
        }
    }

    /**
     * Records the outcome so a later activity result does not override it, lets background mode
     * resume, and tells the privilege detail screen if it is current.
     */
    @Override
    public void onSmsSendEvent(boolean success) {
        SMSSent = success;
        SCKApplication.skipBackgroundMode = false;
        LogHelperApp.d(logTag, success ? "SMS sent!" : "SMS Timed out");
        if (getCurrFragment() instanceof PrivilegeDetailFragment) {
            ((PrivilegeDetailFragment) getCurrFragment()).smsSendResult(success);
        }
    }

    /**
     * The installation check runs on every start, so the unfinished-installation alert can return
     * each time the app comes to the foreground.
     */
    @Override
    public void onStart() {
        super.onStart();
        checkInstallationProgress();
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Position must be within the filtered menuItems, or get throws IndexOutOfBoundsException. The
     * title is set and all fragments are popped before the id is examined, so entries that open no
     * fragment, such as users, payment and logout, still clear the back stack.
     */
    public void openMenuItemAtIndex(int position) {
        if (this.menuItems == null) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: null mMenuItems");
            return;
        }
        MenuItem menuItem = this.menuItems.get(position);
        String id = menuItem.id;
        LogHelperApp.i(logTag, "openMenuItemAtIndex: " + position + " id: " + id);
        if (id == null) {
            return;
        }
        setTitle(menuItem.title);

        // remove all fragments from stack
        popAllFragments();

        String className = null;
        ActionbarFragment newFragment = null;

        if ("locks".equals(id)) {
            LogHelperApp.i(logTag, "peripheral clicked");
            newFragment = createLocksFragment();
            // The class name stays LockListFragment even when createLocksFragment returns a
            // carousel.
            className = LockListFragment.class.getName();

        } else if ("airbnb".equals(id)) {
            newFragment = new AirbnbListFragment();
            className = AirbnbListFragment.class.getName();

        } else if ("badges".equals(id)) {
            newFragment = new BadgesFragment();
            className = BadgesFragment.class.getName();

        } else if ("users".equals(id)) {
            LogHelperApp.d(logTag, "users clicked");

        } else if ("profile".equals(id)) {
            LogHelperApp.d(logTag, "profile clicked");
            newFragment = new ProfileFragment();
            className = ProfileFragment.class.getName();

        } else if ("settings".equals(id)) {
            LogHelperApp.d(logTag, "settings clicked");
            newFragment = new SettingsFragment();
            className = SettingsFragment.class.getName();

        } else if ("logout".equals(id)) {
            LogHelperApp.d(logTag, "logout clicked");

            final User user = facade.getUser();

            // A user with emails still pending validation is first warned, with a choice between
            // confirming logout and opening the profile.
            final boolean hasPendingEmails = user != null && user.pendingEmails().size() > 0;
            if (hasPendingEmails) {
                AlertUtils.sendTwoButtonsAlert(this.getString(R.string.alert_logout_title),
                        this.getString(R.string.email_pending_validation_logout),
                        this.getString(R.string.confirm),
                        this.getString(R.string.title_profile),
                        this,
                        new AlertUtils.OnYesClickListener() {
                            @Override
                            public void onClick(boolean confirm) {
                                if (confirm) {
                                    showLogoutAlert(getString(R.string.alert_logout_title), getString(R.string.alert_logout_question));
                                } else {
                                    MainActivity.this.openMenuItemWithId("profile");
                                }
                            }
                        }
                );
            } else {
                showLogoutAlert(getString(R.string.alert_logout_title), getString(R.string.alert_logout_question));
            }

        } else if ("turnoff".equals(id)) {
            LogHelperApp.d(logTag, "turnoff clicked");
            finish();
            // The process is killed right after finish, so nothing after this branch runs for the
            // turnoff entry.
            android.os.Process.killProcess(android.os.Process.myPid());

        } else if ("register".equals(id)) {
            LogHelperApp.d(logTag, "register clicked");
            newFragment = new RegisterMenuFragment();
            className = RegisterMenuFragment.class.getName();

        } else if ("login".equals(id)) {
            LogHelperApp.d(logTag, "login clicked");
            newFragment = new LoginFragment();
            className = LoginFragment.class.getName();

        } else if ("settings".equals(id)) {
            LogHelperApp.d(logTag, "settings clicked");

        } else if ("guide".equals(id)) {
            LogHelperApp.d(logTag, "user guide clicked");
            newFragment = new UserGuideFragment();
            className = UserGuideFragment.class.getName();

        } else if ("tutorial".equals(id)) {
            LogHelperApp.d(logTag, "tutorial clicked");
            newFragment = new TutorialUserCategoriesFragment();
            className = TutorialUserCategoriesFragment.class.getName();

        } else if ("about".equals(id)) {
            newFragment = new LegacyFragment();
            LegacyFragment legacyFragment = (LegacyFragment) newFragment;
            legacyFragment.title = getString(R.string.about);
            // The HTML file name comes from the menu item's userInfo map and is turned into a
            // localized asset path.
            legacyFragment.urlString = CommonUtilities.getAssetLocalizedPath(this, menuItem.userInfo.get("htmlFile"), "html");
            className = LegacyFragment.class.getName();

        } else if ("payment".equals(id)) {

        } else if ("accelerometer".equals(id)) {
            newFragment = new AutoOpenSettingsFragment();
            className = AutoOpenSettingsFragment.class.getName();

        } else if ("access_log".equals(id)) {
            newFragment = new AccessLogFragment();
            className = AccessLogFragment.class.getName();

        } else if ("sequence".equals(id)) {
            newFragment = new SolmeriaSequenceFragment();
            className = SolmeriaSequenceFragment.class.getName();

        } else if ("givi_settings".equals(id)) {
            // Written fully qualified because AutoOpenSettingsFragment imported above is a
            // different class with the same simple name.
            newFragment = new com.solmeria.givik.fragments.AutoOpenSettingsFragment();
            className = com.solmeria.givik.fragments.AutoOpenSettingsFragment.class.getName();
        }

        // change fragment if there are any
        if (newFragment != null) {
            showFragment(newFragment, className);
        }

        // Highlight the selected item and close the drawer
        mDrawerLayout.closeDrawer(mDrawerLinearLayout);
        drawerList.setItemChecked(position, true);

        // Passing the id keeps the drawer's selected entry in step with the opened item.
        refreshDrawerMenu(id);
    }

    /**
     * Searches the current filtered list, not the full menu. Example: for a ghost user the profile
     * and logout entries were removed, so "profile" matches nothing and the call returns silently.
     */
    public void openMenuItemWithId(@NonNull String menuItemId) {
        if (this.menuItems == null) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: null mMenuItems");
            return;
        }
        for (int menuItemPosition = 0; menuItemPosition < this.menuItems.size(); menuItemPosition++) {
            if (this.menuItems.get(menuItemPosition).id.equals(menuItemId)) {
                openMenuItemAtIndex(menuItemPosition);
                return;
            }
        }
    }

    /**
     * Requests the user profile again; only the outcome is logged here.
     */
    public void reloadData() {
        facade.getUserProfileCallback(new ResponseCallback() {
            @Override
            public void requestCallback(boolean success, Object response) {
                handleUserProfileResponse(success, (User) response);
            }

            void handleUserProfileResponse(boolean success, User user) {
                if (success) {
                    LogHelperApp.d(logTag, "*** got user profile");
                } else {
                    LogHelperApp.e(logTag, "getUserProfileCallback error");
                }
            }
        });
    }

    /**
     * The alert is shown once the devices request answers, whatever its outcome.
     */
    public void sendGotoProfileAlert(final String message) {
        facade.getDevicesCallback(new ResponseCallback() {
            @Override
            public void requestCallback(boolean success, Object response) {
                handleDevicesResponse(success, (ArrayList<Device>) response);
            }

            void handleDevicesResponse(boolean success, ArrayList<Device> objects) {
                AlertUtils.sendTwoButtonsAlert(getString(R.string.alert_attention_title), message, getString(R.string.menu_profile), getString(R.string.close), MainActivity.this, new AlertUtils.OnYesClickListener() {
                    @Override
                    public void onClick(boolean confirm) {
                        // if the user wants to go to his profile, open it
                        if (confirm) {
                            MainActivity.this.popAllFragments();
                            /* wait for all fragments to close */
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.this.openMenuItemWithId("profile");
                                }
                            }, 100);
                        }
                    }
                });
            }
        });
    }

    /**
     * Only a confirmed answer opens the privilege; cancel leaves the current screen.
     */
    public void sendGotoUserPermissionAlert(final String message, final String btcode, final int privilegeId) {
        AlertUtils.sendTwoButtonsAlert(getString(R.string.alert_attention_title), message, getString(R.string.permissions), getString(R.string.cancel), MainActivity.this, new AlertUtils.OnYesClickListener() {
            @Override
            public void onClick(boolean confirm) {
                // if the user wants to see the permission, open it
                if (confirm) {
                    openPrivilegeOfLock(btcode, privilegeId);
                }
            }
        });
    }

    /**
     * The given fragment receives the knock-knock result when the test ends; pass null to stop
     * that.
     */
    public void setLockDetailFragment(LockDetailFragment fragment) {
        lockDetail = fragment;
    }

    /**
     * Example: one usable lock, BLE supported and the list setting off gives true; no usable lock,
     * no BLE support or the list setting on gives false.
     */
    public boolean shouldPresentCarousel() {
        boolean locksExist = false;

        // The loop stops at the first peripheral whose use check passes.
        for (Peripheral lock : facade.getPeripherals()) {
            if (lock.can(PrivilegeAction.UsePeripheral, null).can) {
                locksExist = true;
                break;
            }
        }

        boolean showCarousel = locksExist;
        showCarousel &= BleUtils.isBleSupported();
        showCarousel &= !SettingsUtilities.getInstance().getAppSettings().isUseLockList();
        return showCarousel;
    }

    /**
     * A null privilege shows nothing. A previous dialog with the same tag is removed in the same
     * transaction, so at most one check-in dialog is shown.
     */
    public void showCheckinPrivilegeDialog(@Nullable Privilege privilege) {
        if (privilege == null) {
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment lastFragment = getSupportFragmentManager().findFragmentByTag("checkinPrivilegeDialog");
        if (lastFragment != null) {
            ft.remove(lastFragment);
        }
        // Adding to the back stack lets back dismiss the dialog.
        ft.addToBackStack(null);

        CheckinPrivilegeFragment fragment = CheckinPrivilegeFragment.newInstance(privilege);
        fragment.show(ft, "checkinPrivilegeDialog");
    }

    /**
     * Nothing happens if the operative code screen is already current. A null btcode leaves the
     * fragment's btcode unset.
     */
    public void showInputOperativeCodeFragment(boolean setSolmeriaAfterInputOpCode, String btcode) {
        if (getCurrFragment() instanceof InputOperativeCodeFragment) {
            LogHelperApp.w(logTag, "InputOperativeCodeFragment already shown");
            return;
        }
        InputOperativeCodeFragment fragment = new InputOperativeCodeFragment();
        fragment.setFromMain(true);
        if (btcode != null) {
            fragment.setBtcode(btcode);
        }
        fragment.setSolmeriaAfterSet(setSolmeriaAfterInputOpCode);
        replaceFragment(R.id.content_frame, fragment, InputOperativeCodeFragment.class.getName(), false, false);
        setCurrFragment(fragment);
    }

    @Override
    public void touchDown() {
        if (mapDragListener != null) {
            mapDragListener.mapTouched();
        }
    }

    @Override
    public void touchUp() {
        if (mapDragListener != null) {
            mapDragListener.mapReleased();
        }
    }

    /**
     * A ghost user gets the not-registered menu; everyone else gets the logged-in menu.
     */
    public void updateMenu() {
        applyMenuType(facade.isGhost() ? MenuType.MenuNotRegistered : MenuType.MenuLogged);
    }

    /**
     * The progress dialog is always created but shown only for logout. With logout false this only
     * asks the data manager to update peripherals.
     */
    public void updatePeripheralsAndLogout(final boolean logout) {
        LogHelperApp.i(logTag, "updating peripherals...");

        final ProgressDialog progressDialog = CustomProgressDialog.init(this, getString(R.string.dialog_updating_message));

        if (logout) {
            progressDialog.show();
        }

        GetDataManager.getInstance().updatePeripheralsIfNeeded(this);

        if (logout) {
            LogHelperApp.i(logTag, "logging out...");
            applicationController.logoutCallback(this, new ResponseCallback() {
                @Override
                public void requestCallback(boolean success, Object response) {
                    handleLogoutResponse(success, (ResponseObject) response);
                }

                // The logout outcome is not checked: the dialog is dismissed, the activity
                // finishes and the tutorial starts on success and failure alike.
                void handleLogoutResponse(boolean success, ResponseObject response) {
                    AlertUtils.dismissDialog(progressDialog);
                    MainActivity.this.finish();
                    MainActivity.this.applicationController.startTutorial(MainActivity.this);
                }
            });
        }
    }

    /**
     * Starts sampling in background mode with the shared callback, whose end handler later undoes
     * this setup. Without an accelerometer the not-available result is shown at once.
     */
    private void startKnockKnockTest() {

        TocTocGestureAnalyzer manager = TocTocGestureAnalyzer.getInstance(this);
        if (manager.isSupported()) {
            manager.sampling = true;
            manager.setIsBackground(true);
            manager.startListening(knockKnockCallback);
        } else {
            LogHelperApp.d(logTag, "check if can knock knock.. accelerometer not supported");
            showKnockKnockResult(false);
        }
    }

    /**
     * Static, so it holds no activity reference. When a connection is on it stops the security
     * countdowns, broadcasts a peripheral update, which the activity's peripheralsReceiver turns
     * into a menu rebuild while it is registered, and then fetches the server date followed by a
     * full data refresh.
     */
    public static class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (ConnectivityUtils.connectionIsOn(context)) {
                SecurityLevelManager.getInstance().stopCountdowns();
                SCKFacade.getInstance().app.sendBroadcast(new Intent("kFacadePeripheralUpdatedNotification"));
                ServerDateManager.getInstance().getNow(new ServerDateManager.IServerDateListener() {
                    @Override
                    public void gotServerDate(boolean success, Date serverDate) {
                        // The data refresh runs whether or not the server date was obtained.
                        GetDataManager.getInstance().getDataCallback(context, true, null);
                    }
                });
            }
        }
    }

    /**
     * Opens the tapped entry by its position in the filtered menuItems.
     */
    public class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            openItemAtPosition(position);
        }

        private void openItemAtPosition(int position) {
            MainActivity.this.openMenuItemAtIndex(position);
        }

        /**
         * This setTitle belongs to the listener, not the activity; the setTitle call in
         * openMenuItemAtIndex goes to the activity's own method.
         */
        public void setTitle(CharSequence title) {
            if (MainActivity.this.actionBar != null) {
                titleText.setText(title);
            }
        }
    }

    /**
     * Alerts fire only at exactly 20 and 10, with battery alerts enabled and the device neither
     * charging nor full. Example: dropping from 21 to 20 shows the 20% alert; further level
     * changes do not show it again.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The raw EXTRA_LEVEL value is compared, without dividing by EXTRA_SCALE, and a
            // missing value reads as 0.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            if (!appSettings.isBatteryAlert() || isCharging) {
                return;
            }

            if (level == 20 && battery20Dialog == null) {
                battery20Dialog = AlertUtils.sendAlert(getString(R.string.alert_attention_title), getString(R.string.battery_20_percent), MainActivity.this, null);

            } else if (level == 10 && battery10Dialog == null) {
                battery10Dialog = AlertUtils.sendAlert(getString(R.string.alert_attention_title), getString(R.string.battery_10_percent), MainActivity.this, null);
            }
        }
    };

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Locking on the receiver keeps the check-and-start of the offline mode check
            // together; a check already running makes this event a no-op.
            synchronized (this) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && !applicationController.isCheckingOfflineMode) {
                    applicationController.checkOfflineModeAndRefreshInfo();
                    LogHelperApp.d(logTag, "connectivity change");
                }
            }
        }
    };
}
