/*
 * Saves downloaded firmware file paths in firmwareFiles.json and rebuilds the facade's firmware
 * cache from them. initialize reads the saved paths and pairs each one with the firmware at the
 * same index in facade.getFirmwares(), keyed by that firmware's id. It then stores the map and the
 * file list on the facade, so it depends on the firmware list already being set there, in the same
 * order as the paths.
 */
package com.solmeria.solmeria.facade.models;

import android.util.Log;

import com.solmeria.solmeria.facade.SCKFacade;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Files extends ResponseObject
{
    public static final String FIRMWARES_FILES_FILE = "firmwareFiles.json";
    public ArrayList<String> list;

    public Files()
    {

    }

    /**
     * Converts File objects to path strings so the list can be serialized as JSON.
     */
    public Files(ArrayList<File> list)
    {
        this.list = new ArrayList<String>();
        for (File file : list)
        {
            this.list.add(file
                    .getPath());
        }
    }

    public static void initialize()
    {
        SCKFacade facade = SCKFacade.getInstance();
        Files files = facade.readModelFromFile(Files.class, FIRMWARES_FILES_FILE);

        ArrayList<File> firmwareFiles = new ArrayList<File>();

        if (files != null)
        {
            if (files.list != null)
            {
                for (String file : files.list)
                {

                    firmwareFiles.add(new File(file));
                }
            }
        }
        HashMap<String, File> firmwareCache = new HashMap<String, File>();

        List<Firmware> firmwares = facade.getFirmwares();
        // Pairing goes by position: path i maps to the id of firmware i. If the firmware list is
        // null or shorter, the exception is logged, and that path stays out of the cache but
        // remains in the file list.
        for (int i = 0; i < firmwareFiles.size(); i++)
        {
            try
            {
                firmwareCache.put(Integer.toString(firmwares.get(i).id), firmwareFiles.get(i));
            } catch (Exception e)
            {
                Log.e(TAG, "Exception while initializing firmware files", e);
            }
        }
        facade.setFirmwareCache(firmwareCache);

        facade.setFirmwareFiles(firmwareFiles);
    }

    private static final String TAG = "Files";
}
