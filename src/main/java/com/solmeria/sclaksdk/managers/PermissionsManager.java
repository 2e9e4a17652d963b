/*
 * Derives permission flags for a peripheral from the privilege returned by its UsePeripheral check
 * and the server's current time. getPeripheralPermissions builds a fresh PermissionsData on every
 * call. canOpenPeripheral, canOpenPeripheralInBackground and shouldPeripheralAppearDisabled each
 * combine those flags in a different way. If reading the privilege throws, the exception is logged
 * and callers still get a result instead of an error.
 */
package com.solmeria.sclaksdk.managers;

import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.facade.models.CanResult;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.CalendarHelper;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

import hirondelle.date4j.DateTime;

import java.util.Date;

public class PermissionsManager {
    private final String logTag = PermissionsManager.class.getSimpleName();

    public boolean canOpenPeripheral(Peripheral peripheral) {
        return getPeripheralPermissions(peripheral).isUsable();
    }

    public boolean canOpenPeripheralInBackground(Peripheral peripheral) {
        return getPeripheralPermissions(peripheral).canOpenInBackground();
    }

    /**
     * Fields are filled in order, and peripheralEnabled is set last. If any step throws, the flags
     * set so far keep their values and the rest stay false. That makes isUsable() false and
     * shouldAppearDisabled() true.
     */
    public PermissionsData getPeripheralPermissions(Peripheral peripheral) {
        PermissionsData data = new PermissionsData();
        try {
            CanResult result = peripheral.can(PrivilegeAction.UsePeripheral, null);

            data.privilege = result.privilege;
            data.userCanUseSolmeria = result.can;
            DateTime now = ServerDateManager.getInstance().getNow(null);
            // With no privilege, every privilege-derived flag stays false. isUsable() is then
            // false, and shouldAppearDisabled() is true because privilegeEnabled is false.
            if (data.privilege != null) {
                data.isEnabledForDate = data.privilege.isEnabledForDate(now, peripheral.time_zone);
                data.privilegeEnabled = !data.privilege.isDisabled();
                // A guest privilege without a coupon counts as coupon-disabled, which both blocks
                // use and makes the peripheral appear disabled.
                data.isPrivilegeCouponDisabled = data.privilege.isPrivilegeGuest() && data.privilege.coupon == null;
                data.isGuestEnabled = data.privilegeEnabled && !data.isPrivilegeCouponDisabled;
                data.confirmRequired = data.privilege.isConfirmRequired();
                data.oneTime = data.privilege.getOne_time();
                data.haveTimerange = !data.privilege.time_constraints.isEmpty();
                data.securityEnabled = data.privilege.privilege_option != null && CommonUtilities.getBooleanFromInt(data.privilege.privilege_option.security_enabled);
                // An expire_time of 0 is treated as no expiry because the check below skips it.
                // Only a non-zero time earlier than now marks the privilege expired.
                Date expireDate = SCKDateUtils.getDate(data.privilege.expire_time.intValue());
                if (data.privilege.expire_time.intValue() != 0 && SCKDateUtils.dateIsBefore(expireDate, CalendarHelper.convertDateTimeToDate(now))) {
                    data.isExpired = true;
                }
            }
            data.peripheralEnabled = peripheral.isEnabled();

        } catch (Exception e) {
            LogHelperSdk.e(logTag, "Cannot get privilege for \'" + peripheral.btcode + "\', ex: " + e.getMessage());
        }
        return data;
    }

    public boolean shouldPeripheralAppearDisabled(Peripheral peripheral) {
        return getPeripheralPermissions(peripheral).shouldAppearDisabled();
    }

    /**
     * Flag holder whose fields default to false or null until getPeripheralPermissions fills them.
     */
    public class PermissionsData {
        public Privilege privilege;

        public boolean userCanUseSolmeria;
        public boolean privilegeEnabled;
        public boolean isEnabledForDate;
        public boolean isPrivilegeCouponDisabled;
        public boolean isGuestEnabled;
        public boolean peripheralEnabled;
        public boolean confirmRequired;
        public boolean oneTime;
        public boolean haveTimerange;
        public boolean securityEnabled;
        public boolean isExpired;

        /**
         * True only when all six conditions hold. oneTime, confirmRequired, haveTimerange,
         * securityEnabled and isGuestEnabled play no part here.
         */
        private boolean isUsable() {

            return userCanUseSolmeria && privilegeEnabled && isEnabledForDate &&
                    peripheralEnabled && !isExpired && !isPrivilegeCouponDisabled;
        }



        /**
         * Unlike isUsable(), this ignores userCanUseSolmeria and isEnabledForDate, so a privilege
         * outside its time window is unusable but not shown as disabled.
         */
        private boolean shouldAppearDisabled() {

            return !privilegeEnabled || !peripheralEnabled || isExpired || isPrivilegeCouponDisabled;
        }

        // the peripheral can be opened in background if it can be opened, is not one-time
        // and does not require the confirm action
        private boolean canOpenInBackground() {
            return isUsable() && !oneTime && !confirmRequired;
        }
    }
}
