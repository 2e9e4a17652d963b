/*
 * Server response wrapping a list of PUK codes, whose toString prints error_code and the list.
 */
package com.solmeria.solmeria.facade.models;

import java.util.ArrayList;

public class PukCodes extends ResponseObject {

	public ArrayList<PukCode> list;

	@Override
	public String toString()
    {
		return "{" +
                "error_code: " + error_code +
                ", list : '" + list +
                "'}";
	}
}
