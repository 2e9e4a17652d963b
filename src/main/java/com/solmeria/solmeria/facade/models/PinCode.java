/*
 * Models one pin code record from the server. isToDelete and isUpdated read fw_delete and
 * fw_updated as set only when they are exactly 1, so null counts as unset. toString prints only a
 * subset of the fields.
 */
package com.solmeria.solmeria.facade.models;

public class PinCode extends ResponseObject
{

    @SuppressWarnings("unused")
    private static final String TAG = "PinCode"; // @UNUSED

    public String id;
    public String code;
    public String clear_code;
    public String command;
    public String flags;
    public String privilege_id;

    public Integer peripheral_group_id;
    public String peripheral_group_tag;

    public Integer peripheral_id;
    public Integer fw_position;
    public Integer fw_delete;
    public Integer fw_updated;

    public Long edit_time;
    public String btcode;

    public boolean isToDelete()
    {
        return (null != fw_delete && 1 == fw_delete);
    }

    public boolean isUpdated()
    {
        return (null != fw_updated && 1 == fw_updated);
    }

    @Override
    public String toString()
    {
        // clear_code, command, btcode and the group fields are left out, so logging an instance
        // does not print them.
        return "PinCode{" + //
                "id='" + id + '\'' + //
                ", code='" + code + '\'' + //
                ", peripheral_id=" + peripheral_id + //
                ", fw_updated=" + fw_updated + //
                ", edit_time=" + edit_time + //
                ", flags='" + flags + '\'' + //
                '}';
    }
}
