/*
 * Builds a PPLCentralManagerOptions through chained setters. The builder creates one options
 * object up front, which starts with the constructor's defaults and the field initializer for
 * shouldStopScanWhenSolmeria. Every setter writes one field of that object and returns the builder
 * so calls can be chained. build hands out that same object rather than a copy, so setters called
 * after build still change options already returned, and fields never set keep their defaults.
 */
package com.solmeria.passepartout.services.utils;

import java.util.List;

/**
 * builder for PPLCentralManagerOptions.
 */
public class PPLCentralManagerOptionsBuilder {
    private final PPLCentralManagerOptions options;

    public PPLCentralManagerOptionsBuilder() {
        // The options constructor is protected and is reachable here because the builder sits in
        // the same package; it sets scanPeriod to 1000 ms, scanLostTime to 30000 ms,
        // autoOpenImmediate to true and both proximity distances to 0.
        options = new PPLCentralManagerOptions();
    }

    /**
     * Repeated calls return the identical instance, so two options objects built from one builder
     * are not independent.
     */
    public PPLCentralManagerOptions build() {
        return options;
    }

    public PPLCentralManagerOptionsBuilder enableRetry(boolean enableRetry) {
        options.enableRetry = enableRetry;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setAutoAuthenticate(boolean autoAuthenticate) {
        options.autoAuthenticate = autoAuthenticate;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setAutoConnect(boolean autoConnect) {
        options.autoConnect = autoConnect;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setAutoOpenImmediate(boolean autoOpenImmediate) {
        options.autoOpenImmediate = autoOpenImmediate;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setAutoScan(boolean autoScan) {
        options.autoScan = autoScan;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setBackgroundNotificationIconName(String backgroundNotificationIconName) {
        options.backgroundNotificationIconName = backgroundNotificationIconName;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setBackgroundNotificationPackageName(String backgroundNotificationPackageName) {
        options.backgroundNotificationPackageName = backgroundNotificationPackageName;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setBackgroundNotificationText(String backgroundNotificationText) {
        options.backgroundNotificationText = backgroundNotificationText;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setBackgroundNotificationTitle(String backgroundNotificationTitle) {
        options.backgroundNotificationTitle = backgroundNotificationTitle;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setBtcodeRoot(String btcodeRoot) {
        options.btcodeRoot = btcodeRoot;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setDeviceIdentifiers(List<String> deviceIdentifiers) {
        // The list is copied into a new array of its size, so later changes to the list do not
        // reach the options; a null list throws NullPointerException at size().
        options.deviceIdentifiers = deviceIdentifiers.toArray(new String[deviceIdentifiers.size()]);
        return this;
    }

    public PPLCentralManagerOptionsBuilder setDeviceIdentifiers(String... deviceIdentifiers) {
        // The varargs array is stored as given, so an array passed in by the caller stays shared
        // with the options; calling with no arguments stores an empty array.
        options.deviceIdentifiers = deviceIdentifiers;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setMonitorLostPeripherals(boolean monitorLostPeripherals) {
        options.monitorLostPeripherals = monitorLostPeripherals;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setOtauDeviceIdentifiers(String... otauDeviceIdentifiers) {
        options.otauDeviceIdentifiers = otauDeviceIdentifiers;
        return this;
    }

    /**
     * set the maximum distance to reach an immediate proximity
     * @param proximityImmediateM distance in meters
     * @return instance of {@link PPLCentralManagerOptionsBuilder}
     */
    public PPLCentralManagerOptionsBuilder setProximityImmediateM(float proximityImmediateM) {
        // Overrides the 0 set by the options constructor.
        options.proximityImmediateM = proximityImmediateM;
        return this;
    }

    /**
     * set the maximum distance to reach a near proximity
     * @param proximityNearM distance in meters
     * @return instance of {@link PPLCentralManagerOptionsBuilder}
     */
    public PPLCentralManagerOptionsBuilder setProximityNearM(float proximityNearM) {
        options.proximityNearM = proximityNearM;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setRssiThreshold(Integer rssiThreshold) {
        // Passing null clears the threshold, after which hasRssiThreshold returns false.
        options.rssiThreshold = rssiThreshold;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setScanLostTime(int scanLostTime) {
        options.scanLostTime = scanLostTime;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setScanPeriod(int scanPeriod) {
        options.scanPeriod = scanPeriod;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setShouldRetryAuthentication(boolean shouldRetryAuthentication) {
        options.shouldRetryAuthentication = shouldRetryAuthentication;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setShouldRetryCharacteristicWrite(boolean shouldRetryCharacteristicWrite) {
        options.shouldRetryCharacteristicWrite = shouldRetryCharacteristicWrite;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setShouldRetryConnection(boolean shouldRetryConnection) {
        options.shouldRetryConnection = shouldRetryConnection;
        return this;
    }

    public PPLCentralManagerOptionsBuilder setShouldStopScanWhenSolmeria(boolean shouldStopScanWhenSolmeria) {
        // Defaults to true through the field initializer when this setter is not called.
        options.shouldStopScanWhenSolmeria = shouldStopScanWhenSolmeria;
        return this;
    }
}
