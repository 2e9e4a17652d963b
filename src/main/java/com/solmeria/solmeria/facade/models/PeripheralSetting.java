/*
 * Pairs one named peripheral setting with its value, both as strings, and lists the setting names
 * as static constants. A caller builds an instance from one of these names, such as
 * "autoclose_time", and a value string. The constants are static, so they are not per-instance
 * state; only setting and value belong to each object.
 */
package com.solmeria.solmeria.facade.models;

import android.support.annotation.NonNull;

public class PeripheralSetting {

    public final static transient String	PeripheralSettingBuzzer						= "buzzer";
    public final static transient String	PeripheralSettingLed						= "led";
    public final static transient String	PeripheralSettingVirtualKeyboard			= "vkeyboard";
    public final static transient String	PeripheralSettingAutocloseTime				= "autoclose_time";
    public final static transient String	PeripheralSettingBuzzOnHandleEnabled		= "buzz_on_handle_enabled";
    public final static transient String	PeripheralSettingBuzzOnHandleDisabled		= "buzz_on_handle_disabled";
    public final static transient String	PeripheralSettingPeripheralMode				= "peripheral_mode";
    public final static transient String    PeripheralSettingSupportTocToc = "support_toc_toc";

    public final static transient String    PeripheralSettingSupportAutoOpen = "support_auto_open";
    public final static transient String    PeripheralSettingAdminManageOwnerPrivilegesEnabled = "admin_manage_privs_enabled";

    public final static transient String    PeripheralSettingOwnerPostPrivilegePush = "owner_post_privilege_push";
    public final static transient String    PeripheralSettingOwnerPostPrivilegeEnabled = "owner_post_privilege_enabled";
    public final static transient String    PeripheralSettingSupportOwnerPostPrivilege = "support_owner_post_privilege";



    /**
     * Both fields are public and can be reassigned after construction; nothing re-checks them.
     */
    public String										setting;
    public String										value;




    /**
     * The arguments are marked non-null, but the constructor stores them without checking. For
     * example, new PeripheralSetting(PeripheralSettingBuzzer, "1") gives setting "buzzer" and
     * value "1".
     */
    public PeripheralSetting(@NonNull String setting, @NonNull String value)
    {
        this.setting = setting;
        this.value = value;
    }
}
