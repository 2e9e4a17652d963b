/*
 * Server response that wraps a list of Device records; toString prints the list for logging.
 */
package com.solmeria.solmeria.facade.models;

import java.util.ArrayList;

public class Devices extends ResponseObject
{
    public ArrayList<Device> list;

    @Override
    public String toString()
    {
        return "Devices{" +
                "list=" + list +
                '}';
    }
}
