/*
 * Permission levels with numeric codes; valueWith turns a code back into its constant.
 */
package com.solmeria.solmeria.enums;

public enum Permissions {
    PermissionUndefined(0),
    PermissionInstallerFW(2),
    PermissionInstallerHW(4),
    PermissionAdmin(5),
    PermissionAdminOwner(6),
    PermissionOwner(7),
    PermissionGuest(8),
    PermissionSuperguest(9);

    private int numericType;

    Permissions(int numericType) {
        this.numericType = numericType;
    }

    /**
     * Scans values() in declaration order and returns the first match, or null. For example, 5
     * gives PermissionAdmin, while the unassigned codes 1 and 3 give null.
     */
    public static Permissions valueWith(int numericType) {
        for (Permissions permission : Permissions.values()) {
            if (permission.getNumericType() == numericType)
                return permission;
        }
        return null;
    }

    public int getNumericType() {
        return this.numericType;
    }
}
