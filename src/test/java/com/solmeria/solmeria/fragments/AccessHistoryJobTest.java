package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.adapters.UserAccessGuestDetailMainAdapter;
import com.solmeria.solmeria.adapters.models.DateUsages;
import com.solmeria.solmeria.adapters.models.GuestDetailUsages;
import com.solmeria.solmeria.enums.PrivilegeStatus;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.stubs.start.HostApplication;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J10: the admin of Front door reads its access history from the lock detail: a guest's opening by
 * date and by guest, that guest's detail, and a guest who never opened it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessHistoryJobTest {

    @Test
    public void adminSeesTheGuestsOpeningFromTheLockDetail() {
        // demo gives guest and fitter active keys, and guest opens Front door once
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        giveKey("guest@example.com");
        giveKey("fitter@example.com");
        assertTrue(AppFlow.logIn("guest@example.com", "Guest1234"));
        // the opening was an hour ago, synced only now: the history keeps the time that the app sends
        long opened = System.currentTimeMillis() - 3600000;
        Boolean[] done = new Boolean[1];
        SCKFacade.getInstance().logPeripheralUsageCallback("4CE2F10A1B2C", String.valueOf(opened), (ok, r) -> done[0] = ok);
        AppFlow.waitUntil("the opening", () -> done[0] != null);
        assertTrue(done[0]);

        MainActivity main = KeysFlow.start("demo@example.com", "Demo1234");
        ((LockListFragment) main.getCurrFragment()).selectItemAtIndex(1);
        AppFlow.waitUntil("the lock detail", () -> main.getCurrFragment() instanceof LockDetailFragment);
        AppFlow.settle(500);
        main.findViewById(R.id.lockInfoAccessControlSection).performClick();
        AppFlow.waitUntil("the opening by date", () -> main.getCurrFragment() instanceof AccessHistoryFragment
                && SentPrivilegesJobTest.find(main.findViewById(R.id.accessHistoryListView), TextView.class, "| Guest User") != null);
        assertNotNull(SentPrivilegesJobTest.find(main.findViewById(R.id.accessHistoryListView), TextView.class,
                SCKDateUtils.timeSecFormatter.format(new Date(opened))));

        main.findViewById(R.id.accessHistoryGuests).performClick();
        AppFlow.settle(1000);
        ListView guests = main.findViewById(R.id.accessHistoryListView);
        // below the search row: fitter and guest, by name
        assertEquals(3, guests.getCount());
        guests.performItemClick(guests.getChildAt(1), 1, 1);
        AppFlow.settle(300);
        SolmeriaDialog alert = (SolmeriaDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.ACCESS_LOG_NO_ACCESS_FOR_THIS_USER), alert.messageView.getText().toString());
        alert.ok.performClick();

        // back to the openings by date: a tap on the day's row opens nothing, and the guests are there again
        main.findViewById(R.id.accessHistoryDate).performClick();
        AppFlow.waitUntil("the day's row", () -> guests.getCount() == 2);
        guests.performItemClick(guests.getChildAt(1), 1, 1);
        AppFlow.settle(300);
        assertTrue(main.getCurrFragment() instanceof AccessHistoryFragment);
        main.findViewById(R.id.accessHistoryGuests).performClick();
        AppFlow.settle(1000);

        guests.performItemClick(guests.getChildAt(2), 2, 2);
        AppFlow.waitUntil("the guest's openings", () -> main.getCurrFragment() instanceof AccessHistoryGuestDetailFragment
                && main.findViewById(R.id.guestHourAccess1) != null && main.findViewById(R.id.guestHourAccess1).isShown());
        assertEquals("Front door", ((TextView) main.findViewById(R.id.accessHistoryGuestDetailLockNameTextView)).getText().toString());

        // turned, the system makes the screen again with the guest's openings, then the lock list shows
        MainActivity again = KeysFlow.mainScreen.recreate().get();
        AppFlow.settle(300);
        assertNotNull(QrCodeJobTest.shown(again, LockListFragment.class));
    }

    @Test
    public void theNextPageOfAGuestsOpeningsAddsOnlyItsOwnRows() {
        // the guest opens Front door 21 times: one more than a page of the history
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        giveKey("guest@example.com");
        assertTrue(AppFlow.logIn("guest@example.com", "Guest1234"));
        for (int i = 1; i <= 21; i++) {
            Boolean[] done = new Boolean[1];
            SCKFacade.getInstance().logPeripheralUsageCallback("4CE2F10A1B2C", String.valueOf(System.currentTimeMillis() - i * 60000L),
                    (ok, r) -> done[0] = ok);
            AppFlow.waitUntil("the opening", () -> done[0] != null);
        }

        MainActivity main = KeysFlow.start("demo@example.com", "Demo1234");
        ((LockListFragment) main.getCurrFragment()).selectItemAtIndex(1);
        AppFlow.waitUntil("the lock detail", () -> main.getCurrFragment() instanceof LockDetailFragment);
        AppFlow.settle(500);
        main.findViewById(R.id.lockInfoAccessControlSection).performClick();
        AppFlow.waitUntil("the openings", () -> main.getCurrFragment() instanceof AccessHistoryFragment);
        AppFlow.settle(500);
        main.findViewById(R.id.accessHistoryGuests).performClick();
        AppFlow.settle(1000);
        ListView guests = main.findViewById(R.id.accessHistoryListView);
        guests.performItemClick(guests.getChildAt(1), 1, 1);
        // the app's cache holds all 21 already; the footer offers the second page
        AppFlow.waitUntil("the guest's first page", () -> main.getCurrFragment() instanceof AccessHistoryGuestDetailFragment
                && openings(main) == 21 && main.findViewById(R.id.accessHistoryMoreResultsTextView).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.accessHistoryMoreResultsTextView).performClick();
        AppFlow.waitUntil("the guest's second page", () -> main.findViewById(R.id.accessHistoryMoreResultsTextView).getVisibility() == View.GONE);
        assertEquals(21, openings(main));
    }

    /** The openings that the guest's detail lists. */
    private static int openings(MainActivity main) {
        ListView list = main.findViewById(R.id.accessHistoryGuestListView);
        if (list == null || list.getAdapter() == null) {
            return 0;
        }
        int count = 0;
        for (GuestDetailUsages year : ((UserAccessGuestDetailMainAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).mItems) {
            for (DateUsages day : year.dateUsages) {
                count += day.usages.size();
            }
        }
        return count;
    }

    /** An active key on Front door for the address, as PrivilegeDetailFragment saves one without the app invitation. */
    static void giveKey(String email) {
        Privilege key = new Privilege();
        key.target_type = "peripheral";
        key.target_field = "btcode";
        key.target_value = "4CE2F10A1B2C";
        key.group_tag = "guest";
        key.user_email = email;
        key.status = PrivilegeStatus.PrivilegeStatusActive.getValue();
        Boolean[] done = new Boolean[1];
        Privilege.createPrivilegeCallback(RuntimeEnvironment.getApplication(), key, (ok, r) -> done[0] = ok);
        AppFlow.waitUntil("the key", () -> done[0] != null);
        assertTrue(done[0]);
    }
}
