/*
 * Gson-bound listing model: fullAddress joins the address fields for display, and the nested
 * solmeria_listing key decides which peripheral or group the listing points to, resolved on demand
 * through the facade.
 */
package com.solmeria.solmeria.facade.models.airbnb;

import android.text.TextUtils;

import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.ResponseObject;

import java.util.ArrayList;

/**
 * An Airbnb listing as the API returns it. solmeria_listing, when present, describes the peripheral
 * or group the listing is paired with.
 */
public class SCKAirbnbListing extends ResponseObject {

    public Integer id;
    public Integer airbnb_listing_id;
    public String name;
    public Integer user_id;
    public String street;
    public String city;
    public String zipcode;
    public String country;
    public String state;

    public String apt;
    public Double lat;
    public Double lng;
    public Float bathrooms;
    public Integer bedrooms;
    public Integer beds;
    public Integer person_capacity;
    public Integer check_in_time;
    public Integer check_out_time;

    public String time_zone_name;
    public String picture_url;
    public String property_type_category;
    /**
     * Stays null when the JSON carries no key; peripheral() and peripheralGroup() then return null
     * and hasTarget() returns false.
     */
    public SCKAirbnbListingKey solmeria_listing = null;

    public String target_field;
    public String target_type;
    public String target_value;

    /**
     * Joins the non-empty parts in the order street, city, zipcode, country, state, separated by
     * single spaces; null and empty parts are dropped, so street "Rue" with only country "FR"
     * gives "Rue FR", and no parts gives "".
     */
    public String fullAddress() {
        ArrayList<String> items = new ArrayList<>();
        if (!TextUtils.isEmpty(street)) {
            items.add(street);
        }
        if (!TextUtils.isEmpty(city)) {
            items.add(city);
        }
        if (!TextUtils.isEmpty(zipcode)) {
            items.add(zipcode);
        }
        if (!TextUtils.isEmpty(country)) {
            items.add(country);
        }
        if (!TextUtils.isEmpty(state)) {
            items.add(state);
        }
        return TextUtils.join(" ", items);
    }

    /**
     * True only when solmeria_listing is present and resolves to a peripheral group or a peripheral
     * through the facade.
     */
    public boolean hasTarget() {
        // Each call resolves again through the facade; because target_type holds a single value,
        // at most one of the two lookups can return non-null.
        return peripheralGroup() != null || peripheral() != null;
    }

    public Peripheral peripheral() {
        if (solmeria_listing == null) {
            return null;
        }
        return solmeria_listing.peripheral();
    }

    public PeripheralGroup peripheralGroup() {
        if (solmeria_listing == null) {
            return null;
        }
        return solmeria_listing.peripheralGroup();
    }

}
