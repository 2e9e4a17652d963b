/*
 * Collects a lock's address, name, description and, for Solmeria peripherals, a door, gate or
 * garage mode during installation, then saves them to the server. onCreateView inflates the layout
 * and binds the main view plus three holders on sub-layouts that reuse the same ids; when the
 * address field loses focus, searchCoordinates geocodes it and the address listener moves or hides
 * a static map. Confirm checks lengths, and fetchTimezone resolves a timezone, or uses the device
 * default once the user agrees when there is no location. It then hands the info to
 * InstallerActivity and calls updatePeripheral, which sends an update and then a fetch, and
 * checkUpdateComplete advances the steps fragment to step 3 once both flags are set. The steps
 * fragment is shared state holding the lock location, address, zoom and step; onCreateView and
 * onResume dereference it without a check.
 */
package com.solmeria.solmeria.fragments.installer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;
import butterknife.Unbinder;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.InstallerActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralSetting;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.GeoFinder;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.utilities.TimeZoneUtility;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.TimeZone;

public class InstallerLockInfoFragment extends ActionbarFragment implements OnMapReadyCallback
{
    private static final String TAG = InstallerLockInfoFragment.class.getSimpleName();
    /**
     * Cast from getActivity in onCreateView; its peripheral supplies the initial address and the
     * Solmeria check, and is copied by updatePeripheral.
     */
    private InstallerActivity installerActivity;

    /**
     * Set by the one-argument constructor or restored in onCreate from saved state.
     */
    private InstallerStepsFragment stepsFragment;

    /**
     * Kept across view recreations: onCreateView detaches it from its old parent and returns it
     * again if a new inflation throws.
     */
    private View rootView;

    @BindView(R.id.mapRelativeLayout)
    RelativeLayout mapRelativeLayout;
    /**
     * Assigned only in onMapReady, which ignores further maps while this is non-null.
     * errNoCoordsFromAddress can reset it to null, so a later successful lookup requests a map
     * again.
     */
    private GoogleMap googleMap;
    /**
     * Checked with "less than": a 3-character address is rejected and 4 is accepted; a 2-character
     * name is rejected and 3 is accepted.
     */
    private final int minAddressLength = 4, minNameLength = 3;
    /**
     * Kept equal to the address field's text by the TextWatcher; searchCoordinates geocodes it and
     * confirm saves it.
     */
    private String address = "";
    /**
     * Stays empty unless the peripheral is Solmeria; a non-empty value makes confirm add a mode
     * setting.
     */
    private String peripheralMode = "";

    /**
     * Shown and hidden together with mapRelativeLayout.
     */
    @BindView(R.id.labelTextView)
    FontTextView labelTextView;

    // MARK: Sort of layout for address location description, name and description for peripheral
    @BindView(R.id.installLocationDescription)
    View instLocationDescLayout;
    /**
     * Bound to instLocationDescLayout by its own Unbinder, so its shared ids resolve inside that
     * sub-layout only.
     */
    private InstallLocationDescription locationDescription;

    private Unbinder locationUnbinder;

    /**
     * Address row views, filled in by
     * InstallerLockInfoFragment$InstallLocationDescription_ViewBinding.
     */
    public static class InstallLocationDescription
    {
        @BindView(R.id.valueEditText)
        public FontEditText addressTv;

        @BindView(R.id.labelTextView)
        public FontTextView addressLabel;

        @BindView(R.id.sharedFieldBottomLine)
        View sharedFieldBottomLine;
    }

    @BindView(R.id.installNameLocationFieldName)
    View instNameLocFieldNameLayout;
    private InstallNameLocationFieldName nameField;

    private Unbinder nameUnbinder;

    /**
     * Name row views, filled in by
     * InstallerLockInfoFragment$InstallNameLocationFieldName_ViewBinding.
     */
    public static class InstallNameLocationFieldName
    {
        @BindView(R.id.valueEditText)
        FontEditText nameTv;

