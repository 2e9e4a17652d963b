package com.solmeria.solmeria.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.android.volley.Request;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.enums.ServerError;
import com.solmeria.solmeria.facade.models.AuthToken;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Peripherals;
import com.solmeria.solmeria.facade.models.ResponseObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/**
 * J3, J4 (log in and out) and J7 through the facade as the register and login screens call it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SCKFacadeTest {

    private Context context;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backend = new Backend(context);
    }

    @After
    public void tearDown() {
        backend.server.stop();
    }

    private Backend.Answer<AuthToken> logIn(String email, String password) throws InterruptedException {
        Backend.Answer<AuthToken> answer = new Backend.Answer<>();
        AuthToken.getAuthTokenCallback(email, password, answer);
        return answer.await();
    }

    @Test
    public void registersThenLogsIn() throws Exception {
        // the fields RegisterFragment sends
        HashMap<String, String> data = new HashMap<>();
        data.put("email", "ada@example.com");
        data.put("password", "lovelace1");
        data.put("name", "Ada");
        data.put("surname", "Lovelace");
        data.put("phone_number", "");
        Backend.Answer<ResponseObject> registered = new Backend.Answer<>();
        SCKFacade.getInstance().gsonCallback(SCKFacade.url_users_register, Request.Method.PUT, data, ResponseObject.class, registered);
        assertTrue(registered.await().success);

        Backend.Answer<AuthToken> login = logIn("ada@example.com", "lovelace1");
        assertTrue(login.success);
        assertEquals("Ada", SCKFacade.getInstance().getUser().name);
        assertTrue(SCKFacade.getInstance().hasAccount());
    }

    @Test
    public void fetchesTheUsersPeripherals() throws Exception {
        assertTrue(logIn("demo@example.com", "demo1234").success);

        Backend.Answer<Peripherals> peripherals = new Backend.Answer<>();
        SCKFacade.getInstance().getPeripheralsCallback(peripherals);
        assertTrue(peripherals.await().success);
        Peripheral lock = SCKFacade.getInstance().getPeripheralWithBtcode("C0FFEE0A1B2C");
        assertNotNull(lock);
        assertTrue(lock.isPrivilegeAdmin());
    }

    @Test
    public void readsTheCachedPeripheralsBackAfterARestart() throws Exception {
        assertTrue(logIn("demo@example.com", "demo1234").success);
        assertTrue(new Backend.Answer<Peripherals>() {{ SCKFacade.getInstance().getPeripheralsCallback(this); }}.await().success);

        // the facade writes peripherals.json in the background; a new facade reads it when the list is first asked for
        Peripheral restored = null;
        long end = System.currentTimeMillis() + 10000;
        while (restored == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            SCKFacade.destroyInstance();
            SCKFacade facade = SCKFacade.getInstance().setContext(context).setAccountType(context.getString(R.string.SOLMERIA_ACCOUNT_TYPE));
            facade.getPeripherals();
            restored = facade.getPeripheralWithBtcode("C0FFEE0A1B2C");
        }
        assertNotNull(restored);
    }

    @Test
    public void logsOutAndForgetsTheAccountAndItsLocks() throws Exception {
        assertTrue(logIn("demo@example.com", "demo1234").success);
        assertTrue(new Backend.Answer<Peripherals>() {{ SCKFacade.getInstance().getPeripheralsCallback(this); }}.await().success);

        assertTrue(new Backend.Answer<ResponseObject>() {{ SCKFacade.getInstance().logoutCallback(this); }}.await().success);
        assertFalse(SCKFacade.getInstance().hasAccount());
        assertNull(SCKFacade.getInstance().getPeripheralWithBtcode("C0FFEE0A1B2C"));
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        Backend.Answer<AuthToken> login = logIn("demo@example.com", "wrong-password");
        assertFalse(login.success);
        assertEquals(5, (int) login.response.error_code);
        assertFalse(SCKFacade.getInstance().hasAccount());
    }

    @Test
    public void reportsNoConnectionWithoutCallingTheServer() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Backend.Answer<AuthToken> login = logIn("demo@example.com", "demo1234");
        assertFalse(login.success);
        assertEquals(ServerError.No_internet_connection.getCode(), (int) login.response.error_code);
    }
}
