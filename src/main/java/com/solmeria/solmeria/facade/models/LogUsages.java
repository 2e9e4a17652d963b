/*
 * One page of usage logs, with the number of the next page.
 */
package com.solmeria.solmeria.facade.models;

import java.util.ArrayList;

public class LogUsages extends ResponseObject
{
    public ArrayList<LogUsage> list;
    public Integer next_page;
}
