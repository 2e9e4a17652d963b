package com.solmeria.passepartout.peripherals;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.interfaces.SCKPeripheralEvaluationCallback;
import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.services.BackgroundSolmeriaAction;

public interface OpeningAction {

    /**
     * Creates a background action for a specific solmeria.
     *
     * @param tag tag used to identify an solmeria during the opening process
     * @return the background action for the solmeria
     */
    BackgroundSolmeriaAction createBackgroundSolmeriaAction(String tag);

    int countAutoOpenDevices(@NonNull Context context);

    int countTocTocDevices(@NonNull Context context);

    /**
     * @param tag tag used to identify an solmeria during the opening process
     * @return the autoclose time for a specific sAuto tag or null if not found
     */
    Integer getAutocloseTime(String tag);

    /**
     * @param request data necessary for the opening process
     */
    void evaluateSolmeriaUsage(@NonNull SCKPeripheralUsage request);

    /**
     * @param request    data necessary for the opening process
     * @param evaluation result callback
     */
    void evaluateSolmeriaUsage(@NonNull SCKPeripheralUsage request, @Nullable SCKPeripheralEvaluationCallback evaluation);

    /**
     * @param request     data necessary for the opening process
     * @param evaluation  result callback
     * @param closeAction close action callback
     */
    void evaluateSolmeriaUsage(@NonNull SCKPeripheralUsage request, @Nullable SCKPeripheralEvaluationCallback evaluation, @Nullable BluetoothResponseCallback closeAction);

    /**
     * @param request open data for the solmeria
     * @param cloudEvaluation the cloud response callback
     * @param solmeriaResponse the solmeria opening response callback
     * @param terminationCallback the solmeria connection termination callback
     */
    void evaluateSolmeriaUsage(@NonNull SCKPeripheralUsage request,
                            @Nullable SCKPeripheralEvaluationCallback cloudEvaluation,
                            @Nullable BluetoothResponseCallback solmeriaResponse,
                            @Nullable BluetoothResponseCallback terminationCallback);

}
