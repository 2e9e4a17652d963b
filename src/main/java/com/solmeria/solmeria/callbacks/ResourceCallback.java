package com.solmeria.solmeria.callbacks;

/**
 * Result of a resource sync: success and an optional result object.
 */
public interface ResourceCallback {
    void callback(boolean success, Object object);
}
