/*
 * Tests linking the partner account. One test goes from the drawer to the connect screen, checks
 * that the connect button starts a browser VIEW of the OAuth url, and then plays the browser's
 * return to the app link with a grant. It follows BrowsableActivity to SplashActivity to
 * MainActivity and expects the listings, then the reservations. A second test returns an error
 * instead and expects a dialog and a false authorization. A third renders a reservation that has
 * no checkout date straight through the adapter. The helpers flatten the text of views and pick,
 * from the queue of started activities, the next intent for a given class.
 */
package com.solmeria.solmeria.fragments.airbnb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.BrowsableActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.SplashActivity;
import com.solmeria.solmeria.adapters.airbnb.AirbnbReservationsAdapter;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.airbnb.SCKAirbnb;
import com.solmeria.solmeria.facade.models.airbnb.SCKAirbnbListing;
import com.solmeria.solmeria.facade.models.airbnb.SCKAirbnbReservation;
import com.solmeria.solmeria.models.MenuItem;
import com.solmeria.stubs.start.HostApplication;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J28: linking the partner account from the drawer, then its listings and reservations; a refused login links nothing. */
@RunWith(RobolectricTestRunner.class)
public class AirbnbJobTest {

    /**
     * Collects every TextView's text in depth-first order, each followed by a newline; a row
     * holding "A" and "B" gives "A\nB\n". Other views add nothing.
     */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Each row is built fresh by getView with no recycled view, so rows that are off screen count
     * too; a null adapter gives "".
     */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            sb.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return sb.toString();
    }

    /** The list of the partner screen that MainActivity shows now. */
    private static ListView list(MainActivity main) {
        // Until the list fragment is current and has its view, an empty ListView stands in, so
        // rows() gives "" and waitUntil keeps polling instead of failing.
        boolean shown = main.getCurrFragment() instanceof AirbnbListFragment && main.getCurrFragment().getView() != null;
        return shown ? (ListView) main.getCurrFragment().getView().findViewById(R.id.listView) : new ListView(main);
    }

    /**
     * Draining the application's queue consumes intents for other activities, and they are lost;
     * the result is null once the queue is empty.
     */
    private static Intent next(Class<?> activity) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void afterAuthorizationTheListingsAndReservationsShow() {
        // No @After resets the facade here, so each test points it at the test backend first.
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppFlow.settle(300);
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof MenuItem && "airbnb".equals(((MenuItem) item).id)) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
            }
        }
        AppFlow.waitUntil("the connect screen", () -> main.getSupportFragmentManager()
                .findFragmentByTag(AirbnbConnectFragment.class.getName()) != null);
        AppFlow.settle(200);
        main.findViewById(R.id.connectButton).performClick();
        // The first activity started after the click is expected to be the browser VIEW of the
        // OAuth address.
        Intent oauth = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, oauth.getAction());
        assertTrue(oauth.getData().toString().contains("oauth2/auth"));

        // the OAuth page (a host) sends the browser back to the app's link with the grant
        Robolectric.buildActivity(BrowsableActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("lockapp://link.vendor.example/airbnb?code=grant42"))).setup();
        // BrowsableActivity is expected to hand the link on to SplashActivity, whose intent is
        // taken from the queue and run.
        Robolectric.buildActivity(SplashActivity.class, next(SplashActivity.class)).setup();
        // A one-element array lets the lambda keep the intent it finds.
        Intent[] back = new Intent[1];
        AppFlow.waitUntil("the way back to the list", () -> (back[0] = next(MainActivity.class)) != null);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, back[0]).setup().get();
        // Lower case makes this wait insensitive to the casing of the listing name; the check
        // after it compares exact text.
        AppFlow.waitUntil("the listings", () -> rows(list(again)).toLowerCase().contains("flat by the park"));
        // The reservations button switches the same list to reservations, whose rows must hold the
        // listing with its city and a 2027 date.
        again.getCurrFragment().getView().findViewById(R.id.reservationsButton).performClick();
        AppFlow.settle(100);
        assertTrue(rows(list(again)).contains("Flat by the park, Milano IT"));
        assertTrue(rows(list(again)).contains("2027"));
    }

    @Test
    public void aRefusedLoginDoesNotLinkTheAccount() {
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        // the OAuth page sends the browser back with no grant when the user refuses
        Robolectric.buildActivity(BrowsableActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("lockapp://link.vendor.example/airbnb?error=access_denied"))).setup();
        // The refusal goes the same way through BrowsableActivity and SplashActivity, and it must
        // end in a dialog that is showing.
        Robolectric.buildActivity(SplashActivity.class, next(SplashActivity.class)).setup();
        AppFlow.waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // The value stays null until the callback fires, so the wait can tell "not yet" from
        // false.
        Boolean[] linked = new Boolean[1];
        SCKAirbnb.getAuthorizationCallback((ok, r) -> linked[0] = ok);
        AppFlow.waitUntil("the authorization", () -> linked[0] != null);
        assertFalse(linked[0]);
    }

    @Test
    public void aReservationWithoutItsCheckoutDateStillShowsItsRow() {
        // The reservation has a start date and a listing name but no end date; the adapter must
        // still build its row and show the name.
        SCKAirbnbReservation stay = new SCKAirbnbReservation();
        stay.guest_alias_email = "anna-guest@guest.example";
        stay.start_date = "2027-03-01";
        stay.listing = new SCKAirbnbListing();
        stay.listing.name = "Flat by the park";
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        View row = new AirbnbReservationsAdapter(RuntimeEnvironment.getApplication(), Collections.singletonList(stay))
                .getView(0, null, list);
        assertTrue(texts(row).contains("Flat by the park"));
    }
}
