/*
 * Server record for one feature grant tied to a group tag. Its helpers read sentinel values: a
 * quantity of -1 means unlimited, an expire_time at or below 0 means no expiry, and a purchase_id
 * of 0 means an included license.
 */
package com.solmeria.solmeria.facade.models;

import com.solmeria.solmeria.utilities.SCKDateUtils;

import java.util.Date;

public class FeaturePrivilege extends ResponseObject
{
    public Integer purchase_id;
    public String group_tag;
    public Integer availability;
    public Integer quantity;
    public Integer expire_time;
    public String btcode;

    public boolean infiniteQuantity()
    {
        return this.quantity == -1;
    }

    public boolean hasNoExpiration()
    {
        return this.expire_time <= 0;
    }

    public boolean includedLicense()
    {
        return this.purchase_id == 0;
    }

    public boolean isPurchased()
    {
        return this.purchase_id != 0;
    }

    /**
     * A null or non-positive expire_time counts as never expired. Otherwise the value goes through
     * SCKDateUtils.getDate and is compared with the given date.
     */
    public boolean isExpired(Date date)
    {
        if (this.expire_time == null)
        {
            return false;
        }

        if (this.hasNoExpiration())
        {
            return false;
        }

        return SCKDateUtils.dateIsBefore(SCKDateUtils.getDate(this.expire_time.longValue()), date);

    }
}
