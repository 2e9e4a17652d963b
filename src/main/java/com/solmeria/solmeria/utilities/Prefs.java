/*
 * Wraps one app-private SharedPreferences file behind a lazily created singleton with typed
 * getters and setters. setContext must be called before use: until then getPreferences yields
 * null, so getters log and return their defaults, contains returns false, and writers do nothing
 * or return false. The preferences object is cached on the first successful lookup, and every
 * write goes through one shared editor field. The string constants are the key names and the file
 * name.
 */
package com.solmeria.solmeria.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.sclaksdk.utilities.LogHelperSdk;

import java.util.Set;

public class Prefs {

    private static final String LOG_TAG = "Prefs";

    private static Prefs instance;
    /**
     * Set only through setContext, and read only until preferences is first cached, so a later
     * context does not change which object is used.
     */
    private Context context;
    private SharedPreferences preferences;
    /**
     * Editor of the latest write. Each save or remove call replaces it with a fresh one from
     * edit().
     */
    private SharedPreferences.Editor editor;

    /**
     * Key names as written to disk; changing a value leaves data saved under the old name
     * unreachable.
     */
    public static final String PROPERTY_GCM_REG_ID = "registration_id";
    public static final String PROPERTY_FCM_REG_ID = "fcm_registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Name of the preferences file opened in getPreferences.
     */
    public static final String PREFERENCES = "SolmeriaPrefs";
    public static final String CUSTOM_API_URL = "CUSTOM_API_URL";

    public static final String kSharedPrefsPeripheralsEditTime = "peripheralsEditTime";

    public static final String kSharedPrefsSavedEmail = "savedEmail";
    public static final String kSharedPrefsAppPasscode = "appPasscode";
    public static final String kSharedPrefsActivatePasscode = "activatePasscode";
    public static final String kSharedPrefsUseLockList = "showLockList";
    public static final String kSharedPrefsCanKnockKnock = "knockKnockAvailable";

    public static final String kSharedPrefsRememberMe = "rememberMe";
    public static final String kSharedPrefsEnableAutoOpen = "enableAutoOpen";
    public static final String kSharedPrefsUseProximity = "useProximity";

    public static final String kSharedPrefsHideBluetoothBlockingAlert = "hideBTBlockingAlert";
    public static final String kSharedPrefsHideDisabled = "hideDisabled";
    public static final String kSharedPrefsHideLocation = "hideLocation";
    public static final String kSharedPrefsShowBenchmark = "showBenchmark";
    public static final String kSharedPrefsShowVirtualKeyboard = "showVirtualKeyboard";
    public static final String kSharedPrefsShowHints = "showHints";
    public static final String kSharedPrefsActivationCode = "activationCode";

    public static final String kSharedPrefsAppKilled = "isKilled";
    public static final String kSharedPrefsBatteryAlert = "batteryAlert";
    public static final String kSharedPrefsBleScannerStopWaitTime = "bleScannerStopWaitTime";
    public static final String kSharedPrefsBleRetryEnabled = "bleRetryEnabled";

    public static final String kSharedPrefsKnockKnockTested = "knockKnockTested";

    public static final String kSharedPrefsKnockKnockZForce = "knockKnockZForce";

    private Prefs() {
        //empty constructor
    }