        @BindView(R.id.labelTextView)
        FontTextView nameLabel;

        @BindView(R.id.sharedFieldBottomLine)
        View sharedFieldBottomLine;
    }

    @BindView(R.id.installNameLocationFieldDescription)
    View instNameLocFieldDescLayout;
    private InstallNameLocationFieldDescription descriptionField;

    private Unbinder descriptionUnbinder;

    /**
     * Description row views, filled in by
     * InstallerLockInfoFragment$InstallNameLocationFieldDescription_ViewBinding.
     */
    public static class InstallNameLocationFieldDescription
    {
        @BindView(R.id.valueEditText)
        FontEditText descriptionTv;

        @BindView(R.id.labelTextView)
        FontTextView descriptionLabel;

        @BindView(R.id.sharedFieldBottomLine)
        View sharedFieldBottomLine;
    }

    /**
     * Holds the three mode buttons; onCreateView makes it visible only for Solmeria peripherals.
     */
    @BindView(R.id.lockInfoperipheralMode)
    View lockInfoperipheralMode;

    @BindView(R.id.peripheralModeDescription)
    FontTextView peripheralModeDescription;

    @BindView(R.id.peripheralModeDoor)
    RelativeLayout peripheralModeDoor;

    @BindView(R.id.peripheralModeDoorImageView)
    ImageView peripheralModeDoorImageView;

    @BindView(R.id.peripheralModeGate)
    RelativeLayout peripheralModeGate;

    @BindView(R.id.peripheralModeGateImageView)
    ImageView peripheralModeGateImageView;

    @BindView(R.id.peripheralModeOverheadDoor)
    RelativeLayout peripheralModeOverheadDoor;

    @BindView(R.id.peripheralModeOverheadDoorImageView)
    ImageView peripheralModeOverheadDoorImageView;

    /**
     * Shared by the geocode lookup and the confirm flow. It is set to null after each dismissal in
     * those paths, so searchCoordinates opens a new one only when none is held.
     */
    private CustomProgressDialog progressDialog;

    private GeoFinder geoFinder;

    /**
     * Registered with geoFinder in each onCreateView that has a view; it receives the geocode
     * results.
     */
    private GeoFinder.AddressListener addressListener;

    private Unbinder mainUnbinder;

    /**
     * The system re-creates the fragment through this constructor; stepsFragment then comes from
     * the saved state in onCreate.
     */
    public InstallerLockInfoFragment() {}

    /**
     * Takes the steps fragment directly for a freshly created instance.
     */
    @SuppressLint("ValidFragment")

    public InstallerLockInfoFragment(InstallerStepsFragment stepsFragment)
    {
        this.stepsFragment = stepsFragment;
    }

