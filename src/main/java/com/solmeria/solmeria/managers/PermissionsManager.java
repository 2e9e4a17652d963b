/*
 * Turns a peripheral and the user's privilege on it into one set of flags, then answers three
 * questions from them: whether it can be opened, whether it can be opened in the background, and
 * whether it should look disabled. getPeripheralPermissions builds a fresh PermissionsData on
 * every call, using the privilege returned for the use action and the current time from
 * ServerDateManager. Each public check rebuilds it and reads one private method of the result.
 */
package com.solmeria.solmeria.managers;

import com.roomorama.caldroid.CalendarHelper;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.facade.models.CanResult;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SCKDateUtils;

import hirondelle.date4j.DateTime;

import java.util.Date;

public class PermissionsManager {

    private final String TAG = PermissionsManager.class.getSimpleName();
    /**
     * Check if peripheral could be opened
     *
     * @param peripheral Peripheral to check
     * @return true if peripheral could be opened, false if not
     */
    public boolean canOpenPeripheral (final Peripheral peripheral) {
        return getPeripheralPermissions (peripheral).isUsable ();
    }

    /**
     * Check if peripheral could be opened by app backgrounder.
     * @return true if peripheral could be opened, false if not
     */
    public boolean canOpenPeripheralInBackground (final Peripheral peripheral) {
        return getPeripheralPermissions (peripheral).canOpenInBackground ();
    }

    /**
     * Flags start false and are filled in order; any exception is logged and the partly filled
     * object is returned. peripheralEnabled is set last, so after an exception it stays false and
     * the result is neither usable nor enabled-looking. A null privilege leaves privilegeEnabled
     * false, with the same effect.
     */
    public PermissionsData getPeripheralPermissions (final Peripheral peripheral) {
        PermissionsData permissionsData = new PermissionsData ();
        try {
            // The CanResult gives both the yes/no answer for using the peripheral and the
            // privilege that every later flag reads; the second argument is passed as null.
            CanResult canUseSolmeria = peripheral.can (PrivilegeAction.UsePeripheral, null);
            Privilege privilege = canUseSolmeria.privilege;
            permissionsData.privilege = privilege;
            permissionsData.userCanUseSolmeria = canUseSolmeria.can;
            DateTime now = ServerDateManager.getInstance ().getNow (null);
            if (privilege != null) {
                permissionsData.isEnabledForDate = privilege.isEnabledForDate (now, peripheral.time_zone);
                permissionsData.privilegeEnabled = !privilege.isDisabled ();
                // A guest privilege with no coupon counts as coupon-disabled, which blocks use and
                // makes the peripheral appear disabled.
                permissionsData.isPrivilegeCouponDisabled = privilege.isPrivilegeGuest () && privilege.coupon == null;
                permissionsData.isPrivilegePendingAcceptance = privilege.isPendingAcceptance ();
                // Guest use needs an enabled privilege that is not coupon-disabled; a disabled
                // privilege gives false even when a coupon is present.
                permissionsData.isGuestEnabled = permissionsData.privilegeEnabled && !permissionsData.isPrivilegeCouponDisabled;
                permissionsData.confirmRequired = privilege.isConfirmRequired ();
                permissionsData.oneTime = privilege.getOne_time ();
                permissionsData.haveTimerange = !privilege.time_constraints.isEmpty ();
                permissionsData.securityEnabled = privilege.privilege_option != null && CommonUtilities
                    .getBooleanFromInt (privilege.privilege_option.security_enabled);

                // An expire_time of 0 means no expiry. Any other value is turned into a Date and
                // marks the privilege expired when it lies before the server's now.
                Date privilegeExpireDate = SCKDateUtils.getDate (privilege.expire_time.intValue ());
                if (privilege.expire_time.intValue () != 0 &&
                    SCKDateUtils.dateIsBefore (privilegeExpireDate, CalendarHelper.convertDateTimeToDate (now))) {
                    // disable in every situation
                    permissionsData.isExpired = true;
                }
            }
            permissionsData.peripheralEnabled = peripheral.isEnabled ();
        } catch (Exception e) {
            LogHelperApp.e (TAG, "Cannot get privilege for '" + peripheral.btcode + "', ex: " + e.getMessage ());
        }
        return permissionsData;
    }

    /**
     * Check if the view should appear disabled (true) or enabled (false)
     *
     * @return boolean reflecting the view appearance
     */

    public boolean shouldPeripheralAppearDisabled (Peripheral peripheral) {
        return getPeripheralPermissions (peripheral).appearsDisabled ();
    }

    public class PermissionsData {

        public Privilege privilege;
        public boolean peripheralEnabled;
        public boolean userCanUseSolmeria;
        public boolean isPrivilegeCouponDisabled;
        public boolean isPrivilegePendingAcceptance;
        public boolean privilegeEnabled;
        public boolean isExpired;
        public boolean isGuestEnabled;
        public boolean oneTime;
        public boolean isEnabledForDate;
        public boolean confirmRequired;
        public boolean haveTimerange;
        public boolean securityEnabled;

        /**
         * All six conditions must hold. For example, a privilege that is enabled and inside its
         * time window but is a guest one without a coupon gives false.
         */
        private boolean isUsable () {
            return (userCanUseSolmeria && privilegeEnabled && isEnabledForDate && peripheralEnabled && !isExpired && !isPrivilegeCouponDisabled);
        }

        /**
         * This ignores userCanUseSolmeria and isEnabledForDate but counts pending acceptance. So a
         * peripheral outside its time window can look enabled while isUsable is false.
         */
        private boolean appearsDisabled () {
            return (!privilegeEnabled || !peripheralEnabled || isExpired || isPrivilegeCouponDisabled || isPrivilegePendingAcceptance);
        }

        /**
         * Background opening adds two limits to isUsable: one-time privileges and those needing
         * confirmation are excluded.
         */
        private boolean canOpenInBackground () {
            return (isUsable () && !oneTime && !confirmRequired);
        }
    }
}
