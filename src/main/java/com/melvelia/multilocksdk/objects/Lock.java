/*
 * Describes a lock with an editable name and four initialisation-state codes; apart from the name,
 * its getters return fixed values and its setters store nothing.
 */
package com.melvelia.multilocksdk.objects;

/**
 * Lock object
 */
public class Lock {

    /**
     * The state codes run from 1 to 4, while getInitializeState returns 0, which matches none of
     * them.
     */
    public static final int LOCK_STATE_UNINITIALIZED = 1;
    public static final int LOCK_STATE_INITIALIZED = 2;

    public static final int LOCK_STATE_PAIRED = 3;
    public static final int LOCK_STATE_INITIALIZED_WITH_KEYS_PENDING = 4;


    private String name;

    public Lock() {}

    public String getId() {
        return null; // Stub implementation
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isAuto() {
        return false; // Stub implementation
    }

    public void setAuto(boolean doAuto) {

    }

    public void setMute(boolean doMute) {

    }

    public boolean isLocked() {
        return false; // Stub implementation
    }

    public int getInitializeState() {
        return 0;
    }

    public int getVersion() {
        return 0;
    }
}
