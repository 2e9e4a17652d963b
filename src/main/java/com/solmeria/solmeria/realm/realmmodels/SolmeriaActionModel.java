package com.solmeria.solmeria.realm.realmmodels;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One step of a connection sequence: actionType and errorType are the ordinals of
 * SolmeriaSequenceActionType and SolmeriaSequenceErrorType, date in seconds; synced is 0 until sent.
 */
public class SolmeriaActionModel extends RealmObject {

    public static final String ID_KEY = "id";
    public static final String SYNCED_KEY = "synced";

    @PrimaryKey
    private int id;
    private int actionType;
    private int errorType;
    private long date;
    private int synced;

    public int getId() {
        return id;
    }

    public int getActionType() {
        return actionType;
    }

    public int getErrorType() {
        return errorType;
    }

    public long getDate() {
        return date;
    }
}
