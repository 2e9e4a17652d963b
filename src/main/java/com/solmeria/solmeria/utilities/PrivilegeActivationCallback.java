/*
 * Abstract receiver for an activation result: gotUrl delivers a URL with accompanying data, and
 * gotError reports a failure without details.
 */
package com.solmeria.solmeria.utilities;

public abstract class PrivilegeActivationCallback {
    public abstract void gotUrl(String url, String data);
    public abstract void gotError();
}
