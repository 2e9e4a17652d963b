package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.stubs.start.HostApplication;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.PeripheralGroups;
import com.solmeria.solmeria.fragments.lockgroups.LockGroupSelectPeripheralsFragment;
import com.solmeria.solmeria.utilities.SettingsUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J15: an admin of two locks creates a lock group from the lock list; the backend holds it and the
 * list shows it. J7: a search of the lock list that finds no lock, cleared, gives the user's locks back.
 */
@RunWith(RobolectricTestRunner.class)
public class LockGroupsJobTest {

    @Test
    public void createGroupFromLockList() {
        logIn();
        final Boolean[] activated = new Boolean[1];
        SCKFacade.getInstance().activatePeripheralCallback("4CE2F10A1B2D", "ACTGARAG", (ok, r) -> activated[0] = ok);
        AppFlow.waitUntil("Garage activated", () -> activated[0] != null);
        assertTrue(activated[0]);
        // a group needs two locks: demo has activated Garage too
        MainActivity main = openMain();
        View add = main.findViewById(R.id.addPeripheralGroupImageView);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        AppFlow.settle(500);

        LockGroupSelectPeripheralsFragment select = current(main, LockGroupSelectPeripheralsFragment.class);
        ListView list = select.getView().findViewById(R.id.lockGroupPeripheralsListView);
        assertEquals(2, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        main.findViewById(R.id.option_ImageView).performClick();
        SolmeriaDialog name = (SolmeriaDialog) ShadowDialog.getLatestDialog();
        name.text1.setText("Home");
        name.ok.performClick();
        AppFlow.waitUntil("back on the lock list", () -> current(main, Fragment.class) instanceof LockListFragment);

        final PeripheralGroups[] held = new PeripheralGroups[1];
        SCKFacade.getInstance().gsonCallback("/peripherals_groups", Request.Method.GET, null, PeripheralGroups.class, (ok, r) -> held[0] = r);
        AppFlow.waitUntil("the backend's groups", () -> held[0] != null);
        assertEquals(1, held[0].list.size());
        assertEquals("Home", held[0].list.get(0).name);
        assertEquals(2, held[0].list.get(0).peripherals.size());

        AppFlow.settle(1000);
        assertTrue(shows(main.findViewById(R.id.content_frame), "Home"));
    }

    @Test
    public void clearingASearchThatFoundNoLockShowsTheLocksAgain() {
        logIn();
        MainActivity main = openMain();
        ListView locks = main.findViewById(R.id.locksListView);
        AppFlow.waitUntil("Front door in the list", () -> DirectionsJobTest.rowOf(locks, "4CE2F10A1B2C") >= 0);
        EditText search = main.findViewById(R.id.searchEditText);
        search.setText("Lighthouse");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppFlow.waitUntil("no lock found", () -> DirectionsJobTest.rowOf(locks, "4CE2F10A1B2C") < 0);

        main.findViewById(R.id.searchTextClearBtn).performClick();
        AppFlow.settle(1000);
        assertTrue(DirectionsJobTest.rowOf(locks, "4CE2F10A1B2C") >= 0);
    }

    /** Logs demo in, on this test's backend (the facade is a singleton that outlives the test before). */
    static void logIn() {
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
    }

    /** Loads the locks as the login flow does, starts the main screen, and loads them again as a pull to refresh does. */
    static MainActivity openMain() {
        // the lock list, as the settings' switch chooses it (a device with Bluetooth LE shows the carousel)
        SettingsUtilities.getInstance().getAppSettings().setUseLockList(true);
        loadLocks();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppFlow.settle(2000);
        loadLocks();
        AppFlow.settle(1000);
        return main;
    }

    static void loadLocks() {
        final Boolean[] loaded = new Boolean[1];
        SCKFacade.getInstance().getPeripheralsCallback((ok, r) -> loaded[0] = ok);
        AppFlow.waitUntil("the locks", () -> loaded[0] != null);
        assertTrue(loaded[0]);
    }

    static <T> T current(MainActivity main, Class<T> type) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return type.isInstance(f) ? type.cast(f) : null;
    }

    static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (shows(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
