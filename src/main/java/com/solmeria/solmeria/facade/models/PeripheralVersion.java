/*
 * Peripheral version record whose in_app_purchase starts at 1 on every new instance until it is
 * set otherwise.
 */
package com.solmeria.solmeria.facade.models;

public class PeripheralVersion {

	public String id;
	public String code;
	public Integer in_app_purchase = 1;

}
