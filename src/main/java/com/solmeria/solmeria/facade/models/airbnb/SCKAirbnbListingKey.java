/*
 * Target description that is sent as the body when pairing a listing and is read back inside
 * listings: target_type selects peripheral or group, target_field selects how target_value is
 * matched, and the lookups go through the SCKFacade singleton.
 */
package com.solmeria.solmeria.facade.models.airbnb;

import android.text.TextUtils;

import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.utilities.LogHelperFacade;

public class SCKAirbnbListingKey extends ResponseObject {

    private static final String TAG = SCKAirbnbListingKey.class.getSimpleName();

    public String target_field;
    public String target_type;
    public String target_value;

    public boolean isPrivilegeTypePeripheral() {
        return "peripheral".equals(target_type);
    }

    public boolean isPrivilegeTypePeripheralGroup() {
        return "group".equals(target_type);
    }

    /**
     * Checks only field and value, so a key with a missing or unknown target_type still counts as
     * valid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(target_field) && !TextUtils.isEmpty(target_value);
    }

    public Peripheral peripheral() {
        if (!isPrivilegeTypePeripheral()) {
            return null;
        }
        // With field "id" the value must be numeric text, since Integer.valueOf throws
        // NumberFormatException otherwise; ids of 0 or below resolve to null without a lookup.
        if ("id".equals(target_field) && Integer.valueOf(target_value) > 0) {
            Integer target_id = Integer.valueOf(target_value);
            return SCKFacade.getInstance().getPeripheralWithId(target_id);
        } else if ("lot".equals(target_field)) {
            LogHelperFacade.e(TAG, "lot field not implemented yet (should return array of peripherals)");
        } else if ("products_lot_tag".equals(target_field)) {
            LogHelperFacade.e(TAG, "products_lot_tag field not implemented yet (should return array of peripherals)");
        }
        return null;
    }

    public PeripheralGroup peripheralGroup() {
        if (!isPrivilegeTypePeripheralGroup()) {
            return null;
        }
        if ("id".equals(target_field) && Integer.valueOf(target_value) > 0) {
            return SCKFacade.getInstance().getPeripheralGroupWithId(Integer.valueOf(target_value));
        } else if ("tag".equals(target_field)) {
            return SCKFacade.getInstance().getPeripheralGroupWithTag(target_value);
        }
        return null;
    }

}
