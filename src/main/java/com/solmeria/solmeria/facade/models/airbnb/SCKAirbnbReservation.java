/*
 * Reservation returned by the reservations endpoints, with its nested listing and an optional
 * privilege id.
 */
package com.solmeria.solmeria.facade.models.airbnb;

import android.text.TextUtils;

import com.solmeria.solmeria.facade.models.ResponseObject;

public class SCKAirbnbReservation extends ResponseObject {
    public Integer id;
    public Integer privilege_id = null;
    public String confirmation_code;
    public String guest_alias_email;
    public String start_date;
    public String end_date;
    public String status_type;
    public Integer number_of_guests;
    public Integer last_usage_time;
    public SCKAirbnbListing listing;

    /**
     * Returns the text before the first "@", cut again before the first "-", so a local part
     * "ab-cd" yields "ab"; a null or empty alias is returned unchanged.
     */
    public String guestUsernameFromEmail() {
        if (!TextUtils.isEmpty(guest_alias_email)) {
            String[] split = guest_alias_email.split("@");
            if (split.length > 0) {
                String[] usernames = split[0].split("-");
                if (usernames.length > 0) {
                    return usernames[0];
                }
            }
        }
        return guest_alias_email;
    }
}
