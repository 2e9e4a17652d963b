package com.solmeria.sclaksdk.managers.security;

/**
 * Listeners fired after a security level check
 */

public interface OnSecurityLevelCheckPassedListener
{

    /**
     * Called after a privilege security level check
     * @param passed check passed => true, otherwise false
     */
    void onSecurityLevelCheckPassed(boolean passed);

}
