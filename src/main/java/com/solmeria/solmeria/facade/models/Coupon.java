/*
 * Coupon reply whose type and used fields arrive as strings and are interpreted by the helper
 * methods below.
 */
package com.solmeria.solmeria.facade.models;

import com.solmeria.solmeria.enums.CouponType;

public class Coupon extends ResponseObject {

    public String id;
    public String type;

    public String code;

    /** Tells us whenever the coupon is consumed. */
    public String used; //0; 1

    public String group_tag;
    public String privilege_id;


    public Peripheral peripheral;
    public PeripheralGroup peripheral_group;
    public Privilege privilege;


    /**
     * A null type gives false; the match ignores case, so any casing of CouponType.Peripheral's
     * value counts.
     */
    public boolean isTypePeripheral() {
        return type != null && type.equalsIgnoreCase(CouponType.Peripheral.getValue());
    }

    public boolean isTypePrivilege() {
        return type != null && type.equalsIgnoreCase(CouponType.Privilege.getValue());
    }

    /**
     * Only the exact text 1 counts as used; null, 0 or any other value reads as unused.
     */
    public boolean isUsed() {
        return used != null && used.equals("1");
    }

}
