/*
 * Shows the installer's step menu for one peripheral, and each of its four buttons opens a screen
 * for testing the lock, location, accessories or admin setup. onCreate reads the btcode from the
 * arguments, resolves it to a peripheral and stores that on the hosting InstallerActivity. The
 * click listener and onCreateView read the peripheral from there. A step from 1 to 3 decides how
 * each button is drawn: onCreateView picks the starting step, and setCurrStep moves it and
 * redraws. The test and map screens receive this instance, and its public setters hold the
 * address, location, time zone and zoom between screens.
 */
package com.solmeria.solmeria.fragments.installer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.InstallerActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PeripheralStatus;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.UserGuideFragment;
import com.solmeria.solmeria.fragments.accessories.AccessoriesListFragment;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;

import java.util.ArrayList;

public class InstallerStepsFragment extends ActionbarFragment {

    private static final String TAG = "InstallerStepsFragment";
    /**
     * The three keys connect newInstance, which writes the arguments Bundle, with onCreate, which
     * reads it back, so each value must use the same key in both places.
     */
    private static String KEY_FROM_ACTIVATION = "FROM_ACTIVATION";
    private static String KEY_BTCODE = "BTCODE";
    private static String KEY_IS_ENTR = "IS_ENTR";

    InstallerActivity installerActivity;
    private FontButton testButton, locationButton, setAdminButton, accessoriesButton;
    // Icons arraylist. 0 - enabled (gray); 1 - white
    private ArrayList<Integer> testLockIcons, locationIcons, setAdminIcons, accessoriesIcons;
    private String lockName, puk, lockDescription, lockAddress, lockTimeZone, versionCode;
    private boolean entr;
    private boolean fromActivation = false;
    /**
     * getMapZoom and getLockLocation return these defaults, zoom 14 at 0,0, until setMapZoom or
     * setLockLocation is called.
     */
    private float mapZoom = 14;
    private LatLng lockLocation = new LatLng(0, 0);
    // keeps track of the current Step
    private int currStep = 1;
    public boolean solmeriaTestSuccess;
    // layout
    private View rootView;
    // Events handling
    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            ActionbarFragment newFragment = null;

            if (v.equals(testButton)) {
                newFragment = new InstallerTestLockFragment(InstallerStepsFragment.this);
                replaceFragment(newFragment);
            } else if (v.equals(locationButton)) {
                newFragment = new InstallerMapFragment(InstallerStepsFragment.this);
                replaceFragment(newFragment);
            } else if (v.equals(accessoriesButton)) {
                newFragment = AccessoriesListFragment.newInstance(installerActivity.peripheral);
                replaceFragment(newFragment);
            } else if (v.equals(setAdminButton)) {
                newFragment = InstallerSetAdminFragment.newInstance(installerActivity.peripheral.btcode);
                replaceFragment(newFragment);
            }

