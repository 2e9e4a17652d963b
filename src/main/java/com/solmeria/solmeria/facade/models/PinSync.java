/*
 * Server response with pin counts and two ints, pin_sync_needed and pin_sync_mandatory, that all
 * default to 0.
 */
package com.solmeria.solmeria.facade.models;

public class PinSync extends ResponseObject {

	public int total;
	public int available;
	public int pin_sync_needed;
	public int pin_sync_mandatory;
}
