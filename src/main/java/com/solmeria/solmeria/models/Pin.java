/*
 * Groups a btCode, a privilegeId and a pin value in public fields.
 */
package com.solmeria.solmeria.models;

public class Pin {
    public String btCode;
    public String privilegeId;
    public String pin;

    public Pin(String btCode, String privilegeId, String pin) {
        this.btCode = btCode;
        this.privilegeId = privilegeId;
        this.pin = pin;
    }
}
