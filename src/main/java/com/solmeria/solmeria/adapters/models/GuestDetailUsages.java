package com.solmeria.solmeria.adapters.models;

import com.solmeria.solmeria.realm.realmmodels.AccessHistoryRealmModel;
import com.solmeria.solmeria.utilities.SCKDateUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * The accesses of one guest in one year, grouped by day. The first day is the one of the access it is
 * made with, keyed by SCKDateUtils.dateFormatter as the days added after it are.
 */
public class GuestDetailUsages {

    public Date date;
    public String year;
    public ArrayList<DateUsages> dateUsages = new ArrayList<>();

    public GuestDetailUsages(Date date, String year, AccessHistoryRealmModel usage) {
        this.date = date;
        this.year = year;
        this.dateUsages.add(new DateUsages(date, SCKDateUtils.dateFormatter.format(date), usage));
    }
}
