/*
 * Static helpers for pin access log rows in the default Realm: write one row, read all rows newest
 * first, and delete every row. The write and delete run synchronous transactions inside
 * try/finally. If anything throws before commit, the open transaction is cancelled, and the realm
 * is closed either way.
 */
package com.solmeria.solmeria.realm.realmdaos;

import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPinAccessLog;
import com.solmeria.solmeria.realm.realmmodels.RLMPinAccessLog;

import io.realm.Realm;
import io.realm.Sort;

import java.util.List;

public class RLMPinAccessLogDao {

    public static void writeAccessLog(String btCode, SolmeriaPinAccessLog log) {

        Realm realm = Realm.getDefaultInstance();
        try {

        realm.beginTransaction();

        RLMPinAccessLog accessLog = realm.createObject(RLMPinAccessLog.class);

        accessLog.setBtcode(btCode);
        // invalidCode is always stored as 0 here, and the log type as its enum ordinal.
        accessLog.setInvalidCode(0);
        accessLog.setLogType(log.getLogType().ordinal());
        accessLog.setLogDate(log.getLogDate());
        accessLog.setPinCode(log.getPinCode());


        realm.commitTransaction();
        } finally {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * The realm is left open because the returned results are live and read from it.
     */
    public static List<RLMPinAccessLog> getAccessLogs() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(RLMPinAccessLog.class).sort("logDate",Sort.DESCENDING).findAll();
    }

    public static void deleteSentAccessLogs() {
        Realm realm = Realm.getDefaultInstance();

        try {
        realm.beginTransaction();
        // Removes every row of this class; the model has no sent flag, so nothing narrows the
        // delete.
        realm.delete(RLMPinAccessLog.class);

        realm.commitTransaction();
        } finally {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }

    }
}
