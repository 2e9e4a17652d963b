/*
 * Tracks the device position for an activity by registering for GPS and/or network provider
 * updates on a private HandlerThread and caching the newest Location. The constructor starts that
 * thread and calls getLocation at once; getLocation reads provider state, asks
 * AndroidPermissionsManager for location permission and, when it is granted, registers listeners
 * and seeds lastLocation from last known fixes. onLocationChanged then replaces lastLocation on
 * the thread's looper, and the synchronized getters derive latitude, longitude and bearing from
 * it. dispose removes the updates and ends the thread.
 */
package com.solmeria.solmeria.utilities;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.OnPermissionGrantedCallback;
import com.solmeria.solmeria.managers.AndroidPermissionsManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class GPSTrackerService extends Service implements LocationListener{
    private final static String logTag = GPSTrackerService.class.getSimpleName();
 
    private final Activity activity;
    
    /**
     * Provides the looper on which LocationManager delivers updates, so onLocationChanged runs off
     * the main thread until dispose quits it.
     */
    private HandlerThread handlerThread;
    private Looper looper;

    // flag for GPS status
    boolean gpsEnabled = false;
    // flag for network status
    boolean networkEnabled = false;
    // whether a location provider could be used
    boolean locationAvailable = false;
    // location
    private Location lastLocation;

    // latitude
    double latitude;
    // longitude
    double longitude;
    /**
     * Like latitude and longitude, caches the last value read from lastLocation, so a getter keeps
     * returning it when lastLocation is null (0 before any fix).
     */
    float bearing;
 
    // Declaring a Location Manager
    protected LocationManager locationManager;
    
    public final static String kGPSLocationChanged = "kGPSLocationChanged";
 
    public GPSTrackerService(Activity activity) {
        super();
        this.activity = activity;

        // start must come before getLooper, which hands back the looper only once the thread runs;
        // getLocation, called next, passes it to requestLocationUpdates.
        handlerThread = new HandlerThread("PostionTrackingThread");
        handlerThread.start();
        this.looper = handlerThread.getLooper();

        getLocation();
    }

    /**
     * True only after the permission callback found GPS or network enabled; stays false while
     * permission is pending or denied.
     */
    public boolean canGetLocation(){
    	return locationAvailable;
    }
    
    /**
     * Removes the listener first, then stops the looper so no further updates are delivered on it.
     */
    public void dispose(){
    	stopUsingGPS();
    	handlerThread.quit();
    	looper.quit();
    }
    
    /**
     * Refreshes the cached bearing from lastLocation when one exists, otherwise returns the
     * previous cached value.
     */
    public synchronized float getBearing(){
        if (lastLocation != null){
            bearing = lastLocation.getBearing();
        }
        return bearing;
    }
 
    public synchronized double getLatitude(){
        if (lastLocation != null){
            latitude = lastLocation.getLatitude();
        }        
        // return latitude
        return latitude;
    }
    
    /**
     * Returns lastLocation as it stands when this method exits: null if the location service is
     * missing, and a seeded fix only if the permission callback has already run by then.
     */
    public synchronized Location getLocation() {
        try {
            locationManager = (LocationManager) activity.getSystemService(LOCATION_SERVICE);

            if (locationManager == null) {
                LogHelperApp.w(logTag, "SCKLocationManager is null. fallback to behaviour without it.");
                return null;
            }
            
            // getting GPS status
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // getting network status
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            
            // Every request for updates happens inside this callback, so nothing is registered
            // when res is false, and locationAvailable then keeps its previous value.
            AndroidPermissionsManager.checkLocationPermissions(activity, new OnPermissionGrantedCallback() {
                @Override
                public void onPermissionGranted(boolean res) {
                    if (res){
                        if (!gpsEnabled && !networkEnabled) {
                            // no network provider is enabled
                            LogHelperApp.w(logTag, "no network or GPS enabled!!!");
                            locationAvailable = false;
                        } else {
                            locationAvailable = true;
                        // First get location from GPS Provider
                        if (gpsEnabled) {
                            // Updates are requested no more than every 5 seconds and after at
                            // least 2 metres of movement, delivered on the private looper.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5*1000, 2, GPSTrackerService.this, looper);
                            LogHelperApp.d(logTag, "GPS Enabled");
                            if (locationManager != null) {
                                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (lastLocation != null) {
                                    latitude = lastLocation.getLatitude();
                                    longitude = lastLocation.getLongitude();
                                    LogHelperApp.v(logTag, "NEW GPS location from GPS !!! -> lat: " + latitude + ", lng: " + longitude);
                                }
                            }
                        }
                        
                        // With both providers on, network updates are added as well and the
                        // network's last known fix overwrites lastLocation even when it is null,
                        // while latitude and longitude keep the GPS values in that case.
                        if (gpsEnabled && networkEnabled) {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5*1000, 2, GPSTrackerService.this, looper);
                            LogHelperApp.d(logTag, "Network");
                            if (locationManager != null) {
                                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                if (lastLocation != null) {
                                    latitude = lastLocation.getLatitude();
                                    longitude = lastLocation.getLongitude();
                                    LogHelperApp.v(logTag, "NEW GPS location from NETWORK !!! -> lat: " + latitude + ", lng: " + longitude);
                                }
                            }
                        }
                        
                        // Network-only case: with gps false and network true, only this block
                        // runs; both false was already handled above.
                        if (!gpsEnabled){
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5*1000, 2, GPSTrackerService.this, looper);
                            LogHelperApp.d(logTag, "Network");
                            if (locationManager != null) {
                                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                if (lastLocation != null) {
                                    latitude = lastLocation.getLatitude();
                                    longitude = lastLocation.getLongitude();
                                    LogHelperApp.v(logTag, "NEW GPS location from NETWORK !!! -> lat: " + latitude + ", lng: " + longitude);
                                }
                            }
                        }
                    }
                    }
                }
            });
        } catch (SecurityException se){
        	LogHelperApp.e(logTag, "get location exception", se);
        }
 
        return lastLocation;
    }
    
    public synchronized double getLongitude(){
        if (lastLocation != null){
            longitude = lastLocation.getLongitude();
        }        
        // return longitude
        return longitude;
    }
    
    /**
     * Runs on the handler thread's looper and only swaps lastLocation; the getters pick up the new
     * coordinates on their next call.
     */
    @Override
    public synchronized void onLocationChanged(Location location) {
		LogHelperApp.d(logTag, "LOCATION CHANGED -> lat: " + location.getLatitude() + ", lng: " + location.getLongitude());
        lastLocation = location;
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    /**
     * Function to show settings alert dialog On pressing Settings button will
     * lauch Settings Options
     */
    public void showSettingsAlert(final AlertUtils.OnYesClickListener listener) {
        // On yes the location settings screen is opened first; in either case the caller's
        // listener then receives the user's choice, if one was given.
        AlertUtils.sendYesNoAlert(activity.getString(R.string.gps_title), activity.getString(R.string.gps_question), activity, new AlertUtils.OnYesClickListener() {
            @Override
            public void onClick(boolean res) {
                if (res){
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(intent);
                }
                if (listener != null){
                    listener.onClick(res);
                }
            }
        });
    }
 
    /**
     * Stop using GPS listener Calling this function will stop using GPS in your
     * app
     */
    public void stopUsingGPS() {
        if (locationManager != null) {
        	
        	// removeUpdates runs right after this call, not inside the empty callback.
        	AndroidPermissionsManager.checkLocationPermissions(activity, new OnPermissionGrantedCallback() {
                @Override
                public void onPermissionGranted(boolean res) {
                    
                }
            });
        	
            locationManager.removeUpdates(GPSTrackerService.this);
        }
    }
    
}
