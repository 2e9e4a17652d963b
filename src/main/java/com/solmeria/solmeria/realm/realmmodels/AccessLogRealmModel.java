/*
 * Builds a log entry for a lock opening. The four-argument constructor stamps it with the phone's
 * manufacturer, model and API level; afterwards only synced can change, through its setter.
 */
package com.solmeria.solmeria.realm.realmmodels;

import android.os.Build;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An opening of a lock, cached until the server confirms it: synced is 0 until then, 1 after.
 * date is in seconds, openingType the ordinal of SCKAccessLogType.
 */
public class AccessLogRealmModel extends RealmObject {

    /**
     * Field name for Realm queries on synced; it has to match the field's name if that is renamed.
     */
    public static final String SYNCED_KEY = "synced";

    @PrimaryKey
    private int id;
    private String btCode;
    private int openingType;
    private long date;
    private int synced;
    private String device;
    private int apiLevel;

    /**
     * Realm builds objects through this constructor when it reads them and fills the fields from
     * storage, so nothing is stamped here.
     */
    public AccessLogRealmModel() {
    }

    public AccessLogRealmModel(int id, String btCode, int openingType, long date) {
        this.id = id;
        this.btCode = btCode;
        this.openingType = openingType;
        this.date = date;
        this.synced = 0;
        this.device = Build.MANUFACTURER + " " + Build.MODEL;
        this.apiLevel = Build.VERSION.SDK_INT;
    }

    public String getBtCode() {
        return btCode;
    }

    public int getOpeningType() {
        return openingType;
    }

    public long getDate() {
        return date;
    }

    public int getSynced() {
        return synced;
    }

    public void setSynced(int synced) {
        this.synced = synced;
    }

    public String getDevice() {
        return device;
    }

    public int getApiLevel() {
        return apiLevel;
    }

    @Override
    public String toString() {
        return "AccessLog{id=" + id + ", btCode=" + btCode + ", openingType=" + openingType + ", date=" + date + ", synced=" + synced + "}";
    }
}
