package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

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

import java.util.HashMap;
import java.util.List;

/**
 * J18: from the lock list and the lock's detail to its directions screen; the route in a directions
 * answer is read by the app's parser (the map and the directions service are hosts, not called).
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

        main.findViewById(R.id.lockDetailAddressComponent).performClick();
        AppFlow.settle(1000);
        assertNotNull(LockGroupsJobTest.current(main, LockDirectionsFragment.class));
        assertTrue(LockGroupsJobTest.shows(main.findViewById(R.id.content_frame), "FRONT DOOR"));
        assertTrue(LockGroupsJobTest.shows(main.findViewById(R.id.content_frame), main.getString(R.string.tag_administrator)));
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
