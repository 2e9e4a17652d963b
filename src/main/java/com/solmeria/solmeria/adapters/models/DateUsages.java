package com.solmeria.solmeria.adapters.models;

import com.solmeria.solmeria.realm.realmmodels.AccessHistoryRealmModel;

import java.util.ArrayList;
import java.util.Date;

/**
 * The accesses of one day: the day, its text as shown and grouped by, and the accesses in it.
 */
public class DateUsages {

    public Date date;
    public String formatDate;
    public ArrayList<AccessHistoryRealmModel> usages = new ArrayList<>();

    public DateUsages(Date date, String formatDate, AccessHistoryRealmModel usage) {
        this.date = date;
        this.formatDate = formatDate;
        this.usages.add(usage);
    }
}
