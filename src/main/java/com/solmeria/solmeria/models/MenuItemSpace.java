/*
 * Subclass of MenuItem that adds no fields or behavior.
 */
package com.solmeria.solmeria.models;

public class MenuItemSpace extends MenuItem {
}
