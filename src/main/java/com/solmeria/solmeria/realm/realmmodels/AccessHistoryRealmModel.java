package com.solmeria.solmeria.realm.realmmodels;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A peripheral's usage as the server reported it, cached for the access history: keyed on the
 * server's log id, insertTime in seconds, usageType a SCKAccessLogType value.
 */
public class AccessHistoryRealmModel extends RealmObject {

    @PrimaryKey
    private String id;
    private String userId;
    private String userName;
    private Integer usageType;
    private Integer peripheralId;
    private Long insertTime;

    public void setId(String id) {
        this.id = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Integer getUsageType() {
        return usageType;
    }

    public void setUsageType(Integer usageType) {
        this.usageType = usageType;
    }

    public void setPeripheralId(Integer peripheralId) {
        this.peripheralId = peripheralId;
    }

    public Long getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(Long insertTime) {
        this.insertTime = insertTime;
    }
}
