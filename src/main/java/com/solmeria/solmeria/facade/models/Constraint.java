/*
 * Holds a field name with a list of string values; the constructor keeps the given list reference,
 * not a copy.
 */
package com.solmeria.solmeria.facade.models;

import java.util.ArrayList;

public class Constraint {

    public String field;
    public ArrayList<String> values;

    public Constraint(String field, ArrayList<String> values) {
        this.field = field;
        this.values = values;
    }
}
