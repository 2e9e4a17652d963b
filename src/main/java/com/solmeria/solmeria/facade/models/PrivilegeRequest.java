/*
 * Response describing a privilege request: its status, the privilege, the requester id and the
 * peripheral or group involved.
 */
package com.solmeria.solmeria.facade.models;

public class PrivilegeRequest extends ResponseObject {

    public Integer status;
	public Integer privilege_id;
	public Privilege privilege;
	public Integer peripheral_qrcode_id;
	public Integer requester_id;
	public Peripheral peripheral;
	public PeripheralGroup peripheral_group;
}
