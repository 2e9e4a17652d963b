/*
 * Holds one entry's name, description and address, which the constructor sets together and which
 * PeripheralGroupTemplateParams collects into a list.
 */
package com.solmeria.solmeria.facade.models;

public class PeripheralGroupTemplateParam extends ResponseObject {

    public String name;
    public String desc;
    public String address;

    public PeripheralGroupTemplateParam(String name, String desc, String address) {
        this.name = name;
        this.desc = desc;
        this.address = address;
    }
}
