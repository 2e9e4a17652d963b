/*
 * Pairs the outcome of a privilege check with the privilege that decided it.
 */
package com.solmeria.solmeria.facade.models;

public class CanResult {

    public CanResult(boolean can, Privilege privilege) {
        this.can = can;
        this.privilege = privilege;
    }

    public Boolean can;
    public Privilege privilege;
}
