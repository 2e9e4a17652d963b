/*
 * Response that carries an activated peripheral and a coupon next to the base response fields,
 * with plain getters and setters.
 */
package com.solmeria.solmeria.facade.models;

public class PeripheralActivationResponse extends ResponseObject {
    Peripheral peripheral;
    Coupon coupon;

    public Coupon getCoupon() { return coupon; }

    public Peripheral getPeripheral() {
        return peripheral;
    }

    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
    }

    public void setPeripheral(Peripheral peripheral) {
        this.peripheral = peripheral;
    }
}
