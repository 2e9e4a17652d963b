/*
 * Active and pending privilege counts for one role; as primitive ints they read 0, never null,
 * when unset.
 */
package com.solmeria.solmeria.facade.models;

public class PeripheralStatisticsCounterPrivilege {
    public int active;
    public int pending;
}
