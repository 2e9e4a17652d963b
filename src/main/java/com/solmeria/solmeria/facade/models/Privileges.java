/*
 * Response wrapping a list of privileges, whose toString prints only the list.
 */
package com.solmeria.solmeria.facade.models;

import java.util.ArrayList;

public class Privileges extends ResponseObject
{
    public ArrayList<Privilege> list;

    @Override
    public String toString()
    {
        return "Privileges{" + //
                "list=" + list + //
                '}';
    }
}
