package com.solmeria.solmeria.models;

/**
 * Plain service record with an id, a name and an is_public flag.
 */
public class Service {
    public Integer serviceid;
    public String name;
    public Integer is_public;
}
