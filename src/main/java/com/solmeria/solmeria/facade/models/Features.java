/*
 * A set of feature privileges from the server, with queries that filter them by group tag and
 * combine their quantities, expiry times and purchase state. Most queries match tags ignoring
 * case, but latestGuestPacksExpireTime matches them exactly. Several queries look only at the
 * guest tag from GroupTags.Guest. The methods only read the privileges list and keep no other
 * state.
 */
package com.solmeria.solmeria.facade.models;

import android.support.annotation.NonNull;

import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.util.ArrayList;
import java.util.Date;

public class Features extends ResponseObject
{
    public ArrayList<FeaturePrivilege> privileges;

    private final String TAG = Features.class.getName();

    /**
     * Sums the availability of matching privileges that have not expired. currentDate is converted
     * to whole seconds and compared directly with expire_time. For example, 1,700,000,000,500 ms
     * gives a now of 1,700,000,000, so an expire_time of 1,699,999,999 is expired and skipped. A
     * null list gives 0.
     */
    public int getAvailabilityForGroupTag(String groupTag, Date currentDate)
    {
        long now = currentDate.getTime() / 1000L;
        int availability = 0;
        if (this.privileges != null)
        {
            for (FeaturePrivilege feature : this.privileges)
            {
                if (feature.group_tag.compareToIgnoreCase(groupTag) == 0)
                {
                    if (feature.infiniteQuantity())
                    {
                        // This check comes before the expiry test, so any unlimited match returns
                        // -1 even if it is expired, whatever was summed before it.
                        return -1;
                    }
                    // A privilege with a null expire_time adds nothing to the sum.
                    if (feature.expire_time == null)
                    {
                        continue;
                    }
                    // An expire_time exactly equal to now still counts as available.
                    boolean isExpired = now > feature.expire_time;
                    if (feature.hasNoExpiration() || !isExpired)
                    {
                        availability += feature.availability;
                    }
                }
            }
        }
        return availability;

    }

    /**
     * Collects privileges whose tag matches ignoring case and skips null tags. The privileges list
     * must be set.
     */
    public ArrayList<FeaturePrivilege> getPrivilegesForGroupTag(String groupTag)
    {
        ArrayList<FeaturePrivilege> filteredPrivileges = new ArrayList<FeaturePrivilege>();
        for (FeaturePrivilege privilege : this.privileges)
        {
            if (privilege.group_tag != null)
            {
                if (privilege.group_tag.compareToIgnoreCase(groupTag) == 0)
                {
                    filteredPrivileges.add(privilege);
                }
            }
        }
        return filteredPrivileges;
    }

    /**
     * True as soon as one matching privilege has a nonzero purchase_id; false for no matches or a
     * null list.
     */
    public boolean isPurchasedFeatureForGroupTag(@NonNull String groupTag)
    {
        if (this.privileges != null)
        {
            for (FeaturePrivilege feature : this.privileges)
            {
                if (feature.group_tag.compareToIgnoreCase(groupTag) == 0)
                {
                    if (feature.isPurchased())
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * True only when every matching privilege has a purchase_id of 0. A single purchased match
     * gives false, while no matches or a null list give true.
     */
    public boolean hasPurchasedFeatureForGroupTag(String groupTag)
    {
        if (this.privileges != null)
        {
            for (FeaturePrivilege feature : this.privileges)
            {
                if (feature.group_tag.compareToIgnoreCase(groupTag) == 0)
                {
                    if (!feature.includedLicense())
                    {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * True if any guest privilege has a quantity of -1.
     */
    public boolean hasInfiniteQuantity()
    {
        if (this.privileges != null)
        {
            for (FeaturePrivilege priv : this.privileges)
            {
                if (priv.group_tag.compareToIgnoreCase(GroupTags.Guest.getValue()) == 0 && priv.infiniteQuantity())
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the largest expire_time among matching privileges, starting from 0. Values at or
     * below 0 never raise it, and no matches give 0.
     */
    public long getExpireTimeForGroupTag(String groupTag)
    {
        long expire_time = 0;

        if (this.privileges != null)
        {
            for (FeaturePrivilege feature : this.privileges)
            {
                if (feature.group_tag.compareToIgnoreCase(groupTag) == 0)
                {
                    if (feature.expire_time > expire_time)
                    {
                        expire_time = feature.expire_time;
                    }
                }
            }
        }

        return expire_time;
    }

    /**
     * Returns -1 when no guest privilege has an expire_time. Otherwise it returns the largest one;
     * for example, expiries of 500 and 900 give 900.
     */
    public long latestGuestPacksExpireTime()
    {
        long maxExpireTime = -1;

        if (this.privileges != null)
        {
            for (FeaturePrivilege privilege : this.privileges)
            {
                if (privilege.group_tag.equals(GroupTags.Guest.getValue()) && privilege.expire_time != null)
                {
                    // Any guest privilege that never expires makes the result 0, whatever its
                    // position in the list.
                    if (privilege.hasNoExpiration())
                    {
                        return 0;
                    }
                    else
                    {
                        if (privilege.expire_time > maxExpireTime)
                        {
                            maxExpireTime = privilege.expire_time;
                        }
                    }
                }
            }
        }
        return maxExpireTime;
    }

    /**
     * Returns guest privileges that are not expired at currentDate and still have availability
     * above 0 or unlimited quantity. Null tags are skipped, and the list must be set.
     */
    public ArrayList<FeaturePrivilege> getAvailableGuestPacks(Date currentDate)
    {
        ArrayList<FeaturePrivilege> availableGuestPacks = new ArrayList<FeaturePrivilege>();

        for (FeaturePrivilege privilege : this.privileges)
        {
            if (privilege.group_tag != null)
            {
                if (privilege.group_tag.compareToIgnoreCase(GroupTags.Guest.getValue()) == 0)
                {
                    if (!privilege.isExpired(currentDate))
                    {
                        if (privilege.availability > 0 || privilege.infiniteQuantity())
                        {
                            availableGuestPacks.add(privilege);
                        }
                    }
                }
            }
        }
        return availableGuestPacks;
    }

    /**
     * Buying a guest pack is allowed only while no guest privilege has unlimited quantity.
     */
    public boolean canPurchaseGuestPack(Date currentDate)
    {
        return !this.hasInfiniteQuantity();
    }

    /**
     * A null date counts as expired. Otherwise this returns false at the first guest privilege
     * that FeaturePrivilege.isExpired reports as live. It stays true when there are no guest
     * privileges or all of them have expired.
     */
    public boolean isGuestPackExpired(Date currentDate)
    {
        if (currentDate == null)
        {
            LogHelperFacade.e(TAG, "isGuestPackExpired Illegal argument: currentDate");
            return true;
        }
        boolean isExpired = true;
        if (this.privileges != null)
        {
            for (FeaturePrivilege feature : this.privileges)
            {
                if (feature.group_tag.compareToIgnoreCase(GroupTags.Guest.getValue()) == 0)
                {
                    isExpired = feature.isExpired(currentDate);
                    if (!isExpired)
                    {
                        return isExpired;
                    }
                }
            }
        }
        return isExpired;
    }
}
