/*
 * Privilege options stored as ints. The accessors convert them through BooleanUtils.toBoolean,
 * which maps 1 to true and 0 to false and throws IllegalArgumentException for any other value.
 * security_level has no accessor and is read directly.
 */
package com.solmeria.solmeria.facade.models;

import org.apache.commons.lang3.BooleanUtils;

public class PrivilegeOption
{
    public int security_enabled;
    public int security_level;
    public int instant_key;
    public int push_notify_enabled;

    public boolean isInstantKeyEnabled()
    {
        return BooleanUtils.toBoolean(instant_key, 1, 0);
    }

    public boolean isPushNotifyEnabled()
    {
        return BooleanUtils.toBoolean(push_notify_enabled, 1, 0);
    }
    public boolean isSecurityLevelEnabled()
    {
        return BooleanUtils.toBoolean(security_enabled, 1, 0);
    }

}
