/*
 * Maps each action to the snake_case string that getValue returns. No method turns a string back
 * into a constant, so callers compare against getValue themselves.
 */
package com.solmeria.solmeria.enums;

public enum GcmActions {

    PeripheralsUpdated("updated_peripherals"),
    PeripheralUpdated("updated_peripheral"),
    PeripheralGroupUpdated("updated_peripheral_group"),
    EntryphoneConfirmed("confirmed_entryphone"),
    EntryphoneDenied("denied_entryphone"),
    ForceLogout("force_logout"),
    LoginForceLogout("login_force_logout"),
    RequireEntryphoneConfirm("require_entryphone_confirm"),
    AddedDevice("added_device"),
    HelpOpcodeRequested("help_opcode_requested"),
    PeripheralUsed("used_peripheral"),
    CheckinPrivilege("checkin_privilege"),
    GenericMessage("message");

    private String value;

    private GcmActions(String value) {
        this.value = value;
    }

    /**
     * Returns the string fixed at construction, e.g. ForceLogout gives "force_logout".
     */
    public String getValue() {
        return this.value;
    }

}
