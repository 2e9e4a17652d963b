/*
 * Empty class that declares no fields and no methods.
 */
package com.solmeria.solmeria.models;

public class ColorResources {
}
