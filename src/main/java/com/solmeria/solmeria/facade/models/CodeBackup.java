/*
 * Builds code backup records for peripheral pins, peripheral PUKs and group pins, and posts a list
 * of them to /codes_backup in one request. Each factory fills privilege_id plus one target and one
 * code, leaving the other fields null. queryPrivilegeForBackup picks the privilege to attach to a
 * peripheral's records.
 */
package com.solmeria.solmeria.facade.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.util.HashMap;
import java.util.List;

/**
 * Backup of peripheral and group codes, sent to the server in a single request.
 */
public class CodeBackup {

    private static final String url_CodesBackup = "/codes_backup";

    public String privilege_id;
    public String btcode;
    public String group_tag;
    public String pin;
    public String puk;

    public CodeBackup() {
    }

    public static void backupCodesCallback(@NonNull List<CodeBackup> cbs, @Nullable ResponseCallback<ResponseObject> callback) {

        // The list is sent under the key codes, so the body is a JSON object of the form
        // {"codes":[...]} holding each record's fields.
        HashMap<String, List<CodeBackup>> map = new HashMap<>();
        map.put("codes", cbs);

        // The raw HashMap cast only satisfies gsonCallback's parameter type; the map still holds a
        // List value. The callback may be null.
        SCKFacade.getInstance().gsonCallback(url_CodesBackup, Request.Method.POST, (HashMap) map, ResponseObject.class, callback);
    }

    /**
     * Group records carry group_tag and pin; btcode and puk stay null.
     */
    public static CodeBackup createGroupPinCodeBackup(String privilege_id, String gt, String pin_code) {

        CodeBackup cb = new CodeBackup();
        cb.privilege_id = privilege_id;
        cb.group_tag = gt;
        cb.pin = pin_code;
        return cb;
    }

    /**
     * PUK records carry btcode and puk with pin left null; privilege_id may be null here.
     */
    public static CodeBackup createPeripheralPUKCodeBackup(@Nullable String privilege_id, @NonNull String btcode, @NonNull String puk) {

        CodeBackup cb = new CodeBackup();
        cb.privilege_id = privilege_id;
        cb.btcode = btcode;
        cb.puk = puk;
        return cb;
    }

    public static CodeBackup createPeripheralPinCodeBackup(String privilege_id, String btcode, String pin_code) {

        CodeBackup cb = new CodeBackup();
        cb.privilege_id = privilege_id;
        cb.btcode = btcode;
        cb.pin = pin_code;
        return cb;
    }

    @Nullable
    public static Privilege queryPrivilegeForBackup(@NonNull Peripheral peripheral) {

        Privilege privilegeToUse;

        // fall back to the test privilege when the peripheral can't be used
        CanResult canResult = peripheral.can(PrivilegeAction.UsePeripheral);
        if (!canResult.can) {
            // The assignment inside the condition replaces canResult, so when the fallback
            // succeeds, the privilege read below comes from the TestPeripheral check.
            if (!(canResult = peripheral.can(PrivilegeAction.TestPeripheral)).can) {
                LogHelperFacade.e(VolleyLog.TAG, "didn't find a privilege for code backup with peripheral " + peripheral.btcode);
                return null;
            }
        }
        privilegeToUse = canResult.privilege;
        return  privilegeToUse;
    }

}
