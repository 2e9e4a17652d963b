/*
 * Checks runtime permissions and asks the system for any not yet granted, through static helpers
 * called with an Activity. When everything is already granted the given callback is told at once;
 * otherwise ActivityCompat.requestPermissions is started and the callback is only stored in the
 * public static field, so the answer has to be delivered from wherever the activity's permission
 * result is handled. Each check call replaces that stored callback, so only the latest caller's is
 * kept.
 */
package com.solmeria.solmeria.managers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.solmeria.solmeria.callbacks.OnPermissionGrantedCallback;

import java.util.ArrayList;
import java.util.List;

public class AndroidPermissionsManager {

    /**
     * Shared by every check call, and set to null by calls made without a callback.
     */
    public static OnPermissionGrantedCallback callback;

    // -- ------------- --
    // -- PERMISSION ID --
    // -- ------------- --

    public static final int FINE_LOCATION_PERMISSION_RESULT = 1;
    public static final int COARSE_LOCATION_PERMISSION_RESULT = 2;
    public static final int SMS_PERMISSION_RESULT = 3;
    public static final int CONTACTS_PERMISSION_RESULT = 4;

    public static final String accessFinePermission = Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String accessCoarsePermission = Manifest.permission.ACCESS_COARSE_LOCATION;
    public static final String contactsPermission = Manifest.permission.READ_CONTACTS;

    // ---------------------------------------
    // -- permissions specific implementation --
    // ---------------------------------------

    private static ArrayList<String> locationPermissions = new ArrayList<String>() {{
        add(accessFinePermission);
        add(accessCoarsePermission);
    }};

    /**
     * Phone state is part of this group, so all three are requested together in one dialog
     * whenever any of them is missing.
     */
    private static ArrayList<String> smsPermissions = new ArrayList<String>() {
        {
            add(Manifest.permission.SEND_SMS);
            add(Manifest.permission.READ_SMS);
            add(Manifest.permission.READ_PHONE_STATE);
        }
    };

    public static void checkLocationPermissions(Activity activity, OnPermissionGrantedCallback callback) {
        checkPermissions(locationPermissions, activity, callback);
    }

    /**
     * Passes a null callback, so a previous caller's stored callback is cleared and nobody is
     * notified when the permissions are already granted.
     */
    public static void checkSMSPermissions(Activity activity) {
        checkPermissions(smsPermissions, activity, null);
    }

    public static void checkSMSPermissions(Activity activity, OnPermissionGrantedCallback callback) {
        checkPermissions(smsPermissions, activity, callback);
    }

    // ------------------------- single permission -------------------------

    public static void checkPermission(AppCompatActivity activity, String permission) {
        checkPermission(activity, permission, null);
    }

    /**
     * Request codes come from the switch: fine location maps to 1, contacts to 4, and any other
     * permission, coarse location included, to 0.
     */
    public static void checkPermission(Activity activity, String permission, OnPermissionGrantedCallback callback) {
        boolean grantRequired = false;
        AndroidPermissionsManager.callback = callback;

        int permission_code;

        switch (permission) {
            case accessFinePermission:
                permission_code = FINE_LOCATION_PERMISSION_RESULT;
                break;
            case contactsPermission:
                permission_code = CONTACTS_PERMISSION_RESULT;
                break;
            default:
                permission_code = 0;
                break;
        }

        if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {
            grantRequired = true;
        }

        // Asks only for this one permission; when it is already granted the callback gets true
        // immediately and no request is made.
        if (grantRequired) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, permission_code);
        } else {
            if (callback != null) {
                callback.onPermissionGranted(true);
            }
        }
    }

    // ------------------------- general permissions -------------------------

    public static void checkPermissions(@NonNull List<String> permissions, @NonNull Activity activity, @Nullable OnPermissionGrantedCallback callback) {

        boolean grantRequired = false;

        AndroidPermissionsManager.callback = callback;

        // Stops at the first missing permission; one missing entry is enough to request the whole
        // list again, granted ones included. An empty list requests nothing and reports granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                grantRequired = true;
                break;
            }
        }

        if (grantRequired) {
            // Every list is requested under SMS_PERMISSION_RESULT (3), location lists included.
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), SMS_PERMISSION_RESULT);
        } else {
            if (callback != null) {
                callback.onPermissionGranted(true);
            }
        }

    }




}
