/*
 * Drives the account screens of a Robolectric app against the test backend and checks every
 * password outcome by logging in again, old password then new. The change test reaches the change
 * screen through the profile and keeps the activity in the field, while the two reset tests reach
 * the same reset fragment by different paths. One path goes from the registration form through the
 * login screen and the email request, then types the mailed code. The other opens the mailed link,
 * which lands in the tutorial activity. Both reset tests finish through the shared resetAndLogIn.
 */
package com.solmeria.solmeria.fragments;

import static com.solmeria.solmeria.fragments.AccountScreens.alert;
import static com.solmeria.solmeria.fragments.AccountScreens.shown;
import static com.solmeria.solmeria.fragments.AccountScreens.type;
import static com.solmeria.solmeria.fragments.AccountScreens.waitForAlert;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;

import com.solmeria.solmeria.activities.CheckUserRegisteredActivity;
import com.solmeria.solmeria.activities.StartJobTest;
import com.solmeria.solmeria.activities.TutorialActivity;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.stubs.start.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J5: change the password from the profile, reset it by a mailed code or link, add and edit an email. */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobTest {

    /**
     * Set only by openChangePassword, so it stays null in the reset tests, which pass their own
     * activity to resetAndLogIn.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        AccountScreens.thisTestsApp();
    }

    @Test
    public void changedPasswordReplacesTheOldOne() {
        // openChangePassword has just logged in with Demo1234, so that is the current password the
        // form must be given.
        Fragment change = openChangePassword();
        type(change, R.id.currentPwdInclude, "Demo1234");
        type(change, R.id.newPwdInclude, "Fresh5678");
        type(change, R.id.confirmNewPwdInclude, "Fresh5678");
        change.getView().findViewById(R.id.change_pwd_button).findViewById(R.id.footerButton).performClick();
        // Waiting for the success alert makes the login checks below run only after the backend
        // has answered the change.
        waitForAlert(main.getString(R.string.alert_change_pwd_success));

        // Each logIn call is a fresh login, so the old password must fail and the new one must
        // pass on the same account.
        assertFalse(AppFlow.logIn("demo@example.com", "Demo1234"));
        assertTrue(AppFlow.logIn("demo@example.com", "Fresh5678"));
    }

    @Test
    public void forgottenPasswordIsResetByTheMailedCode() {
        // from the registration screen's login link, the login screen's "forgot password" link
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Robolectric records the started intent without launching it, so the check activity is
        // built by hand from that intent.
        SCKApplicationController.getInstance().startCheckRegistered(tutorial);
        CheckUserRegisteredActivity check = Robolectric.buildActivity(CheckUserRegisteredActivity.class,
                shadowOf(tutorial).getNextStartedActivity()).setup().get();
        // The screens replace one another inside emptyLayout; each wait keeps the next click from
        // landing on a view of the screen being left.
        AppFlow.waitUntil("the form", () -> shown(check, R.id.emptyLayout) instanceof RegisterFragment);
        check.findViewById(R.id.register_login_link).performClick();
        AppFlow.waitUntil("the login", () -> shown(check, R.id.emptyLayout) instanceof LoginFragment);
        check.findViewById(R.id.login_extra_link).performClick();
        AppFlow.waitUntil("the request", () -> shown(check, R.id.emptyLayout) instanceof ResendEmailFragment);
        Fragment request = shown(check, R.id.emptyLayout);
        type(request, R.id.resendEmail, "demo@example.com");
        request.getView().findViewById(R.id.sendRequestBtn).performClick();
        AppFlow.waitUntil("the reset", () -> shown(check, R.id.emptyLayout) instanceof ResetPasswordFragment);

        Fragment reset = shown(check, R.id.emptyLayout);
        // The test backend keeps the last code it mailed to the address, so the test types the
        // code the user would read.
        AccountScreens.typeCode(reset, R.id.resetCodeInclude, HostApplication.backend.lastCode("demo@example.com"));
        resetAndLogIn(reset, check);
    }

    @Test
    public void forgottenPasswordIsResetByTheMailedLink() {
        // The mail is requested through the facade rather than the screens, so the test first
        // waits for the token the app gets on start.
        AppFlow.waitUntil("the start's guest token", () -> SCKFacade.getInstance().getToken() != null);
        final Boolean[] mailed = new Boolean[1];
        SCKFacade.getInstance().generateResetPasswordCodeCallback("demo@example.com", null, (ok, r) -> mailed[0] = ok);
        AppFlow.waitUntil("the mail", () -> mailed[0] != null);
        StartJobTest.openLink(HostApplication.backend.lastLink("demo@example.com"));
        // The link's screen only starts the tutorial; the test builds that started activity
        // itself.
        TutorialActivity tutorial = (TutorialActivity) StartJobTest.start(StartJobTest.nextStarted(TutorialActivity.class));
        // On this path the reset fragment sits in the tutorial's frame, not in emptyLayout.
        AppFlow.waitUntil("the reset", () -> shown(tutorial, R.id.content_tutorial_frame) instanceof ResetPasswordFragment);

        Fragment reset = shown(tutorial, R.id.content_tutorial_frame);
        resetAndLogIn(reset, tutorial);
    }

    /** Sets the new password on the reset screen, which then leaves its activity; only the new password logs in. */
    private static void resetAndLogIn(Fragment reset, Activity screen) {
        type(reset, R.id.newPwdInclude, "Fresh5678");
        type(reset, R.id.confirmNewPwdInclude, "Fresh5678");
        reset.getView().findViewById(R.id.change_pwd_button).findViewById(R.id.footerButton).performClick();
        // Holds for both callers: the check activity in the code path, the tutorial in the link
        // path.
        AppFlow.waitUntil("the logged start", screen::isFinishing);

        assertFalse(AppFlow.logIn("demo@example.com", "Demo1234"));
        assertTrue(AppFlow.logIn("demo@example.com", "Fresh5678"));
    }

    private Fragment openChangePassword() {
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        main = AccountScreens.mainWithMenuItem("profile");
        AppFlow.waitUntil("the profile", () -> shown(main, R.id.content_frame) instanceof ProfileFragment);
        // On the profile screen this option opens the change screen in the same content frame.
        main.findViewById(R.id.optionTextView).performClick();
        AppFlow.waitUntil("the change screen", () -> shown(main, R.id.content_frame) instanceof ChangePasswordFragment);
        return shown(main, R.id.content_frame);
    }
}
