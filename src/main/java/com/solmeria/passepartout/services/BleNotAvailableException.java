/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.solmeria.passepartout.services;

public class BleNotAvailableException extends RuntimeException {

	private static final long serialVersionUID = 2232747823097637729L;

	public BleNotAvailableException(String message) {
		super(message);
	}

}
