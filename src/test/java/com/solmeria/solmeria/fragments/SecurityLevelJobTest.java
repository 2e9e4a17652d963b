package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        AppFlow.waitUntil("Front door in the list", () -> DirectionsJobTest.rowOf(locks, "4CE2F10A1B2C") >= 0);
        LockGroupsJobTest.current(main, LockListFragment.class).selectItemAtIndex(DirectionsJobTest.rowOf(locks, "4CE2F10A1B2C"));
        AppFlow.settle(1000);
        View securityControl = main.findViewById(R.id.lockSecurityControlComponent);
        assertEquals(View.VISIBLE, securityControl.getVisibility());
        securityControl.performClick();
        AppFlow.settle(1000);

        assertNotNull(LockGroupsJobTest.current(main, SecurityControlFragment.class));
        assertEquals(main.getString(R.string.security_control), ((TextView) main.findViewById(R.id.title_TextView)).getText().toString());
        assertTrue(LockGroupsJobTest.shows(main.findViewById(R.id.securityCodeSection), main.getString(R.string.puk).toUpperCase()));
    }
}
