package com.solmeria.solmeria.fragments;

import static com.solmeria.solmeria.fragments.AccountScreens.alert;
import static com.solmeria.solmeria.fragments.AccountScreens.typeCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.CheckUserRegisteredActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.StartJobTest;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.utilities.GCommonUtilities;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.stubs.start.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J6: the user's operative code, set twice on the registration check screens, checked, reset by a mailed code or link. */
@RunWith(RobolectricTestRunner.class)
public class OperativeCodeJobTest {

    private CheckUserRegisteredActivity check;

    @Before
    public void setUp() {
        AccountScreens.thisTestsApp();
    }

    @Test
    public void codeSetOnBothScreensIsHeldByTheBackend() {
        openCheck();
        typeCode(current(), R.id.operativeCodeNumeric, "2580");
        shows(ConfirmOperativeCodeFragment.class);
        typeCode(current(), R.id.confirmOperativeCodeNumeric, "2580");
        current().getView().findViewById(R.id.confirmOperativeCodeSendEmailLayout).performClick(); // no reminder mail
        current().getView().findViewById(R.id.confirmOperativeCodeButton).performClick();
        AppFlow.waitUntil("the main screen", () -> startedMain());

        assertTrue(backendAccepts("2580"));
        assertFalse(backendAccepts("0000"));
    }

    @Test
    public void mismatchedAndWrongCodesAreRefused() {
        // a confirmation that differs from the first entry
        openCheck();
        typeCode(current(), R.id.operativeCodeNumeric, "2580");
        shows(ConfirmOperativeCodeFragment.class);
        typeCode(current(), R.id.confirmOperativeCodeNumeric, "2581");
        current().getView().findViewById(R.id.confirmOperativeCodeButton).performClick();
        assertEquals(check.getString(R.string.alert_operative_codes_different), alert());
        assertFalse(backendAccepts("2581"));

        // a user whose code is set types a wrong one: the backend refuses it and the phone keeps none
        setBackendCode("2580");
        openCheck();
        typeCode(current(), R.id.operativeCodeNumeric, "1111");
        AppFlow.waitUntil("the refusal", () -> alert() != null && alert().contains("(17)"));
        assertFalse(PinManager.getInstance().hasOperativeCode());
        assertTrue(current() instanceof InputOperativeCodeFragment);
    }

    @Test
    public void forgottenCodeIsResetByTheMailedCode() {
        setBackendCode("2580");
        openCheck();
        current().getView().findViewById(R.id.operativeCodeForgotTextView).performClick();
        shows(ResetOperativeCodeFragment.class);

        typeCode(current(), R.id.forgot_pwd_email, HostApplication.backend.lastCode("demo@example.com"));
        current().getView().findViewById(R.id.forgot_pwd_button).findViewById(R.id.footerButton).performClick();
        setNewCode("7391");

        assertTrue(backendAccepts("7391"));
        assertFalse(backendAccepts("2580"));
    }

    @Test
    public void forgottenCodeIsResetByTheMailedLink() {
        setBackendCode("2580");
        openCheck();
        current().getView().findViewById(R.id.operativeCodeForgotTextView).performClick();
        shows(ResetOperativeCodeFragment.class);

        // a link whose code is wrong: the app's alert, and its OK goes on to the main screen
        String link = HostApplication.backend.lastLink("demo@example.com");
        StartJobTest.openLink(link + "9");
        AppFlow.waitUntil("the refusal", () -> alert() != null && alert().contains("(16)"));
        AccountScreens.tapAlertOk();
        StartJobTest.nextStarted(MainActivity.class);

        // the mail's link, tapped instead of typing its code, leads to the check screens again, the link's screen closed
        Activity splash = StartJobTest.openLink(link);
        check = (CheckUserRegisteredActivity) StartJobTest.start(StartJobTest.nextStarted(CheckUserRegisteredActivity.class));
        assertTrue(splash.isFinishing());
        setNewCode("7391");

        assertTrue(backendAccepts("7391"));
        assertFalse(backendAccepts("2580"));
    }

    /** Types the new code on the input screen and again on the confirm screen, which sends it and opens the main screen. */
    private void setNewCode(String code) {
        shows(InputOperativeCodeFragment.class);
        typeCode(current(), R.id.operativeCodeNumeric, code);
        shows(ConfirmOperativeCodeFragment.class);
        typeCode(current(), R.id.confirmOperativeCodeNumeric, code);
        current().getView().findViewById(R.id.confirmOperativeCodeSendEmailLayout).performClick();
        current().getView().findViewById(R.id.confirmOperativeCodeButton).performClick();
        AppFlow.waitUntil("the main screen", () -> startedMain());
    }

    /**
     * Logs in as demo on a phone that holds no operative code yet and opens the screen that the app
     * opens to check a logged user (SCKApplicationController.startCheckRegistered).
     */
    private void openCheck() {
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        PinManager.getInstance().removeOperativeCode();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SCKApplicationController.getInstance().startCheckRegistered(main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        check = Robolectric.buildActivity(CheckUserRegisteredActivity.class, intent).setup().get();
        shows(InputOperativeCodeFragment.class);
    }

    private void shows(Class<?> screen) {
        AppFlow.waitUntil(screen.getSimpleName(), () -> screen.isInstance(current()));
    }

    private Fragment current() {
        return check.getSupportFragmentManager().findFragmentById(R.id.emptyLayout);
    }

    private boolean startedMain() {
        for (Intent next; (next = shadowOf(check).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean backendAccepts(String code) {
        final Boolean[] ok = new Boolean[1];
        SCKFacade.getInstance().checkUserOperativeCodeCallback(GCommonUtilities.SHA3(code), new ResponseCallback<ResponseObject>() {
            @Override
            public void requestCallback(boolean success, ResponseObject response) {
                ok[0] = success;
            }
        });
        AppFlow.waitUntil("the code check", () -> ok[0] != null);
        return ok[0];
    }

    /** Gives demo an operative code on the backend, as the confirm screen sends it. */
    private static void setBackendCode(String code) {
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        User user = new User(SCKFacade.getInstance().getUser().id);
        user.opcode_hash = GCommonUtilities.SHA3(code);
        final Boolean[] ok = new Boolean[1];
        User.updateUserInfoCallback(user, new ResponseCallback<ResponseObject>() {
            @Override
            public void requestCallback(boolean success, ResponseObject response) {
                ok[0] = success;
            }
        });
        AppFlow.waitUntil("the update", () -> ok[0] != null);
        assertTrue(ok[0]);
    }
}