            activity.setCurrFragment(newFragment);

        }

    };

    /**
     * Each list ends up with exactly two drawables, gray at index 0 and white at index 1. The add
     * calls must keep this order, because add(1, ...) on an empty list throws
     * IndexOutOfBoundsException.
     */
    private void initIconLists() {

        testLockIcons = new ArrayList<Integer>();
        testLockIcons.add(0, R.drawable.test_lock_enabled_gray);
        testLockIcons.add(1, R.drawable.test_lock_white);

        locationIcons = new ArrayList<Integer>();
        locationIcons.add(0, R.drawable.set_name_location_enabled_gray);
        locationIcons.add(1, R.drawable.set_name_location_white);

        accessoriesIcons = new ArrayList<Integer>();
        accessoriesIcons.add(0, R.drawable.test_lock_enabled_gray);
        accessoriesIcons.add(1, R.drawable.test_lock_white);

        setAdminIcons = new ArrayList<Integer>();
        setAdminIcons.add(0, R.drawable.set_admin_enabled_gray);
        setAdminIcons.add(1, R.drawable.set_admin_white);
    }

    /**
     * Redraws all four buttons from currStep by passing three flags and the button's icon pair. In
     * step 1 only the test button gets the second flag. In step 2 the test button loses the first
     * flag and location gains the second. In step 3 location also gets the third flag, and admin
     * and accessories gain the second.
     */
    private void updateButtonStates() {

        LogHelperApp.v(TAG, "installer currStep: " + currStep);

        switch (currStep) {
            case 1:
                CommonUtilities.changeInstallerButtonStatus(getResources(), testButton, true, true, false,
                        testLockIcons);
                CommonUtilities.changeInstallerButtonStatus(getResources(), locationButton, true, false, false,
                        locationIcons);
                CommonUtilities.changeInstallerButtonStatus(getResources(), setAdminButton, true, false, false,
                        setAdminIcons);
                CommonUtilities.changeInstallerButtonStatus(getResources(), accessoriesButton, true, false, false,
                        accessoriesIcons);
                break;
            case 2:
                CommonUtilities.changeInstallerButtonStatus(getResources(), testButton, false, true, false,
                        testLockIcons);
                CommonUtilities.changeInstallerButtonStatus(getResources(), locationButton, true, true, false,
                        locationIcons);
                CommonUtilities.changeInstallerButtonStatus(getResources(), setAdminButton, true, false, false,
                        setAdminIcons);
                CommonUtilities.changeInstallerButtonStatus(getResources(), accessoriesButton, true, false, false,
                        accessoriesIcons);
                break;
            case 3:
                CommonUtilities.changeInstallerButtonStatus(getResources(), testButton, false, true, false,
                        testLockIcons);
                CommonUtilities.changeInstallerButtonStatus(getResources(), locationButton, false, true, true,
                        locationIcons);
                CommonUtilities.changeInstallerButtonStatus(getResources(), setAdminButton, true, true, false,
                        setAdminIcons);
                CommonUtilities.changeInstallerButtonStatus(getResources(), accessoriesButton, true, true, false,
                        accessoriesIcons);
                break;
            default:
                break;
        }

    }

    /**
     * NEW_TASK together with CLEAR_TASK clears the existing task before MainActivity starts, so
     * the installer screens are not left beneath it.
     */
    private void startMainActivity() {

        Intent goToMainActivity = new Intent(activity, MainActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        LogHelperApp.i(TAG, "starting activity Main");
        startActivity(goToMainActivity);

    }

    /**
     * Values passed in the arguments Bundle can be supplied again when the system rebuilds the
     * fragment, unlike plain fields.
     */
    public static InstallerStepsFragment newInstance(boolean fromActivation, String btcode, boolean isEntr) {

        Bundle arguments = new Bundle();
        InstallerStepsFragment fragment = new InstallerStepsFragment();

        arguments.putBoolean(KEY_FROM_ACTIVATION, fromActivation);
        arguments.putBoolean(KEY_IS_ENTR, isEntr);
        arguments.putString(KEY_BTCODE, btcode);
        fragment.setArguments(arguments);
        return fragment;
    }

    public String getLockAddress() {
        return lockAddress;
    }

    public LatLng getLockLocation() {
        return lockLocation;
    }

    public String getLockTimeZone() {
        return lockTimeZone;
    }

    public float getMapZoom() {
        return mapZoom;
    }

    public boolean isENTR() {
        return entr;
    }

    public boolean isFromActivation() {
        return fromActivation;
    }

    @Override
    public void onActionBarBackPressed() {

        /**
         * Both finish the Activity and start the MainActivity.
         */
        applicationController.filterType = GroupTags.Installer;
        activity.finish();
        startMainActivity();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The host must be an InstallerActivity or the cast throws ClassCastException.
        // getArguments() is non-null when the fragment is built through newInstance.
        installerActivity = (InstallerActivity) getActivity();
        fromActivation = getArguments().getBoolean(KEY_FROM_ACTIVATION);
        // This replaces the activity's peripheral. onCreateView reads its status and accessory
        // support, so the btcode has to match a known peripheral.
        installerActivity.peripheral = sckFacade.getPeripheralWithBtcode(getArguments().getString(KEY_BTCODE));
        entr = getArguments().getBoolean(KEY_IS_ENTR);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // reuse the existing view, detaching it from its previous parent
        if (rootView != null) {

            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);

        } else {

            rootView = inflater.inflate(R.layout.fragment_installer_steps, container, false);

            initIconLists();

            testButton = (FontButton) rootView.findViewById(R.id.installerStepTestButton);
            testButton.setOnClickListener(buttonClickListener);
            // The test button is hidden for ENTR. The accessories button is set visible below only
            // when the peripheral is not ENTR and both it and its type support accessories.
            testButton.setVisibility((entr) ? View.GONE : View.VISIBLE);

            locationButton = (FontButton) rootView.findViewById(R.id.installerStepLocationButton);
            locationButton.setOnClickListener(buttonClickListener);

            accessoriesButton = (FontButton) rootView.findViewById(R.id.installerStepAccessoriesButton);
            accessoriesButton.setOnClickListener(buttonClickListener);

            setAdminButton = (FontButton) rootView.findViewById(R.id.installerStepSetAdminButton);
            setAdminButton.setOnClickListener(buttonClickListener);

            if (!entr && installerActivity.peripheral.accessoriesSupported()
                    && installerActivity.peripheral.peripheral_type.supportsAccessories()) {
                accessoriesButton.setVisibility(View.VISIBLE);
            }

            // The starting step comes from the peripheral. A status equal to
            // PeripheralStatusInstalled gives 3. Otherwise ENTR gives 2, skipping the hidden test
            // button, and anything else gives 1. For example, an ENTR lock that is not yet
            // installed starts at step 2.
            setCurrStep((installerActivity.peripheral.status == PeripheralStatus.PeripheralStatusInstalled.getValue()) ? 3
                    : ((entr) ? 2 : 1));

        }

        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();

        toggleRightIconEnabled(true);

        // set page title
        setTitle(getString(R.string.title_installation));
        // When opened from activation, the left icon is cleared and the right button shows a
        // cross, which finishes the activity in onRightButtonClicked. Otherwise a back arrow
        // shows, plus a how-to-install icon only when not ENTR.
        if (fromActivation) {
            setIconImage(-1);
            setOptionImage(R.drawable.cross_black);
        } else {
            setIconImage(R.drawable.left_arrow_black);
            if (!entr) {
                setOptionImage(R.drawable.how_to_install_25);
            }
        }

        // Redrawing on every resume shows any step change made through setCurrStep while a child
        // screen was open.
        updateButtonStates();

        // Check Google Play Services availability.
        int isGooglePlayServicesAvailable = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity);
        if (isGooglePlayServicesAvailable != ConnectionResult.SUCCESS
                && isGooglePlayServicesAvailable != ConnectionResult.SERVICE_MISSING) {

            Dialog googlePlayServicesErrorDialog = GoogleApiAvailability.getInstance().getErrorDialog(
                    activity, isGooglePlayServicesAvailable, 123);

            if (googlePlayServicesErrorDialog != null)
                googlePlayServicesErrorDialog.show();

        }
    }

    @Override
    public void onRightButtonClicked() {

        super.onRightButtonClicked();

        // Outside activation the user guide is pushed into installerLayout, tagged with this
        // class's name.
        if (!fromActivation) {

            replaceFragment(R.id.installerLayout, new UserGuideFragment(), InstallerStepsFragment.class.getName(), true,
                    true);

        } else {

            activity.finish();

        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Public so screens that hold this instance can change the step. It redraws at once, which
     * needs the buttons from onCreateView and an attached fragment for getResources().
     */
    public void setCurrStep(int step) {
        currStep = step;
        updateButtonStates();
    }

    public void setLockAddress(String lockAddress) {
        this.lockAddress = lockAddress;
    }

    public void setLockDescription(String lockDescription) {
        this.lockDescription = lockDescription;
    }

    public void setLockLocation(LatLng lockLocation) {
        this.lockLocation = lockLocation;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public void setLockTimeZone(String lockTimeZone) {
        this.lockTimeZone = lockTimeZone;
    }

    public void setMapZoom(float mapZoom) {
        this.mapZoom = mapZoom;
    }

    public void setPuk(String puk) {
        this.puk = puk;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

}
