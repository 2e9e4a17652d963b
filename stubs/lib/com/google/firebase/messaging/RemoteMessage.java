package com.google.firebase.messaging;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import java.util.Map;

/**
 * Stand-in for a push message (the push service is a host that can't run here): its data are the
 * string extras of the bundle it is built from.
 */
public class RemoteMessage {

    private final Map<String, String> data = new ArrayMap<>();

    public RemoteMessage(Bundle bundle) {
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    data.put(key, (String) value);
                }
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
