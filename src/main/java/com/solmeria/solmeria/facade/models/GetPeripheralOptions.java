/*
 * Query options for peripherals: user id, page number and size, btcodes, group tags, lot, status
 * and edit time.
 */
package com.solmeria.solmeria.facade.models;

import java.util.ArrayList;

public class GetPeripheralOptions extends ResponseObject
{
    public int user_id;
    public int page_number;
    public int page_size;
    public ArrayList<String> btcodes;
    public ArrayList<String> group_tags;
    public String lot;
    public int status;
    public long edit_time;
}
