/*
 * Holds the firmware list and loads it at startup. initialize reads firmwares.json through the
 * facade and stores its list there. When the read gives null, it stores an empty list instead; a
 * model whose list is null still stores null.
 */
package com.solmeria.solmeria.facade.models;

import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.util.ArrayList;

public class Firmwares extends ResponseObject
{
    public static final String FIRMWARES_FILE = "firmwares.json";
    public ArrayList<Firmware> list;

    public Firmwares()
    {

    }

    /**
     * Keeps the given list itself as its list.
     */
    public Firmwares(ArrayList<Firmware> firmwares)
    {
        this.list = firmwares;
    }

    public static void initialize()
    {
        LogHelperFacade.i(TAG, "initialize");

        SCKFacade facade = SCKFacade.getInstance();

        Firmwares firmwares = facade.readModelFromFile(Firmwares.class, FIRMWARES_FILE);

        ArrayList<Firmware> list;

        if (firmwares != null)
        {
            LogHelperFacade.i(TAG, "loaded " + TAG + " from file");

            list = firmwares.list;
        }
        else
        {
            list = new ArrayList<Firmware>();
        }

        facade.setFirmwares(list);
    }

    private static final String TAG = "Firmwares";
}