    @Override
    public void onDestroyView()
    {
        // Each Unbinder throws if it was already cleared, so this expects exactly one bind by
        // onCreateView since the last call.
        mainUnbinder.unbind();
        locationUnbinder.unbind();
        nameUnbinder.unbind();
        descriptionUnbinder.unbind();

        super.onDestroyView();

        // The map fragment is looked up through the activity's fragment manager, so it outlives
        // this view unless removed here.
        removeMapFragment();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        try
        {
            // Reflection sets the support Fragment's private mChildFragmentManager to null on this
            // instance; any failure, such as the field being absent, is rethrown as a
            // RuntimeException.
            Field childFragmentManager = android.support.v4.app.Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A fragment that the system recreates finds the installer's steps again.
        if (savedInstanceState != null) stepsFragment = (InstallerStepsFragment) fm.getFragment(savedInstanceState, "stepsFragment");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under the key onCreate reads back; when stepsFragment is null nothing is saved,
        // and a restored instance keeps it null.
        if (stepsFragment != null) fm.putFragment(outState, "stepsFragment", stepsFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A retained rootView may still be attached to the old container, and a view can have only
        // one parent, so it is detached first.
        if (rootView != null)
        {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
            {
                parent.removeView(rootView);
            }
        }

        try
        {
            // If inflation throws InflateException, rootView keeps its previous value, which may
            // be null; the whole setup below is then skipped.
            rootView = inflater.inflate(R.layout.fragment_installer_lock_info, container, false);
        }
        catch (InflateException e)
        {
            /* keep the previous view if inflation fails */
        }

        // Throws ClassCastException if the host is not an InstallerActivity.
        installerActivity = (InstallerActivity) getActivity();
        geoFinder = new GeoFinder();

        // Initializes the Maps API so that CameraUpdateFactory can be used in the geocode listener
        // before any map is ready.
        MapsInitializer.initialize(activity);

        if (rootView != null)
        {
            mainUnbinder = ButterKnife.bind(this, rootView);

            // Each holder binds to its own sub-layout because all three rows use valueEditText,
            // labelTextView and sharedFieldBottomLine; binding on rootView would give every row
            // the same views.
            locationDescription = new InstallLocationDescription();
            locationUnbinder = ButterKnife.bind(locationDescription, instLocationDescLayout);

            nameField = new InstallNameLocationFieldName();
            nameUnbinder = ButterKnife.bind(nameField, instNameLocFieldNameLayout);

            descriptionField = new InstallNameLocationFieldDescription();
            descriptionUnbinder = ButterKnife.bind(descriptionField, instNameLocFieldDescLayout);

            // A location of (0,0) is treated as unset, so the map and its label stay hidden until
            // a geocode succeeds.
            if (stepsFragment.getLockLocation().equals(new LatLng(0.0, 0.0)))
            {
                mapRelativeLayout.setVisibility(View.GONE);
                labelTextView.setVisibility(View.GONE);
            }

            // Geocoding runs when the address field loses focus, not on every keystroke.
            locationDescription.addressTv.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if (!hasFocus)
                    {
                        searchCoordinates();
                    }
                }
            });

            locationDescription.addressTv.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Only afterTextChanged is used; it copies the full field text into address.
                    address = s.toString();
                }
            });

            locationDescription.addressTv.setInputType(InputType.TYPE_CLASS_TEXT);
            locationDescription.addressTv.setHint(getString(R.string.hint_address));
            // setText fires the TextWatcher, so address takes the peripheral's address too.
            // Recording the same value in the steps fragment makes searchCoordinates skip the
            // lookup until the user types a different address.
            locationDescription.addressTv.setText(installerActivity.peripheral.address);
            stepsFragment.setLockAddress(installerActivity.peripheral.address);

            locationDescription.sharedFieldBottomLine.setVisibility(View.GONE);

            locationDescription.addressLabel.setText(getString(R.string.address).toUpperCase());

            // Each button carries its mode value as its tag; onClick reads it back to know which
            // one was tapped.
            peripheralModeDoor.setTag(Peripheral.getPeripheralModeDoorValue());
            peripheralModeGate.setTag(Peripheral.getPeripheralModeGateValue());
            peripheralModeOverheadDoor.setTag(Peripheral.getPeripheralModeGarageValue());

            // The initial look matches the door selection: door tinted gray on a violet
            // background, gate and garage tinted dark gray, door description shown.
            peripheralModeDoorImageView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.MULTIPLY));
            peripheralModeGateImageView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY));
            peripheralModeOverheadDoorImageView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY));
            peripheralModeDoor.setBackgroundResource(R.drawable.button_violet_background);
            peripheralModeDescription.setText(R.string.SOLMERIA_TYPE_DOOR_DESCRIPTION);

            nameField.nameTv.setInputType(InputType.TYPE_CLASS_TEXT);
            nameField.nameTv.setHint(getString(R.string.hint_lock_name));
            nameField.nameLabel.setText(getString(R.string.lock_name).toUpperCase());
            nameField.sharedFieldBottomLine.setVisibility(View.GONE);

            descriptionField.descriptionTv.setInputType(InputType.TYPE_CLASS_TEXT);
            descriptionField.descriptionTv.setHint(getString(R.string.hint_lock_description));
            descriptionField.descriptionLabel.setText(getString(R.string.lock_description).toUpperCase());
            descriptionField.sharedFieldBottomLine.setVisibility(View.GONE);

            // Only Solmeria peripherals show the mode selector. For others peripheralMode stays empty
            // and no mode setting is added on confirm.
            if (installerActivity.peripheral.isSolmeria())
            {
                // Door is the default mode, matching the initial highlight above.
                peripheralMode = Peripheral.getPeripheralModeDoorValue();
                lockInfoperipheralMode.setVisibility(View.VISIBLE);
            }

            addressListener = new GeoFinder.AddressListener()
            {
                @Override
                public void gotAddressFromLocation(String address)
                {

                }

                // Moves the lock only when the stored location is unset (null or 0,0) or the new
                // point is more than 500 m away. For example, a result 300 m from a set location
                // keeps the old point and shows the unchanged-position toast, while a result 800 m
                // away moves it.
                @Override
                public void gotCoordsFromAddress(double latitude, double longitude)
                {
                    LatLng currLatLng = stepsFragment.getLockLocation();
                    Location prevLoc = new Location("");

                    if (currLatLng != null)
                    {
                        prevLoc.setLatitude(currLatLng.latitude);
                        prevLoc.setLongitude(currLatLng.longitude);
                    }
                    else
                    {
                        prevLoc.setLatitude(0.0);
                        prevLoc.setLongitude(0.0);
                    }

                    Location currLoc = new Location("");
                    currLoc.setLatitude(latitude);
                    currLoc.setLongitude(longitude);

                    // Location.distanceTo returns meters, which matches the 500 threshold below.
                    float distance = prevLoc.distanceTo(currLoc);
                    int toastMsgId;
                    boolean prevToZero = (prevLoc.getLatitude() == 0.0 && prevLoc.getLongitude() == 0.0);

                    // Dismisses the dialog opened by searchCoordinates before either branch.
                    AlertUtils.dismissDialog(progressDialog);
                    progressDialog = null;

                    if (prevToZero || distance > 500) // 500 meters
                    {
                        LatLng latLng = new LatLng(latitude, longitude);
                        // The new point is stored both on the application controller and as the
                        // lock location.
                        applicationController.currLatLng = latLng;
                        stepsFragment.setLockLocation(latLng);

                        // If a map is already ready, only its camera moves. Otherwise the hidden
                        // container is shown and a map is requested, and onMapReady centers it on
                        // the new location once it loads.
                        if (googleMap != null)
                        {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stepsFragment.getLockLocation(),
                                    stepsFragment.getMapZoom()));
                        }
                        else
                        {
                            View view = rootView.findViewById(R.id.mapRelativeLayout);
                            if (view.getVisibility() == View.GONE)
                            {
                                view.setVisibility(View.VISIBLE);
                                View labelTextView = rootView.findViewById(R.id.labelTextView);
                                labelTextView.setVisibility(View.VISIBLE);
                                CommonUtilities.hideKeyBoard(activity);
                            }

                            // Throws if no MapFragment with id static_map is in the activity's
                            // fragment manager.
                            MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.static_map);
                            mapFragment.getMapAsync(InstallerLockInfoFragment.this);

                        }
                        toastMsgId = R.string.installer_map_changed_position;
                    }
                    else
                        toastMsgId = R.string.installer_map_unchanged_position;

                    Toast.makeText(activity, getString(toastMsgId), Toast.LENGTH_LONG).show();
                }

                // Hides the map only when a map exists and no location has been set, so a
                // previously found location stays on screen. Clearing googleMap lets the next
                // successful lookup request the map again through getMapAsync.
                @Override
                public void errNoCoordsFromAddress()
                {
                    LatLng currLatLng = stepsFragment.getLockLocation();
                    AlertUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    if (googleMap != null &&
                            (currLatLng == null || (currLatLng.latitude == 0 && currLatLng.longitude == 0)))
                    {
                        View view = rootView.findViewById(R.id.mapRelativeLayout);
                        if (view.getVisibility() == View.VISIBLE)
                        {
                            view.setVisibility(View.GONE);
                            View labelTextView = rootView.findViewById(R.id.labelTextView);
                            labelTextView.setVisibility(View.GONE);
                            CommonUtilities.hideKeyBoard(activity);
                            googleMap = null;
                        }
                    }

                    // The not-found toast is shown whether or not the map was hidden.
                    Toast.makeText(activity, getString(R.string.installer_map_position_not_found), Toast.LENGTH_LONG).show();
                }
            };

            geoFinder.addListener(addressListener);
        }

        return rootView;
    }

    /**
     * Skips the lookup when the address is empty or equals the last address sent, ignoring case,
     * so leaving an unchanged field does nothing. The address is recorded before the request, so
     * leaving the field again with the same text starts no second lookup.
     */
    private void searchCoordinates()
    {
        if (!address.isEmpty() &&
                !stepsFragment.getLockAddress().equalsIgnoreCase(address))
        {
            if (progressDialog == null)
            {
                progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.install_progress_search_coordinates));
                progressDialog.show();
            }

            stepsFragment.setLockAddress(address);
            // Runs on the application controller's executor; the result arrives in
            // addressListener.
            geoFinder.getCoordsFromAddress(address, applicationController.executorService);
        }
    }

    /**
     * Takes the mode from the tapped view's tag and highlights that button: violet background and
     * gray tint for the chosen one, dark gray border and tint for the other two. Any tag that is
     * neither door nor gate is handled as garage.
     */
    @OnClick({R.id.peripheralModeDoor, R.id.peripheralModeOverheadDoor, R.id.peripheralModeGate})
    public void onClick(View v)
    {
        peripheralMode = (String) v.getTag();

        if (peripheralMode.equals(Peripheral.getPeripheralModeDoorValue()))
        {
            peripheralModeDescription.setText(R.string.SOLMERIA_TYPE_DOOR_DESCRIPTION);
            peripheralModeDoor.setBackgroundResource(R.drawable.button_violet_background);
            peripheralModeGate.setBackgroundResource(R.drawable.button_dark_gray_border);
            peripheralModeOverheadDoor.setBackgroundResource(R.drawable.button_dark_gray_border);
            peripheralModeDoorImageView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.MULTIPLY));
            peripheralModeGateImageView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY));
            peripheralModeOverheadDoorImageView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY));
            peripheralMode = Peripheral.getPeripheralModeDoorValue();
        }
        else if (peripheralMode.equals(Peripheral.getPeripheralModeGateValue()))
        {
            peripheralModeDescription.setText(R.string.SOLMERIA_TYPE_GATE_DESCRIPTION);
            peripheralModeGate.setBackgroundResource(R.drawable.button_violet_background);
            peripheralModeDoor.setBackgroundResource(R.drawable.button_dark_gray_border);
            peripheralModeOverheadDoor.setBackgroundResource(R.drawable.button_dark_gray_border);
            peripheralModeDoorImageView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY));
            peripheralModeGateImageView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.MULTIPLY));
            peripheralModeOverheadDoorImageView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY));
            peripheralMode = Peripheral.getPeripheralModeGateValue();
        }
        else
        {
            peripheralModeDescription.setText(R.string.SOLMERIA_TYPE_GARAGE_DESCRIPTION);
            peripheralModeOverheadDoor.setBackgroundResource(R.drawable.button_violet_background);
            peripheralModeGate.setBackgroundResource(R.drawable.button_dark_gray_border);
            peripheralModeDoor.setBackgroundResource(R.drawable.button_dark_gray_border);
            peripheralModeDoorImageView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY));
            peripheralModeGateImageView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY));
            peripheralModeOverheadDoorImageView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.MULTIPLY));
            peripheralMode = Peripheral.getPeripheralModeGarageValue();
        }
    }

    /**
     * Returning false leaves the touch unconsumed, so the click handler above still fires.
     */
    @OnTouch({R.id.peripheralModeDoor, R.id.peripheralModeOverheadDoor, R.id.peripheralModeGate})
    public boolean onTouch(View v, MotionEvent mEvent)
    {
        return false;
    }

    @OnClick(R.id.confirmNameLocationButton)
    public void onClickConfirmBtn(View v)
    {
        // Checks the address text, not the geocoded location; the format inserts the minimum
        // length into the alert.
        if (address.length() < minAddressLength)
        {
            AlertUtils.sendAlert(getString(R.string.title_lock_name_location),
                    String.format(getString(R.string.alert_lock_settings_address_empty), minAddressLength), activity, null);
            return;
        }

        // The description is not checked; only the name must reach minNameLength characters.
        if (nameField.nameTv.getText().length() < minNameLength)
        {
            AlertUtils.sendAlert(getString(R.string.title_lock_name_location),
                    String.format(getString(R.string.alert_lock_settings_name_empty), minNameLength), activity, null);
            return;
        }

        // This dialog stays up through the timezone lookup and server update until
        // checkUpdateComplete or a failure path dismisses it.
        progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.title_pairing));
        progressDialog.show();
        // Uses the last geocoded lock location, which may still be unset.
        fetchTimezone(stepsFragment.getLockLocation());
    }

    @OnClick(R.id.static_map)
    public void onClickMap(View v)
    {
        onActionBarBackPressed();
    }

    /**
     * With no location (null or 0,0), the user is asked to confirm installing anyway, and the
     * device's default timezone ID is used. Otherwise the timezone for the coordinates is looked
     * up on the executor. Both paths save name, description and address to the steps fragment and
     * InstallerActivity.setInfo, add the mode setting when one is chosen, and call
     * updatePeripheral. Cancel or a lookup error only dismisses the dialog.
     */
    private void fetchTimezone(LatLng location)
    {
        if (location == null || location.equals(new LatLng(0, 0)))
        {
            AlertUtils.sendTwoButtonsAlert(getString(R.string.title_installation),
                    getString(R.string.install_alert_no_coords), getString(R.string.ok), getString(R.string.cancel),
                    activity, new AlertUtils.OnYesClickListener()
                    {
                        @Override
                        public void onClick(boolean okClicked)
                        {
                            if (okClicked)
                            {
                                LogHelperApp.w(TAG, "Lock installed with null location, getting default timezone");
                                stepsFragment.setLockName(nameField.nameTv.getText().toString());
                                stepsFragment.setLockDescription(descriptionField.descriptionTv.getText().toString());
                                stepsFragment.setLockAddress(address );
                                installerActivity.setInfo(nameField.nameTv.getText().toString(),
                                        descriptionField.descriptionTv.getText().toString(),
                                        address, stepsFragment.getLockLocation(), TimeZone.getDefault().getID());

                                if (!peripheralMode.isEmpty())
                                {
                                    addModeSetting();
                                }

                                updatePeripheral();
                            }
                            else
                            {
                                AlertUtils.dismissDialog(progressDialog);
                                progressDialog = null;
                            }
                        }
                    });

            return;
        }

        new TimeZoneUtility().getTimezoneFromLatLng(activity, location.latitude, location.longitude,
                applicationController.executorService, new TimeZoneUtility.ITimezoneListener()
        {
            @Override
            public void gotTimezoneFromLocation(@NonNull TimeZoneUtility.TimeZoneItem timezoneItem)
            {
                // An error_code of 0 is success; on failure the server's error_message is shown
                // when present, otherwise a generic no-timezone alert.
                if (timezoneItem.error_code == 0)
                {
                    LogHelperApp.d(TAG, "Location time zone: " + timezoneItem);
                    stepsFragment.setLockName(nameField.nameTv.getText().toString());
                    stepsFragment.setLockDescription(descriptionField.descriptionTv.getText().toString());
                    stepsFragment.setLockAddress(address );
                    installerActivity.setInfo(nameField.nameTv.getText().toString(),
                            descriptionField.descriptionTv.getText().toString(),
                            address, stepsFragment.getLockLocation(), timezoneItem.timeZoneId);
                    if (!peripheralMode.isEmpty())
                        addModeSetting();
                    updatePeripheral();
                }
                else
                {
                    AlertUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    if (!TextUtils.isEmpty(timezoneItem.error_message))
                        AlertUtils.sendAlert(getString(R.string.title_lock_name_location),
                                timezoneItem.error_message, activity, null);
                    else
                        AlertUtils.sendAlert(getString(R.string.title_lock_name_location),
                                getString(R.string.alert_lock_settings_location_no_timezone), activity, null);
                }
            }
        });
    }

    /**
     * The two conditions checkUpdateComplete waits for: pinsPosted is set at the start of
     * updatePeripheral, and peripheralUpdated only after the follow-up fetch succeeds.
     */
    private boolean peripheralUpdated;
    private boolean pinsPosted;

    /**
     * The mode setting added by the last confirm, kept so that the next confirm can remove it
     * first.
     */
    private PeripheralSetting modeSetting;

    private void addModeSetting()
    {
        // Removing the earlier setting before adding the new one means repeated confirms leave one
        // mode setting from this fragment rather than one per attempt.
        installerActivity.peripheral.peripheral_settings.remove(modeSetting);
        modeSetting = new PeripheralSetting(Peripheral.getPeripheralModeSettingKey(), peripheralMode);
        installerActivity.peripheral.peripheral_settings.add(modeSetting);
    }

    /**
     * Copies the activity's peripheral into a new Peripheral with the same id and sends it as an
     * update. On success it fetches the peripheral again by btcode, and only a successful fetch
     * completes the step. Either failure dismisses the dialog, shows the server response and logs
     * the btcode.
     */
    private void updatePeripheral()
    {
        Peripheral peripheral = installerActivity.peripheral;
        peripheral.isPinPukSupported();

        // Set before any request, so checkUpdateComplete depends only on the peripheral result.
        this.pinsPosted = true;

        final Peripheral current = peripheral;
        Peripheral newPeripheral = new Peripheral(current.id);
        newPeripheral.name = current.name;
        newPeripheral.desc = current.desc;
        newPeripheral.btcode = current.btcode;
        newPeripheral.address = current.address;
        newPeripheral.time_zone = current.time_zone;
        newPeripheral.latitude = current.latitude;
        newPeripheral.longitude = current.longitude;
        newPeripheral.status = current.status;

        // Settings, including any mode setting, are sent only when the activity's isENTR flag is
        // false.
        if (!installerActivity.isENTR)
        {
            newPeripheral.peripheral_settings = new ArrayList<>();
            newPeripheral.peripheral_settings.addAll(current.peripheral_settings);
        }

        // A PUK is attached only when PinManager holds a non-empty one for this btcode.
        String puk = PinManager.getInstance().PUKForBtcode(current.btcode, PinManager.CipherType.CipherTypeNone);
        if (!TextUtils.isEmpty(puk)) newPeripheral.puk = puk;

        sckFacade.updatePeripheralCallback(newPeripheral, new ResponseCallback()
        {
            public void onPeripheralResult(boolean success, final Peripheral peripheral)
            {
                // Cleared before branching, so checkUpdateComplete waits for the follow-up fetch
                // to succeed.
                peripheralUpdated = false;

                if (success)
                {
                    sckFacade.getPeripheralCallback(current.btcode, new ResponseCallback()
                    {
                        public void onPeripheralResult(boolean success, Peripheral peripheral)
                        {
                            if (success)
                            {
                                peripheralUpdated = true;
                                checkUpdateComplete();
                            }
                            else
                            {
                                AlertUtils.dismissDialog(progressDialog);
                                progressDialog = null;

                                AlertUtils.sendServerResponseAlert(peripheral, getString(R.string.alert_install_lock_title), activity);
                                LogHelperApp.e(TAG, "cannot update peripheral with bt code: " + installerActivity.peripheral.btcode);
                            }
                        }

                        @Override
                        public void requestCallback(boolean success, Object response)
                        {
                            // Adapts the generic callback to onPeripheralResult by casting the
                            // response to Peripheral.
                            onPeripheralResult(success, (Peripheral) response);
                        }
                    });
                }
                else
                {
                    AlertUtils.dismissDialog(progressDialog);
                    progressDialog = null;

                    AlertUtils.sendServerResponseAlert(peripheral, getString(R.string.alert_install_lock_title), activity);
                    LogHelperApp.e(TAG, "cannot update peripheral with bt code: " + installerActivity.peripheral.btcode);
                }
            }

            @Override
            public void requestCallback(boolean success, Object response)
            {
                // Same adaptation for the update request's response.
                onPeripheralResult(success, (Peripheral) response);
            }
        });
    }

    private void checkUpdateComplete()
    {
        LogHelperApp.d(TAG, "updatePeripheralDone: " + peripheralUpdated + ", postPins: " + pinsPosted);

        // Both flags are true only after a successful update and fetch in this run.
        if (peripheralUpdated && pinsPosted)
        {
            AlertUtils.dismissDialog(progressDialog);

            // advance installation step
            stepsFragment.setCurrStep(3);
            // Returns to the InstallerStepsFragment entry on the back stack, whose current step
            // was just set.
            activity.popFragmentBackStack(InstallerStepsFragment.class.getName());
        }
    }

    private void removeMapFragment()
    {
        try
        {
            // Errors are logged, not thrown, so destroying the view goes on even if the lookup or
            // transaction fails.
            Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.static_map);
            if (fragment != null)
            {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
        }
        catch (Exception e)
        {
            LogHelperApp.e(TAG, "cannot destroy map", e);
        }
    }

    @Override
    public void onMapReady(GoogleMap map)
    {
        // Keeps the first map while googleMap is set, and ignores the map when there is no steps
        // fragment to center on.
        if (googleMap != null || stepsFragment == null) return;

        googleMap = map;

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // setMyLocationEnabled requires a location permission, so configuration stops here
                // if neither fine nor coarse location is granted.
                if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                        (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
                {
                    Log.e(TAG, "map checkSelfPermission failed");
                    return;
                }

                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                // Zoom, compass and scrolling are off, so the map works as a static preview of the
                // lock location.
                googleMap.getUiSettings().setScrollGesturesEnabled(false);

                // The camera is moved only once the map has loaded, using the lock location and
                // zoom from the steps fragment at that time.
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
                {
                    @Override
                    public void onMapLoaded()
                    {
                        LogHelperApp.d(TAG, "setOnMapLoadedCallback");
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stepsFragment.getLockLocation(),
                                stepsFragment.getMapZoom()));
                    }
                });
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Sets the title and a back arrow; the -1 is passed through to setActionbar as is.
        setActionbar(getString(R.string.title_lock_name_location), R.drawable.left_arrow_black, -1, this);

        // A map is requested whenever a lock location is set; onMapReady ignores it if a map is
        // already held.
        if (!stepsFragment.getLockLocation().equals(new LatLng(0, 0)))
        {
            MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.static_map);
            mapFragment.getMapAsync(this);
        }
    }
}
