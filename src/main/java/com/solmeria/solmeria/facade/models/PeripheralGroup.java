/*
 * Models a named group of peripherals and wraps the server endpoints that create, fetch, update
 * and delete groups, all sent as Volley GsonRequests queued on the SCKFacade singleton with the
 * facade's auth headers. When the server returns a nonzero error_code, the response goes to
 * facade.manageError, and the same call is reissued with the same arguments if that reports
 * success. Successful creates, updates and fetches are written into the facade's peripheral group
 * cache, and a full list reload also replaces the cached list and persists it to the
 * PeripheralGroups file. Instance helpers answer questions about the group by visiting its
 * embedded member entries, often swapping each one for the facade's Peripheral with the same
 * btcode.
 */
package com.solmeria.solmeria.facade.models;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solmeria.facade.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.enums.ServerError;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.requests.GsonRequest;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class PeripheralGroup extends PeripheralBaseModel implements Comparable<PeripheralGroup> {

    private static final String TAG = PeripheralGroup.class.getSimpleName();

    // /peripherals_groups/:id
    private static final String url_peripheral_group_index = "/peripherals_groups/%s";

    // /peripherals_groups
    private static final String url_peripheral_groups = "/peripherals_groups";

    /**
     * Owner id that canModify compares against the logged-in user's id.
     */
    public int user_id;
    public String name;
    public String tag;
    public int page;
    public int page_size;
    /**
     * Embedded member entries as sent by the server. The instance helpers below iterate this list
     * without a null check, so it must be set before they are called.
     */
    public ArrayList<Peripheral> peripherals;


    public static void getPeripheralGroupsCallback(final ResponseCallback<PeripheralGroups> callback) {
        // TODO: implement it
    }

    /**
     * POSTs the params to /peripherals_groups. On success the cache is updated and the callback
     * gets the created group. The callback may be null, in which case the outcome is only logged
     * and cached.
     */
    public static void createPeripheralGroupCallback(@NonNull final PeripheralGroupUpdateParams params, @Nullable final ResponseCallback<PeripheralGroup> callback) {

        // Guards against a null params despite the annotation: the callback gets false with a null
        // response, and nothing is sent.
        if (params == null) {
            LogHelperFacade.e(TAG, "ILLEGAL ARGUMENT: params");
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        final SCKFacade facade = SCKFacade.getInstance();

        final Context context = facade.getContext();
        // When offline, no request is queued. The callback gets false with a locally built group
        // whose error_code is the no-internet code and whose error_message is the localized alert,
        // so callers can show it like a server error.
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(TAG, "cannot call server, connection is turned off");
            if (callback != null) {
                PeripheralGroup response = new PeripheralGroup();
                response.error_code = ServerError.No_internet_connection.getCode();
                response.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, response);
            }
            return;
        }

        // The password is written into the caller's params object before it is serialized, so that
        // object is changed, and a retry re-reads the current account password.
        params.password = facade.getAccountPassword();
        final String paramsJSONString = SCKFacade.gson.toJson(params, PeripheralGroupUpdateParams.class);

        String endpoint = facade.getApiDomain() + url_peripheral_groups;
        GsonRequest<PeripheralGroup> request = new GsonRequest<PeripheralGroup>(Request.Method.POST, endpoint, PeripheralGroup.class, paramsJSONString, new Response.Listener<PeripheralGroup>() {

            @Override
            public void onResponse(PeripheralGroup response) {

                // A nonzero error_code marks a server-side failure even though the HTTP call
                // itself succeeded.
                if (response.error_code != 0) {

                    LogHelperFacade.e(TAG, "createPeripheralGroupCallback error: " + response);

                    facade.manageError(response, new ResponseCallback<PeripheralGroup>() {
                        @Override
                        public void requestCallback(boolean success, final PeripheralGroup response) {

                            if (success) {
                                // Retries the whole create with the same params and callback, so
                                // the callback fires only once, from the final attempt.
                                createPeripheralGroupCallback(params, callback);
                            } else {
                                if (callback != null) {
                                    callback.requestCallback(false, response);
                                }
                            }
                        }
                    });

                } else {

                    // Passes true, the same flag used for incremental list updates; the full
                    // reload passes false only after clearing the cache.
                    facade.updatePeripheralGroupCache(response, true);

                    if (callback != null) {
                        callback.requestCallback(true, response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Transport failures skip manageError and are not retried. The callback gets false
                // with a null response, unlike the offline case, which supplies an error object.
                LogHelperFacade.e(TAG, "createPeripheralGroupCallback Error", error);

                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Auth headers are fetched from the facade each time Volley asks, so a retried
                // request picks up the current values.
                return facade.authHeaders();
            }
        };

        facade.addToRequestQueue(request, "createPeripheralGroupCallback");
    }

    /**
     * Convenience overload: updates the cache and sends no extra query parameters.
     */
    public static void getPeripheralGroupsWithEditTimeCallback(long editTime, final ResponseCallback<PeripheralGroups> callback) {
        getPeripheralGroupsWithEditTimeCallback(editTime, true, null, callback);
    }

    /**
     * GETs the group list. An editTime above 0 asks only for changes since then, while 0 requests
     * the full list and triggers a full cache replacement. This method does not check connectivity
     * first, so an offline call ends in the error listener.
     */
    public static void getPeripheralGroupsWithEditTimeCallback(long editTime, boolean updateCache, @Nullable HashMap<String, Object> params, @Nullable final ResponseCallback<PeripheralGroups> callback) {

        final SCKFacade facade = SCKFacade.getInstance();

        String endpoint = facade.getApiDomain() + url_peripheral_groups;

        HashMap<String, Object> paramsDict = new HashMap<>();
        // edit_time is added only for positive values. For example, editTime 0 with params {page:
        // 2} yields only the page parameter.
        if (editTime > 0) {
            paramsDict.put("edit_time", editTime);
        }
        // Caller params are merged after edit_time, so a caller key named edit_time replaces the
        // one set above.
        if (params != null) {
            paramsDict.putAll(params);
        }

        endpoint = facade.generateGetUrl(endpoint, paramsDict);

        GsonRequest<PeripheralGroups> request = new GsonRequest<PeripheralGroups>(Request.Method.GET, endpoint, PeripheralGroups.class, null, new Response.Listener<PeripheralGroups>() {

            @Override
            public void onResponse(PeripheralGroups response) {

                // A null response is handled as an error here too and is passed on to manageError
                // as null.
                if (response == null || response.error_code != 0) {

                    LogHelperFacade.e(TAG, "getPeripheralGroupsCallback error: " + (response != null ? response.error_code : "") + " message: " + (response != null ? response.error_message : ""));

                    facade.manageError(response, new ResponseCallback<PeripheralGroups>() {
                        @Override
                        public void requestCallback(boolean success, final PeripheralGroups response) {

                            if (success) {
                                // Reissues the same query with the same editTime, cache flag,
                                // params and callback.
                                getPeripheralGroupsWithEditTimeCallback(editTime, updateCache, params, callback);

                            } else if (callback != null) {
                                callback.requestCallback(false, response);
                            }
                        }
                    });

                } else {

                    // With updateCache false the cache and file are left untouched, but the
                    // broadcast and the success callback still happen.
                    if (updateCache) {

                        // check for 'complete' edit_time
                        if (0L == editTime) {
                            // Full reload: both the group list and the cache are emptied before
                            // the response is loaded, so groups missing from the response
                            // disappear locally. A negative editTime sends no edit_time yet takes
                            // the incremental branch below.
                            facade.getPeripheralGroups().clear();
                            facade.getPeripheralGroupCache().clear();
                            for (PeripheralGroup per : response.list) {
                                facade.updatePeripheralGroupCache(per, false);
                            }
                            // Persists the whole response so that PeripheralGroups.initialize can
                            // rebuild the list and cache from it later.
                            facade.writeModelToFile(response, PeripheralGroups.class, PeripheralGroups.PERIPHERAL_GROUPS_FILE);

                        } else {
                            // Incremental reload: each returned group is merged into the cache,
                            // and groups that are not returned are kept.
                            for (PeripheralGroup per : response.list) {
                                facade.updatePeripheralGroupCache(per, true);
                            }
                        }
                    }

                    // The broadcast is sent only when the facade has an app to send it from, and
                    // only after the cache work, so receivers see the updated data.
                    if (facade.app != null) {
                        // notify
                        Intent broadcastIntent = new Intent("kFacadePeripheralGroupUpdatedNotification");
                        facade.app.sendBroadcast(broadcastIntent);
                    }

                    if (callback != null) {
                        callback.requestCallback(true, response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                LogHelperFacade.e(TAG, "getPeripheralGroupsCallback Error", error);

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

        facade.addToRequestQueue(request, "getPeripheralGroupsCallback");
    }

    /**
     * Always uses editTime 0 with caching on. Whatever the params filter, the returned list
     * replaces the whole cache and the saved file.
     */
    public static void getPeripheralGroupsWithOptionsCallback(@Nullable HashMap<String, Object> params, @Nullable final ResponseCallback<PeripheralGroups> callback) {
        getPeripheralGroupsWithEditTimeCallback(0L, true, params, callback);
    }

    /**
     * GETs one group by the given name. A null or empty name fails at once with a null response,
     * and an offline device gets the no-internet error object.
     */
    public static void getPeripheralGroupCallback(String url_safe_name, ResponseCallback<PeripheralGroup> callback) {

        if (url_safe_name == null || url_safe_name.length() == 0) {
            LogHelperFacade.e(TAG, "ILLEGAL ARGUMENT: id");
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        final SCKFacade facade = SCKFacade.getInstance();

        final Context context = facade.getContext();
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(TAG, "cannot call server, connection is turned off");
            if (callback != null) {
                PeripheralGroup response = new PeripheralGroup();
                response.error_code = ServerError.No_internet_connection.getCode();
                response.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, response);
            }
            return;
        }

        // String.format places url_safe_name into the path unchanged, so it must already be in a
        // form the path accepts.
        String endpoint = facade.getApiDomain() + String.format(url_peripheral_group_index, url_safe_name);
        GsonRequest<PeripheralGroup> request = new GsonRequest<PeripheralGroup>(Request.Method.GET, endpoint, PeripheralGroup.class, null, new Response.Listener<PeripheralGroup>() {

            @Override
            public void onResponse(PeripheralGroup response) {

                if (response == null || response.error_code != 0) {

                    LogHelperFacade.e(TAG, "getPeripheralGroupCallback error: " + response);

                    facade.manageError(response, new ResponseCallback<PeripheralGroup>() {
                        @Override
                        public void requestCallback(boolean success, final PeripheralGroup response) {

                            if (success) {

                                getPeripheralGroupCallback(url_safe_name, callback);

                            } else {
                                if (callback != null) {
                                    callback.requestCallback(false, response);
                                }
                            }
                        }
                    });

                } else {

                    // A single fetched group is merged into the cache, then the update broadcast
                    // goes out, then the callback runs.
                    facade.updatePeripheralGroupCache(response, true);

                    if (facade.app != null) {
                        // notify
                        Intent broadcastIntent = new Intent("kFacadePeripheralGroupUpdatedNotification");
                        facade.app.sendBroadcast(broadcastIntent);
                    }

                    if (callback != null) {
                        callback.requestCallback(true, response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                LogHelperFacade.e(TAG, "getPeripheralGroupCallback Error", error);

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

        facade.addToRequestQueue(request, "getPeripheralGroupCallback");
    }

    /**
     * PUTs the params to the group's path. It follows the same flow as create: the params must be
     * non-null, the device must be online, and the password is filled in from the facade before
     * serialization. Unlike the single GET, url_safe_name is not checked for empty.
     */
    public static void updatePeripheralGroupCallback(@NonNull final String url_safe_name, @NonNull final PeripheralGroupUpdateParams params, @Nullable final ResponseCallback<PeripheralGroup> callback) {

        if (params == null) {
            LogHelperFacade.e(TAG, "ILLEGAL ARGUMENT: peripheralGroupUpdateParams");
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        final SCKFacade facade = SCKFacade.getInstance();

        final Context context = facade.getContext();
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(TAG, "cannot call server, connection is turned off");
            if (callback != null) {
                PeripheralGroup response = new PeripheralGroup();
                response.error_code = ServerError.No_internet_connection.getCode();
                response.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, response);
            }
            return;
        }

        params.password = facade.getAccountPassword();
        final String paramsJSONString = SCKFacade.gson.toJson(params, PeripheralGroupUpdateParams.class);

        String endpoint = facade.getApiDomain() + String.format(url_peripheral_group_index, url_safe_name);
        GsonRequest<PeripheralGroup> request = new GsonRequest<PeripheralGroup>(Request.Method.PUT, endpoint, PeripheralGroup.class, paramsJSONString, new Response.Listener<PeripheralGroup>() {

            @Override
            public void onResponse(PeripheralGroup response) {

                // The response is read without a null check, unlike the GET handlers.
                if (response.error_code != 0) {

                    LogHelperFacade.e(TAG, "updatePeripheralGroupCallback error: " + response);

                    facade.manageError(response, new ResponseCallback<PeripheralGroup>() {
                        @Override
                        public void requestCallback(boolean success, final PeripheralGroup response) {

                            if (success) {
                                // Retries with the same name, params and callback after
                                // manageError reports success.
                                updatePeripheralGroupCallback(url_safe_name, params, callback);
                            } else {
                                if (callback != null) {
                                    callback.requestCallback(false, response);
                                }
                            }
                        }
                    });

                } else {

                    // On success the server's version of the group replaces the cached one.
                    facade.updatePeripheralGroupCache(response, true);

                    if (callback != null) {
                        callback.requestCallback(true, response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                LogHelperFacade.e(TAG, "updatePeripheralGroupCallback Error", error);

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

        facade.addToRequestQueue(request, "updatePeripheralGroupCallback");
    }

    /**
     * Sends a DELETE with no body to the group's path. On success only the callback is invoked:
     * this method neither changes the cache nor sends a broadcast.
     */
    public static void deletePeripheralGroupCallback(@NonNull final String url_safe_name, @Nullable final ResponseCallback<PeripheralGroup> callback) {

        final SCKFacade facade = SCKFacade.getInstance();

        final Context context = facade.getContext();
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(TAG, "cannot call server, connection is turned off");
            if (callback != null) {
                PeripheralGroup response = new PeripheralGroup();
                response.error_code = ServerError.No_internet_connection.getCode();
                response.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, response);
            }
            return;
        }

        String endpoint = facade.getApiDomain() + String.format(url_peripheral_group_index, url_safe_name);
        GsonRequest<PeripheralGroup> request = new GsonRequest<PeripheralGroup>(Request.Method.DELETE, endpoint, PeripheralGroup.class, null, new Response.Listener<PeripheralGroup>() {

            @Override
            public void onResponse(PeripheralGroup response) {

                if (response.error_code != 0) {

                    LogHelperFacade.e(TAG, "deletePeripheralGroupCallback error: " + response);

                    facade.manageError(response, new ResponseCallback<PeripheralGroup>() {
                        @Override
                        public void requestCallback(boolean success, final PeripheralGroup response) {

                            if (success) {
                                // Repeats the delete for the same name after manageError reports
                                // success.
                                deletePeripheralGroupCallback(url_safe_name, callback);
                            } else {
                                if (callback != null) {
                                    callback.requestCallback(false, response);
                                }
                            }
                        }
                    });

                } else {

                    if (callback != null) {
                        callback.requestCallback(true, response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                LogHelperFacade.e(TAG, "deletePeripheralGroupCallback Error", error);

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

        facade.addToRequestQueue(request, "deletePeripheralGroupCallback");
    }

    // setters/getters

    public String getName() {
        // Returns an empty string for a null name so that callers can show or concatenate it
        // without their own check.
        if (name == null) {
            return "";
        }
        return this.name;
    }

    /**
     * Collects the btcode of every embedded member in list order, without resolving them through
     * the facade.
     */
    public ArrayList<String> getPeripheralBtcodes() {
        ArrayList<String> list = new ArrayList<>();
        for (Peripheral per : peripherals) {
            list.add(per.btcode);
        }
        return list;
    }

    /**
     * lowestId holds the smallest id seen so far, with -1 meaning none seen yet. For example, ids 7,
     * 3, 9 pick the entry with id 3. Returns null for an empty group.
     */
    public Peripheral getPeripheralWithLowestId() {
        double lowestId = -1;
        Peripheral ret = null;
        for (Peripheral per : peripherals) {
            int peripheralId = per.id;
            if ((lowestId == -1) ||
                    (peripheralId < lowestId)) {
                lowestId = peripheralId;
                ret = per;
            }
        }
        // Once the lowest id is chosen, the facade's Peripheral with the same btcode replaces the
        // embedded entry when found; otherwise the embedded entry is returned.
        if (ret != null) {
            Peripheral secondRet = SCKFacade.getInstance().getPeripheralWithBtcode(ret.btcode);
            if (secondRet != null) {
                ret = secondRet;
            }
        }
        return ret;
    }

    /**
     * Resolves each member by btcode through the facade and drops members it does not know, so the
     * result can be shorter than peripherals. For example, three members with one unknown btcode
     * give two entries.
     */
    public List<Peripheral> getPeripheralsInGroup() {

        SCKFacade facade = SCKFacade.getInstance();

        ArrayList<Peripheral> perList = new ArrayList<>();

        for (Peripheral member : peripherals) {

            Peripheral per = facade.getPeripheralWithBtcode(member.btcode);
            if (per != null) {
                perList.add(per);
            }
        }

        return perList;
    }

    @Override
    public TimeZone getTimeZone() {

        // The group's time zone is that of its lowest-id member; an empty group gives null.
        Peripheral per = getPeripheralWithLowestId();
        if (per == null) {
            return null;
        }

        return per.getTimeZone();
    }

    @Override
    @NonNull
    public CanResult can(PrivilegeAction action, Constraint constraint) {

        // Only members the facade resolves are checked, and the first denial is returned as is.
        // For example, if the second of three denies, the third is never asked. An empty or fully
        // unresolved group is allowed.
        List<Peripheral> peripheralList = this.getPeripheralsInGroup();
        for (Peripheral p : peripheralList) {

            CanResult can = p.can(action, constraint);
            if (!can.can) {
                return can;
            }
        }

        return new CanResult(true, null);
    }

    @Override
    public int compareTo(@NonNull PeripheralGroup another) {
        // Orders groups by name regardless of case, so "alpha" sorts before "Beta". Both names
        // must be non-null, since getName's fallback is not used here.
        return name.compareToIgnoreCase(another.name);
    }

    public boolean hasPairedTagReader() {
        for (Peripheral peripheral : peripherals) {
            // The facade is consulted only when the embedded entry has no accessories; if the
            // lookup fails, the embedded entry is still checked. Any member with a paired tag
            // reader makes the result true.
            if (peripheral.accessories == null) {
                Peripheral peripheralbtcode = SCKFacade.getInstance().getPeripheralWithBtcode(peripheral.btcode);
                if (peripheralbtcode != null) {
                    peripheral = peripheralbtcode;
                }
            }
            if (peripheral.hasPairedTagReader()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPairedKeypad() {
        for (Peripheral peripheral : peripherals) {
            // Same resolution as hasPairedTagReader, but it tests for a paired keypad.
            if (peripheral.accessories == null) {
                Peripheral peripheralbtcode = SCKFacade.getInstance().getPeripheralWithBtcode(peripheral.btcode);
                if (peripheralbtcode != null) {
                    peripheral = peripheralbtcode;
                }
            }
            if (peripheral.hasPairedKeypad()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasLatching() {
        for (Peripheral peripheral : peripherals) {
            // Always uses the facade's entry, so a member the facade does not know counts as not
            // latching.
            Peripheral peripheralbtcode = SCKFacade.getInstance().getPeripheralWithBtcode(peripheral.btcode);
            if (peripheralbtcode != null && peripheralbtcode.isLatching()) {
                return true;
            }
        }
        return false;
    }

    public Privilege getPrivilegeForBtcode(String btcode) {
        for (Peripheral peripheral : peripherals) {
            // Returns the first privilege of the first member whose btcode matches, or null when
            // none match.
            if (peripheral.btcode.equals(btcode)) {
                return peripheral.getPrivileges().get(0);
            }
        }
        return null;
    }

    public boolean isOwnerPostPrivilegeEnabled() {
        for (Peripheral peripheral : peripherals) {
            // Only the exact string "0" disables the setting. Any other value counts as enabled,
            // so the group is enabled only if no member reports "0", and an empty group returns
            // true.
            String stringVal = peripheral.getOwnerPostPrivilegeEnabledSetting();
            if (stringVal.equals("0")) {
                return false;
            }
        }
        return true;
    }

    public boolean hasPairedAccessories() {
        // Checks the keypad first; the tag reader is checked only if no keypad is found.
        return (hasPairedKeypad() || hasPairedTagReader());
    }

    public boolean isPinPukSupported() {
        for (Peripheral peripheral : peripherals) {
            // The facade entry is looked up only when the embedded entry has no firmware, falling
            // back to the embedded entry. One supporting member is enough for true.
            if (peripheral.peripheral_firmware == null) {
                Peripheral peripheralbtcode = SCKFacade.getInstance().getPeripheralWithBtcode(peripheral.btcode);
                if (peripheralbtcode != null) {
                    peripheral = peripheralbtcode;
                }
            }
            if (peripheral.isPinPukSupported()) {
                return true;
            }
        }
        return false;
    }

    public boolean canModify() {
        User user = SCKFacade.getInstance().getUser();
        // Requires a logged-in user with a non-null id. The Integer is unboxed for ==, so the ids
        // compare by numeric value rather than by reference.
        return (user != null && user.id != null && Integer.valueOf(user.id) == user_id);
    }

}
