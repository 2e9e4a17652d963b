/*
 * List of MenuItem entries that adds no behavior.
 */
package com.solmeria.solmeria.models;

import java.util.ArrayList;

public class MenuItems extends ArrayList<MenuItem> {
}
