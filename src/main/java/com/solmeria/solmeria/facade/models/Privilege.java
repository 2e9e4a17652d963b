/*
 * Models one access right granted over a peripheral or a peripheral group: it holds the fields the
 * server sends and answers local questions about them, such as role tag, status, decrypted keypad
 * PIN, whether a date falls inside the time constraints, and whether a named action is allowed.
 * The target is resolved from target_type, target_field and target_value against the peripheral
 * and group lists cached in the SCKFacade singleton. Those lists must therefore be loaded before
 * peripheral(), peripheralGroup(), getClearPinCode() or the static lookups can find anything. The
 * static REST methods share one flow: check input and connectivity, serialize with SCKFacade.gson,
 * and queue a GsonRequest that carries the facade's auth headers. On a non-zero error_code they
 * hand the response to facade.manageError and re-issue the identical call when it reports success.
 * The update and the sent-list fetch write their results back into the facade's privilege cache.
 */
package com.solmeria.solmeria.facade.models;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solmeria.facade.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PrivilegeStatus;
import com.solmeria.solmeria.enums.ServerError;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.airbnb.SCKAirbnbReservation;
import com.solmeria.solmeria.facade.requests.GsonRequest;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.LogHelperFacade;
import com.solmeria.solmeria.utilities.PinManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * User privilege
 *
 * Description: retrieve user privileges linked with the account like id, action, user_id,...
 */
public class Privilege extends ResponseObject implements Comparable<Privilege> {

    /* purchase types */
    public static final String PRIVILEGE_PURCHASE_TYPE_SENDER = "sender";
    /**
     * Values of purchase_type. getPurchaseType reports the sender type when the field is null, so
     * "user" only appears when the server or a caller sets it explicitly.
     */
    public static final String PRIVILEGE_PURCHASE_TYPE_USER = "user";

    /**
     * Log tag for every LogHelperFacade and Log call in this class.
     */
    private static final String TAG = Privilege.class.getSimpleName();

    /**
     * Compared against target_type by isPeripheralTargetType and isGroupTargetType. A target_type
     * matching neither makes both checks false, and getClearPinCode then returns null.
     */
    private static final String TARGET_TYPE_PERIPHERAL = "peripheral";
    private static final String TARGET_TYPE_GROUP = "group";
    /**
     * When target_field equals this value, target_value holds a numeric id that peripheral() and
     * peripheralGroup() parse with Integer.valueOf, so a non-numeric value throws
     * NumberFormatException there.
     */
    private static final String TARGET_FIELD_ID = "id";

    /**
     * Endpoint paths appended to facade.getApiDomain(). The %s forms are filled by String.format
     * with a privilege id; for example, id "42" turns url_privilegesActivate into
     * "/privileges/42/activate".
     */
    private static final String url_privileges = "/privileges";
    private static final String url_privilegesSent = "/privileges/sent";
    /**
     * Shared by update (PUT), delete (DELETE) and single fetch (GET); only the HTTP method tells
     * these calls apart.
     */
    private static final String url_updatePrivileges = "/privileges/%s";
    private static final String url_privilegesActivate = "/privileges/%s/activate";
    private static final String url_privilegesSelfPin = "/privileges/%s/pin_code";

    /* static access */
    public static String getTargetTypePeripheral() {
        // The instance checks in this class read the private constants through these static
        // accessors.
        return TARGET_TYPE_PERIPHERAL;
    }

    public static String getTargetTypeGroup() {
        return TARGET_TYPE_GROUP;
    }

    public static String getTargetFieldId() {
        return TARGET_FIELD_ID;
    }

    /* rest service */

    public Integer status;
    /**
     * Null is read as the sender type by getPurchaseType.
     */
    public String purchase_type;
    /**
     * isAppEnabled counts only a positive id, so 0 behaves like no coupon at all.
     */
    public Integer coupon_id;
    public Integer generate_coupon;
    public Integer generate_keypad_pin;
    public String password;
    public String user_email;
    public String user_phone_number;
    public String user_name;
    public String user_surname;
    /**
     * Kept as a string, and isConfirmRequired accepts only the exact text "1".
     */
    public String confirm_required;
    /**
     * getOne_time treats only the value 1 as true; null, 0 or 2 all read as false.
     */
    public Integer one_time;
    /**
     * Null or empty means the privilege has no date limits. isEnabledForDate may call setTimeZone
     * on this object, so that check can change the instance.
     */
    public TimeConstraints time_constraints;
    /**
     * Being non-null is enough to make iskeyboardEnabled true, whatever the string holds.
     */
    public String pin_code_id;
    public PinCode keypad_pin_code;
    /**
     * Encrypted PIN. getClearPinCode decrypts it with a peripheral PUK using the AES cipher type,
     * and getKeypadPinCode returns "" straight away when it is null.
     */
    public String pin_code;
    public String badge_id;
    public Integer check_only;
    public Coupon coupon;
    /**
     * Set to 0 by the id constructor and carried into update bodies by the copy constructor.
     */
    public Integer expire_time;

    /**
     * These three fields together name the target: the type picks peripheral or group, the field
     * says how to read the value ("id" for both types, or "tag" for groups), and the value holds
     * the id or tag text.
     */
    public String target_type;
    public String target_field;
    public String target_value;
    /**
     * Compared against GroupTags values by the isPrivilege* role checks; a null tag makes every
     * one of them false.
     */
    public String group_tag;

    public Long insert_time;
    /**
     * The initializer runs in every constructor, so the field starts at 0 until deserialization or
     * a caller overwrites it.
     */
    public Integer modified_time = 0;
    public Long last_request_time;
    public Long last_usage_time;
    public Integer disable_push;
    /**
     * isSelfInvite compares this id with user_id after parsing user_id as an integer.
     */
    public Integer sender_id;
    /**
     * Stored as a string although it holds a number; isSelfInvite parses it with Integer.valueOf.
     */
    public String user_id;
    /**
     * An empty or non-positive id marks a privilege that isNewPrivilege treats as new. The REST
     * calls place this id into the request URL.
     */
    public String id;
    public Badge badge;
    public SCKAirbnbReservation airbnb_reservation;
    public Sender sender;
    public Long invite_expire_time;
    public PrivilegeOption privilege_option;
    /**
     * Searched by can(). Only the String constructor, and so the no-argument one through it,
     * creates the list; the copy constructor leaves it null.
     */
    protected ArrayList<Action> actions;

/*///////////////////////////////////////////////////////
///////////		-- CONSTRUCTOR--	///////////////
///////////////////////////////////////////////////*/

