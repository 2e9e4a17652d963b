/*
 * Pairs an action name with its constraints, which start as an empty list rather than null.
 */
package com.solmeria.solmeria.facade.models;

import java.util.ArrayList;

public class Action
{
    public String action;
    public ArrayList<Constraint> constraints;

    public Action()
    {
        constraints = new ArrayList<>();
    }
}
