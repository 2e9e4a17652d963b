/*
 * Wraps a list of PeripheralGroupTemplateParam entries under the peripherals field; the
 * constructor stores the caller's list reference directly.
 */
package com.solmeria.solmeria.facade.models;

import java.util.ArrayList;

public class PeripheralGroupTemplateParams extends ResponseObject {

    // array of PeripheralGroupTemplateParam objects
    public ArrayList<PeripheralGroupTemplateParam> peripherals;

    public PeripheralGroupTemplateParams(ArrayList<PeripheralGroupTemplateParam> peripherals) {
        this.peripherals = peripherals;
    }
}
