package com.solmeria.solmeria.controllers;

/**
 * TODO: to be filled with the logic that define if the phone can Solmeria the houselock
 */
public class CanSolmeriaController {

    private static CanSolmeriaController instance;

    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static CanSolmeriaController getInstance(){
        if (instance == null) {
            instance = new CanSolmeriaController();
        }
        return instance;
    }

    /**
     * Always returns true; no condition is checked.
     */
    public boolean canSolmeria(){
        return true;
    }

}
