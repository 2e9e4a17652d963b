/*
 * Wraps a list of Accessory objects as a server response, and through initialize seeds the
 * facade's accessory cache from the "accessories.json" file.
 */
package com.solmeria.solmeria.facade.models;

import android.util.Log;

import com.solmeria.solmeria.facade.SCKFacade;

import java.util.ArrayList;
import java.util.HashMap;

public class Accessories extends ResponseObject {
    private static final String TAG = Accessories.class.getSimpleName();

    public static final String ACCESSORIES_FILE = "accessories.json";
    public static void initialize () {
        try {
            SCKFacade facade = SCKFacade.getInstance();

            // The file is read as a raw HashMap and cast without a type check.
            HashMap<String,Accessory> cache = (HashMap<String,Accessory>) facade.readModelFromFile(HashMap.class, Accessories.ACCESSORIES_FILE);

            // When reading yields null, an empty map is installed instead, so the facade gets a
            // cache unless an exception occurs.
            if (cache == null) {
                cache = new HashMap<String,Accessory>();
            }

            facade.setAccessoryCache(cache);

        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public ArrayList<Accessory> list;

    public Accessories(ArrayList<Accessory> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        return "Accessories{" +
                "list=" + list +
                '}';
    }
}
