/*
 * Plain group record with an id, a name and an insert time kept as text.
 */
package com.solmeria.solmeria.facade.models;

public class Group
{
    public Integer id;
    public String name;
    public String insert_time;
}
