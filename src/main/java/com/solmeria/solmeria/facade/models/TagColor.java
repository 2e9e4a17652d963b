/*
 * Pairs a display name with a colour code, both set once at construction.
 */
package com.solmeria.solmeria.facade.models;

public class TagColor {

    public String name;
    public String code;

    public TagColor(String name, String code) {
        this.name = name;
        this.code = code;
    }

}
