/*
 * Reports a peripheral's discovered firmware version to the server when the stored model has no
 * firmware or holds a different version. The method checks its inputs, claims the btcode in
 * pendingBtcodes and compares the two versions. It then either releases the claim or queues a PUT
 * on a single-thread executor. The server callback releases the claim on both success and failure.
 * On success it also adds the btcode to updatedBtcodes, so tasks queued later send no second PUT
 * for it. loggedBtcodes limits some log lines to one per btcode.
 */
package com.solmeria.passepartout.utils;

import android.util.Log;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateFirmwareTask {

    private static final String logTag = UpdateFirmwareTask.class.getSimpleName();

    /**
     * Holds the btcodes with a check or PUT in flight. The synchronized blocks below make the
     * contains-then-add and each remove atomic across the caller thread and the callback thread.
     */
    private final List<String> pendingBtcodes = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> loggedBtcodes = new ArrayList<>();
    private final List<String> updatedBtcodes = new ArrayList<>();
    /**
     * Uses one worker thread, so queued PUTs run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public UpdateFirmwareTask() { }

    /**
     * sends the discovered firmware version to the server when the peripheral model
     * has no firmware or a different firmware version
     */
    public void updateFirmwareWithModel(final Peripheral model, final PPLDiscoveredPeripheral discovered) {
        // A null model, an invalid btcode, a null discovered peripheral, or a null or empty
        // discovered version ends the call before anything is claimed.
        if (model == null) { return; }
        if (!BtcodeUtils.isBtcodeValid(model.btcode)) { return; }
        if (discovered == null) { return; }
        if (discovered.firmwareVersion == null || discovered.firmwareVersion.length() == 0) { return; }

        // The claim is taken before any logging or comparing, so a second call for the same btcode
        // returns early until this one releases it.
        synchronized (pendingBtcodes) {
            // skip if an update for this peripheral is already pending
            if (pendingBtcodes.contains(model.btcode)) {
                if (!loggedBtcodes.contains(model.btcode)) {
                    Log.w(logTag, "update peripheral " + model.btcode + " firmware already pending. skipping...");
                    loggedBtcodes.add(model.btcode);
                }
                return;
            }
            pendingBtcodes.add(model.btcode);
        }

        if (model.peripheral_firmware != null) {
            LogHelperLib.d(logTag, "peripheral model firmware version: " +
                    model.peripheral_firmware.version);
        } else {
            LogHelperLib.e(logTag, "peripheral model firmware version not found");
        }

        if (discovered.firmwareVersion != null) {
            LogHelperLib.d(logTag, "discovered peripheral firmware version: " +
                    discovered.firmwareVersion);
        } else {
            LogHelperLib.e(logTag, "discovered peripheral firmware version not found");
        }

        // Versions are compared ignoring case, so "V1.2" and "v1.2" match and no PUT is sent. A
        // null model firmware, or "1.2" against "1.3", takes the else branch.
        if (model.peripheral_firmware != null && discovered.firmwareVersion.equalsIgnoreCase(model.peripheral_firmware.version)) {
            if (!loggedBtcodes.contains(model.btcode)) {
                Log.i(logTag, "peripheral " + model.btcode + " has firmware model version " + model.peripheral_firmware.version);
                loggedBtcodes.add(model.btcode);
            }
            synchronized (pendingBtcodes) {
                pendingBtcodes.remove(model.btcode);
            }

        } else {
            Log.w(logTag, "found peripheral " + model.btcode + " with no firmware model on it. setting firmware version " + discovered.firmwareVersion);
            // Sets the version on the caller's model right away, before the server has answered.
            model.peripheral_firmware_version = discovered.firmwareVersion;
            //
            // send the discovered firmware version to the server (PUT peripheral)
            //
            executor.submit(new Runnable() {
                @Override public void run() {
                    // The PUT body is a fresh Peripheral that carries only the id, the btcode and
                    // the discovered version.
                    Peripheral updatedModel = new Peripheral(model.id);
                    updatedModel.btcode = model.btcode;
                    updatedModel.peripheral_firmware_version = discovered.firmwareVersion;
                    if (!updatedBtcodes.contains(model.btcode)) {
                        SCKFacade.getInstance().updatePeripheralCallback(updatedModel, new ResponseCallback() {
                            public void onFirmwareUpdateResult(boolean success, Peripheral res) {
                                // Both branches remove the btcode from pendingBtcodes, so a later
                                // discovery can try again after a failed PUT.
                                if (success) {
                                    updatedBtcodes.add(model.btcode);
                                    Log.i(logTag, "peripheral " + model.btcode + " with no firmware updated to version " + res.peripheral_firmware.version);
                                    synchronized (pendingBtcodes) {
                                        pendingBtcodes.remove(model.btcode);
                                    }
                                } else {
                                    synchronized (pendingBtcodes) {
                                        pendingBtcodes.remove(model.btcode);
                                    }
                                    if (res != null) {
                                        Log.e(logTag, "PUT peripheral error: " + res.error_code + " " + res.error_message);
                                    }
                                }
                            }

                            // This is the ResponseCallback entry point. It casts the untyped
                            // result to Peripheral and passes it to the typed handler above.
                            @Override
                            public void requestCallback(boolean success, Object res) {
                                onFirmwareUpdateResult(success, (Peripheral) res);
                            }
                        });
                    } else {
                        Log.e(logTag, "updated " + model.btcode);
                    }
                }
            });
        }
    }
}
