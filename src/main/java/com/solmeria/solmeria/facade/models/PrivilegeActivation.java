/*
 * Response object carrying a privilege, the peripheral or peripheral group it concerns by id,
 * btcode or tag, and a list of peripherals.
 */
package com.solmeria.solmeria.facade.models;

import java.util.List;

public class PrivilegeActivation extends ResponseObject {

	public Privilege        privilege;
    public String peripheral_id;
    public String btcode;
	public PeripheralGroup peripheral_group;
	public String peripheral_group_tag;
    public String group_tag;

    public List<Peripheral>  list;
}
