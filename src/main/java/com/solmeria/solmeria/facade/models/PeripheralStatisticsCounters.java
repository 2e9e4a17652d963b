/*
 * Owner and guest privilege counts; either object stays null when it is not set.
 */
package com.solmeria.solmeria.facade.models;

public class PeripheralStatisticsCounters {
    public PeripheralStatisticsCounterPrivilege owner;
    public PeripheralStatisticsCounterPrivilege guest;
}
