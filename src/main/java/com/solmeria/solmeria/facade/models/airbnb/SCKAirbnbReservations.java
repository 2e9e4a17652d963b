/*
 * Wrapper that Gson fills from the reservations GET; list holds the reservations.
 */
package com.solmeria.solmeria.facade.models.airbnb;

import com.solmeria.solmeria.facade.models.ResponseObject;

import java.util.List;

public class SCKAirbnbReservations extends ResponseObject {

    public List<SCKAirbnbReservation> list;

}
