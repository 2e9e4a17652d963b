/*
 * Logs in, removes FEATURE_BLUETOOTH_LE from the shadow package manager and reruns the BLE check.
 * It then builds MainActivity and looks for the intent it started for BlockingAlertActivity. That
 * intent builds the alert, whose title and button texts are checked upper-cased against string
 * resources, and its description as is. Clicking the button finishes the alert, and its result is
 * handed back to MainActivity. A second MainActivity must then start no alert.
 */
package com.solmeria.solmeria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.solmeria.passepartout.utils.BleUtils;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.stubs.start.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** J30: on a phone without Bluetooth LE the main screen blocks with an alert, until the user asks not to see it again. */
@RunWith(RobolectricTestRunner.class)
public class BlockingAlertJobTest {

    @Test
    public void withoutBluetoothLeTheAlertShowsUntilTheUserHidesIt() {
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        // Done before checkBleSupported, which reads the feature from this package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BleUtils.checkBleSupported(RuntimeEnvironment.getApplication()); // as the app's start checks it

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent asked = alertStartedBy(main);
        assertTrue("the blocking alert is started", asked != null);
        BlockingAlertActivity alert = Robolectric.buildActivity(BlockingAlertActivity.class, asked).setup().get();
        assertEquals(main.getString(R.string.blocking_alert_bt_title).toUpperCase(), text(alert, R.id.blockingAlertTitleTextView));
        assertEquals(main.getString(R.string.blocking_alert_bt_description), text(alert, R.id.blockingAlertDescriptionTextView));
        assertEquals(main.getString(R.string.never_show_again).toUpperCase(), text(alert, R.id.blockingAlertButton));
        alert.findViewById(R.id.blockingAlertButton).performClick();
        assertTrue(alert.isFinishing());
        // Hands the alert's result code and intent to main, as the alert's end would deliver them.
        shadowOf(main).receiveResult(asked, shadowOf(alert).getResultCode(), shadowOf(alert).getResultIntent());

        assertNull("not shown again", alertStartedBy(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    private static String text(BlockingAlertActivity alert, int id) {
        return ((TextView) alert.findViewById(id)).getText().toString();
    }

    private static Intent alertStartedBy(MainActivity main) {
        ShadowActivity shadow = shadowOf(main);
        // Each call takes intents off the shadow's queue, so later calls see only intents not yet
        // taken; intents for other activities are skipped.
        for (Intent i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity()) {
            if (i.getComponent() != null && BlockingAlertActivity.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        // No started intent named BlockingAlertActivity.
        return null;
    }
}
