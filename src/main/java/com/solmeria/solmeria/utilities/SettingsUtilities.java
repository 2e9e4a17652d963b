/*
 * Keeps the app settings as one in-memory AppSettings object, filled from Prefs when the instance
 * is built. setAppSettings changes that object and writes it back, so the object and the stored
 * values stay in step. getInstance lazily creates one shared instance. The edit time and the
 * killed flag are read and written straight through Prefs instead of through the model.
 */
package com.solmeria.solmeria.utilities;

import com.solmeria.solmeria.models.AppSettings;

public class SettingsUtilities
{
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static SettingsUtilities instance = null;

	private Prefs prefs;

	private AppSettings appSettings;

	private final String tag = SettingsUtilities.class.getSimpleName();
	
	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static SettingsUtilities getInstance()
	{
		if(instance == null )
		{
			instance = new SettingsUtilities();
		}
		return instance;
	}
	
	public SettingsUtilities()
	{
		prefs = Prefs.getInstance();
		// The load goes through setAppSettings. Because appSettings is still null, that call
		// creates the model and then writes every value back to Prefs, so defaults such as a 6.5
		// knock force are stored on first run.
		loadSettingsFromPrefs();
	}

	private void loadSettingsFromPrefs()
	{
		// Each default applies only when its key is absent. For example, a fresh install gets
		// useProximity and enableAutoOpen true, all other flags false, and an edit time of 0.
		setAppSettings( prefs.getBoolFromPrefs( "activatePasscode", false ),
						prefs.getStringFromPrefs( "appPasscode", "4321"),
						prefs.getBoolFromPrefs( "showLockList", false ),							//Default showLockList
						prefs.getBoolFromPrefs( "showHints", false ),
						prefs.getBoolFromPrefs( "showVirtualKeyboard", false ),
						prefs.getBoolFromPrefs( "batteryAlert", false ),
						prefs.getFloatFromPrefs( "knockKnockZForce", 6.5f ),
						prefs.getBoolFromPrefs("useProximity", true),
						prefs.getBoolFromPrefs("hideDisabled", false),
						prefs.getBoolFromPrefs("hideLocation", false),
						prefs.getBoolFromPrefs("showBenchmark", false),
						prefs.getLongFromPrefs("peripheralsEditTime", 0),
						prefs.getBoolFromPrefs("enableAutoOpen", true));
	}
	
	public void clearPrefs()
	{
		// knockKnockZForce and isKilled are not in this list, so they keep their stored values
		// after clearing.
		String[] removeKeys = 
			{
				"activatePasscode",
				"appPasscode",
				"showLockList",
				"showHints",
				"showVirtualKeyboard",
				"batteryAlert",
				"useProximity",
				"hideDisabled",
				"hideLocation",
				"showBenchmark",
				"peripheralsEditTime",
				"enableAutoOpen"
			};

		prefs.removeFromPrefs( removeKeys );
		
		// Removing the keys does not touch the model already in memory, so it has to be reset as
		// well. Otherwise getAppSettings would keep returning the old values.
		appSettings.reset();
	}

	public AppSettings getAppSettings() {
		return appSettings;
	}

	/**
	 * Reads Prefs directly, so it returns what savePeripheralsEditTime stored even though that
	 * method never updates the model.
	 */
	public long getPeripheralsEditTime()
	{
		return prefs.getLongFromPrefs("peripheralsEditTime", 0);
	}

	public boolean isKilled()
	{
		return prefs.getBoolFromPrefs("isKilled", false);
	}

	public void saveKilledStatus(boolean status)
	{
		prefs.saveBoolToPrefs("isKilled", status);
	}

	public void savePeripheralsEditTime()
	{
		// Stored as whole seconds since the epoch; for example, 1,700,000,000,123 ms becomes
		// 1,700,000,000.
		long currentDate = System.currentTimeMillis() / 1000;

		prefs.saveLongToPrefs("peripheralsEditTime", currentDate);
	}

	/**
	 * On the first call this builds the model. After that it updates the existing object in place,
	 * so callers holding the reference from getAppSettings see the new values. Either way it then
	 * persists them.
	 */
	public void setAppSettings(boolean usePasscode, String appPasscode, boolean useLockList, boolean showHint, boolean showVirtualKeyboard, boolean batteryAlert, float knockKnockZForce, boolean useProximity, boolean hideDisabled, boolean hideLocation, boolean showBenchmark, long gotPeripheralsDate, boolean enableAutoOpen)
	{
		if( appSettings == null )
		{
			appSettings = new AppSettings( usePasscode, appPasscode, useLockList, showHint, showVirtualKeyboard, batteryAlert, knockKnockZForce, useProximity, hideDisabled, hideLocation, showBenchmark, gotPeripheralsDate, enableAutoOpen );
		}
		else
		{
			appSettings.setUsePasscode(usePasscode);
			appSettings.setAppPasscode(appPasscode);
			appSettings.setUseLockList(useLockList);
			appSettings.setShowHint(showHint);
			appSettings.setShowVirtualKeyboard(showVirtualKeyboard);
			appSettings.setBatteryAlert(batteryAlert);
			appSettings.setKnockKnockZForce(knockKnockZForce);
			appSettings.setUseProximity(useProximity);
			appSettings.setHideDisabled(hideDisabled);
			appSettings.setHideLocation(hideLocation);
			appSettings.setShowBenchmark(showBenchmark);
			appSettings.setGotPeripheralsDate(gotPeripheralsDate);
			appSettings.setEnableAutoOpen(enableAutoOpen);
		}
		
		writeAppSettingsPrefs();
	}
	
	/**
	 * gotPeripheralsDate is not written here; the peripheralsEditTime key is saved only by
	 * savePeripheralsEditTime.
	 */
	public void writeAppSettingsPrefs()
	{
		prefs.saveBoolToPrefs( "activatePasscode", appSettings.isUsePasscode() );
		prefs.saveStringToPrefs( "appPasscode", appSettings.getAppPasscode() );
		prefs.saveBoolToPrefs( "showLockList", appSettings.isUseLockList() );
		prefs.saveBoolToPrefs( "showHints", appSettings.isShowHint() );
		prefs.saveBoolToPrefs( "showVirtualKeyboard", appSettings.isShowVirtualKeyboard() );
		prefs.saveBoolToPrefs( "batteryAlert", appSettings.isBatteryAlert() );
		prefs.saveFloatToPrefs("knockKnockZForce", appSettings.getKnockKnockZForce());
		prefs.saveBoolToPrefs("useProximity", appSettings.isUseProximity());
		prefs.saveBoolToPrefs("hideDisabled", appSettings.isHideDisabled());
		prefs.saveBoolToPrefs("hideLocation", appSettings.isHideLocation());
		prefs.saveBoolToPrefs("showBenchmark", appSettings.shouldShowBenchmark());
		prefs.saveBoolToPrefs("enableAutoOpen", appSettings.isEnableAutoOpen());
	}
}
