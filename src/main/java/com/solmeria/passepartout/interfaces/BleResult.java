/*
 * An empty class with no fields or methods, so it carries no result data.
 */
package com.solmeria.passepartout.interfaces;

public class BleResult {
}
