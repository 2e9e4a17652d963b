/*
 * Checks the lock's security features: the admin's path from Front door's detail to its security
 * control with the PUK section, the server date fetch that fails when no time server answers and
 * still lets the next fetch succeed, and two offline locks counting down at once. The date test
 * changes the static `timeServerPort` and puts it back in a `finally`. The countdown test cuts the
 * network and drives the main looper by hand before stopping the shared manager's countdowns.
 */
package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solmeria.sclaksdk.enums.SecurityLevel;
import com.solmeria.sclaksdk.managers.security.CountDownListener;
import com.solmeria.sclaksdk.managers.security.SecurityLevelManager;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.managers.ServerDateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * J14: the admin of Front door opens its security control from the lock detail, with its PUK
 * section.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityLevelJobTest {

    @Test
    public void adminOpensSecurityControlFromLockDetail() {
        LockGroupsJobTest.logIn();
        MainActivity main = LockGroupsJobTest.openMain();
        ListView locks = main.findViewById(R.id.locksListView);
        // `rowOf` gives a negative row while the lock is not listed; the wait holds until the list
        // has loaded it.
        AppFlow.waitUntil("Front door in the list", () -> DirectionsJobTest.rowOf(locks, "4CE2F10A1B2C") >= 0);
        LockGroupsJobTest.current(main, LockListFragment.class).selectItemAtIndex(DirectionsJobTest.rowOf(locks, "4CE2F10A1B2C"));
        AppFlow.settle(1000);
        View securityControl = main.findViewById(R.id.lockSecurityControlComponent);
        // The control shows only for a lock whose detail offers it, here Front door for its admin.
        assertEquals(View.VISIBLE, securityControl.getVisibility());
        securityControl.performClick();
        AppFlow.settle(1000);

        assertNotNull(LockGroupsJobTest.current(main, SecurityControlFragment.class));
        assertEquals(main.getString(R.string.security_control), ((TextView) main.findViewById(R.id.title_TextView)).getText().toString());
        // The section shows its PUK label in upper case, so the string is upper-cased before the
        // match.
        assertTrue(LockGroupsJobTest.shows(main.findViewById(R.id.securityCodeSection), main.getString(R.string.puk).toUpperCase()));
    }

    /** The server date that the level checks measure from: a fetch that reaches no time server ends, and the next one runs. */
    @Test
    public void serverDateFetchWithoutTimeServerEndsAndTheNextRuns() throws Exception {
        // The startup fetch is let through first, so it does not answer the callbacks below.
        AppFlow.settle(1000); // the start's own fetch answers first
        int timeServerPort = ServerDateManager.timeServerPort;
        // Port 0 gets a free port, and try-with-resources closes it at once, so nothing listens
        // there and the fetch is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            ServerDateManager.timeServerPort = closed.getLocalPort();
        }
        // A null slot means no report yet, which keeps a failed fetch (`false`) apart from one
        // that has not answered.
        final Boolean[] got = new Boolean[2];
        try {
            ServerDateManager.getInstance().getNow((ok, date) -> got[0] = ok);
            AppFlow.waitUntil("the failed fetch reported", () -> got[0] != null);
            assertFalse(got[0]);
        } finally {
            ServerDateManager.timeServerPort = timeServerPort;
        }
        // A second fetch on the same singleton succeeding shows the failed one left nothing that
        // blocks it.
        ServerDateManager.getInstance().getNow((ok, date) -> got[1] = ok);
        AppFlow.waitUntil("the next fetch reported", () -> got[1] != null);
        assertTrue(got[1]);
    }

    /** Offline, two locks that the phone holds keys for count down their allowed offline time side by side. */
    @Test
    public void twoLocksOfflineEachCountDown() {
        Context app = RuntimeEnvironment.getApplication();
        // No active network makes the phone look offline, which is the case these countdowns are
        // for.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final Set<String> counting = new HashSet<>();
        CountDownListener listener = new CountDownListener() {
            @Override
            public void onFinish(String key) {
            }

            @Override
            public void onCountDown(String key, long millisUntilFinished) {
                // Only ticks are recorded, and the set keeps one entry per lock however many ticks
                // arrive.
                counting.add(key);
            }

            @Override
            public void countDownCanceled(String key) {
            }
        };
        SecurityLevelManager levels = SecurityLevelManager.getInstance();
        levels.addCountDownListener(app, "4CE2F10A1B2C", listener, SecurityLevel.SecurityLevelLow, TimeZone.getDefault());
        levels.addCountDownListener(app, "4CE2F10A1B2D", listener, SecurityLevel.SecurityLevelLow, TimeZone.getDefault());
        // The main looper is advanced two seconds by hand so the countdown ticks get to run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The manager is a singleton; stopping its countdowns keeps them from ticking into later
        // tests.
        levels.stopCountdowns();

        assertTrue(counting.contains("4CE2F10A1B2C"));
        assertTrue(counting.contains("4CE2F10A1B2D"));
    }
}
