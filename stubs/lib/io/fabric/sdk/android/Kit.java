package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric kit base class (the Fabric SDK is not served): a part handed to
 * Fabric.with. It talks to no service.
 */
public abstract class Kit {
}
