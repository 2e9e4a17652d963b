package com.solmeria.solmeria.controllers;

import com.solmeria.solmeria.facade.models.ResponseObject;

/**
 * Every callback has an empty default body, so a subclass overrides only the callbacks it needs.
 */
public abstract class IApplicationControllerListener {

    /**
     * callback called when a request is completed or failed
     * @param fetchStarted true if a fetch actually ran, false if it was skipped
     * @param success true if the request succeeded
     * @param responseObject the response content
     */
    public void gotData(boolean fetchStarted, boolean success,final ResponseObject responseObject){};
    /**
     * callback executed once the privilege activation is done
     */
    public void privilegeActivated(){};

    /**
     * callback executed when the privilege activation fails
     */
    public void privilegeError(){};
}
