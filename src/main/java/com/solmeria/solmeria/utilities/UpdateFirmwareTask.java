/*
 * Reports a discovered peripheral's firmware version to the backend when it differs from the
 * version on the stored model. Invalid input is rejected first. Each btcode is then claimed in
 * pendingBtcodes, so repeat sightings return early while that claim is held. A mismatch updates
 * the local model at once and queues the remote update on one background thread, and a successful
 * response records the btcode and releases the claim. loggedBtcodes keeps each btcode's skip or
 * match message to a single log line.
 */
package com.solmeria.solmeria.utilities;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.utils.BtcodeUtils;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateFirmwareTask
{
    private static final String TAG = UpdateFirmwareTask.class.getSimpleName();

    /**
     * Btcodes claimed by a call and not yet confirmed by the backend. Compound check-then-add
     * steps lock this list explicitly, and that same lock also guards loggedBtcodes.
     */
    final List<String>       pendingBtcodes;
    /**
     * Btcodes already logged as either skipped or matching. Both messages share this list, so
     * whichever is logged first suppresses the other for that btcode.
     */
    final List<String> loggedBtcodes = new ArrayList<>();
    /**
     * Btcodes whose backend update succeeded. It is read on the executor thread before a request
     * is sent.
     */
    final List<String> updatedBtcodes = new ArrayList<>();
    /**
     * A single worker thread, so queued updates run one at a time in submission order.
     */
    final ExecutorService executor;

    public UpdateFirmwareTask()
    {
        this.pendingBtcodes = Collections.synchronizedList(new ArrayList<>());
        this.executor       = Executors.newSingleThreadExecutor();
    }

    public void updateFirmwareWithModel(final Peripheral model, final PPLDiscoveredPeripheral discovered)
    {
        if (model == null)
        {
            return;
        }

        if (!BtcodeUtils.isBtcodeValid(model.btcode))
        {
            return;
        }

        if (discovered == null)
        {
            return;
        }

        // With no discovered version there is nothing to compare or report.
        if (discovered.firmwareVersion == null || discovered.firmwareVersion.length() == 0)
        {
            return;
        }

        // Contains and add run under one lock, so two callers with the same btcode cannot both
        // pass. A second call with btcode X while X is held returns here, and it logs only once.
        synchronized (this.pendingBtcodes)
        {
            if (this.pendingBtcodes.contains(model.btcode))
            {
                if (!this.loggedBtcodes.contains(model.btcode))
                {
                    LogHelperApp.w(TAG, "update peripheral " + model.btcode + " firmware already pending. skipping...");
                    this.loggedBtcodes.add(model.btcode);
                }
                return;
            }
            this.pendingBtcodes.add(model.btcode);
        }
        //check firmware of the model
        if (model.peripheral_firmware == null || !discovered.firmwareVersion.equalsIgnoreCase(model.peripheral_firmware.version))
        {
            // This branch also covers a model with no firmware object. The comparison ignores
            // case, so 1.2A matches 1.2a. The local model gets the new version before the backend
            // confirms it.
            LogHelperApp.w(TAG, "found peripheral " + model.btcode + " with no firmware model on it. setting firmware version " + discovered.firmwareVersion);
            model.peripheral_firmware_version = discovered.firmwareVersion;

            executor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    // The facade receives a fresh Peripheral holding only the id, btcode and
                    // discovered version, not the caller's model.
                    Peripheral model4Update = new Peripheral(model.id);
                    model4Update.btcode = model.btcode;
                    model4Update.peripheral_firmware_version = discovered.firmwareVersion;

                    // A btcode that already succeeded is not sent again, even if it is queued once
                    // more.
                    if (!updatedBtcodes.contains(model.btcode))
                    {
                        SCKFacade.getInstance().updatePeripheralCallback(model4Update, new ResponseCallback()
                        {
                            @Override
                            public void requestCallback(boolean success, Object response)
                            {
                                // The response object is cast to Peripheral before it is handled.
                                this.handleUpdateResponse(success, (Peripheral) response);
                            }

                            public void handleUpdateResponse(boolean success, Peripheral peripheral)
                            {
                                if (success)
                                {
                                    // The success is recorded before the claim is released. The
                                    // release takes the same lock as the claim, so it cannot
                                    // interleave with a check-then-add.
                                    updatedBtcodes.add(model.btcode);
                                    LogHelperApp.i(TAG, "peripheral " + model.btcode + " with no firmware updated to version " + peripheral.peripheral_firmware.version);
                                    synchronized (pendingBtcodes)
                                    {
                                        pendingBtcodes.remove(model.btcode);
                                    }
                                }
                                else
                                {
                                    // On failure only the error is logged. The btcode stays in
                                    // pendingBtcodes, so later calls for it still return early.
                                    if (peripheral != null)
                                    {
                                        LogHelperApp.e(TAG, "PUT peripheral error: " + peripheral.error_code + " " + peripheral.error_message);
                                    }
                                }
                            }
                        });
                    }
                    else
                    {
                        LogHelperApp.e(TAG, "updated " + model.btcode);
                    }
                }
            });
        }
        else
        {
            synchronized (this.pendingBtcodes)
            {
                // Matching versions are logged once per btcode, under the same lock that guards
                // loggedBtcodes elsewhere.
                if (!this.loggedBtcodes.contains(model.btcode))
                {
                    LogHelperApp.i(TAG, "peripheral " + model.btcode + " has firmware model version " + model.peripheral_firmware.version);
                    this.loggedBtcodes.add(model.btcode);
                }
            }
        }
    }
}
