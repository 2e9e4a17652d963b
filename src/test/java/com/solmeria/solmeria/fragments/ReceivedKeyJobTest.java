package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.BrowsableActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.SplashActivity;
import com.solmeria.solmeria.enums.PrivilegeStatus;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.stubs.start.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11: guest@example.com accepts the key that Front door's admin sent, from the invitation's link. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedKeyJobTest {

    @Test
    public void guestAcceptsTheKeyFromTheInvitationLink() {
        // demo invites guest as PrivilegeDetailFragment does: a pending key with an activation coupon
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "demo1234"));
        Privilege key = new Privilege();
        key.target_type = "peripheral";
        key.target_field = "btcode";
        key.target_value = "4CE2F10A1B2C";
        key.group_tag = "guest";
        key.user_email = "guest@example.com";
        key.status = PrivilegeStatus.PrivilegeStatusPending.getValue();
        key.generate_coupon = 1;
        Privilege[] sent = new Privilege[1];
        Privilege.createPrivilegeCallback(RuntimeEnvironment.getApplication(), key, (ok, r) -> sent[0] = r);
        AppFlow.waitUntil("the key", () -> sent[0] != null);
        assertTrue(sent[0].isPending());
        String code = HostApplication.backend.lastCode("guest@example.com");

        // guest, logged in on a phone of their own, opens the invitation's link
        SCKFacade.getInstance().deleteSolmeriaAccount();
        // the lock list, as the settings' switch chooses it (a device with Bluetooth LE shows the carousel)
        SettingsUtilities.getInstance().getAppSettings().setUseLockList(true);
        assertTrue(AppFlow.logIn("guest@example.com", "guest1234"));
        Robolectric.buildActivity(BrowsableActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("lockapp://link.vendor.example/activate?code=" + code))).setup();
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        Intent[] main = new Intent[1];
        AppFlow.waitUntil("the lock list", () -> (main[0] = next(MainActivity.class)) != null);

        JsonObject accepted = KeysFlow.backendGet("/privileges/" + sent[0].id);
        assertEquals("guest@example.com", accepted.get("user_email").getAsString());
        assertEquals(PrivilegeStatus.PrivilegeStatusActive.getValue(), accepted.get("status").getAsInt());
        MainActivity list = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
        AppFlow.waitUntil("Front door in the list", () -> list.getCurrFragment() instanceof LockListFragment
                && DirectionsJobTest.rowOf(list.findViewById(R.id.locksListView), "4CE2F10A1B2C") >= 0);
    }

    private static Intent next(Class<?> type) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }
}
