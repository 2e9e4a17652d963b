/*
 * Runs the account journeys through real screens under Robolectric: registering with an email from
 * the screen the app opens for someone without an account, verifying that email from the profile
 * with the code the test backend issued, and registering a phone number from the menu of a guest
 * session. Activities are built from the intents the app records as started, and each wait lets
 * the app's background calls finish before the test reads alerts, fragments or backend state. The
 * first two tests share the `check` field, which `openRegistration` sets and which the tests later
 * use for their alert strings.
 */
package com.solmeria.solmeria.fragments;

import static com.solmeria.solmeria.fragments.AccountScreens.alert;
import static com.solmeria.solmeria.fragments.AccountScreens.shown;
import static com.solmeria.solmeria.fragments.AccountScreens.type;
import static com.solmeria.solmeria.fragments.AccountScreens.typeCode;
import static com.solmeria.solmeria.fragments.AccountScreens.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.CheckUserRegisteredActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.TutorialActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.stubs.start.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J3: a new user registers on the registration screen, then verifies the email from the profile. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {

    /**
     * Null until `openRegistration` runs; the tests read alert texts through it, so they must open
     * the form first.
     */
    private CheckUserRegisteredActivity check;

    @Before
    public void setUp() {
        // Runs before each test, so every journey starts from the app and backend that
        // `AccountScreens` prepares.
        AccountScreens.thisTestsApp();
    }

    @Test
    public void newUserRegistersThenVerifiesTheEmail() {
        Fragment form = openRegistration();
        fill(form, "ada@example.com", "Ada", "Lovelace", "Engine1843");
        // The register button is an included layout; only its `footerButton` child takes the
        // click.
        form.getView().findViewById(R.id.register_button).findViewById(R.id.footerButton).performClick();
        waitForAlert(check.getString(R.string.alert_register_success));
        AccountScreens.tapAlertOk();
        // A finishing registration activity shows that the app logged the new user in after the
        // alert's OK.
        AppFlow.waitUntil("the login after registering", () -> check.isFinishing());
        assertTrue(SCKFacade.getInstance().hasAccount());

        // the profile lists the email to verify; its panel's "validate" answer opens the code screen
        MainActivity main = AccountScreens.mainWithMenuItem("profile");
        AppFlow.waitUntil("the profile", () -> shown(main, R.id.content_frame) instanceof ProfileFragment);
        ListView emails = main.findViewById(R.id.emailsListView);
        // No row view is passed; position 0 picks the first and only email, the one just
        // registered.
        emails.performItemClick(null, 0, 0);
        // The row starts the over panel for a result; the test answers in its place with `result`
        // 1 and `OVER_PANEL_EXTRA_EMAIL` 0, the answer this flow expects to lead to the code
        // screen.
        Intent panel = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(panel, Activity.RESULT_OK,
                new Intent().putExtra("result", 1).putExtra("OVER_PANEL_EXTRA_EMAIL", 0));
        AppFlow.waitUntil("the code screen", () -> shown(main, R.id.content_frame) instanceof VerifyEmailFragment);
        Fragment verify = shown(main, R.id.content_frame);
        // The code is the last one the test backend issued for that address, as the verification
        // mail would carry it.
        typeCode(verify, R.id.forgot_pwd_email, HostApplication.backend.lastCode("ada@example.com"));
        verify.getView().findViewById(R.id.forgot_pwd_button).findViewById(R.id.footerButton).performClick();
        waitForAlert(main.getString(R.string.alert_verify_email_success));

        // A fresh profile request shows the flag as the backend now holds it, not as the screen
        // last drew it.
        assertTrue(profile().emails.get(0).isValidated());
        assertTrue(AppFlow.logIn("ada@example.com", "Engine1843"));
    }

    @Test
    public void invalidFormAndTakenEmailAreRefused() {
        Fragment form = openRegistration();
        // An address with no dot after the `@` is refused by the app itself: the alert is read at
        // once, with no wait for the backend.
        fill(form, "ada@example", "Ada", "Lovelace", "Engine1843");
        form.getView().findViewById(R.id.register_button).findViewById(R.id.footerButton).performClick();
        assertEquals(check.getString(R.string.alert_register_email_invalid), alert());
        AccountScreens.tapAlertOk();

        // Only the email changes; the other fields and the ticked terms box stay from the first
        // attempt.
        type(form, R.id.registerEmail, "demo@example.com");
        form.getView().findViewById(R.id.register_button).findViewById(R.id.footerButton).performClick();
        // The backend's refusal arrives later as an alert whose text ends in "(14)"; only that
        // suffix is matched.
        AppFlow.waitUntil("the backend's refusal", () -> alert() != null && alert().endsWith("(14)"));
        assertFalse(AppFlow.logIn("demo@example.com", "Engine1843"));
    }

    @Test
    public void aPhoneAloneRegistersFromTheMenu() {
        // the menu offers registration to a guest: the guest session that the app's start asks of this test's backend
        final boolean[] guest = new boolean[1];
        // The callback only flips the flag; the wait also needs `isGhost`, so the menu is opened
        // only once a guest session exists.
        SCKApplicationController.getInstance().singleSignOn(RuntimeEnvironment.getApplication(), false, () -> guest[0] = true);
        AppFlow.waitUntil("the guest session", () -> guest[0] && SCKFacade.getInstance().isGhost());
        MainActivity main = AccountScreens.mainWithMenuItem("register");
        AppFlow.waitUntil("the form", () -> shown(main, R.id.content_frame) instanceof RegisterMenuFragment);
        Fragment form = shown(main, R.id.content_frame);
        type(form, R.id.registerPhone, "+393331234567");
        type(form, R.id.registerPassword, "Engine1843");
        form.getView().findViewById(R.id.register_terms_checkbox).performClick();
        View register = form.getView().findViewById(R.id.register_button).findViewById(R.id.footerButton);
        assertTrue(register.isEnabled());
        register.performClick();
        // Either outcome ends the wait, so a refusal fails at the next assertion instead of
        // running out the wait.
        AppFlow.waitUntil("the login after registering", () -> SCKFacade.getInstance().hasAccount() || alert() != null);
        assertNull(alert());
        assertTrue(AppFlow.logIn("+393331234567", "Engine1843"));
    }

    /** The registration the app opens for someone with no account (SCKApplicationController.startCheckRegistered). */
    private Fragment openRegistration() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // The app starts the next screen from the tutorial; Robolectric records the intent rather
        // than launching it, so the test builds that activity itself.
        SCKApplicationController.getInstance().startCheckRegistered(tutorial);
        Intent intent = shadowOf(tutorial).getNextStartedActivity();
        check = Robolectric.buildActivity(CheckUserRegisteredActivity.class, intent).setup().get();
        AppFlow.waitUntil("the form", () -> shown(check, R.id.emptyLayout) instanceof RegisterFragment);
        return shown(check, R.id.emptyLayout);
    }

    private static void fill(Fragment form, String email, String name, String surname, String password) {
        type(form, R.id.registerEmail, email);
        type(form, R.id.registerName, name);
        type(form, R.id.registerSurname, surname);
        type(form, R.id.registerPassword, password);
        form.getView().findViewById(R.id.register_terms_checkbox).performClick();
    }

    private static User profile() {
        // A one-element array lets the callback hand out its answer; the success flag is ignored,
        // so a failure that delivers null makes the wait run out.
        final User[] user = new User[1];
        SCKFacade.getInstance().getUserProfileCallback(new ResponseCallback<User>() {
            @Override
            public void requestCallback(boolean success, User response) {
                user[0] = response;
            }
        });
        AppFlow.waitUntil("the profile answer", () -> user[0] != null);
        return user[0];
    }
}
