/*
 * Server response holding total and available pin code counts as primitive ints.
 */
package com.solmeria.solmeria.facade.models;

public class PinCodesCountModel extends ResponseObject {

    public int total;
    public int available;
}
