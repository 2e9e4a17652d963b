/*
 * Maps numeric server error codes, plus a generic error and a no-internet case, to string resource
 * IDs for alert messages. Each constant holds its code and message resource; getMessage looks a
 * code up, and getCode reads it back.
 */
package com.solmeria.solmeria.enums;

import com.solmeria.facade.R;

public enum ServerError {

    No_error (0, R.string.alert_server_error_no_error),
    Auth_required (1, R.string.alert_server_error_auth_required),
    Invalid_token (2, R.string.alert_server_error_invalid_token),
    Invalid_device_unique_id (3, R.string.alert_server_error_invalid_device_id),
    Invalid_email (4, R.string.alert_server_error_invalid_email),
    Invalid_user (5, R.string.alert_server_error_invalid_user),
    No_privilege_for_action (6, R.string.alert_server_error_no_privilege),
    No_params (7, R.string.alert_server_error_no_params),
    Invalid_lot (8, R.string.alert_server_error_invalid_lot),
    Invalid_peripherals_number (9, R.string.alert_server_error_invalid_peripheral_number),
    Invalid_group (10, R.string.alert_server_error_invalid_group),
    Invalid_actions (11, R.string.alert_server_error_invalid_actions),
    Invalid_user_id (12, R.string.alert_server_error_invalid_user_id),
    Invalid_email_activation_code (13, R.string.alert_server_error_invalid_email_activation_code),
    Email_used (14, R.string.alert_server_error_email_used),
    Delete_last_active_email (15, R.string.alert_server_error_delete_last_active_email),
    Invalid_reset_code (16, R.string.alert_server_error_invalid_reset_code),
    Invalid_password (17, R.string.alert_server_error_invalid_password),
    Invalid_target (18, R.string.alert_server_error_invalid_target),
    Invalid_peripheral (19, R.string.alert_server_error_invalid_peripheral),
    Btcode_used (20, R.string.alert_server_error_btcode_used),
    Invalid_activation_code (21, R.string.alert_server_error_invalid_activation_code),
    Peripheral_already_active (22, R.string.alert_server_error_peripheral_already_active),
    Invalid_privilege (23, R.string.alert_server_error_invalid_privilege),
    Rest_error (24, R.string.alert_server_error_rest_error),
    Invalid_peripheral_type (25, R.string.alert_server_error_invalid_peripheral_type),
    Invalid_privilege_activation_code (26, R.string.alert_server_error_invalid_privilege_activation_code),
    Invalid_coupon_id (27, R.string.alert_server_error_invalid_coupon_id),
    Invalid_coupon_type (28, R.string.alert_server_error_invalid_coupon_type),
    Invalid_device (29, R.string.alert_server_error_invalid_device),
    Invalid_coupon_code (30, R.string.alert_server_error_invalid_coupon_code),
    Privilege_exists (31, R.string.alert_server_error_privilege_exists),
    Attempts_used (32, R.string.alert_server_error_attempts_used),
    /**
     * The codes are not contiguous: none are declared from 33 to 44 or at 46.
     */
    Device_disabled (45, R.string.alert_server_error_device_disabled),
    Activate_email (47, R.string.alert_server_error_activate_email),

    Generic_error (300, R.string.alert_server_error_generic_error),
    No_internet_connection (900, R.string.alert_no_internet_connection);

    /**
     * This is the number that getMessage matches against; messageResId is the resource shown for
     * it.
     */
    private final int code;
    private int messageResId;

    ServerError(int code, int messageResId) {
        this.messageResId = messageResId;
        this.code = code;
    }

    /**
     * Returns a resource ID, not text. It scans every constant, keeps the last match, and returns
     * -1 when none matches. For example, 45 gives the device-disabled message and 33 gives -1, so
     * callers must check the result before resolving it.
     */
    public static int getMessage(int code) {
        int out = -1;
        for (ServerError error : ServerError.values()) {
            if (error.code == code) {
                out = error.messageResId;
            }
        }
        return out;
    }

    /**
     * Returns the numeric code, e.g. 900 for No_internet_connection.
     */
    public final int getCode() {
        return code;
    }
}
