package com.solmeria.solmeria.fragments.carousel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.solmeria.sclaksdk.enums.SecurityLevel;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.StartJobTest;
import com.solmeria.solmeria.enums.PrivilegeStatus;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.PrivilegeOption;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.stubs.lock.StandInLock;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Field;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J14's check before opening: a guest whose key has the high security level opens the lock only
 * within 15 minutes of the phone's last update from the time server (SecurityLevelManager, from
 * PeripheralUsageManager's guest policy).
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityLevelOpenJobTest {

    @Rule
    public final OpenLockJobTest.LocksAtTheirAddress locks = new OpenLockJobTest.LocksAtTheirAddress();

    @Test
    public void aHighSecurityKeyIsRefusedAfterFifteenMinutesWithoutUpdateAndOpensOnceUpdated() throws ReflectiveOperationException {
        StandInLock lock = new StandInLock(RuntimeEnvironment.getApplication(), "4CE2F10A1B2C", "00112233445566778899AABBCCDDEEFF");
        lock.install();
        // the admin gives guest a key with the high security level, as the key screen saves it
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        Privilege key = new Privilege();
        key.target_type = "peripheral";
        key.target_field = "btcode";
        key.target_value = "4CE2F10A1B2C";
        key.group_tag = "guest";
        key.user_email = "guest@example.com";
        key.status = PrivilegeStatus.PrivilegeStatusActive.getValue();
        key.privilege_option = new PrivilegeOption();
        key.privilege_option.security_enabled = 1;
        key.privilege_option.security_level = SecurityLevel.SecurityLevelHigh.ordinal();
        Boolean[] done = new Boolean[1];
        Privilege.createPrivilegeCallback(RuntimeEnvironment.getApplication(), key, (ok, r) -> done[0] = ok);
        AppFlow.waitUntil("the key", () -> done[0] != null);
        assertTrue(done[0]);
        MainActivity main = OpenLockJobTest.startLoggedIn("guest@example.com", "Guest1234");
        AppFlow.waitUntil("the data and the date", () -> !GetDataManager.getInstance().isGettingData()
                && ServerDateManager.getInstance().isLastUpdateDateTrusted());

        // The app measures the time since its last update with the phone's wall clock (new Date()),
        // which Robolectric's clock (ShadowSystemClock moves the uptime only) leaves alone: the
        // last update is put 16 minutes back, as if the phone had made no other since.
        Field last = ServerDateManager.class.getDeclaredField("serverDateTime");
        last.setAccessible(true);
        DateTime updated = (DateTime) last.get(ServerDateManager.getInstance());
        last.set(ServerDateManager.getInstance(), DateTime.forInstant(updated.getMilliseconds(TimeZone.getDefault())
                - TimeUnit.MINUTES.toMillis(16), TimeZone.getDefault()));

        main.findViewById(R.id.solmeriaImageButton).performClick();
        String refused = main.getString(R.string.alert_connect_to_update_privileges);
        AppFlow.waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() != null
                && StartJobTest.hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), refused));
        assertEquals(0, lock.openCount);

        // the phone's clock is set: the app asks the time server again, and the key opens
        Dialog refusal = ShadowDialog.getLatestDialog();
        refusal.findViewById(R.id.dialog_ok).performClick();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        AppFlow.waitUntil("the update", () -> ServerDateManager.getInstance().isLastUpdateDateTrusted()
                && ServerDateManager.getInstance().getTimeFromNTPServerUpdate(TimeZone.getDefault()) < 60000);
        AppFlow.settle(1000);
        main.findViewById(R.id.solmeriaImageButton).performClick();
        AppFlow.waitUntil("the lock to open", () -> lock.openCount == 1);
    }
}
