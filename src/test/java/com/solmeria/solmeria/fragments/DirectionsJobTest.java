package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.adapters.models.LockListItem;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.utilities.directions.DirectionsJSONParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;

/**
 * J18: from the lock list and the lock's detail to its directions screen, whose Navigate draws the route from the
 * phone to the lock (the directions service's stand-in answers it) on the map's stand-in; the route in a directions
 * answer is read by the app's parser.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectionsJobTest {

    @Test
    public void lockDetailOpensDirectionsToTheLock() {
        LockGroupsJobTest.logIn();
        MainActivity main = LockGroupsJobTest.openMain();
        ListView locks = main.findViewById(R.id.locksListView);
        AppFlow.waitUntil("Front door in the list", () -> rowOf(locks, "4CE2F10A1B2C") >= 0);
        int row = rowOf(locks, "4CE2F10A1B2C");
        // a tap on a row ends in the list's selectItemAtIndex
        LockGroupsJobTest.current(main, LockListFragment.class).selectItemAtIndex(row);
        AppFlow.settle(1000);
        assertNotNull(LockGroupsJobTest.current(main, LockDetailFragment.class));

        // the phone's GPS has a fix a few streets from the lock (Front door: 45.4642, 9.19)
        LocationManager gps = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.4600);
        here.setLongitude(9.1850);
        shadowOf(gps).simulateLocation(here);

        main.findViewById(R.id.lockDetailAddressComponent).performClick();
        AppFlow.settle(1000);
        assertNotNull(LockGroupsJobTest.current(main, LockDirectionsFragment.class));
        assertTrue(LockGroupsJobTest.shows(main.findViewById(R.id.content_frame), "FRONT DOOR"));
        assertTrue(LockGroupsJobTest.shows(main.findViewById(R.id.content_frame), main.getString(R.string.tag_administrator)));

        // Navigate: the route from the phone to the lock is drawn on the map, and "Calculating the route..." ends
        main.findViewById(R.id.lockGeofindIv).performClick();
        Dialog calculating = ShadowDialog.getLatestDialog();
        assertTrue(calculating.isShowing());
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppFlow.waitUntil("the route", () -> !map[0].polylines.isEmpty());
        List<LatLng> route = map[0].polylines.get(0).getPoints();
        assertEquals(new LatLng(45.46, 9.185), route.get(0));
        assertEquals(new LatLng(45.4642, 9.19), route.get(route.size() - 1));
        // the lock's pin and the phone's
        assertEquals(2, map[0].markers.size());
        assertFalse(calculating.isShowing());
    }

    @Test
    public void parserReadsEachRouteFromItsStepsPolylines() throws JSONException {
        // two steps of one leg, in the documented encoded-polyline form
        String answer = "{routes:[{legs:[{steps:["
                + "{polyline:{points:'_p~iF~ps|U_ulLnnqC'}},"
                + "{polyline:{points:'_mqNvxq`@'}}]}]},"
                + "{legs:[]}]}";
        List<List<HashMap<String, String>>> routes = new DirectionsJSONParser().parse(new JSONObject(answer));
        assertEquals(2, routes.size());
        List<HashMap<String, String>> path = routes.get(0);
        assertEquals(3, path.size());
        assertEquals("38.5", path.get(0).get("lat"));
        assertEquals("-120.2", path.get(0).get("lng"));
        assertEquals("40.7", path.get(1).get("lat"));
        assertEquals("-120.95", path.get(1).get("lng"));
        // each step's polyline starts again from zero
        assertEquals("2.552", path.get(2).get("lat"));
        assertEquals("-5.503", path.get(2).get("lng"));
        assertTrue(routes.get(1).isEmpty());
    }

    /** The lock list's row of a lock. */
    static int rowOf(ListView list, String btcode) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof LockListItem && ((LockListItem) item).peripheral != null
                    && btcode.equals(((LockListItem) item).peripheral.btcode)) {
                return i;
            }
        }
        return -1;
    }
}
