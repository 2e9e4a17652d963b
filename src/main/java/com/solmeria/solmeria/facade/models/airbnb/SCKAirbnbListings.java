/*
 * Wrapper that Gson fills from the listings GET; list holds the listings.
 */
package com.solmeria.solmeria.facade.models.airbnb;

import com.solmeria.solmeria.facade.models.ResponseObject;

import java.util.List;

public class SCKAirbnbListings extends ResponseObject {

    public List<SCKAirbnbListing> list;

}
