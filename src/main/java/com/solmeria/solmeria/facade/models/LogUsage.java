/*
 * Usage log entry. compareTo sorts the newest insert_time first, so 300 comes before 200.
 * insert_time must be non-null on both entries.
 */
package com.solmeria.solmeria.facade.models;

import android.support.annotation.NonNull;

public class LogUsage extends ResponseObject implements Comparable<LogUsage>
{
    public String id;
    public User user;
    public Long insert_time;
    public Integer usage_type;
    public Boolean anonymous;

    @Override
    public int compareTo(@NonNull LogUsage another)
    {
        return another.insert_time < this.insert_time ? -1 : another.insert_time.equals(this.insert_time) ? 0 : 1;
    }
}
