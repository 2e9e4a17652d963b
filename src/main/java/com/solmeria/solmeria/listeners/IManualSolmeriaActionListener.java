/*
 * Callbacks for a manual action's stages: started, paused, resumed, and finished with a success
 * flag and peripheral usage.
 */
package com.solmeria.solmeria.listeners;

import com.solmeria.passepartout.models.SCKPeripheralUsage;

public interface IManualSolmeriaActionListener {
    void manualSolmeriaActionStarted();
    void manualSolmeriaActionPaused();
    void manualSolmeriaActionResumed();
    void manualSolmeriaActionFinished(boolean success, SCKPeripheralUsage peripheralUsage);
}
