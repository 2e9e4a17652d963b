/*
 * Badge list reply: the ResponseObject fields plus the parsed list of badges.
 */
package com.solmeria.solmeria.facade.models;

import java.util.ArrayList;

public class Badges extends ResponseObject {

    public ArrayList<Badge> list;
}
