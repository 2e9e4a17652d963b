/*
 * Bundles a privilege and a peripheral, plus a beacon that only setBeacon supplies. Every field
 * can be replaced through its setter.
 */
package com.solmeria.passepartout.services;

import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;

import org.altbeacon.beacon.Beacon;

public class BackgroundSolmeriaAction 
{
	private Privilege privilege;
	private Peripheral peripheral;
	/**
	 * Null until setBeacon is called, so getBeacon may return null.
	 */
	private Beacon beacon;

	public BackgroundSolmeriaAction(Privilege privilege, Peripheral peripheral)
	{
		this.peripheral = peripheral;
		this.privilege = privilege;
	}

	public Beacon getBeacon() {
		return beacon;
	}

	public Peripheral getPeripheral() {
		return peripheral;
	}

	public Privilege getPrivilege() {
		return privilege;
	}

	public void setBeacon(Beacon beacon) {
		this.beacon = beacon;
	}

	public void setPeripheral(Peripheral peripheral) {
		this.peripheral = peripheral;
	}

	public void setPrivilege(Privilege privilege) {
		this.privilege = privilege;
	}
}
