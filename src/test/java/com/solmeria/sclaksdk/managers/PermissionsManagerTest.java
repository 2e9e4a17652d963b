/*
 * Checks PermissionsManager's open decisions against a lock fetched from the backend that
 * HostApplication provides. After logging in through AppFlow and awaiting getPeripheralsCallback,
 * the test reads the lock by btcode. It checks that the lock opens in the foreground and in the
 * background and is not shown disabled. It then moves the use privilege's expiry into the past and
 * checks the opposite.
 */
package com.solmeria.sclaksdk.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.facade.Answer;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Peripherals;
import com.solmeria.stubs.start.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J8's check before opening: a lock fetched for its admin may be opened, also in the background,
 * until its key expires.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsManagerTest {

    @Test
    public void adminMayOpenUntilTheKeyExpires() {
        // this test's backend stand-in, set as DeveloperOptionsFragment sets it
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        assertTrue(new Answer<Peripherals>() {{ SCKFacade.getInstance().getPeripheralsCallback(this); }}.await().success);
        Peripheral lock = SCKFacade.getInstance().getPeripheralWithBtcode("4CE2F10A1B2C");

        PermissionsManager permissions = new PermissionsManager();
        // All three answers are taken before the expiry is changed, on the same lock object.
        assertTrue(permissions.canOpenPeripheral(lock));
        assertTrue(permissions.canOpenPeripheralInBackground(lock));
        assertFalse(permissions.shouldPeripheralAppearDisabled(lock));

        // expire_time is in seconds since the epoch; only the foreground open and the disabled
        // look are checked after it is moved back.
        lock.can(PrivilegeAction.UsePeripheral, null).privilege.expire_time = 1000000000; // 2001
        assertFalse(permissions.canOpenPeripheral(lock));
        assertTrue(permissions.shouldPeripheralAppearDisabled(lock));
    }
}
