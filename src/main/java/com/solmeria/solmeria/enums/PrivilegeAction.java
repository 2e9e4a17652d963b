/*
 * Actions that a privilege can cover, each tied to the snake_case string that getValue returns. No
 * reverse lookup exists, so callers compare against getValue.
 */
package com.solmeria.solmeria.enums;

public enum PrivilegeAction {
    AddPeripheral("add_peripheral"),
    EditPeripheral("edit_peripheral"),
    GetPeripheral("get_peripheral"),
    UsePeripheral("use_peripheral"),
    CreateUser("create_user"),
    ManageGroups("manage_groups"),
    ManagePinCodes("manage_pin_codes"),
    TestPeripheral("test_peripheral"),
    AddPrivilege("add_privilege"),
    PurchaseKeys("purchase_keys"),
    PurchaseGuestPacks("purchase_guest_packs"),
    PairPeripheral("pair_peripheral"),
    OtauPeripheral("otau_peripheral"),
    ProduceSolmeriaTags("produce_solmeria_tags"),
    ManageServer("manage_server");

    private String value;

    PrivilegeAction(String value) {
        this.value = value;
    }

    /**
     * Returns the string fixed at construction, e.g. ManagePinCodes gives "manage_pin_codes".
     */
    public String getValue() {
        return value;
    }
}
