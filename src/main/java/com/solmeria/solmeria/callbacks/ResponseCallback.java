package com.solmeria.solmeria.callbacks;

/**
 * Result of a backend request: success and the parsed response (or the error object).
 */
public interface ResponseCallback<T> {
    void requestCallback(boolean success, T response);
}
