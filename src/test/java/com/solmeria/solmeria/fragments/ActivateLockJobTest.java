/*
 * Drives the lock-activation screen the way a guest reaches it. KeysFlow starts the lock list, the
 * add button opens the installer, and the installer's button opens ActivateLockActivity, each
 * built from the intent the previous screen started. enterCode spreads the twelve-digit code over
 * the screen's text fields in layout order and taps the use-code button. A valid code ends the
 * screen with RESULT_OK and an isInstaller extra set to true; an invalid one leaves it open behind
 * the app's alert, which carries the backend's error code.
 */
package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.ActivateLockActivity;
import com.solmeria.solmeria.activities.InstallerActivity;
import com.solmeria.solmeria.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J12: a lock activated with its code, from the lock list's add button. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solmeria.solmeria.fragments.activatelock") // a sandbox of its own: see KeysFlow
public class ActivateLockJobTest {

    @Test
    public void guestActivatesGarageWithItsCode() {
        ActivateLockActivity activation = openActivation();
        enterCode(activation, "730264819552");
        // the code is the Garage's: the screen hands the activation on to the installer and closes
        AppFlow.waitUntil("the activation", activation::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activation).getResultCode());
        assertTrue(shadowOf(activation).getResultIntent().getBooleanExtra("isInstaller", false));
    }

    @Test
    public void wrongCodeGivesTheAppsError() {
        ActivateLockActivity activation = openActivation();
        enterCode(activation, "111122223333");
        AppFlow.waitUntil("the error", () -> ShadowDialog.getLatestDialog() instanceof SolmeriaDialog);
        // the app shows the backend's refusal with its error code
        assertEquals("Invalid coupon code (30)", ((SolmeriaDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertFalse(activation.isFinishing());
    }

    /**
     * Each step taps a button and follows the intent it started, and next checks that intent's
     * target class, so a change in the flow fails at the step where it happens.
     */
    private static ActivateLockActivity openActivation() {
        MainActivity main = KeysFlow.start("guest@example.com", "Guest1234", false);
        main.findViewById(R.id.option_ImageView).performClick();
        InstallerActivity installer = next(main, InstallerActivity.class);
        installer.findViewById(R.id.startInstallLockSettingsButton).performClick();
        return next(installer, ActivateLockActivity.class);
    }

    /**
     * Robolectric does not launch a started activity by itself, so the intent recorded on the
     * shadow is built into a new activity and taken through setup. The main looper then runs for
     * 300 ms so the screen's first requests can answer.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        AppFlow.settle(300);
        return started;
    }

    /**
     * Fields are filled in the order collect finds them, four digits each: "730264819552" becomes
     * 7302, 6481 and 9552. The code needs four characters per field found, or substring throws;
     * any characters past that are ignored.
     */
    private static void enterCode(ActivateLockActivity activity, String code) {
        List<EditText> fields = new ArrayList<>();
        collect(activity.findViewById(R.id.twelveDigitCodeMainLayout), fields);
        for (int i = 0; i < fields.size(); i++) {
            fields.get(i).setText(code.substring(4 * i, 4 * i + 4));
        }
        activity.findViewById(R.id.use12DigitCodeButton).performClick();
    }

    /**
     * The walk is depth-first in child order, so the fields come out in the order they are laid
     * out in the view tree.
     */
    private static void collect(android.view.View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }
}
