package com.solmeria.solmeria.barcode;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one barcode in the camera frames and hands it to the callback, on the main thread, when it
 * first appears with a value.
 */
public class BarcodeTracker extends Tracker<Barcode> {

    public interface BarcodeGraphicTrackerCallback {
        void onDetectedQrCode(Barcode barcode);
    }

    private final BarcodeGraphicTrackerCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BarcodeTracker(BarcodeGraphicTrackerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onNewItem(int id, final Barcode item) {
        if (item == null || item.displayValue == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDetectedQrCode(item);
            }
        });
    }
}
