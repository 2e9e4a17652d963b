package com.solmeria.solmeria.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.android.volley.Request;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.account.GAccountAuthenticatorActivity;
import com.solmeria.solmeria.enums.ServerError;
import com.solmeria.solmeria.facade.models.AuthToken;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Peripherals;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.TimeConstraints;
import com.solmeria.stubs.start.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * J3, J4 (log in and out) and J7 through the app's facade as the register and login screens call it, against
 * the backend stand-in that the app's host starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SCKFacadeTest {

    /**
     * The test application, used for system services and for rebuilding the facade after
     * destroyInstance.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // the app reads its API-domain setting once, when its controller is made; each test's app has
        // its own backend stand-in, so it is set as DeveloperOptionsFragment sets it
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
    }

    /**
     * Starts a login through AuthToken.getAuthTokenCallback and blocks in await until the callback
     * fires; on failure the returned Answer still carries the AuthToken response with its
     * error_code.
     */
    private Answer<AuthToken> logIn(String email, String password) {
        Answer<AuthToken> answer = new Answer<>();
        AuthToken.getAuthTokenCallback(email, password, answer);
        return answer.await();
    }

    @Test
    public void registersThenLogsIn() {
        // the fields RegisterFragment sends
        HashMap<String, String> data = new HashMap<>();
        data.put("email", "ada@example.com");
        data.put("password", "lovelace1");
        data.put("name", "Ada");
        data.put("surname", "Lovelace");
        data.put("phone_number", "");
        Answer<ResponseObject> registered = new Answer<>();
        // Sends the map as a PUT to the register URL and parses the reply into a ResponseObject,
        // as RegisterFragment does.
        SCKFacade.getInstance().gsonCallback(SCKFacade.url_users_register, Request.Method.PUT, data, ResponseObject.class, registered);
        assertTrue(registered.await().success);

        // The new user's credentials log in, and the facade then holds the name sent in the
        // register data.
        Answer<AuthToken> login = logIn("ada@example.com", "lovelace1");
        assertTrue(login.success);
        assertEquals("Ada", SCKFacade.getInstance().getUser().name);
        assertTrue(SCKFacade.getInstance().hasAccount());
    }

    @Test
    public void fetchesTheUsersPeripherals() {
        assertTrue(logIn("demo@example.com", "Demo1234").success);

        Answer<Peripherals> peripherals = new Answer<>();
        SCKFacade.getInstance().getPeripheralsCallback(peripherals);
        assertTrue(peripherals.await().success);
        // Looks the lock up by btcode in the list that getPeripheralsCallback has just filled; the
        // demo user must hold an admin privilege on it.
        Peripheral lock = SCKFacade.getInstance().getPeripheralWithBtcode("4CE2F10A1B2C");
        assertNotNull(lock);
        assertTrue(lock.isPrivilegeAdmin());
    }

    @Test
    public void readsTheCachedPeripheralsBackAfterARestart() {
        assertTrue(logIn("demo@example.com", "Demo1234").success);
        // An anonymous Answer subclass passes itself as the callback from its own initializer, so
        // the request and the wait fit in one expression.
        assertTrue(new Answer<Peripherals>() {{ SCKFacade.getInstance().getPeripheralsCallback(this); }}.await().success);

        // the facade writes peripherals.json in the background; a new facade reads it when the list is first asked for
        AppFlow.waitUntil("the locks read back by a new facade", () -> {
            // Each poll discards the singleton and builds a new one with context and account type,
            // so getPeripherals has to read the file; the wait repeats until the background write
            // can be read back.
            SCKFacade.destroyInstance();
            SCKFacade facade = SCKFacade.getInstance().setContext(context).setAccountType(context.getString(R.string.SOLMERIA_ACCOUNT_TYPE));
            facade.getPeripherals();
            return facade.getPeripheralWithBtcode("4CE2F10A1B2C") != null;
        });
    }

    @Test
    public void logsOutAndForgetsTheAccountAndItsLocks() {
        assertTrue(logIn("demo@example.com", "Demo1234").success);
        assertTrue(new Answer<Peripherals>() {{ SCKFacade.getInstance().getPeripheralsCallback(this); }}.await().success);

        // Peripherals are loaded before logout, so the null lookup afterwards shows the list was
        // cleared, not that it was never loaded.
        assertTrue(new Answer<ResponseObject>() {{ SCKFacade.getInstance().logoutCallback(this); }}.await().success);
        assertFalse(SCKFacade.getInstance().hasAccount());
        assertNull(SCKFacade.getInstance().getPeripheralWithBtcode("4CE2F10A1B2C"));
    }

    @Test
    public void refusesAWrongPassword() {
        Answer<AuthToken> login = logIn("demo@example.com", "wrong-password");
        assertFalse(login.success);
        assertEquals(5, (int) login.response.error_code);
        // A refused login adds no account to the phone.
        assertFalse(SCKFacade.getInstance().hasAccount());
    }

    @Test
    public void reportsNoConnectionWithoutCallingTheServer() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Answer<AuthToken> login = logIn("demo@example.com", "Demo1234");
        assertFalse(login.success);
        assertEquals(ServerError.No_internet_connection.getCode(), (int) login.response.error_code);
    }

    @Test
    public void theAddAccountScreenLogsInAndAddsTheAccount() {
        // setup takes the authenticator screen through create, start and resume; its fields are
        // then filled and Done is pressed as a user would.
        GAccountAuthenticatorActivity screen = Robolectric.buildActivity(GAccountAuthenticatorActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.new_account_username)).setText("demo@example.com");
        ((EditText) screen.findViewById(R.id.new_account_password)).setText("Demo1234");
        screen.findViewById(R.id.new_account_done).performClick();
        // The screen finishing marks the end of its login; only then is the account checked.
        AppFlow.waitUntil("the account", screen::isFinishing);
        assertTrue(SCKFacade.getInstance().hasAccount());
    }

    @Test
    public void eachServerErrorHasItsOwnMessage() {
        // getMessage maps a server error code to a string resource; these two codes must map to
        // different messages.
        assertEquals(R.string.alert_server_error_privilege_exists, ServerError.getMessage(ServerError.Privilege_exists.getCode()));
        assertEquals(R.string.alert_server_error_attempts_used, ServerError.getMessage(ServerError.Attempts_used.getCode()));
    }

    @Test
    public void aWeekdayIsKeptAmongTheWeekdays() {
        TimeConstraints constraints = new TimeConstraints();
        // Adding weekday 2 a second time replaces the first entry, so one weekday remains with
        // 09:00 as its start and months stay empty.
        constraints.addOrReplaceWeekday(2, "08:00", "18:00");
        constraints.addOrReplaceWeekday(2, "09:00", "17:00");
        assertEquals(1, constraints.weekdays.size());
        assertEquals("09:00", constraints.weekdays.get(0).time_range.from_hour);
        assertTrue(constraints.months.isEmpty());
    }
}
