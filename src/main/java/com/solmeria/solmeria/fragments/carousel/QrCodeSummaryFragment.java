/*
 * Shows a summary of a scanned code's peripheral (name, description, address and key type) over a
 * map centred on its saved coordinates, with a button that either creates and activates a
 * privilege or only sends a privilege request. The ScanToOpen value is set through newInstance,
 * both directly and as JSON in the arguments, and onCreate parses it back from the arguments when
 * the field is still null. onCreateView binds the views and fills them; onResume then requests the
 * map asynchronously, and onMapReady waits for the map to load before moving the camera. After a
 * successful response the button's callbacks pop back to MainActivity's root or restart the main
 * screen.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PrivilegeActivation;
import com.solmeria.solmeria.facade.models.PrivilegeRequest;
import com.solmeria.solmeria.facade.models.ScanToOpen;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.installer.SCKMapFragment;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.SCKQrCodeScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class QrCodeSummaryFragment extends ActionbarFragment implements OnMapReadyCallback {

    public static final String TAG = QrCodeSummaryFragment.class.getName();
    @BindView(R.id.infoRelativeLayout)
    LinearLayout infoRelativeLayout;

    @BindView(R.id.qrCodeTitleTextView)
    FontTextView qrCodeTitleTextView;

    @BindView(R.id.qrCodeKeyTypeTextView)
    FontTextView qrCodeKeyTypeTextView;

    @BindView(R.id.qrCodeDescTextView)
    FontTextView qrCodeDescTextView;

    @BindView(R.id.qrCodePositionTextView)
    FontTextView qrCodePositionTextView;

    @BindView(R.id.qrCodeGetKeyButton)
    FontButton requestButton;

    @BindView(R.id.mapRelativeLayout)
    RelativeLayout mapRelativeLayout;

    private Unbinder unbinder;

    private OnFragmentInteractionListener listener;

    /**
     * Holds the scanned code; it must be non-null before onCreateView, because populateViews reads
     * its mode and its peripheral's fields without checks.
     */
    private ScanToOpen scanToOpen;

    /**
     * Assigned in populateViews from the activity's fragment manager, so onCreateView must run
     * before onResume calls initMap on it.
     */
    private MapFragment mapFragment;
    /**
     * Stays null until onMapReady supplies it; moveCamera does nothing while it is null.
     */
    private GoogleMap googleMap;

    private void populateViews(){
        // The mode picks both the button label and the key-type format string; group_tag is
        // inserted through String.format.
        if(scanToOpen.isAuto()){
            requestButton.setText(R.string.btn_get_key);
            qrCodeKeyTypeTextView.setText(
                    String.format(getString(R.string.scan_to_open_summary_peripheral),scanToOpen.group_tag)
            );
        }else{
            requestButton.setText(R.string.btn_request_key);
            qrCodeKeyTypeTextView.setText(
                    String.format(getString(R.string.scan_to_open_summary_request_peripheral),scanToOpen.group_tag)
            );
        }
        qrCodeTitleTextView.setText(scanToOpen.peripheral.name);
        qrCodeDescTextView.setText(scanToOpen.peripheral.desc);
        qrCodePositionTextView.setText(scanToOpen.peripheral.address);

        // The map is looked up by R.id.map in the activity's fragment manager, not in this
        // fragment's own view.
        mapFragment = ((SCKMapFragment) activity.getFragmentManager().findFragmentById(R.id.map));

        requestButton.setOnClickListener(onClickListener);
    }

    /**
     * Handles three cases: auto creates and activates a privilege, semi-auto sends a request, and
     * any other mode makes the click do nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(scanToOpen.isAuto()){
                SCKQrCodeScannerManager.createPrivilegeAndActivateCallback(activity, scanToOpen, new ResponseCallback<PrivilegeActivation>() {
                    @Override
                    public void requestCallback(boolean isValid, PrivilegeActivation data) {
                        handleActivationResult(isValid, data);
                    }

                    private void handleActivationResult(boolean isValid, PrivilegeActivation data){
                        if(isValid){
                            SecretManager secretManager = SecretManager.getInstance();

                            // Each returned peripheral's secret_code is stored under its btcode
                            // before any open attempt below.
                            for (Peripheral peripheral : data.list) {

                                secretManager.setSecretForBtcode(getContext(), peripheral.btcode, peripheral.secret_code);
                            }
                            // A peripheral is opened only when exactly one comes back; with zero
                            // or two peripherals the secrets are stored and nothing is opened.
                            if(1 == data.list.size()){
                                Peripheral peripheral = data.list.get(0);
                                SCKQrCodeScannerManager.getInstance().open(activity, peripheral);
                            }

                            // Inside MainActivity all fragments are popped to return to its root;
                            // any other host starts the main screen and finishes itself.
                            if(activity instanceof MainActivity){
                                activity.popAllFragments();
                            }else{
                                activity.startMain();
                                activity.finish();
                            }
                        }else{
                            // On failure an alert is built from the response with the generic
                            // error title, and the user stays on this screen.
                            AlertUtils.sendServerResponseAlert(data, getString(R.string.alert_generic_error_title), activity, null);
                        }
                    }
                });
            }else if (scanToOpen.isSemiAuto()){
                // Only the code is sent; no secrets are stored and nothing is opened, and success
                // leads to the same navigation as the auto path.
                SCKQrCodeScannerManager.createPrivilegeRequestCallback(activity, scanToOpen.code, new ResponseCallback<PrivilegeRequest>() {
                    @Override
                    public void requestCallback(boolean isValid, PrivilegeRequest data) {
                        handleRequestResult(isValid, data);
                    }

                    private void handleRequestResult(boolean isValid, PrivilegeRequest data){
                        if(isValid){
                            if(activity instanceof MainActivity){
                                activity.popAllFragments();
                            }else{
                                activity.startMain();
                                activity.finish();
                            }
                        }else{
                            AlertUtils.sendServerResponseAlert(data, getString(R.string.alert_generic_error_title), activity, null);
                        }
                    }
                });
            }

        }
    };

    /**
     * Animates to the given point at zoom level 14.
     */
    private void moveCamera(LatLng latLng){
        if(googleMap == null)
            return;
        googleMap.animateCamera(
                CameraUpdateFactory
                        .newLatLngZoom(latLng, 14f));
    }

    /**
     * Runs on every onResume, so the map may be requested more than once, and each request leads
     * to onMapReady.
     */
    private void initMap(){
        mapFragment.getMapAsync(QrCodeSummaryFragment.this);
    }

    /**
     * Without a peripheral the map area is hidden instead of centred.
     */
    private void showSavedLocation(){
        if(scanToOpen.peripheral != null) {

            LogHelperApp.i(TAG, "load saved location");
            LatLng lastPosition = new LatLng(scanToOpen.peripheral.latitude, scanToOpen.peripheral.longitude);

            moveCamera(lastPosition);

        }else{
            hideMap();
        }
    }

    private void hideMap(){
        mapRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * The code is passed through the setter, and as JSON in the arguments bundle.
     */
    public static QrCodeSummaryFragment newInstance(ScanToOpen scanToOpen) {
        QrCodeSummaryFragment qrCodeSummaryFragment = new QrCodeSummaryFragment();
        Bundle args = new Bundle();
        // The arguments keep a JSON copy under "scanToOpen", and onCreate reads that key.
        args.putString("scanToOpen", SCKFacade.gson.toJson(scanToOpen));
        qrCodeSummaryFragment.setArguments(args);
        // Setting the field directly lets onCreate skip parsing for a freshly built instance.
        qrCodeSummaryFragment.setScanToOpen(scanToOpen);
        return qrCodeSummaryFragment;
    }

    public ScanToOpen getScanToOpen() {
        return scanToOpen;
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment that the system recreates reads the code back from its arguments.
        if (scanToOpen == null) scanToOpen = SCKFacade.gson.fromJson(getArguments().getString("scanToOpen"), ScanToOpen.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qr_code_summary, container, false);
        // Binding must come before populateViews, which writes to the bound views.
        unbinder = ButterKnife.bind(this, view);

        populateViews();

        return view;
    }

    @Override
    public void onDestroy() {
        // Clears the bound view fields; unbinding a second time throws, as the binding class
        // shows.
        unbinder.unbind();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onMapReady(GoogleMap myGoogleMap) {

        // Stored before the null check, so moveCamera also sees null if the callback delivers
        // none.
        googleMap = myGoogleMap;

        if (googleMap == null){
            LogHelperApp.w(TAG, "setUpMapIfNeeded is loading the map, which is null. waiting...");
            return;
        }
        // Zoom, compass and my-location button controls are all turned off.
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Centring waits for the load callback, so the camera moves only after the map has
        // finished loading.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                LogHelperApp.d(TAG, "setOnMapLoadedCallback");
                showSavedLocation();
            }
        });


        // The my-location layer is enabled only when fine or coarse location is already granted;
        // no permission is requested here.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        googleMap.setMyLocationEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The map is requested only when Play services reports SUCCESS; any other result leaves
        // googleMap null, so the camera never moves.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(activity);

        if (result == ConnectionResult.SUCCESS) {
            initMap();
        }

    }

    /**
     * Used by newInstance; it must be called before onCreate for the arguments to be skipped.
     */
    public void setScanToOpen(ScanToOpen scanToOpen) {
        this.scanToOpen = scanToOpen;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
