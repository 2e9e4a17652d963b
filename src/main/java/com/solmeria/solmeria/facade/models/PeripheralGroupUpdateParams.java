/*
 * Request body that PeripheralGroup's create and update calls serialize with Gson after filling in
 * password from the facade; the caller supplies name, preloaded_pins and btcodes.
 */
package com.solmeria.solmeria.facade.models;

import android.support.annotation.NonNull;

import java.util.ArrayList;

public class PeripheralGroupUpdateParams extends ResponseObject {

    public String name;
    /**
     * The default of 5 survives only through the no-argument constructor, because the other
     * constructor overwrites it.
     */
    public int preloaded_pins = 5;
    public String password;

    public ArrayList<String> btcodes;

    public PeripheralGroupUpdateParams() {}

    public PeripheralGroupUpdateParams(@NonNull String name, int preloaded_pins, @NonNull ArrayList<String> btcodes) {
        this.name = name;
        this.preloaded_pins = preloaded_pins;
        this.btcodes = btcodes;
    }
}
