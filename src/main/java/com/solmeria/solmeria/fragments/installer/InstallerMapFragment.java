/*
 * Lets an installer pick a lock's position on a Google map and turns that position into an
 * address. onResume checks that Play services is available and then initMapFragment asks the map
 * fragment for its map. onMapReady configures the map, and once it has loaded, setupMap installs a
 * camera-idle listener that records the map centre in lockLatLng and requests its address from
 * GeoFinder. addressListener shows that address, stores it on the activity's peripheral, and saves
 * the location and zoom into stepsFragment. Tapping confirm sets awaitingLockInfo, so the next
 * address result opens InstallerLockInfoFragment; a searched address is turned into coordinates
 * and the camera moves there.
 */
package com.solmeria.solmeria.fragments.installer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;
import butterknife.Unbinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.InstallerActivity;
import com.solmeria.solmeria.activities.SearchLocationActivity;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.GPSTrackerService;
import com.solmeria.solmeria.utilities.GeoFinder;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.lang.reflect.Field;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Registers itself as the activity's mapDragListener in onCreateView, so mapTouched and
 * mapReleased reach this fragment.
 */
public class InstallerMapFragment extends ActionbarFragment implements OnMapReadyCallback, InstallerActivity.OnMapDragListener {
    private static final String TAG = "InstallerMapFragment";
    public static final String ADDRESS_EXTRA_KEY = "ADDRESS_EXTRA_KEY";
    /**
     * Request code given to the Play services error dialogs in onResume.
     */
    public      static final int    GOOGLE_PLAY_SERVICES_MISSING = 123;

    private MapFragment mapFragment;

    /**
     * Set by onClickConfirmBtn and cleared by the next gotAddressFromLocation, so that moving to
     * the lock-info screen waits for the reverse-geocoded address.
     */
    private boolean           awaitingLockInfo;
    private GPSTrackerService gpsTracker;
    private GoogleMap         googleMap;
    private GeoFinder         geoFinder;
    /**
     * The camera centre at the last idle; it stays null until the first idle, and while it is
     * null, confirm skips geocoding and goes straight to lock info.
     */
    private LatLng            lockLatLng;

    @BindView(R.id.addressEditText)
    FontEditText addressFontEditText;
    @BindView(R.id.installConfirmAddressButton)
    FontButton   confirmBtn;
    @BindView(R.id.lockInfoGeofindIv)
    ImageView    locationImage;
    @BindView(R.id.targetAddressCross)
    ImageView targetAddressCross;
    @BindView(R.id.transparentOverlay)
    RelativeLayout transparentOverlay;

    private Unbinder  unbinder;

    private InstallerStepsFragment stepsFragment;

    /**
     * stepsFragment is set by this constructor. With the no-argument one, which the system uses
     * when it recreates the fragment, onCreate reads it back from the saved state.
     */
    @SuppressLint("ValidFragment")
    public InstallerMapFragment(InstallerStepsFragment stepsFragment) {
        this.stepsFragment = stepsFragment;
    }

    public InstallerMapFragment() {

    }

    private void moveCameraTo(LatLng latLng) {
        // Before onMapReady there is no map, so moves requested by GPS or a search are dropped,
        // and the button state is left unchanged as well.
        if (googleMap == null) {
            return;
        }
        // Uses the same flags as mapTouched (second flag false) while the camera moves; the idle
        // listener sets the second flag back to true when the camera stops.
        CommonUtilities.changeInstallerButtonStatus(getResources(), confirmBtn, true, false, false, null);

        // The zoom comes from stepsFragment, which gotAddressFromLocation updates, so coming back
        // to this screen restores the last zoom used.
        googleMap.animateCamera(CameraUpdateFactory
                .newLatLngZoom(latLng, stepsFragment.getMapZoom()));
    }

    private void searchAddress(String address) {
        // An empty address is only logged; the keyboard is hidden whether or not a search starts.
        if(!address.isEmpty()) {
            if (geoFinder != null) {
                // The search runs on the shared executor; coordinates come back through
                // addressListener.gotCoordsFromAddress, which moves the camera.
                geoFinder.getCoordsFromAddress(address, applicationController.executorService);
            } else {
                LogHelperApp.e(TAG, "geofinder is NULL");
            }
        } else {
            LogHelperApp.w(TAG, "address null, cannot search for a location");

        }
        CommonUtilities.hideKeyBoard(activity);
    }

