/*
 * Serves as the base page of the main screen's carousel: it holds one peripheral record and its
 * Bluetooth model, and derives the state that subclasses draw. loadBTModel resolves the activity,
 * the version code and the Bluetooth model. initUserPrivileges copies privilege flags and the
 * expiry from PermissionsManager, and defineColorAndLogo picks colour, logo and button background
 * from the version code. onViewCreated creates the PermissionsManager, notifies the listener, then
 * runs initListeners, initButtonListeners and reloadUI in that order. printInfo runs the print
 * hooks in a fixed order, refreshing privileges just before the summary is printed. The hooks here
 * have empty bodies for subclasses to fill.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.Unbinder;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.services.SCKCentralManager;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.GotoStoreFragment;
import com.solmeria.solmeria.managers.PermissionsManager;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PeripheralUIMapper;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.utilities.SettingsUtilities;

import java.util.Date;

/**
 * Base fragment class, that is extended by all the fragments
 * included in the view pager of the main screen
 */
public class BaseCarouselPageFragment extends ActionbarFragment implements
        ICarouselPageFragment {
    private static String TAG = "BaseCarouselPageFragment";
    public LockCarouselFragment carouselFragment;
    protected MainActivity activity;
    protected Privilege privilege;
    public static final String EXTRA_BTCODE = "EXTRA_BTCODE";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_PERIPHERAL_VERSION_CODE = "peripheral_version_code";
    /**
     * Becomes true in onViewCreated before the listener or any hook runs, and nothing here sets it
     * back to false.
     */
    public boolean viewCreated;
    protected SolmeriaPeripheral solmeriaBTModel;
    protected Peripheral peripheral;
    /**
     * Filled by loadBTModel; defineColorAndLogo calls equalsIgnoreCase on it, so a successful
     * loadBTModel must come first.
     */
    protected String peripheralVersionCode;
    protected boolean isReloading;
    /**
     * Written by defineColorAndLogo; a branch that sets only one of the logo or background leaves
     * the other at its previous value, which starts at 0.
     */
    protected int colorRes, logoDrawableRes, backgroundDrawableRes;
    protected boolean isPrivilegeOwner, isPrivilegeAdmin, isPrivilegeGuest, isMDPI;
    /**
     * These flags, along with oneTime, isExpired and isPrivilegeCouponDisabled, are copied from
     * PermissionsManager data in initUserPrivileges and are only as fresh as its last call.
     */
    protected boolean isEnabledForDate, securityEnabled, confirmRequired, peripheralEnabled;
    protected int position;
    protected OnCustomEventListener mListener;
    @BindView(R.id.lockInfoGotoStorePanel)
    protected LinearLayout gotoStoreLayout;
    private GotoStoreFragment storePanelFragment;
    protected boolean oneTime;
    protected boolean isExpired;
    protected boolean isPrivilegeCouponDisabled;
    private PermissionsManager.PermissionsData permissionsData;
    /**
     * Created in onViewCreated, so initUserPrivileges and shouldPeripheralAppearDisabled need the
     * view to have been created first.
     */
    private PermissionsManager permissionsManager;
    protected boolean doFillData;


    protected Unbinder unbinder;

    /**
     * Both are set in initUserPrivileges; expireDate is only written when the privilege has a
     * nonzero expire_time, otherwise it keeps whatever it held before.
     */
    protected Date today;
    protected Date expireDate;

    /**
     * Init listeners of the main interface
     */
    @Override
    public void initListeners() {

    }

    /**
     * colorRes is always set first; the version code is then compared case-insensitively against
     * each vendor code in turn, and the first match wins. If no code matches, the peripheral type
     * checks decide: cylinder, CR lock and gear set only the background, a lock sets only the
     * logo, and with no match at all the logo and background are left unchanged.
     */
    protected void defineColorAndLogo() {
        colorRes = PeripheralUIMapper.getMainColor(peripheral);
        if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeDierre())) {
            // Only this branch chooses a different logo for tablets through the isTablet boolean
            // resource; in the later ternaries both arms name the same drawable.
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.dierre_logo_tablet : R.drawable.dierre_logo;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_dierre;
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeGardesa())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.gardesa_bianco : R.drawable.gardesa_bianco;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_gardesa;
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeAGB())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.agb : R.drawable.agb;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_agb;
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeBase())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.base_logo : R.drawable.base_logo;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_base;
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeYALE())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.yale : R.drawable.yale;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_yale;
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeEntrematic())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.entrematic_bianco : R.drawable.entrematic_bianco;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_entrematic;
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeEter())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.eter_white : R.drawable.eter_white;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_eter;
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeSecureFast())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.securefast_white : R.drawable.securefast_white;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_securefast;
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeUsoni())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.usoni_bianco : R.drawable.usoni_bianco;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_usoni;
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeTecnofer())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.tecnofer_bianco : R.drawable.tecnofer_bianco;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_tecnofer;
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeYoroom())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.yoroom_white : R.drawable.yoroom_white;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_yoroom;
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeMondialfer())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.mondialfer_white : R.drawable.mondialfer_white;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_mondialfer;
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getENTRType())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.entr : R.drawable.entr;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_entr;
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeIvri())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.ivri : R.drawable.ivri;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_ivri;
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeMeroni())) {
            // From here on the vendor branches skip the tablet check and assign the logo directly.
            logoDrawableRes = R.drawable.dilo_color;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_meroni;
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeMelvelia())) {
            logoDrawableRes = R.drawable.melvelia_blue;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_melvelia;
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeWindGreece())) {
            logoDrawableRes = R.drawable.wind;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_wind_greece;
        } else if (peripheral.isSolmeriaCylinder()) {
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_cylinder;
        } else if (peripheral.isSolmeriaCRLock()) {
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_crlock;
        } else if (peripheral.isSolmeriaGear()) {
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_solmeria_gear;
        } else if (peripheral.isSolmeriaLock()) {
            logoDrawableRes = R.drawable.dilo_logo;
        }
    }

    public Peripheral getPeripheral() {
        return peripheral;
    }

    public SolmeriaPeripheral getSolmeriaBTModel() {
        return solmeriaBTModel;
    }

    /**
     * Returns quietly when the panel container was not bound, and logs then returns when there is
     * no peripheral or no btcode. Otherwise it puts a new store panel into the container as a
     * child fragment.
     */
    protected void inflateStorePanel() {
        if (gotoStoreLayout == null) {
            return;
        }

        if (peripheral == null || peripheral.btcode == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: null peripheral");
            return;
        }

        final FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();

        // The panel shows the expired-key message, an empty second text, the upper-cased store
        // button label and the bluetooth icon.
        storePanelFragment = new GotoStoreFragment(this.activity, getString(R.string.lock_key_expired),
                "",
                getString(R.string.btn_goto_store).toUpperCase(),
                R.drawable.bluetooth);
        storePanelFragment.setCurrPeripheralBtCode(peripheral.btcode);
        // replace swaps out any fragment already in the container, and the class-name tag lets the
        // panel be found by tag later; commit schedules the transaction rather than running it at
        // once.
        ft.replace(R.id.lockInfoGotoStorePanel, storePanelFragment, GotoStoreFragment.class.getName());

        ft.commit();
    }

    /**
     * Init listeners of the user interface buttons
     */
    public void initButtonListeners() {
    }

    /**
     * Initiates the privileges (owner/admin/etc) and permissions
     * for the peripheral
     */
    public void initUserPrivileges() {
        // Needs a non-null peripheral and permissionsManager. The admin flag folds super admin
        // into admin, so either grants admin handling.
        isPrivilegeGuest = peripheral.isPrivilegeGuest();
        isPrivilegeOwner = peripheral.isPrivilegeOwner();
        isPrivilegeAdmin = peripheral.isPrivilegeAdmin() || peripheral.isPrivilegeSuperAdmin();

        permissionsData = permissionsManager.getPeripheralPermissions(peripheral);

        // Everything below comes from one PermissionsManager result, so the flags stay consistent
        // with each other.
        privilege = permissionsData.privilege;
        isEnabledForDate = permissionsData.isEnabledForDate;
        confirmRequired = permissionsData.confirmRequired;
        oneTime = permissionsData.oneTime;
        peripheralEnabled = permissionsData.peripheralEnabled;
        isExpired = permissionsData.isExpired;
        securityEnabled = permissionsData.securityEnabled;
        isPrivilegeCouponDisabled = permissionsData.isPrivilegeCouponDisabled;

        // An expire_time of 0 is treated as no expiry, and a null privilege skips the date
        // entirely.
        if (privilege != null && privilege.expire_time != 0) {
            expireDate = SCKDateUtils.getDate(privilege.expire_time);

        }

        // Taken from the server date manager rather than the device clock, so it can be compared
        // with expireDate on the server's terms.
        today = ServerDateManager.getInstance().getServerDateNow();
    }

    /**
     * Check if a specific bluetooth model is available
     *
     * @return true when proximity is disabled; otherwise false only
     * if the model is idle but not discovered
     */
    protected boolean isPeripheralAvailable(PPLDiscoveredPeripheral btModel) {
        // Starts as available, and only the combination of undiscovered and idle turns it false.
        // For example, discovered=false with idle=false still returns true. btModel must be
        // non-null even with proximity off, because its btcode is logged.
        boolean isPeripheralAvailable = true;
        boolean useProximity = SettingsUtilities.getInstance().getAppSettings()
                .isUseProximity();

        // without proximity the model is always considered available
        if (!useProximity) {
            isPeripheralAvailable = true;
            LogHelperApp.d(TAG, "CARtest isPeripheralAvailable " +
                    btModel.btcode + " discovered: " + (isPeripheralAvailable ? "true" : "false") +
                    " (proximity disabled)");
            return isPeripheralAvailable;
        }

        // Both states are read once, so the decision and the log line report the same values.
        final boolean discovered = btModel.isDiscovered();
        final boolean idle = btModel.isIdle();

        if (discovered == false && idle == true) {
            // idle but undiscovered
            isPeripheralAvailable = false;
        }

        LogHelperApp.d(TAG, "CARtest isPeripheralAvailable " +
                btModel.btcode + " discovered: " + (discovered ? "true" : "false") +
                " idle: " + (idle ? "true" : "false"));
        return isPeripheralAvailable;
    }

    /**
     * Check if we are reloading the lock info
     *
     * @return true/false; true if we are reloading
     */
    public boolean isReloading() {
        return isReloading;
    }

    /**
     * Each failed check logs and returns, leaving peripheralVersionCode and solmeriaBTModel as they
     * were. Both may then still be null for defineColorAndLogo and shouldPeripheralAppearBorder.
     */
    @Override
    public void loadBTModel() {
        // init activity
        if (activity == null) {
            // This local shadows the field and is copied into it only when non-null, so a detached
            // fragment leaves activity null.
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                LogHelperApp.e(TAG, "ILLEGAL STATE: activity at index: " + position);
                return;
            } else {
                this.activity = activity;
            }
        }

        // Each check below logs a distinct message and returns, so the log shows which
        // precondition failed.
        if (activity.getCentralManager() == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: activity.centralManager");
            return;
        }

        if (peripheral == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: peripheral");
            return;
        }

        if (TextUtils.isEmpty(peripheral.btcode)) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: peripheral.btcode");
            return;
        }

        // Both fields are written together only after every check passes.
        peripheralVersionCode = peripheral.getPeripheralVersionCode();
        solmeriaBTModel = SCKCentralManager.getOrRestorePeripheral(this.activity, peripheral);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When the carousel page is loaded
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before reloadUI runs, so a subclass's reloadUI can use initUserPrivileges.
        permissionsManager = new PermissionsManager();
        viewCreated = true;
        // Reassigned on every view creation, which replaces any activity cached by an earlier
        // loadBTModel.
        activity = (MainActivity) getActivity();

        // The listener hears about view creation before any hook runs.
        if (mListener != null)
            mListener.onViewCreatedEvent();

        // The hooks run in this order, followed by reloadUI with updateBTModel false.
        initListeners();
        initButtonListeners();

        // init UI values
        reloadUI(false);
    }

    protected void printAddress() {
    }


    protected void printHiddenRssiBars() {
    }

    /**
     * Print all fields of the fragment
     */
    protected void printInfo() {
        // A page that is no longer attached logs a warning and prints nothing, because the hooks
        // below may need resources or the activity.
        if (!isAdded()) {
            LogHelperApp.w(TAG, "carousel fragment not added any more..");
            return;
        }

        printUsersInfo();

        printLockNameAndDescription();

        printLatchingInfo();

        printAddress();

        // Privileges are refreshed after the user, name, latching and address prints, and right
        // before the summary, so the summary reads current flags.
        initUserPrivileges();

        printSummaryAndPermissionsAndIAP();
    }

    protected void printLatchingInfo() {
    }

    /**
     * Print the lock name and description
     */
    protected void printLockNameAndDescription() {
    }

    protected void printRssiBars() {
    }

    protected void printSummaryAndPermissionsAndIAP() {
    }

    protected void printUsersInfo() {

    }

    /**
     * Toggle the triangle and print all fields again
     */
    @Override
    public void reloadButtonUI() {
        // The triangle is toggled before printInfo, and both are skipped for a detached page.
        if (!isAdded())
            return;

        toggleTriangle();
        printInfo();
    }

    /**
     * Reload the UI of the fragment
     */
    @Override
    public void reloadUI(boolean updateBTModel) {

    }

    public void reloadStatusesUI() {
    }

    /**
     * Suscribes the callback function
     *
     * @param pListener the OnCustomEventListener
     */
    public void setCustomEventListener(OnCustomEventListener pListener) {
        this.mListener = pListener;
    }

    /**
     * Save the carousel fragment of the lock.
     *
     * @param carouselFragment the lock carousel fragment
     */
    public void setLockCarouselFragment(LockCarouselFragment carouselFragment) {
        this.carouselFragment = carouselFragment;
    }


    /**
     * Precondition: privilege is non-null (set by initUserPrivileges) and solmeriaBTModel is non-null
     * (set by loadBTModel). Any one condition is enough for a border. For example, a guest with
     * securityEnabled while the server date is not trusted gets a border even when the lock is
     * available and in date.
     */
    protected boolean shouldPeripheralAppearBorder() {
        final boolean peripheralAvailable = this.isPeripheralAvailable(solmeriaBTModel);
        // This uses the privilege object's own guest check rather than the isPrivilegeGuest field
        // taken from the peripheral.
        boolean privilegeGuestOutOfDate = privilege.isPrivilegeGuest() &&
                securityEnabled &&
                !ServerDateManager.getInstance().isLastUpdateDateTrusted();

        // Example: available, in date, and a guest with security enabled while the last update
        // date is trusted gives false || false || false, which is false, so no border is shown.
        return !peripheralAvailable ||
                !isEnabledForDate || privilegeGuestOutOfDate;
    }

    protected boolean shouldPeripheralAppearDisabled(Peripheral peripheral) {
        // Delegates to PermissionsManager, so it needs onViewCreated to have run first.
        return permissionsManager.shouldPeripheralAppearDisabled(peripheral);
    }

    /**
     * Toggle the down triangle/arrow
     */
    protected void toggleTriangle() {
    }

    /**
     * onViewCreated fires onViewCreatedEvent on the subscribed listener, which is set through
     * setCustomEventListener.
     */
    public interface OnCustomEventListener {
        void onViewCreatedEvent();

        void onLockInfoClickEvent();
    }


}
