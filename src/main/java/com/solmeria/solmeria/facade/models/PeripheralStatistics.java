/*
 * Server response holding the owner and guest privilege counters for a peripheral.
 */
package com.solmeria.solmeria.facade.models;

public class PeripheralStatistics extends ResponseObject {

    public PeripheralStatisticsCounters counters;
}
