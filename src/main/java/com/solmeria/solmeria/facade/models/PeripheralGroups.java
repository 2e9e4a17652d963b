/*
 * Wraps the peripheral group list that the list endpoint returns and that the local JSON file
 * stores. PeripheralGroup's full reload writes a whole instance to PERIPHERAL_GROUPS_FILE, and
 * initialize reads it back, gives the list to the facade and builds a tag-keyed cache of the
 * groups. Callers that rely on the cache should run initialize before reading it.
 */
package com.solmeria.solmeria.facade.models;

import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.util.ArrayList;
import java.util.HashMap;

public class PeripheralGroups extends ResponseObject {

    private static final String TAG = PeripheralGroups.class.getSimpleName();

    // local file for storing peripheral groups
    public static final String PERIPHERAL_GROUPS_FILE = "peripheralGroups.json";

    public ArrayList<PeripheralGroup> list;


    public PeripheralGroups(ArrayList<PeripheralGroup> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        return "PeripheralGroups{" +
                "list=" + list +
                '}';
    }

    /**
     * Loads the peripheral groups from the local file and builds the cache
     */
    public static void initialize() {
        LogHelperFacade.i(TAG, "initialize");
        SCKFacade facade = SCKFacade.getInstance();

        ArrayList<PeripheralGroup> list = null;

        // check for file
        PeripheralGroups peripheralGroups = facade.readModelFromFile(PeripheralGroups.class, PERIPHERAL_GROUPS_FILE);
        // A missing or unreadable file leaves the facade with an empty list, and the cache setter
        // is not called in that case.
        if (peripheralGroups != null) {
            LogHelperFacade.i(TAG, "loaded " + TAG + " from file");
            list = peripheralGroups.list;

            // build auxiliary cache
            if (list != null) {
                HashMap<String, PeripheralGroup> cache = new HashMap<>();
                for (PeripheralGroup per : list) {
                    // Groups without a tag stay in the list but are left out of the cache; when
                    // two groups share a tag, the later one wins.
                    if (per.tag != null) {
                        cache.put(per.tag, per);
                    }
                }
                facade.setPeripheralGroupCache(cache);
            } else {
                // A file whose list is null also gives an empty list and skips the cache setter,
                // leaving whatever cache the facade already held.
                list = new ArrayList<>();
            }
        } else {
            list = new ArrayList<>();
        }

        // Reached on every path with a non-null list, so the facade's group list is never set to
        // null here.
        facade.setPeripheralGroups(list);
    }

}