    public Privilege() {
        // Starts with an empty id, which isNewPrivilege treats as new, and then takes the defaults
        // set by the id constructor.
        this("");
    }

    /**
     * New instances default to the active status, an expire_time of 0 and an empty action list, so
     * can() on a fresh instance finds no action and returns false.
     */
    public Privilege(@NonNull String privilegeId) {
        this.id = privilegeId;
        this.actions = new ArrayList<Action>();
        this.status = PrivilegeStatus.PrivilegeStatusActive.getValue();
        this.expire_time = 0;
    }

    /* copies only the fields that are sent when updating a privilege */
    public Privilege(Privilege privilege) {
        // Builds the body for an update. id, the target fields, group_tag, actions, pin_code,
        // nested objects such as badge or coupon, and the timestamps are not copied, so they stay
        // null (modified_time stays 0); updatePrivilegeCallback puts the id in the URL instead.
        // time_constraints and privilege_option are copied by reference, so the copy shares those
        // objects with the source.
        this.status = privilege.status;
        this.purchase_type = privilege.purchase_type;
        this.coupon_id = privilege.coupon_id;
        this.generate_coupon = privilege.generate_coupon;
        this.generate_keypad_pin = privilege.generate_keypad_pin;
        this.password = privilege.password;
        this.user_email = privilege.user_email;
        this.user_phone_number = privilege.user_phone_number;
        this.user_name = privilege.user_name;
        this.user_surname = privilege.user_surname;
        this.confirm_required = privilege.confirm_required;
        this.one_time = privilege.one_time;
        this.time_constraints = privilege.time_constraints;
        this.pin_code_id = privilege.pin_code_id;
        this.badge_id = privilege.badge_id;
        this.expire_time = privilege.expire_time;
        this.sender_id = privilege.sender_id;
        this.user_id = privilege.user_id;
        this.disable_push = privilege.disable_push;

        this.privilege_option = privilege.privilege_option;
        this.check_only = privilege.check_only;
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect later can() checks.
     */
    public ArrayList<Action> getActions() {
        return actions;
    }


    /**
     * Returns the clear PIN code of the privilege, decrypted with
     * the PUK of the target peripheral (or of a peripheral of the target group)
     *
     * @return pincode
     */
    @Nullable
    public String getClearPinCode() {
        // A peripheral target decrypts with that peripheral's PUK and returns whatever the
        // decryption yields. A group target tries each member peripheral in order and returns the
        // first result that is non-empty and at least 4 characters long. A target missing from the
        // facade cache, or a missing PUK, gives null.
        if (this.isPeripheralTargetType()) {
            Peripheral peripheral = this.peripheral();
            if (peripheral == null) return null;

            // The PUK is looked up by the peripheral's btcode. Without a stored PUK the PIN cannot
            // be decrypted, so the method stops with null.
            String PUK = PinManager.getInstance().PUKForBtcode(peripheral.btcode, PinManager.CipherType.CipherTypeNone);
            if (PUK == null) return null;

            return PinManager.getInstance().decypherPINWithPUK(this.pin_code, PUK, PinManager.CipherType.CipherTypeAES);
        } else if (this.isGroupTargetType()) {
            PeripheralGroup group = this.peripheralGroup();
            if (group == null) return null;

            // Members without a PUK are skipped rather than ending the search, so a stored PUK for
            // any single member of the group is enough.
            for (Peripheral peripheral : group.peripherals) {
                String PUK = PinManager.getInstance().PUKForBtcode(peripheral.btcode, PinManager.CipherType.CipherTypeNone);
                if (PUK == null) continue;

                String pinCode = PinManager.getInstance().decypherPINWithPUK(this.pin_code, PUK, PinManager.CipherType.CipherTypeAES);
                // A decrypted value of "" or "12" is discarded and the next member is tried, while
                // "1234" is accepted and returned at once.
                if (!TextUtils.isEmpty(pinCode) && pinCode.length() >= 4) {
                    return pinCode;
                }
            }
        }

        // Reached when the target type is neither peripheral nor group, or when no group member
        // yields an acceptable PIN.
        return null;
    }

    /**
     * Returns the clear PIN code of the privilege, with an appendix if required
     *
     * @param appendix append * if handle/keyb, A otherwise
     * @return pincode
     */
    @NonNull
    public String getKeypadPinCode(boolean appendix) {
        // Both failure paths return "" rather than null, which keeps the @NonNull contract; a null
        // pin_code skips decryption entirely.
        if (this.pin_code == null) {
            return "";
        }

        String pinCode = getClearPinCode();
        if (pinCode == null) {
            return "";
        }

        // The suffix defaults to "A". Only a peripheral target whose type code is the handle or
        // handle-keyboard type switches it to "*", so group targets always keep "A". For example,
        // clear PIN "1234" on a handle with appendix true gives "1234*".
        String appendixChar = "A";

        if (this.isPeripheralTargetType()) {
            // For a peripheral target, getClearPinCode only returns a non-null PIN after
            // peripheral() has found the target in the facade cache. This second lookup therefore
            // resolves the same cache entry unless the cache changed in between.
            Peripheral targetPeripheral = this.peripheral();

            if (Peripheral.getHandleType().equals(targetPeripheral.peripheral_type.code)
                    || Peripheral.getHandleKeybType().equals(targetPeripheral.peripheral_type.code)) {
                appendixChar = "*";

            }
        }

        // The suffix is chosen even when appendix is false but is only appended when it is true;
        // with appendix false, "1234" stays "1234".
        if (appendix) {
            pinCode += appendixChar;
        }

        return pinCode;

    }

    /**
     * Get the full name of the privilege owner: formats the name string
     * by varying the fields user_name and user_surname
     *
     * @return name and surname of the user of the privilege
     */
    @NonNull
    public String getFullName() {

        // Joins both parts with one space when both are present, otherwise returns whichever part
        // exists, or "" when neither does. For example, name "A" and surname "B" give "A B", and
        // name "A" alone gives "A". Empty strings count as present, so "" and "B" give " B".
        if (user_name != null && user_surname != null)
            return String.format(Locale.getDefault(),
                    "%s %s",
                    user_name,
                    user_surname);
        else if (user_name != null)
            return user_name;
        else if (user_surname != null)
            return user_surname;
        else
            return "";
    }

    /**
     * Check privilege status for activity
     *
     * @return true or false if status is equal to PrivilegeStatusActive
     */
    public boolean isActive() {
        // status must be non-null, or the equals call throws NullPointerException; the same holds
        // for isDisabled and the pending checks below.
        return status.equals(PrivilegeStatus.PrivilegeStatusActive.value);
    }

    /**
     * Check if the privilege has confirmation required
     *
     * @return true or false if confirm_required field is equal to one
     */
    public boolean isConfirmRequired() {
        // Only the exact text "1" counts; "true", "01" or null all read as false.
        return confirm_required != null && confirm_required.equals("1");
    }

    /**
     * Check if the privilege is enabled for owner or limited by date
     *
     * @param date as the basic current time
     * @return true if time_constraints list is empty or date is before/after periods aligned with time_constraints
     */
    public boolean isEnabledForDate(@NonNull Date date) {
        // Reads the instant as wall-clock time in the device's default time zone and passes no
        // zone override, so the target time and the period bounds are then read in the same zone.
        return isEnabledForDate(DateTime.forInstant(date.getTime(), TimeZone.getDefault()), null);
    }


    /**
     * Check if the privilege is enabled for date
     *
     * @param date as a DateTime object
     * @return true only if time_constraints list is empty or date if before/after the periods aligned with the time_constraints
     */
    public boolean isEnabledForDate(@NonNull DateTime date, @Nullable String timezone) {

        /* privilege not limited by date for owner */
        if (this.time_constraints == null || this.time_constraints.isEmpty()) {
            return true;
        }

        // A non-empty zone name is also pushed into time_constraints through setTimeZone, so this
        // check changes the shared constraints object for later calls. TimeZone.getTimeZone
        // returns GMT rather than null for an unknown ID, so any non-empty name takes this branch.
        TimeZone tzone = null;
        if (!TextUtils.isEmpty(timezone)) {
            tzone = TimeZone.getTimeZone(timezone);
            if (tzone != null) {
                this.time_constraints.setTimeZone(timezone);
            }
        }

        // Asks the constraints for the allowed range on the date's calendar day. Null means that
        // day has no allowed range, so access is refused without looking at the time of day.
        TimeRange timeLimitsForDay = this.time_constraints.getTimeLimitForDay(
                date.getDay(),
                date.getMonth(),
                date.getYear()
        );

        if (timeLimitsForDay == null) {
            return false;
        }

        /* the day is allowed for full access */
        if (timeLimitsForDay.isFull()) {
            return true;
        }

        // Start and end are built by time_constraints from the target date and the day's range,
        // and are converted to milliseconds below.
        DateTime start = this.time_constraints.getBeginDateTime(date, timeLimitsForDay);
        DateTime end = this.time_constraints.getEndDateTime(date, timeLimitsForDay);

        // The target's wall-clock fields are read in the supplied zone when there is one, while
        // start and end are always read in the device zone. For example, with zone "UTC" on a
        // device at UTC+1, a date of 10:00 becomes 10:00 UTC, which is 11:00 device time, and is
        // compared against bounds taken as device-local times.
        long targetTime;
        if (tzone != null) {
            targetTime = date.getMilliseconds(tzone);
        } else {
            targetTime = date.getMilliseconds(TimeZone.getDefault());
        }
        long startTime = start.getMilliseconds(TimeZone.getDefault());
        long endTime = end.getMilliseconds(TimeZone.getDefault());


        // Both bounds are inclusive, so a target exactly at start or exactly at end counts as
        // enabled.
        if (targetTime >= startTime && targetTime <= endTime) {

            return true;
        }
        return false;
    }

    /**
     * Check if privilege targets a single peripheral
     *
     * @return true or false
     */
    public boolean isPeripheralTargetType() {
        // target_type must be non-null, otherwise this check and isGroupTargetType throw
        // NullPointerException. That also affects peripheral(), peripheralGroup(), getClearPinCode
        // and getKeypadPinCode, which call them.
        return target_type.equals(getTargetTypePeripheral());
    }

    /**
     * Check (if there is tag field) if privilege linked is filed as role SuperAdmin
     *
     * @return true or false
     */
    public boolean isPrivilegeSuperAdmin() {
        // Each role check compares group_tag with one GroupTags value by string equality; case or
        // spacing differences make it false.
        return group_tag != null && group_tag.equals(GroupTags.SuperAdmin.getValue());
    }

    /**
     * Check (if there is tag field) if privilege linked is filed as role Owner
     *
     * @return true or false
     */
    public boolean isPrivilegeOwner() {
        return group_tag != null && group_tag.equals(GroupTags.Owner.getValue());
    }

    /**
     * Check (if there is tag field) if privilege linked is filed as role Administrator
     *
     * @return true or false
     */
    public boolean isPrivilegeAdmin() {
        return group_tag != null && group_tag.equals(GroupTags.Administrator.getValue());
    }

    /**
     * Check (if there is tag field) if privilege linked is filed as role Installer
     *
     * @return true or false
     */
    public boolean isPrivilegeInstaller() {
        return group_tag != null && group_tag.equals(GroupTags.Installer.getValue());
    }

    /**
     * Check (if there is tag field) if privilege linked is filed as role Guest
     *
     * @return true or false
     */
    public boolean isPrivilegeGuest() {
        return group_tag != null && group_tag.equals(GroupTags.Guest.getValue());
    }

    /**
     * Check if privilege status is disabled
     *
     * @return true or false
     */
    public boolean isDisabled() {
        // Like isActive, this and the pending checks below need a non-null status.
        return status.equals(PrivilegeStatus.PrivilegeStatusDisabled.value);
    }

    /**
     * Check if privilege status is pending
     *
     * @return true or false
     */
    public boolean isPending() {
        return status.equals(PrivilegeStatus.PrivilegeStatusPending.value);
    }

    /**
     * Check if privilege status is pending acceptance
     *
     * @return true or false
     */
    public boolean isPendingAcceptance() {
        return status.equals(PrivilegeStatus.PrivilegeStatusPendingAcceptance.value);
    }

    /**
     * Check if privilege status is pending reset
     *
     * @return true or false
     */
    public boolean isPendingReset() {
        return status.equals(PrivilegeStatus.PrivilegeStatusPendingReset.value);
    }

    /**
     * Check if privilege has a default pin code
     *
     * @return true or false if exit a pin_code_id on the privilege object
     */
    public boolean iskeyboardEnabled() {
        // Only presence is tested, so an empty string still counts as enabled.
        return this.pin_code_id != null;
    }

    /**
     * Check if privilege has a linked app.
     *
     * @return true or false if exist coupon_id field
     */
    public boolean isAppEnabled() {
        // Null, 0 and negative ids all read as no linked app.
        return this.coupon_id != null && this.coupon_id > 0;
    }

    /**
     * Check if privilege has a linked badge
     *
     * @return true or false if exist badge_id field
     */
    public boolean isBadgeEnabled() {
        // Tests presence only, like iskeyboardEnabled.
        return this.badge_id != null;
    }

    public boolean isNewPrivilege() {
        // Null or empty ids count as new; otherwise the id is parsed. So "0" or "-5" also count as
        // new, "17" does not, and a non-numeric id throws NumberFormatException.
        if (TextUtils.isEmpty(this.id)) {
            return true;
        }
        return Integer.valueOf(this.id) <= 0;
    }

    /**
     * Compares user name of privileges objects
     *
     * @param privilege to compare with
     * @return case-insensitive comparison of the user names, 0 if it fails
     */
    @Override
    public int compareTo(@NonNull Privilege privilege) {
        // A null argument compares equal instead of throwing.
        if (privilege == null) {
            return 0;
        }

        // A null user_name sorts before any non-null name, and two null names are equal.
        if (user_name == null || privilege.user_name == null) {
            return user_name == null ? (privilege.user_name == null ? 0 : -1) : 1;
        }
        try {
            // The comparison ignores case, so "abc" and "ABC" compare equal; any exception is
            // logged and also reported as 0.
            return user_name.compareToIgnoreCase(privilege.user_name);
        } catch (Exception e) {
            Log.e(TAG, "ILLEGAL COMPARE TO", e);
            return 0;
        }
    }

    /**
     * find the peripheral based on target field/value
     *
     * @return peripheral handled by privilege
     */
    public Peripheral peripheral() {

        // Only target_field "id" is resolved here. target_value is parsed as an integer and
        // matched against each cached peripheral's id in list order, and the first match wins. No
        // match, a non-peripheral target or any other field value returns null.
        if (!this.isPeripheralTargetType()) return null;

        if (TARGET_FIELD_ID.equals(this.target_field)) {
            Integer targetPeripheralId = Integer.valueOf(target_value);
            for (Peripheral peripheral : SCKFacade.getInstance().getPeripherals()) {
                if (peripheral.id.equals(targetPeripheralId)) {
                    return peripheral;
                }
            }
            /// TODO: implement target_field: 'lot', with target_value
        } else if ("lot".equals(target_field)) {
            LogHelperFacade.w(TAG, "lot field not implemented yet (should return array of peripherals)");
        } else if ("products_lot_tag".equals(target_field)) {
            LogHelperFacade.w(TAG, "lot field not implemented yet (should return array of peripherals)");
        }
        return null;
    }

    /**
     * Check if privilege is for a peripherals group
     *
     * @return true or false
     */

    public boolean isGroupTargetType() {
        return target_type.equals(getTargetTypeGroup());
    }

    /**
     * Find the group of device for the privilege (if privilege is linked to a group)
     *
     * @return the target peripheral group, or null if not found
     */
    public PeripheralGroup peripheralGroup() {

        // Group targets resolve either by numeric id, scanning the facade's group list in order,
        // or by tag through getPeripheralGroupWithTag. Any other target_field leaves the result
        // null.
        if (!this.isGroupTargetType()) return null;

        PeripheralGroup targetPeripheralGroup = null;
        if (TARGET_FIELD_ID.equals(this.target_field)) {
            Integer targetPeripheralGroupId = Integer.valueOf(target_value);
            for (PeripheralGroup peripheralGroup : SCKFacade.getInstance().getPeripheralGroups()) {
                if (peripheralGroup.id.equals(targetPeripheralGroupId)) {
                    return peripheralGroup;
                }
            }
        } else if ("tag".equals(target_field)) {
            targetPeripheralGroup = SCKFacade.getInstance().getPeripheralGroupWithTag(target_value);
        }
        return targetPeripheralGroup;
    }

    /**
     * Get the list of peripherals in which the privilege is present
     *
     * @return list of peripherals for the curretn privilege
     */

    @NonNull
    public List<Peripheral> getTargetingPeripherals() {
        // Scans the received and sent privilege lists of every cached peripheral for an entry with
        // this id. The contains check lists a peripheral only once, even when it matches in both
        // lists or several times in one list.
        List<Peripheral> targetingPeripherals = new ArrayList<Peripheral>();

        // Without an id nothing can match, so an empty list is returned at once.
        if (this.id == null) return targetingPeripherals;

        for (Peripheral peripheral : SCKFacade.getInstance().getPeripherals()) {
            if (peripheral.privileges != null) {
                for (Privilege privilege : peripheral.privileges) {
                    if (this.id.equals(privilege.id)) {
                        if (!targetingPeripherals.contains(peripheral)) {
                            targetingPeripherals.add(peripheral);
                        }
                    }
                }
            }
            if (peripheral.sent_privileges != null) {
                for (Privilege privilege : peripheral.sent_privileges) {
                    if (this.id.equals(privilege.id)) {
                        if (!targetingPeripherals.contains(peripheral)) {
                            targetingPeripherals.add(peripheral);
                        }
                    }
                }
            }
            /// TODO: look into peripheral group too? probably not needed...
        }
        return targetingPeripherals;
    }

    @NonNull
    public CanResult can(@NonNull String action) {
        // With no constraint the constraint check is skipped, so any action with a matching name
        // on an active privilege is allowed.
        return this.can(action, null);
    }

    /**
     * The admin function for a given privilege
     *
     * @param action action to check
     * @param constraint optional constraint the action must satisfy
     * @return result telling whether the action is allowed by this privilege
     */
    @NonNull
    public CanResult can(@NonNull String action, @Nullable Constraint constraint) {

        // Walks the actions in order. It returns true with this privilege for the first action
        // whose name matches exactly, whose constraints accept the request, and only while the
        // status is active. If no action qualifies, the result is false with this privilege.
        for (Action tempAction : this.actions) {

            /* check action string */
            if (action.compareTo(tempAction.action) != 0) {
                continue;
            }

            /* now check constraints */
            boolean authorized = true;

            /* loop through all constraints of the matching action */
            if (tempAction.constraints.size() > 0 && constraint != null) {

                // Only constraints with the same field as the request are checked, and each must
                // list the request's first value. For example, an action constraint with field "x"
                // and values ["1","2"] fails a request for field "x" with values ["3"], so the
                // loop moves on to the next action; a request value of "2" passes. Constraints on
                // other fields are ignored.
                for (Constraint cons : tempAction.constraints) {

                    if (cons.field.compareTo(constraint.field) == 0) {
                        /// TODO: which value should this be? [0]? [1]? ... [n]?, probably [0]
                        String consValue = constraint.values.get(0);
                        if (!cons.values.contains(consValue)) {
                            authorized = false;
                            break;
                        }
                    }

                }
            }

            // Status is tested after the constraints, so on a non-active privilege every matching
            // action is skipped and the method ends with false.
            if (authorized && this.status == PrivilegeStatus.PrivilegeStatusActive.getValue()) {
                /* anticipate date checks here */
                /// TODO: add better time constraint management here.

                return new CanResult(true, this);
            }
        }
        return new CanResult(false, this);
    }

    public boolean getOne_time() {
        // Exactly 1 is true; null or any other number is false.
        return one_time != null && one_time == 1;
    }

    public void setOne_time(Integer one_time) {
        this.one_time = one_time;
    }

    public String getPurchaseType() {
        // A missing purchase type is reported as the sender type.
        if (purchase_type == null) {
            return PRIVILEGE_PURCHASE_TYPE_SENDER;
        }
        return purchase_type;
    }

    /**
     * Works in seconds. For each period in list order it takes the begin time minus 1800 seconds
     * and returns the first such time later than now as a Date. For example, with now at 10:00, a
     * period beginning at 11:00 gives 10:30, while one beginning at 10:20 gives 09:50, which has
     * already passed, so the next period is tried. List order decides, not the earliest time; with
     * no constraints or no such period the result is null.
     */
    public Date nextFutureCheckinDate(Date currentDate, TimeZone timeZone) {

        long referenceTime = currentDate.getTime() / 1000;
        if (this.time_constraints != null && time_constraints.periods.size() > 0) {
            for (Period period : time_constraints.periods) {
                /* half an hour before the period begins */
                long futureTime = period.getBeginTime(timeZone) - 1800L;
                if (referenceTime < futureTime) {
                    // Converts seconds back to milliseconds; the Calendar holds the same instant
                    // whatever its default zone is.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(futureTime * 1000);
                    return calendar.getTime();
                }
            }
        }
        return null;
    }

    public boolean isSelfInvite() {
        // user_id is parsed with Integer.valueOf, so a non-numeric user_id throws
        // NumberFormatException. If either id is missing the result is false.
        if ((this.sender_id != null) && (this.user_id != null)) {
            return Integer.valueOf(this.user_id).equals(this.sender_id);
        }
        return false;
    }

    @Override
    public String toString() {
        // Printed when error responses are logged, as in createPrivilegeCallback. It includes the
        // id, status, name and contact fields, actions, role tag, pin_code_id, badge_id,
        // confirm_required and insert_time, but not password or pin_code.
        return "Privilege{" +
                "id='" + id + '\'' +
                ", status='" + status + '\'' +
                ", user_name='" + user_name + '\'' +
                ", user_surname='" + user_surname + '\'' +
                ", user_email='" + user_email + '\'' +
                ", user_phone_number='" + user_phone_number + '\'' +
                ", actions=" + actions +
                ", group_tag='" + group_tag + '\'' +
                ", pin_code_id='" + pin_code_id + '\'' +
                ", badge_id='" + badge_id + '\'' +
                ", confirm_required='" + confirm_required + '\'' +
                ", insert_time=" + insert_time +
                '}';
    }

///////////////////////////////////////////////////////////////////////////////////////
    /// - mark: rest calls
    ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * Looks for a privilege with the given id among the cached
     * peripherals and peripheral groups.
     *
     * @param privilegeId id of the privilege to find
     * @return a privilege with the given id, or null if not found.
     */
    @Nullable
    public static Privilege getPrivilegeWithId(Integer privilegeId) {

        // Searches the cached peripherals first and the groups second and returns the first match.
        // A privilege present in both places is therefore returned as the peripheral's copy.
        SCKFacade facade = SCKFacade.getInstance();

        // check in all peripherals
        List<Peripheral> peripherals = facade.getPeripherals();
        for (Peripheral peripheral : peripherals) {

            Privilege tempPrivilege = peripheral.getPrivilegeWithId(privilegeId);
            if (tempPrivilege != null) {
                return tempPrivilege;
            }
        }

        // check in peripheral group
        List<PeripheralGroup> peripheralGroups = facade.getPeripheralGroups();
        for (PeripheralGroup peripheralGroup : peripheralGroups) {

            Privilege tempPrivilege = peripheralGroup.getPrivilegeWithId(privilegeId);
            if (tempPrivilege != null) {
                return tempPrivilege;
            }
        }

        return null;
    }

    @Nullable
    public static Privilege getSentPrivilegeWithId(Integer privilegeId) {

        // Uses the same two-stage search as getPrivilegeWithId, but over each peripheral's and
        // group's sent privileges.
        SCKFacade facade = SCKFacade.getInstance();

        // check in all peripherals
        List<Peripheral> peripherals = facade.getPeripherals();
        for (Peripheral peripheral : peripherals) {

            Privilege tempPrivilege = peripheral.getSentPrivilegeWithId(privilegeId);
            if (tempPrivilege != null) {
                return tempPrivilege;
            }
        }

        // check in peripheral group
        List<PeripheralGroup> peripheralGroups = facade.getPeripheralGroups();
        for (PeripheralGroup peripheralGroup : peripheralGroups) {

            Privilege tempPrivilege = peripheralGroup.getSentPrivilegeWithId(privilegeId);
            if (tempPrivilege != null) {
                return tempPrivilege;
            }
        }

        return null;
    }

    /**
     * Activate privileges: activations based on invites (via SMS or via mail) or simple activations made by a Installer
     *
     * @param context - activity context
     * @param privilegeId - privilege id
     * @param activationCode - activation code
     * @param additionalParams - extra parameters added to the request body
     * @param responseCallback - called with the activation result
     */
    public static void activatePrivilegeCallback(@NonNull final Context context,
                                                 @Nullable final String privilegeId,
                                                 @Nullable final String activationCode,
                                                 @Nullable final HashMap<String, String> additionalParams,
                                                 final ResponseCallback<PrivilegeActivation> responseCallback) {

        // Validates the id and the code, checks connectivity, then sends a PUT whose JSON body
        // holds activation_code plus any additional parameters. The result or error reaches
        // responseCallback later, from the request's listeners.
        final SCKFacade facade = SCKFacade.getInstance();

        // Argument failures report false with a null result, unlike the offline case, which
        // supplies an error object.
        if (privilegeId == null || privilegeId.length() == 0) {
            LogHelperFacade.e(TAG, "ILLEGAL ARGUMENT: privilegeId");
            if (responseCallback != null) {
                responseCallback.requestCallback(false, null);
            }
            return;
        }

        if (activationCode == null || activationCode.length() == 0) {
            LogHelperFacade.e(TAG, "ILLEGAL ARGUMENT: code");
            if (responseCallback != null) {
                responseCallback.requestCallback(false, null);
            }
            return;
        }

        // Offline calls never reach the server; the callback gets a PrivilegeActivation carrying
        // the no-internet error code and the localized message.
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(TAG, "cannot call server, connection is turned off");
            if (responseCallback != null) {
                PrivilegeActivation privilegeActivation = new PrivilegeActivation();
                privilegeActivation.error_code = ServerError.No_internet_connection.getCode();
                privilegeActivation.error_message = context.getString(R.string.alert_no_internet_connection);
                responseCallback.requestCallback(false, privilegeActivation);
            }
            return;
        }

        String requestUrl = String.format(url_privilegesActivate, privilegeId);
        String url = facade.getApiDomain() + requestUrl;

        // Additional parameters are merged after activation_code, so an "activation_code" key
        // among them replaces the code argument. The map is serialized with the declared type
        // HashMap.class rather than its anonymous runtime class.
        HashMap<String, String> params = new HashMap<String, String>() {{
            put("activation_code", activationCode);
        }};
        if (additionalParams != null) {
            params.putAll(additionalParams);
        }
        String jsonData = SCKFacade.gson.toJson(params, HashMap.class);

        GsonRequest<PrivilegeActivation> request = new GsonRequest<PrivilegeActivation>(
                Request.Method.PUT,
                url,
                PrivilegeActivation.class,
                jsonData,
                new Response.Listener<PrivilegeActivation>() {

                    @Override
                    public void onResponse(PrivilegeActivation response) {

                        // A non-zero error_code means the server rejected the call, and
                        // manageError decides what follows. When it reports success, the whole
                        // activation runs again with the same arguments, including validation and
                        // the connectivity check; otherwise the caller gets false with
                        // manageError's object.
                        if (response.error_code != 0) {

                            LogHelperFacade.e(TAG, "activatePrivilegeCallback error: " + response);
                            facade.manageError(response, new ResponseCallback<PrivilegeActivation>() {
                                @Override
                                public void requestCallback(boolean success, PrivilegeActivation privilegeActivation) {

                                    if (success) {
                                        activatePrivilegeCallback(context, privilegeId,
                                                activationCode, additionalParams,
                                                responseCallback);
                                    } else {
                                        if (responseCallback != null) {
                                            responseCallback.requestCallback(false, privilegeActivation);
                                        }
                                    }
                                }
                            });
                            return;
                        }

                        if (responseCallback != null) {
                            responseCallback.requestCallback(true, response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley errors report false with a null result, so the caller gets no error code
                // or message.
                LogHelperFacade.e(TAG, "activatePrivilegeCallback Error", error);
                if (responseCallback != null) {
                    responseCallback.requestCallback(false, null);
                }
            }
        }) {
            // Headers come from facade.authHeaders() each time Volley asks for them, so a
            // re-issued call sends the credentials current at that moment.
            @Override
            public Map<String, String> getHeaders() {
                return facade.authHeaders();
            }
        };

        // Queued on the facade under the method name. The listeners run later, so this method
        // returns before any callback fires.
        facade.addToRequestQueue(request, "activatePrivilegeCallback");
    }


    /**
     * Create a new privilege
     *
     * @param context - activity context
     * @param privilege - privilege to create
     * @param responseCallback - called with the created privilege or the error
     */
    public static void createPrivilegeCallback(@NonNull final Context context,
                                               @NonNull final Privilege privilege,
                                               final ResponseCallback<Privilege> responseCallback) {

        // Serializes the whole privilege, not the reduced copy that the update uses, and POSTs it
        // to /privileges. The created privilege returned by the server is passed on but is not
        // written into the facade cache here.
        final SCKFacade facade = SCKFacade.getInstance();

        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(TAG, "cannot call server, connection is turned off");
            if (responseCallback != null) {
                Privilege errorPrivilege = new Privilege();
                errorPrivilege.error_code = ServerError.No_internet_connection.getCode();
                errorPrivilege.error_message = context.getString(R.string.alert_no_internet_connection);
                responseCallback.requestCallback(false, errorPrivilege);
            }
            return;
        }

        String jsonData = SCKFacade.gson.toJson(privilege, Privilege.class);
        String url = facade.getApiDomain() + url_privileges;

        GsonRequest<Privilege> request = new GsonRequest<Privilege>(
                Request.Method.POST,
                url,
                Privilege.class,
                jsonData,
                new Response.Listener<Privilege>() {

                    @Override
                    public void onResponse(Privilege response) {

                        if (response.error_code != 0) {

                            LogHelperFacade.e(TAG, "createPrivilegeCallback error: " + response);
                            facade.manageError(response, new ResponseCallback<Privilege>() {
                                @Override
                                public void requestCallback(boolean success, Privilege errorPrivilege) {

                                    // When manageError reports success, the same privilege object
                                    // is posted again.
                                    if (success) {
                                        Privilege.createPrivilegeCallback(context,
                                                privilege, responseCallback);
                                    } else {
                                        if (responseCallback != null) {
                                            responseCallback.requestCallback(false, errorPrivilege);
                                        }
                                    }
                                }
                            });
                            return;
                        }

                        if (responseCallback != null) {
                            responseCallback.requestCallback(true, response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(TAG, "createPrivilegeCallback Error", error);
                if (responseCallback != null) {
                    Privilege privilegeResponse = new Privilege();
                    // Unlike the other calls, a Volley failure here still yields an error object:
                    // code 1000 and the Volley message, which may be null.
                    privilegeResponse.error_code = 1000;
                    privilegeResponse.error_message = error.getMessage();
                    responseCallback.requestCallback(false, privilegeResponse);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return facade.authHeaders();
            }
        };

        facade.addToRequestQueue(request, "createPrivilegeCallback");

    }

    /**
     * Update the privilege
     *
     * @param context
     * @param privilege
     * @param responseCallback
     */
    public static void updatePrivilegeCallback(@NonNull final Context context,
                                               @NonNull final Privilege privilege,
                                               final ResponseCallback<Privilege> responseCallback) {

        // Sends only the fields taken by the copy constructor, as a PUT to /privileges/{id} using
        // the original's id. On success the returned privilege is written into the facade cache
        // before the callback runs.
        final SCKFacade facade = SCKFacade.getInstance();

        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(TAG, "cannot call server, connection is turned off");
            if (responseCallback != null) {
                Privilege errorPrivilege = new Privilege();
                errorPrivilege.error_code = ServerError.No_internet_connection.getCode();
                errorPrivilege.error_message = context.getString(R.string.alert_no_internet_connection);
                responseCallback.requestCallback(false, errorPrivilege);
            }
            return;
        }

        // The copy restricts the body to updatable fields, and the caller's privilege stays
        // untouched.
        final Privilege requestPrivilege = new Privilege(privilege);

        String jsonData = SCKFacade.gson.toJson(requestPrivilege, Privilege.class);
        String requestUrl = String.format(url_updatePrivileges, privilege.id);
        String url = facade.getApiDomain() + requestUrl;

        GsonRequest<Privilege> request = new GsonRequest<Privilege>(
                Request.Method.PUT,
                url,
                Privilege.class,
                jsonData,
                new Response.Listener<Privilege>() {

                    @Override
                    public void onResponse(Privilege response) {

                        if (response.error_code != 0) {

                            LogHelperFacade.e(TAG, "updatePrivilegeCallback error: " + response);
                            facade.manageError(response, new ResponseCallback<Privilege>() {
                                @Override
                                public void requestCallback(boolean success, Privilege errorPrivilege) {

                                    if (success) {
                                        // The retry passes the original privilege, so the reduced
                                        // copy is rebuilt from its current fields.
                                        Privilege.updatePrivilegeCallback(context,
                                                privilege, responseCallback);
                                    } else {
                                        if (responseCallback != null) {
                                            responseCallback.requestCallback(false, errorPrivilege);
                                        }
                                    }
                                }
                            });
                            return;
                        }

                        // The cache is updated first, so code reached from the callback already
                        // sees the updated privilege through the facade.
                        facade.updatePrivilegeCache(response, true);

                        if (responseCallback != null) {
                            responseCallback.requestCallback(true, response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(TAG, "updatePrivilegeCallback Error", error);
                if (responseCallback != null) {
                    // Volley failures report false with a null result.
                    responseCallback.requestCallback(false, null);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return facade.authHeaders();
            }
        };

        facade.addToRequestQueue(request, "updatePrivilegeCallback");

    }

    /**
     * Delete the privilege
     * @param context
     * @param privilege
     * @param responseCallback
     */
    public static void deletePrivilegeCallback(@NonNull final Context context,
                                                   final Privilege privilege,
                                                   final ResponseCallback<ResponseObject> responseCallback) {

        // Issues a DELETE to /privileges/{id} with no body; this method does not change the facade
        // cache.
        final SCKFacade facade = SCKFacade.getInstance();

        // A null privilege is reported as failure with a null result, before any connectivity
        // check.
        if (privilege == null) {
            LogHelperFacade.e(TAG, "ILLEGAL STATE: privilege is null");
            if (responseCallback != null) {
                responseCallback.requestCallback(false, null);
            }
            return;
        }

        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(TAG, "cannot call server, connection is turned off");
            if (responseCallback != null) {
                ResponseObject ro = new ResponseObject();
                ro.error_code = ServerError.No_internet_connection.getCode();
                ro.error_message = context.getString(R.string.alert_no_internet_connection);
                responseCallback.requestCallback(false, ro);
            }
            return;
        }

        String requestUrl = String.format(url_updatePrivileges, privilege.id);
        String url = facade.getApiDomain() + requestUrl;

        GsonRequest<ResponseObject> request = new GsonRequest<ResponseObject>(
                Request.Method.DELETE,
                url,
                ResponseObject.class,
                null,
                new Response.Listener<ResponseObject>() {

                    @Override
                    public void onResponse(ResponseObject response) {

                        if (response.error_code != 0) {

                            LogHelperFacade.e(TAG, "deletePrivilegeCallback error: " + response);
                            facade.manageError(response, new ResponseCallback<ResponseObject>() {
                                @Override
                                public void requestCallback(boolean success, ResponseObject response) {

                                    if (success) {
                                        // The retry sends the delete again for the same privilege
                                        // and callback.
                                        Privilege.deletePrivilegeCallback(context, privilege,
                                                responseCallback);
                                    } else {
                                        if (responseCallback != null) {
                                            responseCallback.requestCallback(false, response);
                                        }
                                    }
                                }
                            });
                            return;
                        }

                        if (responseCallback != null) {
                            responseCallback.requestCallback(true, response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(TAG, "deletePrivilegeCallback Error", error);
                if (responseCallback != null) {
                    responseCallback.requestCallback(false, null);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return facade.authHeaders();
            }
        };

        facade.addToRequestQueue(request, "deletePrivilegeCallback");

    }

    /**
     * Get a specific privilege
     *
     * @param context
     * @param privilegeId
     * @param responseCallback
     */
    public static void getPrivilegeCallback(@NonNull final Context context,
                                            final int privilegeId,
                                            final ResponseCallback<Privilege> responseCallback) {

        // Fetches one privilege by numeric id with a GET. The result is passed to the callback
        // without being written into the cache.
        final SCKFacade facade = SCKFacade.getInstance();

        // Zero or negative ids fail before the connectivity check, with a fresh Privilege that
        // carries no error message, rather than null.
        if (privilegeId <= 0) {
            LogHelperFacade.e(TAG, "ILLEGAL STATE: privilegeId not valid");
            if (responseCallback != null) {
                Privilege privilege = new Privilege();
                responseCallback.requestCallback(false, privilege);
            }
            return;
        }

        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(TAG, "cannot call server, connection is turned off");
            if (responseCallback != null) {
                Privilege errorPrivilege = new Privilege();
                errorPrivilege.error_code = ServerError.No_internet_connection.getCode();
                errorPrivilege.error_message = context.getString(R.string.alert_no_internet_connection);
                responseCallback.requestCallback(false, errorPrivilege);
            }
            return;
        }

        // The int id is formatted into the shared /privileges/%s path.
        String requestUrl = String.format(url_updatePrivileges, String.valueOf(privilegeId));
        String url = facade.getApiDomain() + requestUrl;

        GsonRequest<Privilege> request = new GsonRequest<Privilege>(
                Request.Method.GET,
                url,
                Privilege.class,
                null,
                new Response.Listener<Privilege>() {

                    @Override
                    public void onResponse(Privilege response) {

                        if (response.error_code != 0) {

                            LogHelperFacade.e(TAG, "getPrivilegeCallback error: " + response);
                            facade.manageError(response, new ResponseCallback<Privilege>() {
                                @Override
                                public void requestCallback(boolean success, Privilege privilege) {

                                    if (success) {
                                        // The retry repeats the fetch with the same id.
                                        Privilege.getPrivilegeCallback(context, privilegeId,
                                                responseCallback);
                                    } else {
                                        if (responseCallback != null) {
                                            responseCallback.requestCallback(false, privilege);
                                        }
                                    }
                                }
                            });
                            return;
                        }

                        if (responseCallback != null) {
                            responseCallback.requestCallback(true, response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(TAG, "getPrivilegeCallback Error", error);
                if (responseCallback != null) {
                    responseCallback.requestCallback(false, null);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return facade.authHeaders();
            }
        };

        facade.addToRequestQueue(request, "getPrivilegeCallback");
    }

    /**
     * Get the privileges sent by the user
     *
     * @param context
     * @param responseCallback
     */
    public static void getSentPrivilegesCallback(@NonNull final Context context,
                                                 @Nullable final ResponseCallback<Privileges> responseCallback) {
        // Fetches with no query parameters.
        getSentPrivilegesCallback(context, null, responseCallback);
    }

    /**
     * Fetches the privileges the user has sent, appending params to the URL as query parameters.
     * Each returned privilege is written into the facade cache before the callback runs.
     */
    public static void getSentPrivilegesCallback(@NonNull final Context context,
                                                 @Nullable final HashMap<String, String> params,
                                                 @Nullable final ResponseCallback<Privileges> responseCallback) {

        final SCKFacade facade = SCKFacade.getInstance();

        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(TAG, "cannot call server, connection is turned off");
            if (responseCallback != null) {
                Privileges errorSentPrivileges = new Privileges();
                errorSentPrivileges.error_code = ServerError.No_internet_connection.getCode();
                errorSentPrivileges.error_message = context.getString(R.string.alert_no_internet_connection);
                responseCallback.requestCallback(false, errorSentPrivileges);
            }
            return;
        }

        // The same params are also serialized with Gson as the body of this GET.
        String jsonData = SCKFacade.gson.toJson(params, HashMap.class);
        String url = facade.getApiDomain() + url_privilegesSent;
        // Each entry becomes a query parameter encoded by Uri.Builder; for example, {"page":"2"}
        // turns the URL into .../privileges/sent?page=2. The map's iteration order decides the
        // parameter order.
        if (params != null && !params.isEmpty()) {
            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            url = uriBuilder.build().toString();
        }

        GsonRequest<Privileges> request = new GsonRequest<Privileges>(
                Request.Method.GET,
                url,
                Privileges.class,
                jsonData,
                new Response.Listener<Privileges>() {

                    @Override
                    public void onResponse(Privileges response) {

                        if (response.error_code != 0) {

                            LogHelperFacade.e(TAG, "getPrivilegeCallback error: " + response);
                            facade.manageError(response, new ResponseCallback<Privileges>() {
                                @Override
                                public void requestCallback(boolean success, Privileges sentPrivileges) {

                                    if (success) {
                                        // The retry reuses the same params and callback.
                                        Privilege.getSentPrivilegesCallback(context, params,
                                                responseCallback);
                                    } else {
                                        if (responseCallback != null) {
                                            responseCallback.requestCallback(false, sentPrivileges);
                                        }
                                    }
                                }
                            });
                            return;
                        }

                        // Every listed privilege is cached with the flag false, then the last one
                        // is cached again with true. The true flag is therefore passed exactly
                        // once for a non-empty list and never for an empty one.
                        Privilege lastPrivilege = null;
                        for (Privilege privilege : response.list) {

                            lastPrivilege = privilege;

                            facade.updatePrivilegeCache(privilege, false);
                        }

                        if (lastPrivilege != null) {
                            facade.updatePrivilegeCache(lastPrivilege, true);
                        }

                        if (responseCallback != null) {
                            responseCallback.requestCallback(true, response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(TAG, "getPrivilegeCallback Error", error);
                if (responseCallback != null) {
                    responseCallback.requestCallback(false, null);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return facade.authHeaders();
            }
        };

        facade.addToRequestQueue(request, "getPrivilegeCallback");
    }

}
