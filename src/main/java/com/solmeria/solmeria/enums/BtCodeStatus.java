/*
 * Names the states a BT code can be in; each constant carries nothing beyond its name and
 * declaration order.
 */
package com.solmeria.solmeria.enums;

public enum BtCodeStatus {
    BtCodeStatusDeviceWithoutFirmware,
    BtCodeStatusDeviceWithFirmware,
    BtCodeStatusReadyToInstall,
    BtCodeStatusInstalledOnTest,
    BtCodeStatusReadyToAdmin,
    BtCodeStatusUpAndRunningWithAdmin,
    BtCodeStatusUpAndRunningWithOwners,
    BtCodeStatusDisabled
}
