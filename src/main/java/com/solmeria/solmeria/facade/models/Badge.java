/*
 * Wraps the badge REST endpoints as static methods, each sending one asynchronous Volley request
 * through the SCKFacade singleton and reporting back through a ResponseCallback. Every method
 * builds its URL from facade.getApiDomain() plus the badges or badges_production path, serializes
 * any body with SCKFacade.gson, attaches facade.authHeaders() and queues the request under a tag
 * named after the method. A reply whose error_code is 0 goes to the callback as success. Any other
 * code is logged and handed to facade.manageError with a callback that reruns the same method with
 * the same arguments when manageError reports success, and otherwise passes false and its result
 * on. A Volley transport failure ends with false and null, and a null callback means results are
 * dropped after logging.
 */
package com.solmeria.solmeria.facade.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.requests.GsonRequest;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementing Serializable means Java serialization also writes the object-typed fields such as
 * privilege, peripheral and peripheral_group, so their classes have to be serializable as well for
 * that to succeed.
 */
public class Badge extends ResponseObject implements Serializable {

    /**
     * Appended to the API domain for ordinary badge calls: alone for create and list, or followed
     * by /{id} for read, update, delete and reset.
     */
    private static final String badges_url = "/badges";
    /**
     * Used only by the production badge calls: /badges_production/activate and
     * /badges_production/{id}.
     */
    private static final String badges_production_url = "/badges_production";

    /**
     * Server-side badge id; updateBadgeCallback puts it into the URL path, so it has to be set
     * before an update.
     */
    public String id; //badge_id

    public String unique_id;
    public String serial_code;
    public int written;

    public Privilege privilege;
    public String    privilege_id;
    public String products_lot_tag;
    /**
     * Together with privilege_id, these are the only Badge fields that
     * activateProductionBadgeCallback reads.
     */
    public String qr_code;

    public PeripheralGroup peripheral_group;

    public String pin_code; //badge_pin
    public String pin_code_id;

    /**
     * Filled in from replies; createBadgeCallback pushes it, when present, into the facade's
     * privilege cache before privilege.
     */
    public Privilege previous_privilege;

    public Peripheral peripheral;

    //timestamps
    public Long insert_time;
    public Long edit_time;

    /**
     * Log tag for every error logged here; being static, it is not part of a serialized Badge.
     */
    private static final String TAG = Badge.class.getSimpleName();