    @Nullable
    private SharedPreferences getPreferences() {
        if (preferences != null) {
            return preferences;
        } else if (context == null) {
            return null;
        }
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Lazily creates the single instance, which holds no context until setContext is called.
     */
    public static Prefs getInstance() {
        if (instance == null) {
            instance = new Prefs();
        }
        return instance;
    }

    /**
     * Answers false when no context is set rather than failing.
     */
    public boolean contains(@NonNull String key) {
        SharedPreferences preferences = getPreferences();
        return preferences != null && preferences.contains(key);
    }

    /**
     * With no context, the call raises NullPointerException, and a key stored with another type
     * raises ClassCastException. Both are caught, logged and answered with defaultValue, so
     * reading a key saved by saveIntToPrefs here returns the default. The other typed getters
     * follow the same pattern.
     */
    public boolean getBoolFromPrefs(@NonNull String prefsField, boolean defaultValue) {
        try {
            return getPreferences().getBoolean(prefsField, defaultValue);
        } catch (Exception ex) {
            LogHelperSdk.e(LOG_TAG, "Exception", ex);
            return defaultValue;
        }
    }

    public float getFloatFromPrefs(@NonNull String prefsField, float defaultValue) {
        try {
            return getPreferences().getFloat(prefsField, defaultValue);
        } catch (Exception ex) {
            LogHelperSdk.e(LOG_TAG, "Exception", ex);
            return defaultValue;
        }
    }

    public int getIntFromPrefs(@NonNull String prefsField, int defaultValue) {
        try {
            return getPreferences().getInt(prefsField, defaultValue);
        } catch (Exception ex) {
            LogHelperSdk.e(LOG_TAG, "Exception", ex);
            return defaultValue;
        }
    }

    public long getLongFromPrefs(@NonNull String prefsField, long defaultValue) {
        try {
            return getPreferences().getLong(prefsField, defaultValue);
        } catch (Exception ex) {
            LogHelperSdk.e(LOG_TAG, "Exception", ex);
            return defaultValue;
        }
    }

    public String getStringFromPrefs(@NonNull String prefsField, @NonNull String defaultValue) {
        try {
            return getPreferences().getString(prefsField, defaultValue);
        } catch (Exception ex) {
            LogHelperSdk.e(LOG_TAG, "Exception", ex);
            return defaultValue;
        }
    }

    /**
     * Unlike the other getters, this one accepts a null default, which is returned when the key is
     * absent or the read fails.
     */
    public Set<String> getStringSetFromPrefs(@NonNull String prefsField, @Nullable Set<String> defaultValue) {
        try {
            return getPreferences().getStringSet(prefsField, defaultValue);
        } catch (Exception ex) {
            LogHelperSdk.e(LOG_TAG, "Exception", ex);
            return defaultValue;
        }
    }

    /**
     * Clears every key, including CUSTOM_API_URL and the saved email. The apply() in finally runs
     * even after a caught exception. The write is queued asynchronously, so true means the clear
     * was queued, not that it reached disk.
     */
    public boolean removeAllPrefs() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return false;
        }
        editor = preferences.edit();
        try {
            editor.clear();
        } catch (Exception ex) {
            LogHelperSdk.e(LOG_TAG, "Exception", ex);
            return false;
        } finally {
            editor.apply();
        }
        return true;
    }

    /**
     * Removes each listed key in one edit; keys that are not stored are ignored. A null array
     * throws NullPointerException in the loop, which is caught, so the call applies an empty edit
     * and returns false.
     */
    public boolean removeFromPrefs(@NonNull String[] prefsFields) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return false;
        }
        editor = preferences.edit();
        try {
            for (String field : prefsFields) {
                editor.remove(field);
            }
        } catch (Exception ex) {
            LogHelperSdk.e(LOG_TAG, "Exception", ex);
            return false;
        } finally {
            editor.apply();
        }
        return true;
    }

    /**
     * Each save opens its own edit and applies it asynchronously: the in-memory value changes at
     * once, while the disk write may still be pending.
     */
    public void saveBoolToPrefs(@NonNull String prefsField, boolean val) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        editor = preferences.edit();
        editor.putBoolean(prefsField, val);
        editor.apply();
    }

    public void saveFloatToPrefs(@NonNull String prefsField, float val) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        editor = preferences.edit();
        editor.putFloat(prefsField, val);
        editor.apply();
    }

    public void saveIntToPrefs(@NonNull String prefsField, int val) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        editor = preferences.edit();
        editor.putInt(prefsField, val);
        editor.apply();
    }

    public void saveLongToPrefs(@NonNull String prefsField, long val) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        editor = preferences.edit();
        editor.putLong(prefsField, val);
        editor.apply();
    }

    public void saveStringSetToPrefs(@NonNull String prefsField, @NonNull Set<String> stringSet) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        editor = preferences.edit();
        editor.putStringSet(prefsField, stringSet);
        editor.apply();
    }

    /**
     * Unlike the other setters, this one blocks until the write finishes and returns whether it
     * succeeded; a null val removes the key.
     */
    public boolean saveStringToPrefs(@NonNull String prefsField, String val) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return false;
        }
        editor = preferences.edit();
        editor.putString(prefsField, val);

        /// Call commit() instead of apply()
        return editor.commit();
    }

    /**
     * Must be called before any read or write; once preferences has been cached, a new context no
     * longer changes the object in use.
     */
    public void setContext(@NonNull Context context) {
        this.context = context;
    }

}
