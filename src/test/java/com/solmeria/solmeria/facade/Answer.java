package com.solmeria.solmeria.facade;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.callbacks.ResponseCallback;

/**
 * A callback that records the facade's answer; await() runs the app's main looper, where Volley
 * delivers, until it comes.
 */
public class Answer<T> implements ResponseCallback<T> {
    public Boolean success;
    public T response;

    @Override
    public void requestCallback(boolean success, T response) {
        this.success = success;
        this.response = response;
    }

    public Answer<T> await() {
        AppFlow.waitUntil("the facade's answer", () -> success != null);
        return this;
    }
}
