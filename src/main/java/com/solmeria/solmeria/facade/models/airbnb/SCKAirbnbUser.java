/*
 * User profile returned by the user GET: first name, last name and a picture URL.
 */
package com.solmeria.solmeria.facade.models.airbnb;

import com.solmeria.solmeria.facade.models.ResponseObject;

public class SCKAirbnbUser extends ResponseObject {

    public String lastName;
    public String pictureUrl;
    public String firstName;

}
