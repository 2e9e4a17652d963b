/*
 * Lists permission levels, each carrying a fixed numeric code, with a reverse lookup from code to
 * level.
 */
package com.solmeria.passepartout.enums;

public enum  SCKPermissions {
    PermissionUndefined(0),
    PermissionInstallerFW(2),
    PermissionInstallerHW(4),
    PermissionAdmin(5),
    PermissionAdminOwner(6),
    PermissionOwner(7),
    PermissionGuest(8),
    PermissionSuperguest(9),
    ;
    private int numericType;
    SCKPermissions(int numericType) {
        this.numericType = numericType;
    }


    public int getNumericType() {
        return numericType;
    }

    /**
     * Scans all levels in order. The codes skip 1 and 3 and stop at 9, so those values and any
     * other unlisted code return null, which callers must check.
     */
    public static SCKPermissions valueWith(int value) {
        for ( SCKPermissions ps : SCKPermissions.values() )
        {
            if ( ps.getNumericType() == value )
            {
                return ps;
            }
        }
        return null;
    }
}
