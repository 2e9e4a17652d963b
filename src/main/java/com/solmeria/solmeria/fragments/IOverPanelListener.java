/*
 * Callback reporting a pressed button, identified by an integer type.
 */
package com.solmeria.solmeria.fragments;

public interface IOverPanelListener {
	public void buttonPressed(int buttonType);
}
