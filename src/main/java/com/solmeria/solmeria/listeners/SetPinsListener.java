/*
 * Callbacks reporting whether setting all pins or one pin succeeded.
 */
package com.solmeria.solmeria.listeners;

public abstract class SetPinsListener {
    public abstract void setAllPinsResult(boolean success);
    public abstract void setSinglePinResult(boolean success, String message);
}
