/*
 * Orders peripherals by activation time, newest first, by comparing the second argument's time
 * against the first's.
 */
package com.solmeria.solmeria.utilities;

import com.solmeria.solmeria.facade.models.Peripheral;

import java.util.Comparator;

public class PeripheralInstallerComparator implements Comparator<Peripheral> {

    @Override
    public int compare(Peripheral first, Peripheral second) {
        return second.getActivationTime().compareTo(first.getActivationTime());
    }

}
