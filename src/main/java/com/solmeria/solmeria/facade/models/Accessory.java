/*
 * Response model for one accessory: its identifiers, owner and user names, the peripheral it
 * belongs to, its paired peripherals and groups, and its insert and edit times.
 */
package com.solmeria.solmeria.facade.models;

import java.util.ArrayList;

public class Accessory extends ResponseObject
{
    public String id;
    public String btcode;
    public String owner_id;
    public String user_id;
    public String user_name;
    public String user_surname;
    public String peripheral_id;

    public ArrayList<String> paired_peripherals_btcodes;
    public ArrayList<PeripheralGroup> paired_groups;
    public ArrayList<Peripheral> paired_peripherals;
    public Peripheral peripheral;
    public PeripheralType peripheral_type;

    public Long edit_time;
    public Long insert_time;
}
