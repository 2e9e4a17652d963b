package com.solmeria.solmeria.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.solmeria.utilities.SettingsUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J23: the auto-open settings screen (the one the auto-open notification opens) switches auto-open
 * off, and the setting is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoOpenSettingsJobTest {

    @Test
    public void theSwitchTurnsAutoOpenOffAndKeepsIt() {
        AutoOpenSettingsActivity activity = Robolectric.buildActivity(AutoOpenSettingsActivity.class).setup().get();
        CheckBox enabled = activity.findViewById(R.id.settingAutoOpenSectionDetail).findViewById(R.id.settingsSwitch);
        assertTrue(enabled.isChecked());

        enabled.performClick();

        assertFalse(SettingsUtilities.getInstance().getAppSettings().isEnableAutoOpen());
        assertFalse(Prefs.getInstance().getBoolFromPrefs("enableAutoOpen", true));
    }
}
