package com.solmeria.passepartout.peripherals.solmeria;

import android.support.annotation.NonNull;

import com.solmeria.passepartout.interfaces.BleResult;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Access log report, read from offset 3:
 * // 2 bytes- total number of pin slots
 * // 2 bytes- used number of pin slots
 * // 2 bytes- total number of log entries
 * // 2 bytes- used number of log entries
 */
public class SolmeriaPinAccessLogCount extends BleResult {

    private int pinTotal;
    private int pinUsed;
    private int logTotal;
    private int logUsed;

    /**
     * Needs 11 bytes (offset 3 plus four shorts). Counts are signed shorts, so a raw value above
     * 32767 reads as negative.
     */
    public SolmeriaPinAccessLogCount(@NonNull ByteBuffer data) {
        super();
        ((Buffer) data).position(3);
        this.pinTotal = data.getShort();
        this.pinUsed = data.getShort();
        this.logTotal = data.getShort();
        this.logUsed = data.getShort();
    }

    public int getLogTotal() {
        return logTotal;
    }

    public int getLogUsed() {
        return logUsed;
    }

    public int getPinTotal() {
        return pinTotal;
    }

    public int getPinUsed() {
        return pinUsed;
    }
}
