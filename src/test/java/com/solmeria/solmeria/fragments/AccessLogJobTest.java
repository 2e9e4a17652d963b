package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.models.MenuItem;
import com.solmeria.solmeria.realm.realmdaos.AccessLogDao;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.stubs.lock.StandInLock;
import com.solmeria.stubs.start.HostApplication;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J10: a guest opens Front door from the lock list, and the phone's access log lists the opening at the phone's time. */
@RunWith(RobolectricTestRunner.class)
public class AccessLogJobTest {

    @Test
    public void theGuestsOpeningShowsInTheAccessLog() throws ReflectiveOperationException {
        // the SDK's central manager is static: a fresh one, as the SDK's own tests do; the lock is
        // reached at its address without a scan (see OpenLockJobTest)
        Field client = PPLCentralManager.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
        // A zone other than UTC, so the check below shows the log uses the phone's zone; the
        // expected string is formatted in Asia/Tokyo too.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // The setting is saved to the prefs before KeysFlow.start, so the main screen reads
        // proximity off.
        SettingsUtilities.getInstance().getAppSettings().setUseProximity(false);
        SettingsUtilities.getInstance().writeAppSettingsPrefs();
        StandInLock lock = new StandInLock(RuntimeEnvironment.getApplication(), "4CE2F10A1B2C", "00112233445566778899AABBCCDDEEFF");
        lock.install();

        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        AccessHistoryJobTest.giveKey("guest@example.com");
        // Demo's account is removed from the phone before the main screen starts under guest, the
        // key holder.
        SCKFacade.getInstance().deleteSolmeriaAccount();
        MainActivity main = KeysFlow.start("guest@example.com", "Guest1234");
        opensFromTheList(main, lock);
        // The opening must reach the local AccessLogDao before the log screen is opened, or the
        // list would show no row.
        AppFlow.waitUntil("the opening in the phone's log", () -> AccessLogDao.getInstance().getAccessLogs().size() == 1);

        ListView drawer = main.findViewById(R.id.left_drawer);
        // Clicks the drawer row whose MenuItem id is access_log; rows that are not MenuItems fail
        // the instanceof check and are skipped.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemAtPosition(i) instanceof MenuItem && "access_log".equals(((MenuItem) drawer.getItemAtPosition(i)).id)) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
            }
        }
        AppFlow.settle(500);
        assertTrue(main.getCurrFragment() instanceof AccessLogFragment);
        ListView log = main.findViewById(R.id.solmeriaSequenceListView);
        assertEquals(1, log.getCount());
        assertNotNull(SentPrivilegesJobTest.find(log, TextView.class, "4CE2F10A1B2C"));
        // the opening's time, in the phone's zone
        String time = Instant.ofEpochSecond(AccessLogDao.getInstance().getAccessLogs().get(0).getDate())
                .atZone(ZoneId.of("Asia/Tokyo")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        // The date is read as epoch seconds and formatted to the minute, so startsWith accepts any
        // longer text the row shows after it, such as seconds.
        assertTrue(((TextView) log.getChildAt(0).findViewById(R.id.timeTextView)).getText().toString().startsWith(time));
    }

    /** Taps the lock's open button in the lock list and waits for the lock to open. */
    static void opensFromTheList(MainActivity main, StandInLock lock) {
        ListView locks = main.findViewById(R.id.locksListView);
        // rowOf gives the list position of the lock's row, found by btcode, and the open button is
        // taken from that row.
        View open = locks.getChildAt(DirectionsJobTest.rowOf(locks, lock.btcode)).findViewById(R.id.openButton);
        // A down then up touch at (0, 0), as a finger tap, instead of performClick.
        open.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        open.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppFlow.waitUntil("the lock to open", () -> lock.openCount == 1);
    }
}
