/*
 * Loads bundled JSON assets (tutorial, per-category tutorial and user guide) into lists with Gson,
 * wraps SharedPreferences reads and writes, and derives a device name and a persistent device
 * identifier. Everything that touches storage or assets goes through the context field, so
 * setContext must be called before those methods. Only getUUID checks for a missing context, and
 * it returns null in that case. Tutorial and guide lists are loaded lazily by their getters and
 * kept on the instance, while per-category items are reloaded on every request. The preference
 * helpers use the PROJECT_PREFERENCES file, whereas the device identifier is kept in the separate
 * PREFERENCES file.
 */
package com.solmeria.solmeria.facade.generic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.solmeria.solmeria.models.TutorialItems;
import com.solmeria.solmeria.models.TutorialUserCategoryItems;
import com.solmeria.solmeria.utilities.LogHelperFacade;
import com.solmeria.solmeria.utilities.SCKFacadeUtilities;
import com.solmeria.solmeria.viewmodels.GuideItem;
import com.solmeria.solmeria.viewmodels.GuideItems;
import com.solmeria.solmeria.viewmodels.TutorialItem;
import com.solmeria.solmeria.viewmodels.TutorialUserCategoryItem;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("ALL")
public abstract class SCKGenericFacade {
    private static final String TAG = SCKGenericFacade.class.getSimpleName();

    public static final String PREFERENCES = "PREFERENCES";
    public static final String PREF_PROJECT_API_KEY = "PREF_PROJECT_API_KEY";

    /**
     * Key written as true through saveBoolToPrefs after a login that stored credentials, so it
     * lives in the PROJECT_PREFERENCES file, not in PREFERENCES.
     */
    public static final String PREF_USER_ALREADY_LOGGED_IN_ONCE = "PREF_USER_ALREADY_LOGGED_IN_ONCE";

    protected final ExecutorService executorService = Executors.newCachedThreadPool();
    protected List asyncTasks = null;

    protected Handler handler = new Handler();

    protected Context context;

    /**
     * Holds the device identifier after the first successful getUUID, so later calls skip the
     * preferences read.
     */
    private String cachedUdid = null;

    public static final String PROJECT_PREFERENCES = "PROJECT_PREFERENCES";

    /*** Tutorial ***/
    private List<TutorialItem> tutorialItems = new ArrayList<>();
    /**
     * Shared across categories: each load for a category clears and replaces this list.
     */
    private List<TutorialUserCategoryItem> tutorialUserCategoryItems = new ArrayList<>();
    private List<GuideItem> guideItems = new ArrayList<>();

    public SCKGenericFacade() {

    }

    private void loadTutorialItems()
    {
        // If opening the asset or parsing throws, the list stays cleared and empty, so the getter
        // tries again on its next call.
        tutorialItems.clear();
        try {
            // The asset name resolves to "tutorial_2.json"; try-with-resources closes both the
            // stream and the reader even when Gson throws.
            try (InputStream is = context.getResources().getAssets().open("tutorial" + "_2.json");
                 InputStreamReader isr = new InputStreamReader(is)) {
            
                tutorialItems = new Gson().fromJson(isr, TutorialItems.class);
            }

            // Gson yields null for an empty document, and that case is only logged here.
            if (tutorialItems == null) {
                LogHelperFacade.e(TAG, "TutorialItems from json returned null result");
            }

        } catch (Exception e) {
            // Any failure, including a missing asset or malformed JSON, is reduced to this log
            // line.
            LogHelperFacade.e(TAG, "tutorial json not found");
        }
    }

    /**
     * The category string names the asset directly, e.g. category "admin" opens "admin.json".
     */
    private void loadTutorialUserCategoryItems(String userCategory)
    {
        // Clearing mutates the list object returned by the previous call, so a caller still
        // holding it sees it emptied rather than filled with the new category.
        tutorialUserCategoryItems.clear();
        try {
            try (InputStream is = context.getResources().getAssets().open(userCategory + ".json");
                 InputStreamReader isr = new InputStreamReader(is)) {

                tutorialUserCategoryItems = new Gson().fromJson(isr, TutorialUserCategoryItems.class);
            }

            if (tutorialUserCategoryItems == null) {
                LogHelperFacade.e(TAG, userCategory + " items from json returned null result");
            }

        } catch (Exception e) {
            LogHelperFacade.e(TAG, userCategory + " json not found");
        }
    }

