package com.solmeria.solmeria.realm.realmmodels;

import io.realm.RealmObject;

import java.util.Date;

/**
 * A keypad PIN access read from a peripheral, kept until it is sent to the server. logType is the
 * ordinal of SCKPinAccessLogType.
 */
public class RLMPinAccessLog extends RealmObject {

    private String btcode;
    private int invalidCode;
    private int logType;
    private Date logDate;
    private String pinCode;

    public String getBtcode() {
        return btcode;
    }

    public void setBtcode(String btcode) {
        this.btcode = btcode;
    }

    public void setInvalidCode(int invalidCode) {
        this.invalidCode = invalidCode;
    }

    public int getLogType() {
        return logType;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }

    public Date getLogDate() {
        return logDate;
    }

    public void setLogDate(Date logDate) {
        this.logDate = logDate;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }
}
