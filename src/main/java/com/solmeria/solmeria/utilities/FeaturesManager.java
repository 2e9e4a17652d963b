/*
 * Returns device-specific settings keyed on Build.MODEL. For model M-PPxS501, getRssiThreshold
 * returns -65 and isRetryEnabled returns false; for any other model they return null and true. The
 * constructor logs the model and manufacturer and fills three lists, each holding that one model.
 */
package com.solmeria.solmeria.utilities;

import android.os.Build;

import java.util.ArrayList;

public class FeaturesManager {
    private static final String TAG = FeaturesManager.class.getSimpleName();
    private ArrayList<String> knownModelsA;
    private ArrayList<String> knownModelsB;
    private ArrayList<String> knownModelsC;

    public FeaturesManager() {

        LogHelperFacade.i(TAG, "device model: "+getDeviceName());
        LogHelperFacade.i(TAG, "device manufacturer: "+getDeviceManufacturer());

        knownModelsA = new ArrayList<String>() {{
            add("M-PPxS501");
        }};

        knownModelsB = new ArrayList<String>() {{
            add("M-PPxS501");
        }};

        knownModelsC = new ArrayList<String>() {{
            add("M-PPxS501");
        }};
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static Integer getRssiThreshold() {
        Integer result = null;
        if (getDeviceName().equals("M-PPxS501")) {
            result = -65;
        }
        return result;
    }

    public static boolean isRetryEnabled() {
        boolean result = true;
        if (getDeviceName().equals("M-PPxS501")) {
            result = false;
        }
        return result;
    }
}
