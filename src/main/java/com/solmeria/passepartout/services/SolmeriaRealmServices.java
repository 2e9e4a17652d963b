/*
 * Contract for recording one step of a peripheral's connection sequence against its btcode; the
 * three overloads differ only in whether an error type and an error message are supplied, and each
 * takes a forceSave flag.
 */
package com.solmeria.passepartout.services;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface SolmeriaRealmServices {
    void writeSolmeriaAction(@NonNull Context context, @NonNull String btcode, @NonNull SolmeriaSequenceActionType actionType, @Nullable SolmeriaSequenceErrorType errorType, @Nullable String errorMessage, boolean forceSave);
    void writeSolmeriaAction(@NonNull Context context, @NonNull String btcode, @NonNull SolmeriaSequenceActionType actionType, @Nullable SolmeriaSequenceErrorType errorType, boolean forceSave);
    void writeSolmeriaAction(@NonNull Context context, @NonNull String btcode, @NonNull SolmeriaSequenceActionType actionType, boolean forceSave);
}
