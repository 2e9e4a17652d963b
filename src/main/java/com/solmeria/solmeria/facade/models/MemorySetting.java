/*
 * Holds three capacity limits, for registry, PIN and access-log entries, as plain public integers.
 */
package com.solmeria.solmeria.facade.models;

public class MemorySetting {
    public int max_registry_entries;
    public int max_pin_entries;
    public int max_access_log_entries;
}
