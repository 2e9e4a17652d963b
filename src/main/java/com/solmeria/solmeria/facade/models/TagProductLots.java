/*
 * A server response that carries a list of tag product lots along with the error fields.
 */
package com.solmeria.solmeria.facade.models;

import java.util.List;

public class TagProductLots extends ResponseObject {

    public List<TagProductLot> list;

}
