/*
 * Serializable record of a product lot with its quantities, tags, test figures, insert and edit
 * times, and the peripheral type and version it belongs to.
 */
package com.solmeria.solmeria.facade.models;

import java.io.Serializable;

public class ProductLot extends ResponseObject implements Serializable
{
    public Integer id;
    public String tag;
    public Integer quantity;
    public String notes;
    public String products_version;
    public String products_company_tag;
    public String products_type;
    public String tested_percentage;
    public Integer tested_quantity;
    public Long insert_time;
    public Long edit_time;

    public PeripheralType peripheral_type;
    public PeripheralVersion peripheral_version;
}
