/*
 * Abstract scan callback that receives the connected lock plus on-air and off-air lock lists; its
 * constructor key serves as its hash code.
 */
package com.solmeria.solmeria.managers.entr;

import com.melvelia.multilocksdk.objects.Lock;

import java.util.List;

public abstract class ENTRScanCallback {
    private int callbackKey = 0;

    public ENTRScanCallback(int key) {
        callbackKey = key;
    }

    public abstract void devicesFound(Lock connectedLock, List<Lock> onAirLocks, List<Lock> offAirLocks);

    @Override
    public int hashCode() {
        return callbackKey;
    }
}
