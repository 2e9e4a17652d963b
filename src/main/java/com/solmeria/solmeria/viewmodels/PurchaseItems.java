/*
 * Wraps a list of SkuDetails so that it can be read from purchases.json as one model. initialize
 * loads that file through SCKFacade and passes the list on to the facade. It uses an empty list
 * when the read gives nothing or the stored list is null, so the facade is never handed null.
 */
package com.solmeria.solmeria.viewmodels;

import com.solmeria.solmeria.billing.SkuDetails;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.util.ArrayList;

public class PurchaseItems {
    public static final String PURCHASES_FILE = "purchases.json";
    private static final String TAG = PurchaseItems.class.getSimpleName();

    public ArrayList<SkuDetails> list;

    public PurchaseItems(ArrayList<SkuDetails> list) {
        this.list = list;
    }

    public static void initialize() {
        LogHelperFacade.i(TAG, "initialize " + TAG);

        ArrayList<SkuDetails> list = null;
        SCKFacade sckFacade = SCKFacade.getInstance();
        // A null result is handled like a missing file and gives an empty list.
        PurchaseItems items = sckFacade.readModelFromFile(PurchaseItems.class, PURCHASES_FILE);
        if (items != null) {
            LogHelperFacade.i(TAG, "loaded " + TAG + " from file");
            list = items.list;
            if (list == null) {
                list = new ArrayList<>();
            }
        } else {
            list = new ArrayList<>();
        }
        // Replaces whatever list the facade held before with the loaded or empty one.
        sckFacade.setPurchaseItems(list);
    }

    @Override
    public String toString() {
        return "Purchase Items{" +
                "list=" + list +
                '}';
    }

}
