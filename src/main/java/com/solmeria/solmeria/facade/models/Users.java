/*
 * Response model wrapping a list of Privilege entries, with a readable toString.
 */
package com.solmeria.solmeria.facade.models;

import java.util.ArrayList;

public class Users extends ResponseObject {

    public ArrayList<Privilege> list;

    @Override
    public String toString() {
        return "Users{" +
                "list=" + list +
                '}';
    }

}
