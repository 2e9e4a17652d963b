/*
 * Drives one UFOe peripheral's carousel page. A tap sends a command through
 * PeripheralUsageManager, a long press authenticates and reads status, and in/out reports redraw
 * separate lock and door indicators. loadBTModel keeps the model in ufoPeripheral and installs,
 * once, a callback that stores each status as peripheral settings and calls reloadStatusesUI.
 * After a successful impulse, updateAddressFromLocation reads the device location, turns it into
 * an address with GeoFinder and sends both to the server through SCKFacade. onCreateView must run
 * before the button and status methods, since it finds the views they use.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.passepartout.enums.SolmeriaActionError;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.interfaces.SCKPeripheralEvaluationCallback;
import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.passepartout.peripherals.callbacks.BleResultCallback;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.ufoe.SolmeriaUFOePeripheral;
import com.solmeria.passepartout.peripherals.ufoe.SolmeriaUFOeStatus;
import com.solmeria.passepartout.services.SolmeriaSequenceActionType;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.realm.realmdaos.SolmeriaActionDao;
import com.solmeria.solmeria.utilities.GPSTrackerService;
import com.solmeria.solmeria.utilities.GeoFinder;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.TopToast;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Carousel page for a SolmeriaUFOePeripheral. It shows separate lock and door indicators and sends
 * the peripheral's location as its address after an impulse.
 */
public class UfoCarouselPageFragment extends SolmeriaCarouselPageFragment {

    private static final String TAG = UfoCarouselPageFragment.class.getSimpleName();
    /**
     * Typed view of solmeriaBTModel, null until loadBTModel finds a SolmeriaUFOePeripheral.
     */
    private SolmeriaUFOePeripheral ufoPeripheral;
    /**
     * Guards the in/out callback so it is installed once per fragment instance, even if
     * loadBTModel runs again.
     */
    private boolean inOutCallbackSet;
    private ImageView lockImageView;
    private ImageView doorImageView;
    private TextView lockTextView;
    private TextView doorTextView;

    public UfoCarouselPageFragment() {}

    @Override
    public void defineColorAndLogo() {
        // Sets the black color and the UFOe cloud logo for this page type.
        colorRes = R.color.black;
        logoDrawableRes = R.drawable.ufoe_cloud_logo;
    }