    /**
     * Asks the server to activate a production badge, identified by its QR code, for a privilege.
     * The body is a flat string map that also carries the account password from the facade, and
     * overwrite is sent as "1" or "0". A successful reply is passed to the callback as a Badge
     * without touching any cache.
     */
    public static void activateProductionBadgeCallback(@NonNull final Badge badge, final boolean overwrite, final ResponseCallback<Badge> callback) {

        final SCKFacade facade = SCKFacade.getInstance();
        String url = facade.getApiDomain() + badges_production_url + "/activate";

        // The double-brace initializer makes an anonymous HashMap subclass that captures badge and
        // facade; every value is a String, so a null qr_code or privilege_id becomes a null entry.
        Map<String, String> map = new HashMap<String, String>() {{
            put("qr_code", badge.qr_code);
            put("privilege_id", badge.privilege_id);
            put("overwrite", overwrite ? "1" : "0");
            put("password", facade.getAccountPassword());
        }};

        // Naming HashMap.class as the type makes Gson serialize the anonymous subclass with its
        // plain map adapter instead of by its runtime class.
        String json = SCKFacade.gson.toJson(map, HashMap.class);
        final GsonRequest<Badge> reqActivateBadge;
        reqActivateBadge = new GsonRequest<Badge>(Request.Method.POST, url, Badge.class, json, new Response.Listener<Badge>() {

            @Override
            public void onResponse(Badge response) {

                // error_code comes from ResponseObject and only 0 counts as success: 0 goes
                // straight to the callback, while any other value, negative included, takes the
                // manageError path.
                if (response.error_code != 0) {
                    LogHelperFacade.e(TAG, "activateProductionBadgeCallback error: " + response);
                    // Raw ResponseCallback type, so the result arrives as Object and is cast in
                    // the failure branch.
                    ResponseCallback errorCallback = new ResponseCallback() {

                        @Override
                        public void requestCallback(boolean success, Object result) {
                            if (success) {
                                // A retry reads the same badge object and overwrite flag again and
                                // sends a fresh request, so if that reply also errors, the whole
                                // manageError round repeats.
                                activateProductionBadgeCallback(badge, overwrite, callback);
                            } else {
                                if (callback != null) {
                                    // The cast assumes manageError hands back a Badge or null;
                                    // null passes through the cast unchanged.
                                    callback.requestCallback(false, (Badge) result);
                                }
                            }
                        }
                    };
                    facade.manageError(response, errorCallback);
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, response);
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network, timeout and HTTP-level failures arrive here rather than in onResponse,
                // and the caller only sees false with a null result.
                LogHelperFacade.e(TAG, "activateProductionBadgeCallback Error", error);
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Volley asks for headers when it sends the request, so they come from the facade
                // at send time, not from when the request object was built.
                return facade.authHeaders();
            }
        };
        // The second argument names this request in the queue; each method here uses its own name.
        facade.addToRequestQueue(reqActivateBadge, "activateProductionBadgeCallback");
    }

    /**
     * POSTs the whole badge, serialized by Gson, to /badges. On success, the privileges carried by
     * the reply refresh the facade's privilege cache before the callback runs, so code in the
     * callback already sees the updated cache.
     */
    public static void createBadgeCallback(@NonNull final Badge badge, final ResponseCallback<Badge> callback) {

        final SCKFacade facade = SCKFacade.getInstance();
        String url = facade.getApiDomain() + badges_url;

        String json = SCKFacade.gson.toJson(badge, Badge.class);

        final GsonRequest<Badge> reqCreateBadge = new GsonRequest<Badge>(Request.Method.POST, url, Badge.class, json, new Response.Listener<Badge>() {

            @Override
            public void onResponse(Badge response) {
                if (response.error_code != 0) {
                    LogHelperFacade.e(TAG, "createBadgeCallback error: " + response);
                    ResponseCallback errorCallback = new ResponseCallback() {

                        @Override
                        public void requestCallback(boolean success, Object result) {
                            if (success) {
                                createBadgeCallback(badge, callback);
                            } else {
                                if (callback != null) {
                                    callback.requestCallback(false, (Badge) result);
                                }
                            }
                        }
                    };
                    facade.manageError(response, errorCallback);
                } else {
                    // previous_privilege is cached first and privilege second, so the call for the
                    // badge's current privilege is always the last one made.
                    if (response.previous_privilege != null) {
                        facade.updatePrivilegeCache(response.previous_privilege, true);
                    }

                    if (response.privilege != null) {
                        facade.updatePrivilegeCache(response.privilege, true);
                    }

                    if (callback != null) {
                        callback.requestCallback(true, response);
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(TAG, "createBadgeCallback Error", error);
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return facade.authHeaders();
            }
        };
        facade.addToRequestQueue(reqCreateBadge, "createBadgeCallback");
    }

    /**
     * Sends DELETE /badges/{id} with no body and parses the reply only as a ResponseObject, so the
     * callback gets the error fields but no badge data.
     */
    public static void deleteBadgeCallback(@NonNull final String id, final ResponseCallback<ResponseObject> callback) {

        final SCKFacade facade = SCKFacade.getInstance();
        String url = facade.getApiDomain() + badges_url + "/" + id;

        final GsonRequest<ResponseObject> reqDeleteBadge = new GsonRequest<ResponseObject>(Request.Method.DELETE, url, ResponseObject.class, null, new Response.Listener<ResponseObject>() {

            @Override
            public void onResponse(ResponseObject response) {
                if (response.error_code != 0) {
                    LogHelperFacade.e(TAG, "deleteBadgeCallback error: " + response);
                    ResponseCallback errorCallback = new ResponseCallback() {

                        @Override
                        public void requestCallback(boolean success, Object result) {
                            if (success) {
                                deleteBadgeCallback(id, callback);
                            } else {
                                if (callback != null) {
                                    callback.requestCallback(false, (ResponseObject) result);
                                }
                            }
                        }
                    };
                    facade.manageError(response, errorCallback);
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, response);
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(TAG, "deleteBadgeCallback Error", error);
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return facade.authHeaders();
            }
        };
        facade.addToRequestQueue(reqDeleteBadge, "deleteBadgeCallback");
    }

    /**
     * Fetches one badge with GET /badges/{id} and no body; a retry after manageError requests the
     * same id again.
     */
    public static void getBadgeCallback(@NonNull final String id, final ResponseCallback<Badge> callback) {

        final SCKFacade facade = SCKFacade.getInstance();
        String url = facade.getApiDomain() + badges_url + "/" + id;

        final GsonRequest<Badge> reqBadge = new GsonRequest<Badge>(Request.Method.GET, url, Badge.class, null, new Response.Listener<Badge>() {

            @Override
            public void onResponse(Badge response) {
                if (response.error_code != 0) {
                    LogHelperFacade.e(TAG, "getBadgeCallback error: " + response);
                    ResponseCallback errorCallback = new ResponseCallback() {

                        @Override
                        public void requestCallback(boolean success, Object result) {
                            if (success) {
                                getBadgeCallback(id, callback);
                            } else {
                                if (callback != null) {
                                    callback.requestCallback(false, (Badge) result);
                                }
                            }
                        }
                    };
                    facade.manageError(response, errorCallback);
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, response);
                    }
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(TAG, "getBadgeCallback Error", error);
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {
                return facade.authHeaders();
            }
        };

        facade.addToRequestQueue(reqBadge, "getBadgeCallback");
    }

    /**
     * Lists badges with GET /badges, using the GsonRequest variant that takes a parameter map.
     * params may be null, and the same map instance is reused on a retry, so any changes made to
     * it in between are sent.
     */
    public static void getBadgesCallback(@Nullable final HashMap<String, String> params, final ResponseCallback<Badges> callback) {

        final SCKFacade facade = SCKFacade.getInstance();
        String url = facade.getApiDomain() + badges_url;

        final GsonRequest<Badges> reqBadges = new GsonRequest<Badges>(Request.Method.GET, url, params, Badges.class, new Response.Listener<Badges>() {

            @Override
            public void onResponse(Badges response) {
                if (response.error_code != 0) {
                    LogHelperFacade.e(TAG, "getBadgesCallback error: " + response);
                    ResponseCallback errorCallback = new ResponseCallback() {

                        @Override
                        public void requestCallback(boolean success, Object result) {
                            if (success) {
                                getBadgesCallback(params, callback);
                            } else {
                                if (callback != null) {
                                    callback.requestCallback(false, (Badges) result);
                                }
                            }
                        }
                    };
                    facade.manageError(response, errorCallback);
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, response);
                    }
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the other error listeners, this one folds the error into the message text
                // instead of passing it as a separate throwable.
                LogHelperFacade.e(TAG, "getBadgesCallback Error: " + error);
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {
                return facade.authHeaders();
            }

        };
        facade.addToRequestQueue(reqBadges, "getBadgesCallback");
    }

    /**
     * Reads one production badge with GET /badges_production/{id}, with the same success and error
     * handling as getBadgeCallback.
     */
    public static void getProductionBadgeCallback(@NonNull final String id, final ResponseCallback<Badge> callback) {

        final SCKFacade facade = SCKFacade.getInstance();
        String url = facade.getApiDomain() + badges_production_url + "/" + id;

        final GsonRequest<Badge> reqProductionBadge = new GsonRequest<Badge>(Request.Method.GET, url, Badge.class, null, new Response.Listener<Badge>() {

            @Override
            public void onResponse(Badge response) {
                if (response.error_code != 0) {
                    LogHelperFacade.e(TAG, "getProductionBadgeCallback error: " + response);
                    ResponseCallback errorCallback = new ResponseCallback() {

                        @Override
                        public void requestCallback(boolean success, Object result) {
                            if (success) {
                                getProductionBadgeCallback(id, callback);
                            } else {
                                if (callback != null) {
                                    callback.requestCallback(false, (Badge) result);
                                }
                            }
                        }
                    };
                    facade.manageError(response, errorCallback);
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, response);
                    }
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(TAG, "getProductionBadgeCallback Error", error);
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return facade.authHeaders();
            }

        };
        facade.addToRequestQueue(reqProductionBadge, "getProductionBadgeCallback");
    }

    /**
     * PUTs to /badges/{id}/reset. The id is inserted unchanged into the path, and as the JSON
     * string unique_id into the request body.
     */
    public static void resetBadgeCallback(@NonNull final String id, final ResponseCallback<Badge> callback) {

        final SCKFacade facade = SCKFacade.getInstance();
        String url = facade.getApiDomain() + badges_url + "/" + id + "/reset";

        String body = SCKFacade.gson.toJson(Collections.singletonMap("unique_id", id));
        final GsonRequest<Badge> reqBadge = new GsonRequest<Badge>(Request.Method.PUT, url, Badge.class, body, new Response.Listener<Badge>() {

            @Override
            public void onResponse(Badge response) {
                if (response.error_code != 0) {
                    LogHelperFacade.e(TAG, "resetBadgeCallback error: " + response);
                    ResponseCallback errorCallback = new ResponseCallback() {

                        @Override
                        public void requestCallback(boolean success, Object result) {
                            if (success) {
                                resetBadgeCallback(id, callback);
                            } else {
                                if (callback != null) {
                                    callback.requestCallback(false, (Badge) result);
                                }
                            }
                        }
                    };
                    facade.manageError(response, errorCallback);
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, response);
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(TAG, "resetBadgeCallback Error", error);
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return facade.authHeaders();
            }
        };
        facade.addToRequestQueue(reqBadge, "resetBadgeCallback");
    }

    /**
     * PUTs the full serialized badge to /badges/{badge.id}, so the id appears in both the path and
     * the body. Unlike createBadgeCallback, the reply's privileges are not pushed into the
     * privilege cache.
     */
    public static void updateBadgeCallback(@NonNull final Badge badge, final ResponseCallback<Badge> callback) {

        final SCKFacade sclakfacade = SCKFacade.getInstance();
        // badge.id is concatenated as is; when it is null, Java string concatenation turns it into
        // the text null in the path.
        String url = sclakfacade.getApiDomain() + badges_url + "/" + badge.id;

        String json = SCKFacade.gson.toJson(badge, Badge.class);

        final GsonRequest<Badge> reqUpdateBadge = new GsonRequest<Badge>(Request.Method.PUT, url, Badge.class, json, new Response.Listener<Badge>() {

            @Override
            public void onResponse(Badge response) {
                if (response.error_code != 0) {
                    LogHelperFacade.e(TAG, "updateBadgeCallback error: " + response);
                    ResponseCallback errorCallback = new ResponseCallback() {

                        @Override
                        public void requestCallback(boolean success, Object result) {
                            if (success) {
                                updateBadgeCallback(badge, callback);
                            } else {
                                if (callback != null) {
                                    callback.requestCallback(false, (Badge) result);
                                }
                            }
                        }
                    };
                    sclakfacade.manageError(response, errorCallback);
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, response);
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(TAG, "updateBadgeCallback Error", error);
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return sclakfacade.authHeaders();
            }

        };

        sclakfacade.addToRequestQueue(reqUpdateBadge, "updateBadgeCallback");
    }
}
