/*
 * Logs the demo user in against the test backend, builds MainActivity and opens the settings
 * fragment by clicking its drawer row, then drives two settings. In the first test, the passcode
 * switch sets a code, and a pause and resume of the same activity must start PasscodeActivity,
 * which refuses a wrong code and finishes on the right one. In the second, developer options are
 * unlocked from the version text and a backend address is picked from a dialog, which must reach
 * prefs, the facade and the screen. An @After hook points the facade back at the test backend.
 */
package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.SCKApplication;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.PasscodeActivity;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.models.MenuItem;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.stubs.start.HostApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J29: the settings screen, reached from the drawer after login. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * Kept as a field so that the passcode test can pause and resume the very activity that
     * openSettings built.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Each settle gives the main looper time to run the pending fragment work before the drawer is
     * read and before the current fragment is checked to be a SettingsFragment.
     */
    private MainActivity openSettings() {
        // the facade is a singleton that outlives the test before: it follows this test's backend
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        // The flag is static, so it would otherwise carry over from an earlier test in the same
        // JVM.
        SCKApplication.rightPasscodeInserted = false; // as in a fresh process
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        AppFlow.settle(500);
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            // Matches on the MenuItem id rather than on the row's position, so the test still
            // works if the drawer's order changes.
            if (item instanceof MenuItem && "settings".equals(((MenuItem) item).id)) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
            }
        }
        AppFlow.settle(300);
        assertTrue(main.getCurrFragment() instanceof SettingsFragment);
        return main;
    }

    /**
     * The developer-options test moves the facade's API domain to the address it picks, so it is
     * put back here for the next test.
     */
    @After
    public void backToTheBackend() {
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
    }

    /**
     * Fills the fields named code1EditText, code2EditText and so on, one character each; for
     * "1234" it fills code1 to code4. The ids are looked up by name at run time, so the layout
     * must hold one such field per digit.
     */
    private static void type(View codeLayout, String digits) {
        for (int i = 0; i < digits.length(); i++) {
            int id = codeLayout.getResources().getIdentifier("code" + (i + 1) + "EditText", "id", codeLayout.getContext().getPackageName());
            ((TextView) codeLayout.findViewById(id)).setText(digits.substring(i, i + 1));
        }
    }

    /**
     * A depth-first walk of the tree that clicks every clickable TextView whose trimmed text
     * equals the digit; ViewGroups are searched inside and never matched themselves.
     */
    private static void press(ViewGroup root, String digit) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof ViewGroup) {
                press((ViewGroup) v, digit);
            } else if (v instanceof TextView && v.hasOnClickListeners() && digit.equals(((TextView) v).getText().toString().trim())) {
                v.performClick();
            }
        }
    }

    /**
     * Each character is pressed in order on the keypad under passcodeContainerLinearLayout, as a
     * user would tap it.
     */
    private static void enter(PasscodeActivity activity, String code) {
        for (char c : code.toCharArray()) {
            press((ViewGroup) activity.findViewById(R.id.passcodeContainerLinearLayout), String.valueOf(c));
        }
    }

    @Test
    public void aPasscodeSetInSettingsIsAskedAndAWrongOneRefused() {
        MainActivity main = openSettings();
        View root = main.getCurrFragment().getView();
        ((CheckBox) root.findViewById(R.id.settingPasscodeSectionDetail).findViewById(R.id.settingsSwitch)).performClick();
        AppFlow.settle(300);
        // Taken from the root of the window that holds insertPasscode, so that the confirm field
        // and the footer button are found beside it.
        View set = main.findViewById(R.id.insertPasscode).getRootView();
        type(set.findViewById(R.id.insertPasscode), "1234");
        type(set.findViewById(R.id.confirmPasscode), "1234");
        set.findViewById(R.id.footerButton).performClick();
        AppFlow.settle(300);

        // The activity coming back to the foreground is the point at which the passcode is
        // expected to be asked.
        controller.pause().resume();
        Intent asked = shadowOf(main).getNextStartedActivity();
        // Skips started intents that have no component or name another activity; asked ends as
        // null when none names PasscodeActivity.
        while (asked != null && (asked.getComponent() == null || !PasscodeActivity.class.getName().equals(asked.getComponent().getClassName()))) {
            asked = shadowOf(main).getNextStartedActivity();
        }
        assertTrue("the passcode is asked", asked != null);
        PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class, asked).setup().get();
        enter(passcode, "4321");
        assertFalse("a wrong passcode is refused", passcode.isFinishing());
        enter(passcode, "1234");
        assertTrue(passcode.isFinishing());
    }

    @Test
    public void developerOptionsSwitchTheBackendAddress() {
        MainActivity main = openSettings();
        View root = main.getCurrFragment().getView();
        // The version text is tapped six times, with a short settle after each tap, to make the
        // developer options entry available.
        for (int i = 0; i < 6; i++) {
            root.findViewById(R.id.solmeriaVersionTextView).performClick();
            AppFlow.settle(50);
        }
        root.findViewById(R.id.developerOptionsComponent).performClick();
        AppFlow.settle(300);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(DeveloperOptionsFragment.class.getName()) != null);
        main.findViewById(R.id.serverComponent).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // The label of the second choice is read before the click, so that the three checks
        // compare against that exact string.
        String chosen = choices.getAdapter().getItem(1).toString();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        AppFlow.settle(100);
        // The chosen address must be stored under CUSTOM_API_URL, returned by the facade's
        // getApiDomain, and shown as the server row's description.
        assertEquals(chosen, Prefs.getInstance().getStringFromPrefs("CUSTOM_API_URL", ""));
        assertEquals(chosen, SCKFacade.getInstance().getApiDomain());
        assertEquals(chosen, ((TextView) main.findViewById(R.id.serverComponent).findViewById(R.id.settingsDescriptionTextView)).getText().toString());
    }
}