    public static UfoCarouselPageFragment newInstance(String btcode, int position,String version) {

        Bundle args = new Bundle();
        UfoCarouselPageFragment fragment = new UfoCarouselPageFragment();

        args.putString("EXTRA_BTCODE", btcode);
        args.putString("peripheral_version_code", version);
        args.putInt("position", position);

        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void carouselButtonLongPressed() {
        createActionListener();
        // Requires loadBTModel to have set ufoPeripheral. Only an unauthenticated peripheral is
        // handled; when it is already authenticated, the long press does nothing after
        // createActionListener.
        if (!ufoPeripheral.isAuthenticated) {
            // The button stays disabled from here until the status read answers.
            disableButtonForAction();
            ufoPeripheral.connectAuthCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean success, BluetoothResponseException exception) {
                    if (success) {
                        ufoPeripheral.getInOutCallback(new BleResultCallback() {
                            public void onInOutStatus(boolean success, BluetoothResponseException exception, SolmeriaUFOeStatus status) {
                                // Runs on any read result, success or not, restoring the button
                                // and turning off proximity search.
                                restoreIdleButton();
                                carouselFragment.setProximitySearchEnabled(false);
                            }

                            @Override
                            public void callback(boolean success, BluetoothResponseException exception, Object object) {
                                // The raw result object is cast to SolmeriaUFOeStatus before being
                                // handed to the typed handler.
                                onInOutStatus(success, exception, (SolmeriaUFOeStatus) object);
                            }
                        });
                    }
                }
            });
        }
    }


    protected void printDisabledButton(){
        lockButton.setEnabled(true);
        lockButton.setImageResource(R.drawable.ufoe_ring);
        // MULTIPLY darkens the ring by the gray instead of replacing its colors.
        lockButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.solmeria_button_disabled_gray), PorterDuff.Mode.MULTIPLY));
    }

    public void printEnabledButtonBorder(int colorR, int buttonDrawableRes) {
        lockButton.setEnabled(true);
        lockButton.setImageResource(R.drawable.ufoe_ring);
    }

    protected void printEnabledButtonFull(int colorR,int buttonDrawableRes) {
        lockButton.setEnabled(true);
        // The filled ring image marks the full state.
        lockButton.setImageResource(R.drawable.ufoe_ring_circle);
    }




    protected void loadButtonLayout(@NonNull ViewGroup container, @NonNull LayoutInflater inflater){
        // Same setup as the lock page but with the UFOe button layout; the ids are searched inside
        // carouselSolmeriaLayout, so they must be unique there.
        carouselSolmeriaLayout.addView(inflater.inflate(R.layout.component_ufoe_button, null, false));

        lockButton = (ImageView) carouselSolmeriaLayout.findViewById(R.id.solmeriaImageButton);
        solmeriaInnerMask = (ImageView) carouselSolmeriaLayout.findViewById(R.id.solmeriaInnerMask);
        lockLogoButton = (ImageView) carouselSolmeriaLayout.findViewById(R.id.solmeriaFlashImageButton);
        solmeriaProgressBar = (ProgressBar) carouselSolmeriaLayout.findViewById(R.id.solmeriaProgressBar);
        solmeriaProgressBar.setProgress(0);
        solmeriaProgressBar.setMax(100);

        // make the progress background transparent
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            solmeriaProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.transparent)));
        }else{
            try{
                // Older versions replace the background layer; a non-LayerDrawable makes the cast
                // throw, and the default background stays.
                LayerDrawable drawable = (LayerDrawable) solmeriaProgressBar.getProgressDrawable();
                drawable.setDrawableByLayerId(android.R.id.background,new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                solmeriaProgressBar.setProgressDrawable(drawable);
            }catch (Exception e){}
        }

    }

    @Override
    public void carouselButtonPressed() {
        createActionListener();
        // Every tap is logged as a CarouselButtonPressed action before any command is chosen.
        SolmeriaActionDao.getInstance().writeSolmeriaAction(activity, peripheral.btcode, SolmeriaSequenceActionType.CarouselButtonPressed, false);
        // Latching peripherals toggle port 1, and all others get an impulse.
        if(peripheral.isLatching()){
            // Without a model or a known port 1 state, the tap only requests the status, so a
            // later tap can toggle.
            if(solmeriaBTModel == null || solmeriaBTModel.port1Status == null){
                SCKPeripheralUsage peripheralUsage = SCKPeripheralUsage.build(activity,activity,SolmeriaCommand.SolmeriaCommandGetStatus, SCKAccessLogType.Access, peripheral,false,false);
                PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(peripheralUsage);
                return;
            }
            // Example: port 1 on sends Deactivate, port 1 off sends Activate.
            SolmeriaCommand command = solmeriaBTModel.isPort1Status() ? SolmeriaCommand.SolmeriaCommandDeactivate : SolmeriaCommand.SolmeriaCommandActivate;
            SCKPeripheralUsage peripheralUsage = SCKPeripheralUsage.build(activity,activity,command, SCKAccessLogType.Access, peripheral,false,false);
            PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(peripheralUsage);
            return;
        }
        SCKPeripheralUsage peripheralUsage = SCKPeripheralUsage.build(activity,activity,SolmeriaCommand.SolmeriaCommandImpulse, SCKAccessLogType.Access,peripheral,false,false);
        // The impulse uses the overload with three callbacks, and only the middle one acts.
        PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(peripheralUsage,new SCKPeripheralEvaluationCallback() {
            @Override
            public void callback(boolean allowed, Privilege privilege, @Nullable SolmeriaActionError error, @Nullable String info) {
            }
        },new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
                // A failed result skips the location update, so the address changes only after a
                // successful impulse result.
                if(!success)return;
                updateAddressFromLocation();
            }
        },new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
            }
        });
    }

    private void updateAddressFromLocation() {
        // Either fine or coarse permission is enough; only when both are denied does it warn and
        // stop.
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "location permissions unavailable");
            new TopToast(activity).show("ENABLE LOCATION PERMISSIONS AND TRY AGAIN");
            return;
        }
        // A null location means no fix is available; it is logged and the stored address stays as
        // it was.
        final Location location = new GPSTrackerService(activity).getLocation();
        if (location == null) {
            Log.e(TAG, "ILLEGAL STATE: gps location not found");
            return;
        }
        GeoFinder geoFinder = new GeoFinder();
        geoFinder.addListener(new GeoFinder.AddressListener() {
            @Override
            public void gotCoordsFromAddress(double lat, double lng) {
            }

            @Override
            public void gotAddressFromLocation(String address) {
                // The update object is a new Peripheral filled with only the id, btcode,
                // coordinates and address taken from this fragment's peripheral and the fix.
                Peripheral tmpP = new Peripheral(peripheral.id);
                tmpP.btcode = peripheral.btcode;
                // location is final so this listener, which runs later, can read it.
                tmpP.latitude = location.getLatitude();
                tmpP.longitude = location.getLongitude();
                tmpP.address = address;
                SCKFacade.getInstance().updatePeripheralCallback(tmpP,true, new ResponseCallback(){
                    @Override
                    public void requestCallback(boolean success, Object object){
                        handleAddressUpdate(success,(Peripheral) object);
                    }
                    public void handleAddressUpdate(boolean success, Peripheral p){
                        // The alert shows only on failure and only while the fragment is still
                        // attached, since it is shown through activity.
                        if(!isAdded() || success)return;
                        AlertUtils.sendServerResponseAlert(p,"Address Update",activity);
                    }
                });
            }

            @Override
            public void errNoCoordsFromAddress() {
            }
        });
        // shutdown stops the executor from taking new work while any task already submitted still
        // runs, so its thread ends after that work.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        geoFinder.getAddressFromLocation(location, activity, executor);
        executor.shutdown();
    }

    @Override
    public void initButtonListeners() {
        LogHelperApp.i(TAG,"initButtonListeners");
        // Only a tap is wired here, and it routes to carouselButtonPressed.
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carouselButtonPressed();
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_lock_crlock_carousel_page, container, false);

        // The four status views are found first, since updateLockStatusUI and updateDoorStatusUI
        // write to them.
        lockImageView = (ImageView) rootView.findViewById(R.id.lockImageView);
        doorImageView = (ImageView) rootView.findViewById(R.id.doorImageView);
        lockTextView = (TextView) rootView.findViewById(R.id.lockTextView);
        doorTextView = (TextView) rootView.findViewById(R.id.doorTextView);

        isMDPI = getResources().getBoolean(R.bool.isMDPI);

        // A failing model load is only logged, so the page still builds with ufoPeripheral
        // possibly null.
        try{
            loadBTModel();
        }catch (Exception e){
            Log.e(TAG,"Exception",e);
        }

        // setLayoutElements runs before loadButtonLayout, which adds the button to
        // carouselSolmeriaLayout.
        setLayoutElements(rootView);
        loadButtonLayout(rootView, inflater);
        return rootView;
    }


    // Shows the lock status (opened/closed)
    private void updateLockStatusUI() {
        // Any missing piece, whether no model or no status, shows CLOSED.
        if(ufoPeripheral != null && ufoPeripheral.status != null && ufoPeripheral.status.lockStatus){
            lockTextView.setText("OPENED");
            lockImageView.setImageResource(R.drawable.ufo_lock_unlocked);
        }else {
            lockTextView.setText("CLOSED");
            lockImageView.setImageResource(R.drawable.ufo_lock_locked);
        }
    }

    private void updateDoorStatusUI() {
        // The door indicator reads cartLockStatus from the status; no model or no status shows
        // CLOSED.
        if(ufoPeripheral != null && ufoPeripheral.status != null && ufoPeripheral.status.cartLockStatus){
            doorTextView.setText("OPENED");
            doorImageView.setImageResource(R.drawable.ufo_door_unlocked);
        }else {
            doorTextView.setText("CLOSED");
            doorImageView.setImageResource(R.drawable.ufo_door_locked);
        }
    }

    @Override
    public void reloadStatusesUI(){
        // Hides the user layout and shows the status area and summary in its place.
        carouselUserLayout.setVisibility(View.GONE);
        lockBistatusLayout.setVisibility(View.VISIBLE);
        summaryTextView.setVisibility(View.VISIBLE);

        updateLockStatusUI();
        updateDoorStatusUI();

    }

    @Override
    public void loadBTModel(){
        // The base load runs first, and solmeriaBTModel is read only after it.
        super.loadBTModel();
        if(activity== null)
            return;

        // Other model types leave ufoPeripheral unchanged.
        if(solmeriaBTModel instanceof SolmeriaUFOePeripheral){
            ufoPeripheral = (SolmeriaUFOePeripheral) solmeriaBTModel;
        }
        if(ufoPeripheral==null)
            return;

        // Set on every load, before the once-only callback check.
        ufoPeripheral.inhibitAutoDisconnect = true;

        if(!inOutCallbackSet) {
            inOutCallbackSet = true;
            ufoPeripheral.setGetInOutCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean success, BluetoothResponseException exception) {
                    // Reads the status from the peripheral field, not from the callback arguments.
                    SolmeriaUFOeStatus status = ufoPeripheral.status;
                    // Each in/out report with a status is persisted under these setting keys before
                    // the redraw, whatever the success flag says.
                    if (status != null) {
                        peripheral.setBooleanPeripheralSettingWithKey("lock_status", status.lockStatus);
                        peripheral.setBooleanPeripheralSettingWithKey("door_status", status.doorStatus);
                    }
                    reloadStatusesUI();
                }
            });
        }
    }


}
