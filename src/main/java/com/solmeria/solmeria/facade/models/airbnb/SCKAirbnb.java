/*
 * Static helpers that call the app's API for Airbnb authorizations, listings, reservations and the
 * user, and hand the parsed results to a ResponseCallback. Every method builds its URL from
 * SCKFacade.getApiDomain() plus a path, sometimes followed by "/" and an item id. It wraps that
 * URL in a GsonRequest whose headers come from authHeaders(), and queues it on the facade under a
 * tag equal to the method's name. A nonzero error_code in a parsed response goes to manageError:
 * if that reports success, the same method runs again with the same arguments, otherwise the
 * caller gets false. Transport failures report false with a null object, and every method accepts
 * a null callback.
 */
package com.solmeria.solmeria.facade.models.airbnb;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.requests.GsonRequest;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SCKAirbnb {

    /**
     * Log tag for every error message written by this class, taken from the class name so it
     * follows a rename.
     */
    private static final String TAG = SCKAirbnb.class.getSimpleName();

    // urls
    private static final String airbnb_authorizations_url = "/airbnb/authorizations";
    /**
     * Relative paths appended to the API domain; the listings and reservations paths are also the
     * base for the per-item URLs of the form path/id used by the pair and unpair methods.
     */
    private static final String airbnb_listings_url = "/airbnb/listings";
    private static final String airbnb_reservations_url = "/airbnb/reservations";
    private static final String airbnb_user_url = "/airbnb/user";

    /**
     * Sends a GET to /airbnb/authorizations with no body; the response is parsed into the base
     * ResponseObject type, so it carries no Airbnb-specific fields.
     */
    public static void getAuthorizationCallback(final ResponseCallback<ResponseObject> callback) {
        SCKFacade facade = SCKFacade.getInstance();
        String server_url = facade.getApiDomain() + airbnb_authorizations_url;
        // The request is queued under the tag "getAuthorizationCallback"; the null argument is the
        // request body, which a GET does not need.
        facade.addToRequestQueue(new GsonRequest<ResponseObject>(
                        Request.Method.GET,
                        server_url,
                        ResponseObject.class, null,
                        new Response.Listener<ResponseObject>() {
                            @Override
                            public void onResponse(ResponseObject response) {
                                // Volley only calls this listener when the HTTP exchange and Gson
                                // parsing succeeded; a nonzero error_code means the server still
                                // reported a failure inside the body, and 0 is the only value
                                // treated as success.
                                if (response.error_code != 0) {
                                    LogHelperFacade.e(TAG, "getAuthorizationCallback error: " + response);
                                    // manageError decides whether the failure can be recovered;
                                    // its callback is the one place where this request either
                                    // restarts or ends in failure for the caller.
                                    SCKFacade.getInstance().manageError(response, new ResponseCallback<ResponseObject>() {
                                        @Override
                                        public void requestCallback(boolean success, final ResponseObject responseObject) {
                                            if (success) {
                                                // Retrying rebuilds and requeues the whole request
                                                // with the original callback, so the caller is
                                                // notified only by the final attempt, and the new
                                                // request calls authHeaders() again.
                                                getAuthorizationCallback(callback);
                                            } else {
                                                // On an unrecoverable failure the caller receives
                                                // false with the object that manageError passed
                                                // back, not the original response.
                                                if (callback != null) {
                                                    callback.requestCallback(false, responseObject);
                                                }
                                            }
                                        }
                                    });
                                    // Without this return the failed response would also fall
                                    // through to the success branch below, and the caller would be
                                    // notified a second time, as a success.
                                    return;
                                }
                                // Only an error_code of 0 reaches this point, and the parsed
                                // object is passed to the caller as it is.
                                if (callback != null) {
                                    callback.requestCallback(true, response);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network errors, HTTP error statuses and parse errors arrive
                                // here; the callback gets null instead of an object, so a callback
                                // must check success before it uses its second argument.
                                LogHelperFacade.e(TAG, "getAuthorizationCallback Error", error);
                                if (callback != null) {
                                    callback.requestCallback(false, null);
                                }
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        // Volley asks for headers when it sends the request, so the authHeaders()
                        // map is read at send time rather than when the request is built.
                        return SCKFacade.getInstance().authHeaders();
                    }
                }, "getAuthorizationCallback");

    }

    /**
     * Sends a GET to /airbnb/listings; Gson fills an SCKAirbnbListings wrapper whose list holds
     * the items, and error_code is checked on the wrapper, not on each listing.
     */
    public static void getListingsCallback(final ResponseCallback<SCKAirbnbListings> callback) {
        SCKFacade facade = SCKFacade.getInstance();
        String server_url = facade.getApiDomain() + airbnb_listings_url;
        facade.addToRequestQueue(new GsonRequest<SCKAirbnbListings>(
                        Request.Method.GET,
                        server_url,
                        SCKAirbnbListings.class, null,
                        new Response.Listener<SCKAirbnbListings>() {
                            @Override
                            public void onResponse(SCKAirbnbListings response) {
                                if (response.error_code != 0) {
                                    LogHelperFacade.e(TAG, "getListingsCallback error: " + response);
                                    SCKFacade.getInstance().manageError(response, new ResponseCallback<SCKAirbnbListings>() {
                                        @Override
                                        public void requestCallback(boolean success, final SCKAirbnbListings responseObject) {
                                            if (success) {
                                                // Same retry rule as the other methods: the full GET
                                                // is issued again and only its outcome reaches the
                                                // caller.
                                                getListingsCallback(callback);
                                            } else {
                                                if (callback != null) {
                                                    callback.requestCallback(false, responseObject);
                                                }
                                            }
                                        }
                                    });
                                    return;
                                }
                                if (callback != null) {
                                    // The caller receives the wrapper as parsed, so list can be
                                    // empty or null if the body has no items.
                                    callback.requestCallback(true, response);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogHelperFacade.e(TAG, "SCKAirbnbListing Error", error);
                                if (callback != null) {
                                    // On a transport or parse failure the wrapper is null, so
                                    // callers must not read list in this case.
                                    callback.requestCallback(false, null);
                                }
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return SCKFacade.getInstance().authHeaders();
                    }
                }, "getListingsCallback");
    }

    /**
     * Sends a GET to /airbnb/reservations into an SCKAirbnbReservations wrapper; each item can
     * carry a nested listing and a privilege_id.
     */
    public static void getReservationsCallback(final ResponseCallback<SCKAirbnbReservations> callback) {
        SCKFacade facade = SCKFacade.getInstance();
        String server_url = facade.getApiDomain() + airbnb_reservations_url;
        facade.addToRequestQueue(new GsonRequest<SCKAirbnbReservations>(
                        Request.Method.GET,
                        server_url,
                        SCKAirbnbReservations.class, null,
                        new Response.Listener<SCKAirbnbReservations>() {
                            @Override
                            public void onResponse(SCKAirbnbReservations response) {
                                if (response.error_code != 0) {
                                    LogHelperFacade.e(TAG, "getListingsCallback error: " + response);
                                    SCKFacade.getInstance().manageError(response, new ResponseCallback<SCKAirbnbReservations>() {
                                        @Override
                                        public void requestCallback(boolean success, final SCKAirbnbReservations responseObject) {
                                            if (success) {
                                                // Retries the GET after manageError reports success,
                                                // reusing the caller's callback.
                                                getReservationsCallback(callback);
                                            } else {
                                                if (callback != null) {
                                                    callback.requestCallback(false, responseObject);
                                                }
                                            }
                                        }
                                    });
                                    return;
                                }
                                if (callback != null) {
                                    callback.requestCallback(true, response);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogHelperFacade.e(TAG, "getReservationsCallback Error", error);
                                if (callback != null) {
                                    callback.requestCallback(false, null);
                                }
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return SCKFacade.getInstance().authHeaders();
                    }
                }, "getReservationsCallback");
    }

    /**
     * Sends a GET to /airbnb/user; the result has only name and picture fields besides the base
     * response fields.
     */
    public static void getUserCallback(final ResponseCallback<SCKAirbnbUser> callback) {
        SCKFacade facade = SCKFacade.getInstance();
        String server_url = facade.getApiDomain() + airbnb_user_url;
        facade.addToRequestQueue(new GsonRequest<SCKAirbnbUser>(
                        Request.Method.GET,
                        server_url,
                        SCKAirbnbUser.class, null,
                        new Response.Listener<SCKAirbnbUser>() {
                            @Override
                            public void onResponse(SCKAirbnbUser response) {
                                if (response.error_code != 0) {
                                    LogHelperFacade.e(TAG, "getUserCallback error: " + response);
                                    SCKFacade.getInstance().manageError(response, new ResponseCallback<SCKAirbnbUser>() {
                                        @Override
                                        public void requestCallback(boolean success, final SCKAirbnbUser responseObject) {
                                            if (success) {
                                                getUserCallback(callback);
                                            } else {
                                                if (callback != null) {
                                                    callback.requestCallback(false, responseObject);
                                                }
                                            }
                                        }
                                    });
                                    return;
                                }
                                if (callback != null) {
                                    // The profile object is delivered as parsed, and fields absent
                                    // from the JSON stay null.
                                    callback.requestCallback(true, response);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogHelperFacade.e(TAG, "getUserCallback Error", error);
                                if (callback != null) {
                                    callback.requestCallback(false, null);
                                }
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return SCKFacade.getInstance().authHeaders();
                    }
                }, "getUserCallback");
    }

    /**
     * Sends a PUT to /airbnb/listings/{listing.id} whose JSON body is the key, and parses the
     * response as an SCKAirbnbListing.
     */
    public static void pairListingCallback(@NonNull final SCKAirbnbListing listing, @NonNull final SCKAirbnbListingKey key, final ResponseCallback<SCKAirbnbListing> callback) {
        SCKFacade facade = SCKFacade.getInstance();
        // The id is inserted with %s, so a listing with id 42 gives the API domain followed by
        // /airbnb/listings/42; the default locale does not change how %s renders an Integer.
        String server_url = String.format(Locale.getDefault(), "%s%s/%s", facade.getApiDomain(), airbnb_listings_url, listing.id);
        // The request is built into a local variable and queued afterwards, which has the same
        // effect as the inline queuing used by the GET methods.
        GsonRequest<SCKAirbnbListing> request = new GsonRequest<SCKAirbnbListing>(
                        Request.Method.PUT,
                        server_url,
                        SCKAirbnbListing.class, SCKFacade.gson.toJson(key, SCKAirbnbListingKey.class),
                        new Response.Listener<SCKAirbnbListing>() {
                            @Override
                            public void onResponse(SCKAirbnbListing response) {
                                if (response.error_code != 0) {
                                    LogHelperFacade.e(TAG, "pairListingCallback error: " + response);
                                    SCKFacade.getInstance().manageError(response, new ResponseCallback<SCKAirbnbListing>() {
                                        @Override
                                        public void requestCallback(boolean success, final SCKAirbnbListing responseObject) {
                                            if (success) {
                                                // The retry captures the same listing and key
                                                // objects, so any change made to them before
                                                // manageError finishes is sent in the retried
                                                // request.
                                                pairListingCallback(listing, key, callback);
                                            } else {
                                                if (callback != null) {
                                                    callback.requestCallback(false, responseObject);
                                                }
                                            }
                                        }
                                    });
                                    return;
                                }
                                if (callback != null) {
                                    callback.requestCallback(true, response);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogHelperFacade.e(TAG, "pairListingCallback Error", error);
                                if (callback != null) {
                                    callback.requestCallback(false, null);
                                }
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return SCKFacade.getInstance().authHeaders();
                    }
                };
        facade.addToRequestQueue(request, "pairListingCallback");
    }

    /**
     * Sends a PUT to /airbnb/reservations/{reservation.id} carrying only the privilege id, and
     * parses the response as an SCKAirbnbReservation.
     */
    public static void pairReservationWithPrivilegeCallback(@NonNull final SCKAirbnbReservation reservation, @NonNull final Privilege privilege, final ResponseCallback<SCKAirbnbReservation> callback) {
        SCKFacade facade = SCKFacade.getInstance();
        String server_url = String.format(Locale.getDefault(), "%s%s/%s", facade.getApiDomain(), airbnb_reservations_url, reservation.id);
        // The body is a map with one entry; for a privilege whose id is 7 it serializes to
        // {"privilege_id":7}, a JSON number because the value is an Integer.
        HashMap<String, Integer> map = new HashMap<>();
        map.put("privilege_id", Integer.valueOf(privilege.id));
        GsonRequest<SCKAirbnbReservation> request = new GsonRequest<SCKAirbnbReservation>(
                        Request.Method.PUT,
                        server_url,
                        SCKAirbnbReservation.class,
                        SCKFacade.gson.toJson(map, HashMap.class),
                        new Response.Listener<SCKAirbnbReservation>() {
                            @Override
                            public void onResponse(SCKAirbnbReservation response) {
                                if (response.error_code != 0) {
                                    LogHelperFacade.e(TAG, "pairReservationWithPrivilegeCallback error: " + response);
                                    SCKFacade.getInstance().manageError(response, new ResponseCallback<SCKAirbnbReservation>() {
                                        @Override
                                        public void requestCallback(boolean success, final SCKAirbnbReservation responseObject) {
                                            if (success) {
                                                // The retry rebuilds the map from the same
                                                // privilege, so the privilege id is read again at
                                                // that point.
                                                pairReservationWithPrivilegeCallback(reservation, privilege, callback);
                                            } else {
                                                if (callback != null) {
                                                    callback.requestCallback(false, responseObject);
                                                }
                                            }
                                        }
                                    });
                                    return;
                                }
                                if (callback != null) {
                                    callback.requestCallback(true, response);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogHelperFacade.e(TAG, "pairReservationWithPrivilegeCallback Error", error);
                                if (callback != null) {
                                    callback.requestCallback(false, null);
                                }
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return SCKFacade.getInstance().authHeaders();
                    }
                };
        facade.addToRequestQueue(request, "pairReservationWithPrivilegeCallback");
    }

    /**
     * Sends a POST to /airbnb/authorizations whose body is the caller's params map; which keys it
     * must contain is not decided here.
     */
    public static void postAuthorizationCallback(@NonNull final HashMap<String, String> params, final ResponseCallback<ResponseObject> callback) {
        SCKFacade facade = SCKFacade.getInstance();
        String server_url = facade.getApiDomain() + airbnb_authorizations_url;
        GsonRequest<ResponseObject> request = new GsonRequest<ResponseObject>(
                Request.Method.POST,
                server_url,
                ResponseObject.class, SCKFacade.gson.toJson(params, HashMap.class),
                new Response.Listener<ResponseObject>() {
                    @Override
                    public void onResponse(ResponseObject response) {
                        if (response.error_code != 0) {
                            LogHelperFacade.e(TAG, "postAuthorizationCallback error: " + response);
                            SCKFacade.getInstance().manageError(response, new ResponseCallback<ResponseObject>() {
                                @Override
                                public void requestCallback(boolean success, final ResponseObject responseObject) {
                                    if (success) {
                                        // The retry resends the same params map instance, so the
                                        // caller must not change it until the callback fires.
                                        postAuthorizationCallback(params, callback);
                                    } else {
                                        if (callback != null) {
                                            callback.requestCallback(false, responseObject);
                                        }
                                    }
                                }
                            });
                            return;
                        }
                        if (callback != null) {
                            // Success hands back the bare ResponseObject; no authorization data is
                            // parsed out here.
                            callback.requestCallback(true, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogHelperFacade.e(TAG, "postAuthorizationCallback Error", error);
                        if (callback != null) {
                            callback.requestCallback(false, null);
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return SCKFacade.getInstance().authHeaders();
            }
        };
        facade.addToRequestQueue(request, "postAuthorizationCallback");
    }

    /**
     * Sends a DELETE with no body to /airbnb/listings/{listing.id}; the response is still parsed
     * as an SCKAirbnbListing.
     */
    public static void unpairListingCallback(@NonNull final SCKAirbnbListing listing, final ResponseCallback<SCKAirbnbListing> callback) {
        SCKFacade facade = SCKFacade.getInstance();
        String server_url = String.format(Locale.getDefault(), "%s%s/%s", facade.getApiDomain(), airbnb_listings_url, listing.id);
        GsonRequest<SCKAirbnbListing> request = new GsonRequest<SCKAirbnbListing>(
                        Request.Method.DELETE,
                        server_url,
                        SCKAirbnbListing.class, null,
                        new Response.Listener<SCKAirbnbListing>() {
                            @Override
                            public void onResponse(SCKAirbnbListing response) {
                                if (response.error_code != 0) {
                                    LogHelperFacade.e(TAG, "unpairListingCallback error: " + response);
                                    SCKFacade.getInstance().manageError(response, new ResponseCallback<SCKAirbnbListing>() {
                                        @Override
                                        public void requestCallback(boolean success, final SCKAirbnbListing responseObject) {
                                            if (success) {
                                                // The retry reuses the captured listing, so its id
                                                // at retry time decides the URL.
                                                unpairListingCallback(listing, callback);
                                            } else {
                                                if (callback != null) {
                                                    callback.requestCallback(false, responseObject);
                                                }
                                            }
                                        }
                                    });
                                    return;
                                }
                                if (callback != null) {
                                    callback.requestCallback(true, response);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogHelperFacade.e(TAG, "unpairListingCallback Error", error);
                                if (callback != null) {
                                    callback.requestCallback(false, null);
                                }
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return SCKFacade.getInstance().authHeaders();
                    }
                };
        facade.addToRequestQueue(request, "unpairListingCallback");
    }

    /**
     * Sends a DELETE to /airbnb/reservations/{reservation.id}; unlike the pairing call, the
     * response is parsed only as a base ResponseObject, so callers get no reservation back.
     */
    public static void unpairReservationCallback(@NonNull final SCKAirbnbReservation reservation, final ResponseCallback<ResponseObject> callback) {
        SCKFacade facade = SCKFacade.getInstance();
        String server_url = String.format(Locale.getDefault(), "%s%s/%s", facade.getApiDomain(), airbnb_reservations_url, reservation.id);
        GsonRequest<ResponseObject> request = new GsonRequest<ResponseObject>(
                Request.Method.DELETE,
                server_url,
                ResponseObject.class, null,
                new Response.Listener<ResponseObject>() {
                    @Override
                    public void onResponse(ResponseObject response) {
                        if (response.error_code != 0) {
                            LogHelperFacade.e(TAG, "unpairReservationCallback error: " + response);
                            SCKFacade.getInstance().manageError(response, new ResponseCallback<ResponseObject>() {
                                @Override
                                public void requestCallback(boolean success, final ResponseObject responseObject) {
                                    if (success) {
                                        unpairReservationCallback(reservation, callback);
                                    } else {
                                        if (callback != null) {
                                            callback.requestCallback(false, responseObject);
                                        }
                                    }
                                }
                            });
                            return;
                        }
                        if (callback != null) {
                            // Only an error_code of 0 reaches this point, and the caller receives
                            // the status object itself.
                            callback.requestCallback(true, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogHelperFacade.e(TAG, "unpairReservationCallback Error", error);
                        if (callback != null) {
                            callback.requestCallback(false, null);
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return SCKFacade.getInstance().authHeaders();
            }
        };
        facade.addToRequestQueue(request, "unpairReservationCallback");
    }

}
