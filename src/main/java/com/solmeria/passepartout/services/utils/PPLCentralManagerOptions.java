package com.solmeria.passepartout.services.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Options set for {@link com.solmeria.passepartout.services.PPLCentralManager} instance
 */
public class PPLCentralManagerOptions implements android.os.Parcelable, Serializable {
    /**
     * device unique identifiers to be used to filter scanResults
     */
    public String[] deviceIdentifiers;

    /**
     * Optional OTAU (over the air file upgrade) device unique identifiers to be used to filter
     * scanResults
     */
    public String[] otauDeviceIdentifiers;

    /**
     * Btcode root for filtering scan results
     */
    public String btcodeRoot;

    /**
     * time in millis between scanStart and scanStop
     */
    public int scanPeriod;
    /**
     * time in millisec after which scanResults are discarded when no more scanned
     */
    public int scanLostTime;

    /**
     * boolean value to decide if is required to auto scan
     */
    public boolean autoScan;

    /**
     * boolean value to decide if is required to auto connect
     */
    public boolean autoConnect;

    /**
     * boolean value to decide if is required to autoAuthenticate
     */
    public boolean autoAuthenticate;

    /**
     * boolean value to decide if is required to auto open when in proximity
     */
    public boolean autoOpenImmediate;

    /**
     * boolean value to decide for retrying connection
     */
    public boolean shouldRetryConnection;

    /**
     * boolean value to decide for retrying authentication
     */
    public boolean shouldRetryAuthentication;

    /**
     * boolean value to decide for retrying characteristic write
     */
    public boolean shouldRetryCharacteristicWrite;

    /**
     * boolean value to decide for retrying disconnect
     */
    public boolean shouldRetryDisconnection;

    /**
     * boolean to choose to enable scanning lost (discarded) peripherals
     */
    public boolean monitorLostPeripherals;

    /**
     * boolean to enable retry in application
     */
    public boolean enableRetry;

    /**
     * maximum distance to reach an immediate proximity [in meters]
     */
    public float proximityImmediateM;

    /**
     * maximum distance to reach a near proximity [in meters]
     */
    public float proximityNearM;

    /**
     * boolean value to choose scanning behaviour when a solmeria peripheral has been detected
     */
    public boolean shouldStopScanWhenSolmeria = true;

    /**
     * optional rssi threshold for filtering scanned peripherals on the basis of distance proximity.
     *
     * @see {@link #hasRssiThreshold()}
     */
    public Integer rssiThreshold;

    /**
     * Background notification's icon, title and text
     */
    public String backgroundNotificationIconName;
    public String backgroundNotificationPackageName;
    public String backgroundNotificationTitle;
    public String backgroundNotificationText;

    /**
     * protected constructor for the object
     */
    protected PPLCentralManagerOptions() {
        // Defaults are a 1000 ms (1 s) scan period and a 30000 ms (30 s) lost time. Other flags
        // start false unless set here or at their declaration.
        scanPeriod = 1000;
        scanLostTime = 30000;
        autoOpenImmediate = true;
        monitorLostPeripherals = false;
        // Both proximity distances start at 0 m until set through the builder.
        proximityImmediateM = .0f;
        proximityNearM = .0f;
    }

    /**
     * checks if the rssi threshold for proximity scan is set
     *
     * @return true if rssi threshold is set or false otherwise
     */
    public boolean hasRssiThreshold() {
        // A null threshold means no RSSI filter is configured.
        return rssiThreshold != null;
    }

    //region Parcelable delegates

    public static final Parcelable.Creator<PPLCentralManagerOptions> CREATOR = new Creator<PPLCentralManagerOptions>() {
        public PPLCentralManagerOptions createFromParcel(Parcel source) {
            return new PPLCentralManagerOptions(source);
        }

        public PPLCentralManagerOptions[] newArray(int size) {
            return new PPLCentralManagerOptions[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any field added, removed or
     * moved there has to change here too, or later values are read from the wrong position.
     */
    private PPLCentralManagerOptions(Parcel source) {

        deviceIdentifiers = source.createStringArray();
        otauDeviceIdentifiers = source.createStringArray();
        btcodeRoot = source.readString();

        // Flags travel as one array, and each index must match the array built in writeToParcel.
        // For example, index 3 is shouldRetryCharacteristicWrite in both.
        boolean[] _booleans = source.createBooleanArray();
        this.autoScan = _booleans[0];
        this.autoConnect = _booleans[1];
        this.shouldRetryConnection = _booleans[2];
        this.shouldRetryCharacteristicWrite = _booleans[3];
        this.shouldRetryAuthentication = _booleans[4];
        this.shouldRetryDisconnection = _booleans[5];
        this.autoAuthenticate = _booleans[6];
        this.autoOpenImmediate = _booleans[7];
        this.monitorLostPeripherals = _booleans[8];
        this.enableRetry = _booleans[9];
        this.shouldStopScanWhenSolmeria = _booleans[10];

        this.scanPeriod = source.readInt();
        this.scanLostTime = source.readInt();
        // the threshold is optional, so it is written as a nullable value
        this.rssiThreshold = (Integer) source.readValue(Integer.class.getClassLoader());
        this.backgroundNotificationIconName = source.readString();
        this.backgroundNotificationPackageName = source.readString();
        this.backgroundNotificationTitle = source.readString();
        this.backgroundNotificationText = source.readString();
        this.proximityImmediateM = source.readFloat();
        this.proximityNearM = source.readFloat();
    }

    /**
     * No file descriptors are written, so this is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(deviceIdentifiers);
        dest.writeStringArray(otauDeviceIdentifiers);
        dest.writeString(btcodeRoot);

        // The order here fixes the indices that the Parcel constructor reads back.
        boolean[] _booleans = new boolean[]{
                this.autoScan,
                this.autoConnect,
                this.shouldRetryConnection,
                this.shouldRetryCharacteristicWrite,
                this.shouldRetryAuthentication,
                this.shouldRetryDisconnection,
                this.autoAuthenticate,
                this.autoOpenImmediate,
                this.monitorLostPeripherals,
                this.enableRetry,
                this.shouldStopScanWhenSolmeria
        };
        dest.writeBooleanArray(_booleans);

        dest.writeInt(scanPeriod);
        dest.writeInt(scanLostTime);
        // writeValue keeps null distinct from any number, which writeInt could not, so
        // hasRssiThreshold survives the round trip.
        dest.writeValue(rssiThreshold);
        dest.writeString(backgroundNotificationIconName);
        dest.writeString(backgroundNotificationPackageName);
        dest.writeString(backgroundNotificationTitle);
        dest.writeString(backgroundNotificationText);
        dest.writeFloat(proximityImmediateM);
        dest.writeFloat(proximityNearM);
    }
    //endregion
}
