/*
 * Carries a list of paired peripheral codes and the id of the bluetooth device being synced, and
 * turns itself into a map through a Gson JSON round trip.
 */
package com.solmeria.solmeria.facade.models;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class PairedPeripheralBtCodes {
    private ArrayList<String> paired_peripheral_btcodes;
    private String bluetooth_in_sync;

    public PairedPeripheralBtCodes(ArrayList<String> btCodes, String bluetoothId) {
        this.paired_peripheral_btcodes = btCodes;
        this.bluetooth_in_sync = bluetoothId;
    }

    public HashMap<String, String> toHashMap() {
        Gson gson = new Gson();
        // Gson reads the JSON back into a raw HashMap, so the code list comes back as a list value
        // despite the declared String-to-String type.
        return gson.fromJson(gson.toJson(this, PairedPeripheralBtCodes.class), HashMap.class);
    }
}
