/*
 * Drives the app from its launcher intent to the login screen, through a refused and an accepted
 * login, and then out again through logout. The shared helpers in StartJobTest start each activity
 * from the intent that the previous screen queued on the shadow application. The logIn helper
 * fills the login fragment's fields and taps its button. nextScreen takes the next queued intent
 * that names a component. The steps must run in order: each one reads the activity, dialog or
 * intent that the step before it left behind.
 */
package com.solmeria.solmeria.activities;

import static com.solmeria.solmeria.activities.StartJobTest.app;
import static com.solmeria.solmeria.activities.StartJobTest.clickItem;
import static com.solmeria.solmeria.activities.StartJobTest.hasText;
import static com.solmeria.solmeria.activities.StartJobTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.fragments.LoginFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J4: logging in through the login screen that the tutorial leads to, the backend's refusal of a
 * wrong password, and logging out from the drawer menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    @Before
    public void setUp() {
        // The facade singleton outlives earlier tests, so it is pointed at this test's backend
        // only after their late answers have settled.
        StartJobTest.useThisTestsBackend();
    }

    @Test
    public void aWrongPasswordIsRefusedTheRightOneOpensTheLocksAndLogoutReturnsToTheStart() {
        start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        // With no account stored, the splash that the launcher intent resolves to queues the
        // tutorial, and that intent is taken from the shadow application.
        Activity tutorial = start(shadowOf(app()).getNextStartedActivity());
        assertTrue(tutorial instanceof TutorialActivity);
        tutorial.findViewById(R.id.skipTextView).performClick();
        AppFlow.settle(300);
        tutorial.findViewById(R.id.loginTextView).performClick();
        AppFlow.settle(300);
        assertTrue(((TutorialActivity) tutorial).getCurrFragment() instanceof LoginFragment);

        logIn(tutorial, "demo@example.com", "Wrong1234");
        // The latest dialog could be missing or not yet built, so the wait also needs it showing
        // and holding its message view.
        AppFlow.waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(tutorial.getString(R.string.title_login), text(alert.findViewById(R.id.dialog_title)));
        assertTrue(text(alert.findViewById(R.id.dialog_message)).contains("Invalid user or password"));
        // A refusal must leave the tutorial open, the button ready for a retry and no account
        // stored in the facade.
        assertFalse(tutorial.isFinishing());
        assertTrue(tutorial.findViewById(R.id.login_button).isEnabled());
        assertFalse(SCKFacade.getInstance().hasAccount());
        // Dismissing the refusal keeps it from covering the second login attempt.
        alert.findViewById(R.id.dialog_ok).performClick();

        logIn(tutorial, "demo@example.com", "Demo1234");
        // Success finishes the tutorial, so waiting on isFinishing makes sure the MainActivity
        // intent has been queued before nextScreen reads it.
        AppFlow.waitUntil("the locks", () -> tutorial.isFinishing());
        Intent next = nextScreen();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
        MainActivity main = (MainActivity) start(next);
        AppFlow.waitUntil("the lock list", () -> hasText(main.getWindow().getDecorView(), "Front door"));

        clickItem((ListView) main.findViewById(R.id.left_drawer), main.getString(R.string.menu_logout));
        AppFlow.settle(200);
        // Logout asks for confirmation, and its OK button is the latest dialog's dialog_ok.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        AppFlow.waitUntil("the start", () -> main.isFinishing());
        Intent start = nextScreen();
        assertNotNull(start);
        assertEquals(TutorialActivity.class.getName(), start.getComponent().getClassName());
        assertFalse(SCKFacade.getInstance().hasAccount());
        // Zero accounts of the app's account type means logout also removed the account from
        // AccountManager, not only from the facade.
        assertEquals(0, AccountManager.get(app()).getAccountsByType(app().getString(R.string.SOLMERIA_ACCOUNT_TYPE)).length);
    }

    /** The next screen of the app that was started; system screens (such as Bluetooth's) are skipped. */
    static Intent nextScreen() {
        // The loop has an empty body because its condition consumes the intents. It skips those
        // without a component, such as system requests, and returns the first named one, or null
        // once the queue is empty.
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null && intent.getComponent() == null) {
        }
        return intent;
    }

    /** Types the credentials into the login screen's fields and taps its button, which they enable. */
    private static void logIn(Activity activity, String email, String password) {
        // Each credential row is a layout that holds its own valueEditText, so the lookup goes
        // through the row id first.
        View screen = ((TutorialActivity) activity).getCurrFragment().getView();
        ((EditText) screen.findViewById(R.id.login_username).findViewById(R.id.valueEditText)).setText(email);
        ((EditText) screen.findViewById(R.id.login_password).findViewById(R.id.valueEditText)).setText(password);
        // Both fields filled must enable the button; otherwise the click would do nothing and the
        // test would only fail later, at a wait.
        assertTrue(screen.findViewById(R.id.login_button).isEnabled());
        screen.findViewById(R.id.login_button).performClick();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
