/*
 * Purchase reply carrying a coupon_type alongside the inherited error fields, which toString
 * prints together.
 */
package com.solmeria.solmeria.facade.models;

public class PurchaseResponse extends ResponseObject
{
    public String coupon_type;

    @Override
    public String toString()
    {
        return "Purchase{" +
                "error_code:" + error_code +
                "coupon_type=" + coupon_type +
                "}";
    }
}
