/*
 * Pairs each user group role with its string tag and converts a tag string back into the role.
 */
package com.solmeria.solmeria.enums;

public enum GroupTags {

    Installer("installer"),
    Administrator("admin"),
    Owner("owner"),
    Guest("guest"),
    SuperAdmin("super_admin");

    private String value;

    GroupTags(String value) {
        this.value = value;
    }

    /**
     * Compares type against each tag in turn, case-sensitively: "admin" yields Administrator,
     * while "Admin" or an unknown tag yields null. type must be non-null, since equals is called
     * on it.
     */
    public static GroupTags getEnumFromString(String type) {
        if (type.equals(GroupTags.Installer.getValue())) {
            return GroupTags.Installer;

        } else if (type.equals(GroupTags.Administrator.getValue())) {
            return GroupTags.Administrator;

        } else if (type.equals(GroupTags.Owner.getValue())) {
            return GroupTags.Owner;

        } else if (type.equals(GroupTags.Guest.getValue())) {
            return GroupTags.Guest;

        } else if (type.equals(GroupTags.SuperAdmin.getValue())) {
            return GroupTags.SuperAdmin;
        }
        return null;
    }

    public String getValue() {
        return this.value;
    }
}
