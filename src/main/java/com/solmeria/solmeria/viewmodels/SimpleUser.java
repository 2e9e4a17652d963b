/*
 * Plain holder of a single public name string.
 */
package com.solmeria.solmeria.viewmodels;

public class SimpleUser {
    public String name;
}
