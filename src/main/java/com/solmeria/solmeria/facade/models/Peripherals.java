/*
 * Wraps a list of peripherals and restores it from a saved JSON file at startup. initialize reads
 * the file through the facade, builds a btcode-keyed cache from the saved list, and installs both
 * the list and the cache on the facade. If there is no saved file, or the file has no list, the
 * facade gets an empty list and setPeripheralCache is not called.
 */
package com.solmeria.solmeria.facade.models;

import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Peripherals extends ResponseObject
{

    private static final String TAG = "Peripherals";
    public static final String PERIPHERALS_FILE = "peripherals.json";

    public ArrayList<Peripheral> list;

    /**
     * Copies the given list, so later changes to the argument do not reach this wrapper; a null
     * argument throws NullPointerException.
     */
    public Peripherals(List<Peripheral> list)
    {
        this.list = new ArrayList<Peripheral>(list);
    }

    public static void initialize() {
        LogHelperFacade.i(TAG, "initialize");
        SCKFacade facade = SCKFacade.getInstance();
        Peripherals savedPeripherals = facade.readModelFromFile(Peripherals.class,PERIPHERALS_FILE);
        ArrayList<Peripheral> peripherals;
        if (null != savedPeripherals)
        {
            LogHelperFacade.i(TAG, "loaded peripherals from file");
            ArrayList<Peripheral> filePeripheralsList = savedPeripherals.list;
            if (null != filePeripheralsList) {
                // The loaded list itself, not a copy, is both scanned for the cache and handed to
                // the facade.
                peripherals = filePeripheralsList;

                // Peripherals with a null btcode stay in the list but are left out of the cache;
                // when two share a btcode, the later one in the list wins.
                HashMap<String,Peripheral> pcache = new HashMap<>();
                for (Peripheral p : peripherals)
                {
                    if (null != p.btcode)
                    {
                        pcache.put(p.btcode, p);
                    }
                }

                facade.setPeripheralCache(pcache);
            }
            else
            {
                peripherals = new ArrayList<Peripheral>();
            }
        }
        else
        {
            peripherals = new ArrayList<Peripheral>();
        }

        facade.setPeripherals(peripherals);
    }

    @Override
    public String toString()
    {
        return "Peripherals{" + //
                "list=" + list + //
                '}';
    }
}
