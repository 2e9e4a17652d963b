/*
 * Receives the outcome of checking whether a peripheral action is allowed: the decision, the
 * privilege involved, and an optional error and text.
 */
package com.solmeria.passepartout.interfaces;

import android.support.annotation.Nullable;

import com.solmeria.passepartout.enums.SolmeriaActionError;
import com.solmeria.solmeria.facade.models.Privilege;

public interface SCKPeripheralEvaluationCallback {
    public void callback(boolean allowed, Privilege privilege, @Nullable SolmeriaActionError error, @Nullable String info);
}
