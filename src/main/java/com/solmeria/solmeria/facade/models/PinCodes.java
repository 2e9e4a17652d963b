/*
 * Server response wrapping a list of pin codes, whose toString prints error_code and the list.
 */
package com.solmeria.solmeria.facade.models;

import java.util.ArrayList;

public class PinCodes extends ResponseObject {

	public ArrayList<PinCode> list;

	@Override
	public String toString() {
		return "PinCodes{" +
                "error_code= " + error_code +
                ", list=" + list +
                '}';
	}
}
