package com.solmeria.solmeria.realm.realmmodels;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A connection sequence to one peripheral with its steps in order; synced is 0 until sent.
 */
public class SolmeriaSequenceModel extends RealmObject {

    @PrimaryKey
    private int id;
    private String btCode;
    private String device;
    private int synced;
    private RealmList<SolmeriaActionModel> solmeriaActionModelRealmList = new RealmList<>();

    public int getId() {
        return id;
    }

    public String getBtCode() {
        return btCode;
    }

    public String getDevice() {
        return device;
    }

    public RealmList<SolmeriaActionModel> getSolmeriaActionModelRealmList() {
        return solmeriaActionModelRealmList;
    }
}
