package com.solmeria.solmeria.barcode;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes a tracker for each barcode that the detector finds, all reporting to the same callback.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private final BarcodeTracker.BarcodeGraphicTrackerCallback callback;

    public BarcodeTrackerFactory(BarcodeTracker.BarcodeGraphicTrackerCallback callback) {
        this.callback = callback;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeTracker(callback);
    }
}
