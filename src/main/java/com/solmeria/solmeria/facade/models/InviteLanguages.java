/*
 * Response holding a list of language strings; the constructor keeps the given list itself.
 */
package com.solmeria.solmeria.facade.models;

import java.util.ArrayList;

public class InviteLanguages extends ResponseObject
{
    public ArrayList<String> list;

    public InviteLanguages(ArrayList<String> list)
    {
        this.list = list;
    }
}
