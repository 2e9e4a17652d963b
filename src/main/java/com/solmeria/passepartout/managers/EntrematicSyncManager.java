/*
 * Runs one data sync between a peripheral and the server. syncPeripheralCallback connects to the
 * peripheral. On connection the manager asks the server whether data is pending, downloads it,
 * sends it to the peripheral, waits for the reply and uploads that reply. Any failed step ends in
 * finishSync(false). The reply callback races a 10-second timeout, and the responseReceived flag,
 * guarded by the manager's monitor, lets only the first of them act. syncGeneration tags each
 * sync, so a timeout left over from an earlier sync does nothing once a new sync has started.
 */
package com.solmeria.passepartout.managers;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.android.volley.Request;
import com.solmeria.passepartout.peripherals.EntrematicPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseDataCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.solmeria.callbacks.ResourceCallback;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.ResponseObject;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class EntrematicSyncManager {
    private ByteBuffer responseData;
    private ByteBuffer commandData;
    private EntrematicPeripheral peripheral;
    private boolean responseReceived;
    /**
     * Incremented at the start of every sync, so a timeout that captured an older value ignores
     * itself.
     */
    private volatile int syncGeneration;
    private final String className = EntrematicSyncManager.class.getSimpleName();


    /**
     * Created with no Looper argument, so it binds to the thread that constructs the manager, and
     * that thread needs a Looper. finishSync and the timeout both run on it.
     */
    private Handler handler = new Handler();

    /**
     * Asks the server whether there is data to send to the peripheral
     */
    private void requestEntrematicCheck() {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("btcode", peripheral.btcode);
        SCKFacade.getInstance().gsonCallback("/entrematic/type1/check", Request.Method.GET, params, ResponseObject.class, new ResponseCallback<ResponseObject>() {
            @Override
            public void requestCallback(boolean success, final ResponseObject data) {
                if (success) {
                    // Reached only when the check succeeds. The same btcode params go with the
                    // download, and its raw bytes become the command.
                    SCKFacade.getInstance().inputStreamRequestCallback("/entrematic/type1", 0, params, new ResponseCallback<byte[]>() {
                        @Override
                        public void requestCallback(boolean success, byte[] data) {
                            if (success && data != null) {
                                // copy on a new ByteArray
                                byte[] bytes = new byte[data.length];
                                // The copy gives commandData its own array instead of sharing
                                // storage with the array the request handed over.
                                System.arraycopy(data, 0, bytes, 0, data.length);
                                commandData = ByteBuffer.wrap(bytes);
                                sendCommand();
                            } else {
                                finishSync(false);
                            }
                        }
                    });
                } else {
                    finishSync(false);
                }
            }
        });
    }

    private void sendCommand() {
        // Captured before sending, so the timeout below belongs to this sync only. For example, if
        // it captures 3 and a new sync raises the field to 4, this timeout returns silently.
        final int generation = syncGeneration;

        // Registered before sendCommCallback, so the reply handler is already in place when the
        // command goes out.
        peripheral.setRespSendCallback(new BluetoothResponseDataCallback() {
            @Override
            public void callback(boolean success, ByteBuffer data, BluetoothResponseException ex) {
                synchronized (EntrematicSyncManager.this) {
                    if (responseReceived) return;
                    responseReceived = true;
                }
                if (success) {
                    responseData = data;
                    sendData();
                } else {
                    responseData= null;
                    finishSync(false);
                }
            }
        });

        // The 10000 ms timeout starts from the send callback whether or not the send succeeded, so
        // a failed send also ends through the timeout.
        peripheral.sendCommCallback(commandData, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException ex) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (EntrematicSyncManager.this) {
                            if (generation != syncGeneration || responseReceived) return;
                            responseReceived = true;
                        }
                        finishSync(false);
                    }
                }, 10000);
            }
        });
    }

    /**
     * Uploads the peripheral response to the server
     */
    private void sendData() {
        if (responseData == null) {
            finishSync(false);
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("btcode", peripheral.btcode);
        // Base64.DEFAULT inserts line breaks in long output. array() returns the buffer's whole
        // backing array, not only its position-to-limit slice.
        params.put("data", Base64.encodeToString(responseData.array(), Base64.DEFAULT));

        SCKFacade.getInstance().gsonCallback("/entrematic/type2",
                Request.Method.POST,
                params,
                ResponseObject.class,
                new ResponseCallback<ResponseObject>() {
                    @Override
                    public void requestCallback(boolean success, ResponseObject data) {
                        // The upload result is what the sync reports.
                        finishSync(success);
                    }
                });
    }

    private void finishSync(final boolean success) {
        // Reports whether the sync went through, posted so it runs on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The field is read when the runnable runs, so if a new sync has started in
                // between, this report goes to the newer callback.
                if (resourceCallback != null)
                    resourceCallback.callback(success, null);
            }
        });
    }

    /**
     * Package-private; EntrematicSyncFailureTask also reports through it. Every
     * syncPeripheralCallback replaces it.
     */
    ResourceCallback resourceCallback;

    public void syncPeripheralCallback(@NonNull EntrematicPeripheral peripheral, ResourceCallback resourceCallback) {
        // The generation bump and the flag reset happen together under the monitor, so a pending
        // timeout or late reply never sees a half-reset state.
        synchronized (this) {
            syncGeneration++;
            responseReceived = false;
        }
        responseData = null;
        commandData = null;
        this.peripheral = peripheral;
        this.resourceCallback = resourceCallback;

        // The first callback does nothing. Only the second one drives the sync, and on success it
        // starts the server check.
        peripheral.connectCallback(new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException ex) {
            }
        }, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException ex) {
                if (success) {
                    requestEntrematicCheck();
                } else {
                    finishSync(false);
                }
            }
        });
    }
}
