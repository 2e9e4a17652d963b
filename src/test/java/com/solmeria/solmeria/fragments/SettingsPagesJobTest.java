/*
 * Reaches the settings pages that sit beside the settings screen through the AccountScreens
 * helpers, after @Before has logged the demo user in. On the Bluetooth page, edits in its
 * RecyclerView form must reach Prefs and the SDK's Bluetooth managers at once. On the about page,
 * the WebView must load the bundled HTML assets and the privacy button must swap them; the option
 * button then opens the device info, and pressing it again shares those lines through a chooser.
 * The sequences page must open from the menu with its list.
 */
package com.solmeria.solmeria.fragments;

import static com.solmeria.solmeria.fragments.AccountScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.fragments.settings.SettingsBluetoothFragment;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** J29: the settings pages beside the settings screen, each reached as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesJobTest {

    /**
     * Runs before each test, and the assertion stops the test early if the demo login is refused.
     */
    @Before
    public void logIn() {
        AccountScreens.thisTestsApp();
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
    }

    /**
     * Reads the screen title from title_TextView.
     */
    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.title_TextView)).getText().toString();
    }

    @Test
    public void bluetoothSettingsChangeTheScannerAndTheConnections() {
        MainActivity main = AccountScreens.mainWithMenuItem("settings");
        main.findViewById(R.id.bluetoothSectionDetail).performClick();
        // waitUntil polls the condition, naming the page in its failure, until the content frame
        // shows the Bluetooth fragment.
        AppFlow.waitUntil("the Bluetooth page", () -> shown(main, R.id.content_frame) instanceof SettingsBluetoothFragment);
        RecyclerView form = main.findViewById(R.id.recyclerView);
        // A RecyclerView only creates its rows during a layout pass, so the form is measured and
        // laid out by hand to make getChildAt return rows.
        form.measure(0, 0);
        form.layout(0, 0, 1080, 1920);
        // Row 0 is the retry row and row 1 is the wait-time row; in each, child 0 is the label and
        // child 1 is the control.
        ViewGroup retry = (ViewGroup) form.getChildAt(0);
        ViewGroup wait = (ViewGroup) form.getChildAt(1);
        assertEquals("BLE Connection Retry", ((TextView) retry.getChildAt(0)).getText().toString());
        assertEquals("1000", ((EditText) wait.getChildAt(1)).getText().toString());

        ((Switch) retry.getChildAt(1)).setChecked(true);
        ((EditText) wait.getChildAt(1)).setText("2500");
        // The checks come right after the edits with no settle, so the listeners must write
        // through at once, both to Prefs and to the SDK managers.
        assertTrue(Prefs.getInstance().getBoolFromPrefs("bleRetryEnabled", false));
        assertTrue(PPLCentralManager.getInstanceForApplication(main).getOptions().enableRetry);
        assertEquals(2500, Prefs.getInstance().getIntFromPrefs("bleScannerStopWaitTime", 0));
        assertEquals(2500, SCKBluetoothScannerManager.getInstance().getStopScanWaitTime());
    }

    @Test
    public void aboutShowsTheAppsPagesAndTheDeviceInfo() throws Exception {
        MainActivity main = AccountScreens.mainWithMenuItem("about");
        AppFlow.waitUntil("the about page", () -> shown(main, R.id.content_frame) instanceof LegacyFragment);
        assertEquals(main.getString(R.string.about), title(main));
        WebView page = main.findViewById(R.id.webView);
        // getLastLoadedUrl gives the asset url the WebView was told to load; the asset helper
        // reads that file to check its heading.
        assertTrue(asset(main, shadowOf(page).getLastLoadedUrl()).contains("<h1>About Solmeria</h1>"));
        main.findViewById(R.id.legacyPrivacyBtn).performClick();
        assertTrue(asset(main, shadowOf(page).getLastLoadedUrl()).contains("<h1>Privacy policy</h1>"));

        main.findViewById(R.id.option_ImageView).performClick();
        // The option button on the about page leads to the device info page, where the same button
        // id then shares.
        AppFlow.waitUntil("the device info", () -> shown(main, R.id.content_frame) instanceof UsefulInfoFragment);
        assertEquals(Build.VERSION.RELEASE, ((TextView) main.findViewById(R.id.apiVersionTextView)).getText().toString());
        assertEquals(CommonUtilities.getAppVersionName(main), ((TextView) main.findViewById(R.id.buildTextView)).getText().toString());

        // its share button hands the same lines on
        main.findViewById(R.id.option_ImageView).performClick();
        // Started intents that came earlier are skipped until the chooser.
        Intent shared = shadowOf(main).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(shared.getAction())) {
            shared = shadowOf(main).getNextStartedActivity();
        }
        // The chooser wraps the real send intent in EXTRA_INTENT, and the shared text is that
        // intent's EXTRA_TEXT.
        String text = ((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The release is matched with a space before it and a line break after it, so on release
        // "9" the text must hold " 9\n" and not only a longer number that contains 9.
        assertTrue(text, text.contains(" " + Build.VERSION.RELEASE + "\n") && text.contains(CommonUtilities.getAppVersionName(main)));
    }

    /** The text of the app's asset that a WebView url names. */
    private static String asset(MainActivity main, String url) throws Exception {
        String prefix = "file:///android_asset/";
        assertTrue(url, url.startsWith(prefix));
        try (InputStream in = main.getAssets().open(url.substring(prefix.length()))) {
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    @Test
    public void theSequencesPageOpensFromTheMenu() {
        MainActivity main = AccountScreens.mainWithMenuItem("sequence");
        AppFlow.waitUntil("the sequences page", () -> shown(main, R.id.content_frame) instanceof SolmeriaSequenceFragment);
        // The title is compared with a fixed string, not with a string resource.
        assertEquals("SolmeriaSequences", title(main));
        assertTrue(main.findViewById(R.id.solmeriaSequenceListView) != null);
    }
}