    private void loadUserGuideItems() {
        guideItems.clear();
        try {
            // Opens "userGuide.json", with the same lazy-load and failure handling as the tutorial
            // loader.
            try (InputStream is = context.getResources().getAssets().open("userGuide" + ".json");
                 InputStreamReader isr = new InputStreamReader(is)) {

                guideItems = new Gson().fromJson(isr, GuideItems.class);
            }

            if (guideItems == null) {
                LogHelperFacade.e(TAG, "UserManual Items from json returned null result");
            }

        } catch (Exception e) {
            LogHelperFacade.e(TAG, "user manual json not found");
        }
    }

    public void saveBoolToPrefs(String key, boolean value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees the new value.
        SharedPreferences prefs = context.getSharedPreferences(PROJECT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value).apply();
    }

    public void saveStringToPrefs(String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PROJECT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value).apply();
    }

    public boolean getBoolFromPrefs(String key, boolean defaultValue) {
        // Any failure is logged and answered with the default, including a missing context or a
        // value of another type stored under the key.
        try {
            SharedPreferences prefs = context.getSharedPreferences(PROJECT_PREFERENCES, Context.MODE_PRIVATE);
            return prefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            return defaultValue;
        }
    }

    public String getStringFromPrefs(String key, String defValue) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PROJECT_PREFERENCES, Context.MODE_PRIVATE);
            return prefs.getString(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            return defValue;
        }
    }

    /*** Tutorial ***/
    public List<TutorialItem> getTutorialItems()
    {
        // Loads only while the list is empty, so an asset that parses to zero items is re-read on
        // every call.
        if (tutorialItems.size() == 0) {
            loadTutorialItems();
        }
        return tutorialItems;
    }

    public List<TutorialUserCategoryItem> getTutorialUserCategoryArrayItems(String userCategory)
    {
        // Unlike the other getters, this one has no cache check, because the held list may belong
        // to a different category.
        loadTutorialUserCategoryItems(userCategory);
        return tutorialUserCategoryItems;
    }

    public List<GuideItem> getUserManualItems()
    {
        if (guideItems.size() == 0) {
            loadUserGuideItems();
        }
        return guideItems;
    }

    /*** Utilities ***/
    public String getDeviceName() {
        // Example: manufacturer "ABC" with model "ABC 9" gives "ABC 9"; manufacturer "ABC" with
        // model "z1" gives "ABC z1", where only the manufacturer is upper-cased.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model.toUpperCase();
        } else {
            return manufacturer.toUpperCase() + " " + model;
        }
    }

    @SuppressLint("HardwareIds")
    public String getUUID() {
        // A non-null debug identifier overrides everything and is returned without touching the
        // cache or preferences.
        if (SCKFacadeUtilities.DEBUG_UUID != null)
            return SCKFacadeUtilities.DEBUG_UUID;

        if (cachedUdid != null) {
            if (!SCKFacadeUtilities.BUILD_PRODUCTION){
                LogHelperFacade.i(TAG, "udid: " + cachedUdid);}
            return cachedUdid;
        }

        // Without a context, neither preferences nor secure settings can be read, so callers must
        // handle a null identifier.
        if (context == null) {
            LogHelperFacade.e(TAG, "ILLEGAL STATE: context not setted.");
            return null;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A previously stored identifier wins over the current ANDROID_ID, which keeps the value
        // stable across runs.
        cachedUdid = prefs.getString("PREF_UNIQUE_ID", null);

        if (cachedUdid == null) {
            String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
            // The identifier is the upper-cased ANDROID_ID written twice, e.g. "ab12" becomes
            // "AB12AB12".
            cachedUdid = androidID + androidID;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PREF_UNIQUE_ID", cachedUdid);
            // commit() writes synchronously, so the identifier is on disk before it is returned.
            editor.commit();
        }

        if (!SCKFacadeUtilities.BUILD_PRODUCTION){
            LogHelperFacade.i(TAG, "udid: " + cachedUdid);}
        return cachedUdid;
    }

    /*** Getters and setter ***/
    public Context getContext() {
        return context;
    }

    /**
     * Returns this so the context can be set in the same expression that obtains the facade.
     */
    public SCKGenericFacade setContext(Context context) {
        this.context = context;
        return this;
    }
}
