/*
 * Plain holder of a setting title and a boxed Boolean value, which can be null.
 */
package com.solmeria.solmeria.viewmodels;

public class SimpleSetting {
    public String title;
    public Boolean value;
}
