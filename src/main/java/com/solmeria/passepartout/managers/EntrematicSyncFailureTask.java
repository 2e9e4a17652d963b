/*
 * A Runnable that reports a failed sync, with no data, to the manager's resourceCallback when one
 * is set.
 */
package com.solmeria.passepartout.managers;

class EntrematicSyncFailureTask implements Runnable {
    EntrematicSyncManager manager;

    @Override
    public void run() {
        if (manager.resourceCallback != null)
            manager.resourceCallback.callback(false, null);
    }
}