    /**
     * A single fix is taken: the tracker is created lazily, and GPS is stopped right after a
     * successful read.
     */
    private void locateWithGps() {
        if (gpsTracker == null) {
            gpsTracker = new GPSTrackerService(getActivity());
        }
        LogHelperApp.i(TAG, "get gps location");
        gpsTracker.getLocation();

        if (gpsTracker.canGetLocation()) {
            LatLng rightLL = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
            LogHelperApp.i(TAG, "got lock location, lat: " + rightLL.latitude + ", lng: " + rightLL.longitude);
            gpsTracker.stopUsingGPS();
            // The camera move ends in a camera-idle event, which fades the overlay and
            // reverse-geocodes the new centre.
            moveCameraTo(rightLL);
        } else {
            // No location is available, so no camera move starts; the overlay is faded and the
            // cross shown here directly, so the map does not stay blocked.
            gpsTracker.showSettingsAlert(null);
            LogHelperApp.w(TAG, "WIFI and GPS providers off, cannot get location");
            transparentOverlay.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    transparentOverlay.setVisibility(View.GONE);
                    targetAddressCross.setVisibility(View.VISIBLE);
                    targetAddressCross.animate().alpha(1.0f).setDuration(300);
                }
            });
        }
    }

    private void initMapFragment() {
        // The map fragment is looked up in the activity's fragment manager, not a child manager,
        // which is why removeMapFragment has to remove it explicitly.
        mapFragment = (SCKMapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map);
        // The cross is hidden and the overlay made opaque, so the map accepts no touches until the
        // first camera idle or the GPS failure path fades it out.
        targetAddressCross.setAlpha(0.0f);
        targetAddressCross.setVisibility(View.GONE);
        transparentOverlay.setAlpha(1.0f);
        transparentOverlay.setVisibility(View.VISIBLE);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getMapAsync delivers the map to onMapReady on this fragment.
                mapFragment.getMapAsync(InstallerMapFragment.this);
            }
        });
    }

    private void removeMapFragment() {
        try {
            Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.map);
            if(fragment != null) {
                FragmentTransaction fragmentTransact = activity.getFragmentManager().beginTransaction();
                fragmentTransact.remove(fragment);
                fragmentTransact.commit();
            }
        } catch (Exception e) {
            // Failures while removing the map are logged rather than thrown, so the rest of view
            // teardown is not interrupted.
            LogHelperApp.e(TAG, "cannot destroy map", e);
        }
    }

            /**
             * Wraps plain coordinates in a Location for GeoFinder; callers in this class pass an
             * empty provider name.
             */
            public      Location createLocation(String provider, double latitude, double longitude) {
                Location location = new Location(provider);
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                return location;
            }

    @Override
    public void mapReleased() {
        LogHelperApp.e(TAG, "MapDrag: map released");

        // Released uses the idle flags (second flag true), while touched uses the moving flags, so
        // the button state follows the user's drag.
        CommonUtilities.changeInstallerButtonStatus(getResources(), confirmBtn, true, true, false, null);
    }

    @Override
    public void mapTouched() {
        LogHelperApp.e(TAG, "MapDrag: map touched");

        CommonUtilities.changeInstallerButtonStatus(getResources(), confirmBtn, true, false, false, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a SearchLocation result with RESULT_OK is handled: the address from
        // SEARCHED_ADDRESS_KEY is shown and then forward-geocoded to move the camera.
        if (requestCode == RequestCode.SearchLocation.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {
                CommonUtilities.changeInstallerButtonStatus(getResources(), confirmBtn,true, false, false, null);
                String address = data.getStringExtra("SEARCHED_ADDRESS_KEY");
                addressFontEditText.setText(address);
                searchAddress(address);
            }
        }
    }

    @OnClick({R.id.addressEditText, R.id.addressSearchBar})
    public void onClickAddress(View view){
        Intent intent = new Intent(getActivity(), SearchLocationActivity.class);
        // The current text goes to the search screen under ADDRESS_EXTRA_KEY so the search can
        // start from it.
        intent.putExtra(ADDRESS_EXTRA_KEY, addressFontEditText.getText().toString());
        startActivityForResult(intent, RequestCode.SearchLocation.ordinal());
    }

    @OnClick(R.id.installConfirmAddressButton)
    public void onClickConfirmBtn(View view){
        // A latitude or longitude of exactly 0 counts as unset; for example (45.0, 0.0) takes the
        // else branch and opens lock info without fetching an address.
        if(lockLatLng != null && (lockLatLng.latitude != 0 && lockLatLng.longitude != 0)) {
            CommonUtilities.changeInstallerButtonStatus(getResources(), confirmBtn,true, false, false, null);
            awaitingLockInfo = true;
            // Navigation does not happen here; it happens in gotAddressFromLocation once
            // awaitingLockInfo is seen.
            geoFinder.getAddressFromLocation(createLocation("", lockLatLng.latitude, lockLatLng.longitude), activity, applicationController.executorService);
        } else {
            replaceFragment(R.id.installerLayout, new InstallerLockInfoFragment(stepsFragment), InstallerLockInfoFragment.class.getName(), true, false);
        }
    }

    @OnTouch(R.id.transparentOverlay)
    public boolean onTouchTransparentOverlay(View view, MotionEvent motionEvent) {
        // Returning true consumes every touch on the overlay, so the map underneath cannot be
        // dragged while the overlay is visible.
        return true;
    }

    @OnClick(R.id.lockInfoGeofindIv)
    public void onClickLocationImage(View view){
        locateWithGps();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment that the system recreates finds the installer's steps again.
        if (savedInstanceState != null) stepsFragment = (InstallerStepsFragment) fm.getFragment(savedInstanceState, "stepsFragment");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fragment manager stores a reference to stepsFragment, which onCreate reads back when
        // the system recreates this fragment.
        if (stepsFragment != null) fm.putFragment(outState, "stepsFragment", stepsFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_installer_map, container, false);
        unbinder = ButterKnife.bind(this, view);
        ((InstallerActivity) getActivity()).mapDragListener = this;

        // A new GeoFinder is made for each view and its listener is removed in onDestroyView, so
        // results are not delivered to a destroyed view.
        geoFinder = new GeoFinder();
        geoFinder.addListener(addressListener);

        // Initialises the Maps API before any use of CameraUpdateFactory.
        MapsInitializer.initialize(activity);
        addressFontEditText.setHint(getString(R.string.hint_address));
        // Resize mode lets the layout shrink when the keyboard opens, rather than being covered by
        // it.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return view;
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();

        try {
            geoFinder.removeListener(addressListener);
            geoFinder     = null;
            // Errors here are logged, so that removeMapFragment below still runs.
            if(gpsTracker != null) gpsTracker.dispose();
        } catch (Exception e) {
            LogHelperApp.e(TAG, "geoFinder or gpsTrackerService dispose error", e);
        }
        removeMapFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Uses reflection to set the private mChildFragmentManager field to null; any failure
            // is rethrown as a RuntimeException.
            Field childFragmentManager = android.support.v4.app.Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // A null map is logged and ignored; nothing is set up until a non-null map arrives.
        if (this.googleMap == null) {
            LogHelperApp.w(TAG, "setUpMapIfNeeded is loading the map, which is null. waiting...");
            return;
        }
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.getUiSettings().setCompassEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // setupMap needs the map fully loaded, so it runs from the loaded callback and not
        // directly here.
        this.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                LogHelperApp.d(TAG, "setOnMapLoadedCallback");
                setupMap();
            }
        });
        // The my-location layer is turned on only if at least one of fine or coarse location
        // permission has been granted.
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          return;
        }
        this.googleMap.setMyLocationEnabled(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.title_lock_name_location), R.drawable.left_arrow_black, -1, this);
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int availability = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        // Three outcomes: on success the map is set up; if services are missing, the user chooses
        // to install them or skip to lock info; any other status shows Play services' own error
        // dialog.
        if(availability == ConnectionResult.SUCCESS) {
            initMapFragment();
        } else if (availability == ConnectionResult.SERVICE_MISSING) {
            LogHelperApp.e(TAG, "Google Play services not available");
            AlertUtils.OnYesClickListener onYesClickListener = new AlertUtils.OnYesClickListener() {
                @Override
                public void onClick(boolean clickYes) {
                    if(clickYes) {
                        LogHelperApp.d(TAG, "Trying to Install Google Play services");
                        final Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, availability, GOOGLE_PLAY_SERVICES_MISSING);
                        if(dialog != null) dialog.show();
                    } else {
                        LogHelperApp.d(TAG, "Skipping Google Play services installation");
                        replaceFragment(new InstallerLockInfoFragment(stepsFragment), InstallerLockInfoFragment.class.getName(), true, false);
                    }
                }
            };
            String title = getString(R.string.title_installation);
            String desc = getString(R.string.google_play_services_not_available);
            String yes = getString(R.string.install);
            // WordUtils.capitalize upper-cases the first letter of each word of the skip label.
            String no = WordUtils.capitalize(getString(R.string.skip));
            AlertUtils.sendTwoButtonsAlert(title, desc, yes, no, activity, onYesClickListener);
        } else {
            final Dialog dialog = googleApiAvailability.getErrorDialog(activity, availability, GOOGLE_PLAY_SERVICES_MISSING);
            if(dialog != null) dialog.show();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void setupMap() {
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

            @Override
            public void onCameraIdle() {
                LogHelperApp.e(TAG, "MapDrag: camera changed");

                LatLng coordinate = googleMap.getCameraPosition().target;

                // The centre is saved on applicationController, so setupMap in a later instance
                // can return to it without GPS.
                applicationController.currLatLng = coordinate;
                // A separate copy of the centre is kept for confirm and for storing into
                // stepsFragment.
                lockLatLng = new LatLng(coordinate.latitude, coordinate.longitude);
                geoFinder.getAddressFromLocation(createLocation("", coordinate.latitude, coordinate.longitude), activity, applicationController.executorService);
                transparentOverlay.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        transparentOverlay.setVisibility(View.GONE);
                        targetAddressCross.setVisibility(View.VISIBLE);
                        targetAddressCross.animate().alpha(1.0f).setDuration(300);
                    }
                });
                CommonUtilities.changeInstallerButtonStatus(getResources(), confirmBtn, true, true, false, null);
            }
        });

        // A saved centre with either coordinate equal to 0 is ignored, and GPS is used instead.
        if(applicationController.currLatLng != null && (applicationController.currLatLng.longitude != 0 && applicationController.currLatLng.latitude != 0)) {
            LogHelperApp.i(TAG, "load saved location");
            moveCameraTo(new LatLng(applicationController.currLatLng.latitude, applicationController.currLatLng.longitude));
        } else {
            locateWithGps();
        }
    }

    private GeoFinder.AddressListener addressListener = new GeoFinder.AddressListener() {

        @Override
        public void errNoCoordsFromAddress() {
        }

        @Override
        public void gotAddressFromLocation(String address) {
            LogHelperApp.i(TAG, "MapDrag: write address: got address from coords");
            ((InstallerActivity)getActivity()).peripheral.address = address;
            addressFontEditText.setText(address);

            stepsFragment.setLockLocation(lockLatLng);
            if(googleMap != null) stepsFragment.setMapZoom(googleMap.getCameraPosition().zoom);

            if (awaitingLockInfo) {
                // The flag is cleared before navigating, so later idle results only update the
                // address and do not open lock info again.
                awaitingLockInfo = false;
                // after address is received show lock info fgm
                replaceFragment(R.id.installerLayout, new InstallerLockInfoFragment(stepsFragment), InstallerLockInfoFragment.class.getName(), true, false);
            }

            CommonUtilities.changeInstallerButtonStatus(getResources(), confirmBtn,true, true, false, null);
        }

        @Override
        public void gotCoordsFromAddress(double lat, double lng) {
            moveCameraTo(new LatLng(lat, lng));
        }
    };
}
