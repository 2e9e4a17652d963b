/*
 * Privilege states, each pairing a numeric status code with a string resource ID for its label;
 * getStatusStringResId maps a code to that label.
 */
package com.solmeria.solmeria.enums;

import com.solmeria.facade.R;

public enum PrivilegeStatus {

    PrivilegeStatusUnknown (-1, R.string.user_status_unknown),
    PrivilegeStatusDisabled (0, R.string.user_status_disabled),
    PrivilegeStatusPending (1, R.string.user_status_pending),
    PrivilegeStatusActive (2, R.string.user_status_active),
    PrivilegeStatusPendingReset (3, R.string.user_status_pending_reset),
    PrivilegeStatusPendingAcceptance (4, R.string.user_status_pending_acceptance);

    /**
     * The code is also public, so it can be read directly, as getStatusStringResId does.
     */
    public int value;
    private int labelResId;

    PrivilegeStatus(int value, int labelResId) {
        this.value = value;
        this.labelResId = labelResId;
    }

    /**
     * Checks every constant without stopping early and keeps the label of the matching one. For
     * example, 2 gives the user_status_active resource, while a code with no constant, such as 5,
     * returns -1, so callers must check for -1 before using the result as a resource.
     */
    public static int getStatusStringResId(int value) {
        int out = -1;
        for (PrivilegeStatus status : PrivilegeStatus.values()) {
            if (status.value == value) {
                out = status.labelResId;
            }
        }
        return out;
    }

    public int getValue() {
        return value;
    }
}
