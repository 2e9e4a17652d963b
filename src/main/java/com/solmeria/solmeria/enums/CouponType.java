/*
 * Two coupon kinds, each paired with the lowercase string that getValue returns.
 */
package com.solmeria.solmeria.enums;

public enum CouponType {
    Peripheral("peripheral"),
    Privilege("privilege");

    private String value;

    CouponType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
