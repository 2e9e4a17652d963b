/*
 * Adds a list of Badge entries to ProductLot, and is serializable.
 */
package com.solmeria.solmeria.facade.models;

import java.io.Serializable;
import java.util.List;

public class TagProductLot extends ProductLot implements Serializable {

    public List<Badge> list;

}
