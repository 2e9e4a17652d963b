package com.solmeria.sclaksdk.utilities;

import android.content.Context;

import com.solmeria.passepartout.interfaces.SCKPeripheralEvaluationCallback;
import com.solmeria.solmeria.facade.models.Peripheral;

/**
 * Actions the sdk uses to evaluate and open a peripheral.
 */

public interface SDKOpeningAction {
    /**
     * Evaluates the action for the given peripheral.
     *
     * @param context api caller.
     * @param element peripheral to evaluate
     * @param handler callback to trigger.
     */
    void evaluateSolmeriaAction(Context context, Peripheral element, SCKPeripheralEvaluationCallback handler);

    /**
     * Opens the given peripheral.
     * @param context context that we can use.
     * @param element peripheral that needs to be opened
     * @param handler callback to trigger.
     */
    void open(Context context, Peripheral element, SCKPeripheralEvaluationCallback handler);

    /**
     * Get the autoclose time for the given lock.
     * @param lockID lock id.
     * @return returns the autoclose time.
     */
    Integer getAutocloseTime(String lockID);
}
