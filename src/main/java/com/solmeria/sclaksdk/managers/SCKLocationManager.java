/*
 * Tracks device position through Android's LocationManager and reports each change to a single
 * SCKLocationListener as a previous/new pair. The constructor starts a dedicated HandlerThread
 * whose looper receives provider updates. start() reads which providers are enabled, checks
 * location permission and registers for updates, and stop() unregisters and ends that thread.
 * Updates arriving on the looper go through onLocationChanged(Location), which shifts the current
 * fix into previousLocation before notifying. Both start() and stop() rely on the thread created
 * in the constructor.
 */
package com.solmeria.sclaksdk.managers;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.solmeria.solmeria.callbacks.OnPermissionGrantedCallback;
import com.solmeria.solmeria.managers.AndroidPermissionsManager;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

public class SCKLocationManager implements LocationListener {

    private static final String TAG = SCKLocationManager.class.getSimpleName();
    private SCKLocationListener listener;

    private Activity activity;

    private boolean gpsEnabled;
    private boolean networkEnabled;

    private LocationManager locationManager;
    /**
     * Most recent fix, which becomes previousLocation on the next change; it may stay null when no
     * update has arrived and getLastKnownLocation returns nothing.
     */
    private Location currentLocation;
    private Location previousLocation;
    private HandlerThread handlerThread;

    /**
     * Looper of handlerThread, passed to every requestLocationUpdates call so provider callbacks
     * run on that thread rather than the caller's.
     */
    private Looper looper;

    public interface SCKLocationListener {

        void onGpsStatusChanged(boolean enabled);

        void onLocationChanged(Location previousLocation, Location newLocation);

        void onNetworkStatusChanged(boolean enabled);

        void onStopped(boolean success, String errorMessage, Location lastLocation);
    }

    public SCKLocationManager(@NonNull Activity activity, @NonNull SCKLocationListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.gpsEnabled = false;
        this.networkEnabled = false;
        previousLocation = null;
        currentLocation = null;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // location updates are delivered on a dedicated thread
        handlerThread = new HandlerThread("PositionTrackingThread");
        handlerThread.start();
        looper = handlerThread.getLooper();
    }

    /**
     * Registers for updates on each enabled provider and seeds currentLocation from that
     * provider's last known fix, then reports the pair to the listener and returns the current
     * fix. It is synchronized with onLocationChanged because both shift previousLocation and
     * currentLocation.
     */
    private synchronized Location requestLocation() {

        try {
            if(locationManager == null) {
                LogHelperSdk.w(TAG, "SCKLocationManager is null. fallback to behaviour without it.");
                handlerThread.quit();
                looper.quit();
                listener.onStopped(false, "SCKLocationManager is null. fallback to behaviour without it.", currentLocation);
                return null;
            }
            // getting GPS status
            boolean enabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            // getting network status
            boolean networkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Stored before the permission check so that isGPSEnabled() and isNetworkEnabled()
            // inside the callback see this call's provider states.
            this.gpsEnabled = enabled;
            this.networkEnabled = networkEnabled;

            AndroidPermissionsManager.checkLocationPermissions(activity, new OnPermissionGrantedCallback() {
                @Override
                public void onPermissionGranted(boolean result) {
                    if(result) {
                        if (!isGPSEnabled() && !isNetworkEnabled()) {
                            // no network or GPS enabled
                            LogHelperSdk.w(TAG, "no network or GPS enabled!!!");
                            listener.onGpsStatusChanged(false);
                            listener.onNetworkStatusChanged(false);
                        } else {
                            // With both providers on, GPS is registered and read first and the
                            // network read overwrites it. If GPS's last known fix is A and the
                            // network's is B, the pair ends as previous A, current B.
                            if(isGPSEnabled()) {
                                // Asks for updates at least 5000 ms and 2 m apart, the same values
                                // used for the network provider.
                                locationManager.requestLocationUpdates(
                                        LocationManager.GPS_PROVIDER,
                                        5000,
                                        2, SCKLocationManager.this, looper);
                                LogHelperSdk.d(TAG, "GPS Enabled");
                                listener.onGpsStatusChanged(true);
                                if (locationManager != null) {
                                    previousLocation = currentLocation;
                                    currentLocation = locationManager
                                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                }
                                if(isNetworkEnabled()) {
                                    locationManager.requestLocationUpdates(
                                            LocationManager.NETWORK_PROVIDER,
                                            5000,
                                            2, SCKLocationManager.this, looper);
                                    LogHelperSdk.d(TAG, "Network");
                                    if (locationManager != null) {
                                        previousLocation = currentLocation;
                                        currentLocation = locationManager
                                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                    }
                                }
                            } else {
                                // Reached only when GPS is off and network is on, given the check
                                // above.
                                locationManager.requestLocationUpdates(
                                        LocationManager.NETWORK_PROVIDER,
                                        5000,
                                        2, SCKLocationManager.this, looper);
                                LogHelperSdk.d(TAG, "Network");
                                if (locationManager != null) {
                                    previousLocation = currentLocation;
                                    currentLocation = locationManager
                                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                }
                            }
                        }
                    }
                }
            });
        } catch(SecurityException e) {
            // A SecurityException is logged and swallowed, so the listener is still notified below
            // with whatever pair is held.
            LogHelperSdk.e(TAG, "get location exception", e);
        }
        // Runs after checkLocationPermissions returns and reports the pair held at that point,
        // which may be null/null on a first start.
        listener.onLocationChanged(previousLocation, currentLocation);
        return currentLocation;
    }

    public boolean isGPSEnabled() {
        return gpsEnabled;
    }

    public boolean isNetworkEnabled() {
        return networkEnabled;
    }

    /**
     * Called on the looper thread for each update from a registered provider. The incoming fix
     * must be non-null, since its coordinates are logged before anything else.
     */
    @Override
    public synchronized void onLocationChanged(Location location) {
        LogHelperSdk.d(TAG, "LOCATION CHANGED -> lat: " + location.getLatitude() + ", lng: " + location.getLongitude());
        previousLocation = currentLocation;
        currentLocation = location;
        listener.onLocationChanged(previousLocation, currentLocation);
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

    public void start() {
        requestLocation();
    }

    /**
     * Unregisters this listener from every provider, ends the tracking thread, and reports success
     * together with the last fix, which is null if none arrived.
     */
    public void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        handlerThread.quit();
        looper.quit();
        listener.onStopped(true, "", currentLocation);
    }
}
