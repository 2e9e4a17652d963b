/*
 * Tracks a discovered Bluetooth LE peripheral and drives the command exchange once the superclass
 * has connected it. It records discovery times and RSSI samples, turns a time-weighted RSSI
 * average into a proximity class, and runs the authentication handshake. Incoming notifications
 * enter through onCharacteristicDidChange, which filters them, lets the selected auth protocol
 * (SHA256Auth or AES128Auth, chosen from the first seed code) rewrite the packet, and passes it to
 * didReceiveCommand to update state and fire the callback stored for that request. Every request
 * first sets the expected response code, then goes out unencrypted through sendClearCommand or
 * through the auth protocol's sendSecureCommand. Callbacks run on the shared handler, some after
 * fixed delays, and onDisconnectResult chooses between a bounded reconnect loop and reporting the
 * disconnection before closing and resetting GATT state.
 */
package com.solmeria.passepartout.peripherals;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.solmeria.passepartout.auth.AES128Auth;
import com.solmeria.passepartout.auth.SHA256Auth;
import com.solmeria.passepartout.callbackQ.PCM;
import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.passepartout.interfaces.BleResult;
import com.solmeria.passepartout.peripherals.callbacks.BleResultCallback;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.callbacks.KeyGenerationCallback;
import com.solmeria.passepartout.peripherals.callbacks.PeripheralResponseCallback;
import com.solmeria.passepartout.peripherals.callbacks.RSSICallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.handle.SolmeriaHandlePeripheral;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.services.SolmeriaSequenceActionType;
import com.solmeria.passepartout.services.SolmeriaSequenceErrorType;
import com.solmeria.passepartout.services.utils.PPLCentralManagerOptions;
import com.solmeria.passepartout.utils.BtcodeUtils;
import com.solmeria.passepartout.utils.HexStringUtils;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Abstract: getType and isInstallable branch on the runtime subclass. GATT handles,
 * characteristics, handler, manager, retry counters and the auth flags used throughout come from
 * the superclass.
 */
public abstract class PPLDiscoveredPeripheral extends PPLBasePeripheral implements IPPLDiscoveredPeripheral {

    /**
     * Proximity classes returned by calculateProximity, which returns 0 when accuracy cannot be
     * computed, so results range from 0 to 3.
     */
    public static final int PROXIMITY_IMMEDIATE = 1;
    public static final int PROXIMITY_NEAR = 2;
    public static final int PROXIMITY_FAR = 3;

    /**
     * Sample cap used only by onReadRemoteRssi; setRssi trims at a literal 10 and the RESP_RSSI
     * branch of didReceiveCommand at 5.
     */
    private final int maxRssiSamples = 10;

    /**
     * Frequency byte that pollRssiCallback sends with REQ_RSSI; any value above 0 sets
     * isPollingRssi.
     */
    public static int RSSI_POLLING_FREQUENCY = 1;

    /**
     * Accuracy bounds for calculateProximity: below 0.05 is immediate, below 1.0 is near, anything
     * else is far.
     */
    private static float immediateThreshold = 0.05f;
    private static float nearThreshold = 1.0f;

    /**
     * Request and reply codes of the RSSI exchange; requestRssiCallback flags both as not needing
     * encryption before it sends.
     */
    public static final byte kPhoneToDevice_REQ_RSSI = (byte)0xC0;
    public static final byte kDeviceToPhone_RESP_RSSI = (byte)0x40;

    private final int connectionTimeoutMillis = 500;

    public byte status;

    public String firmwareVersion = null;
    /**
     * Filled from a RESP_REQ_INFO reply; the version packs two nibble-per-digit bytes into one
     * decimal number, as traced in didReceiveCommand.
     */
    public int deviceFirmwareVersion;
    public int deviceClass;

    /**
     * major, minor and the signed power byte come from a RESP_REQ_CFG reply; powerLevel is also
     * overwritten with the pending value when RESP_SET_CFG arrives.
     */
    public int major;
    public int minor;
    public byte powerLevel;

    /**
     * Read by authenticateCallback(callback) when it builds the extended request: a non-null date
     * appends six date bytes and adds flag value 2, inhibitAutoDisconnect true adds value 4.
     */
    public Date authDateTime = null;
    public boolean inhibitAutoDisconnect = false;

    //RSSI polling status
    public boolean isPollingRssi = false;
    /**
     * Shared by the RESP_RSSI branch and onReadRemoteRssi; both posted runnables read the field
     * when they run, so replacing it redirects results still queued on the handler.
     */
    public RSSICallback rssiCallback;
    public int rssiIndex;

    // authenticate automatically once the services have been discovered
    public boolean autoAuthenticate;

    /**
     * Newest samples in arrival order, written by setRssi, the RESP_RSSI branch and
     * onReadRemoteRssi, each trimming from the head. Being a ConcurrentLinkedQueue, adds, polls
     * and the iteration in getRssiAverage need no lock.
     */
    private ConcurrentLinkedQueue<RssiSample> rssiSamples = new ConcurrentLinkedQueue<>();

    /**
     * Authentication timeout last reported by RESP_REQ_CFG or confirmed by RESP_SET_CFG; 0 until
     * one of them arrives.
     */
    public int timeoutAuth = 0;    // peripheral-specific timeout

    /**
     * When latch and timeoutCallback are both set, onCharacteristicDidChange counts the latch down
     * as soon as the expected reply arrives.
     */
    private CountDownLatch timeoutLatch;
    private BluetoothResponseCallback timeoutCallback;
    private int timeoutMillis = 10;

    /**
     * Fired with false and no exception when the peripheral answers RESP_UNKNOWN.
     */
    protected BluetoothResponseCallback responseCommandCallback;
    /**
     * One slot per request type; a slot keeps its callback after use, so a later matching reply
     * fires the same callback again.
     */
    private BluetoothResponseCallback deviceInfoCallback;
    private BluetoothResponseCallback setConfigurationCallback, configurationCallback;
    private BluetoothResponseCallback identifyCallback;

    /**
     * class to store samples of RSSI
     */
    class RssiSample {
        int rssi;
        /**
         * Epoch milliseconds from System.currentTimeMillis; getRssiAverage turns the gaps between
         * these into weights.
         */
        long timestamp;

        RssiSample(int rssi, long timestamp) {
            this.rssi = rssi;
            this.timestamp = timestamp;
        }
    }

    // records: true if a device has been discovered recently.
    private boolean discovered;
    /**
     * Epoch milliseconds of the last setLastDiscovered call, null until then;
     * getDiscoveryTimeInterval treats null as an interval of 0.
     */
    private Long lastDiscovered = null;
    /**
     * Incremented on every setLastDiscovered call, which includes each received command and each
     * accepted clear send, not only scan sightings.
     */
    private int discoveryCount = 0;
    private int rssi = 0;
    /**
     * Cached proximity class, recomputed from the weighted RSSI average on each setRssi call.
     */
    private int beaconProximity;
    private int beaconRssi = 0;
    // current temp storage settings
    private int pendingPowerLevel, pendingTimeoutAuth;

    /**
     * Divides the reading by the reference power: a ratio below 1 gives ratio^10, otherwise the
     * fitted power curve. With txPower -59, rssi -40 gives ratio 0.678 and about 0.021
     * (immediate); -50 gives 0.847 and about 0.19 (near); -59 gives 1.0 and 1.011 (far). An rssi
     * of 0 returns -1, which calculateProximity maps to 0.
     */
    public double calculateAccuracy(int txPower, double rssi) {
        double accuracy;
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }
        LogHelperLib.d("+++", " "+ btcode +" calculating accuracy based on rssi of "+rssi);

        // exp. trend: y = 0.89976x^7.7095 + 0.111
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            accuracy = Math.pow(ratio, 10);
        } else {
            accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            LogHelperLib.d("---", " avg rssi: " + rssi + " accuracy: " + accuracy);
        }
        return accuracy;
    }

    /**
     * Returns the input unchanged when it already has six colon-separated parts; otherwise only a
     * 12-character code is accepted and split into pairs, so "A1B2C3D4E5F6" becomes
     * "A1:B2:C3:D4:E5:F6". Every other length returns null.
     */
    @Nullable
    public static String addressFromBtcode(String btcode) {
        if(btcode.split(":").length == 6) {
            return btcode;
        }
        if (btcode.length() != 12) {

            // A 24-character code ending in "==" returns null without the error log.
            if(btcode.length() == 24 && btcode.substring(btcode.length() - 2, btcode.length()).equals("==")){
                return null;
            }

            LogHelperLib.e("PPLPeripheral", "address is not 12 chars length");
            return null;
        }
        // Two characters per address octet; a 12-character input always splits evenly into six
        // blocks, so Math.min never shortens one.
        int INDENTATION = 2;
        List<String> blocks = new ArrayList<>();
        for (int index = 0; index < btcode.length(); index += INDENTATION) {
            blocks.add(btcode.substring(index, Math.min(btcode.length(), index + INDENTATION)));
        }
        return TextUtils.join(":", blocks.toArray(new String[blocks.size()]));
    }


    public String getBtcode(){
        return btcode;
    }

    /**
     * Inverse of addressFromBtcode: a 17-character address is upper-cased and loses its colons, so
     * "a1:b2:c3:d4:e5:f6" gives "A1B2C3D4E5F6". A 17-character address with another separator
     * keeps its length and fails the 12-character check, returning null.
     */
    public static String btcodeFromAddress(String address) {
        if(address == null){
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: null address");
            return null;
        }

        if(address.length() != 17){
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: address length != 17: "+address.length());
            return null;
        }

        String btcode = address.toUpperCase().replace(":", "");

        if(btcode.length() != 12){
            LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: btcode result length != 12: "+btcode.length());
            return null;
        }

        return btcode;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Unlike the other sample writers, this also updates the rssi field and beaconProximity, which
     * is recomputed from the weighted average rather than from this single reading.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
        rssiSamples.add(new RssiSample(rssi, System.currentTimeMillis()));
        // Keeps the 10 newest; one add per call means a single poll is enough.
        if (rssiSamples.size() > 10) {
            rssiSamples.poll();
        }
        setBeaconProximity(calculateProximity(calculateAccuracy(-59, getRssiAverage())));
    }

    /**
     * No samples give 0, and one sample returns the rssi field rather than the sample, which
     * differs when the sample came from onReadRemoteRssi.
     */
    public int getRssiAverage() {
        if(rssiSamples == null){
            LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: rssiSamplesQueue is nil");
            return 0;
        }

        if (rssiSamples.size() == 0) {
            return 0;
        } else {
            if (1 == rssiSamples.size()) {
                return getRssi();
            }

            // samples are weighted by their time distance from the first sample
            double numerator = 0;
            double denominator = 0;
            RssiSample lastSample = null;
            // The first sample only sets the reference time and carries no weight. Samples at 0,
            // 100 and 300 ms with rssi -60, -70 and -80 give (-70*100 + -80*300) / 400 = -77.5.
            for (RssiSample sample : rssiSamples) {
                if (lastSample == null) {
                    lastSample = sample;
                } else {
                    long diff = Math.abs(sample.timestamp - lastSample.timestamp);
                    if(diff > 0) {
                        numerator += (sample.rssi * diff);
                        denominator += diff;
                    }
                }
            }
            // Reached when every later sample shares the first sample's timestamp.
            if (0.0 == denominator) {
                return 0;
            } else {
                double average = numerator / denominator;
                // The int cast truncates toward zero, so -77.5 becomes -77, not -78.
                return (int) average;
            }
        }
    }

    /**
     * Non-positive accuracy, including the -1 that calculateAccuracy returns for rssi 0, yields 0.
     */
    public int calculateProximity(double accuracy) {
        int proximity;
        if (accuracy <= 0.0) {
            proximity = 0; // return 0 if we cannot find proximity
        } else if (accuracy < immediateThreshold) {
            proximity = PROXIMITY_IMMEDIATE;
        } else if (accuracy < nearThreshold) {
            proximity = PROXIMITY_NEAR;
        } else {
            LogHelperLib.d("+++", " btcode "+ btcode +" accuracy "+accuracy);
            proximity = PROXIMITY_FAR;
        }
        return proximity;
    }

    /**
     * Recomputed from the current samples on each call; getBeaconProximity instead returns the
     * value cached by the last setRssi.
     */
    public int getProximity() {
        return calculateProximity(calculateAccuracy(-59, getRssiAverage()));
    }

    public Long getLastDiscovered() {
        return lastDiscovered;
    }

    /**
     * Also called by didReceiveCommand and sendClearCommand, so traffic on the link keeps the
     * discovery window in checkIsDiscovered open.
     */
    public void setLastDiscovered(long lastDiscovered) {
        this.lastDiscovered = lastDiscovered;
        discovered = true;
        discoveryCount ++;
    }

    /**
     * Also true while authenticating or authenticated, so a linked peripheral counts as discovered
     * after its discovery window lapses.
     */
    @Override
    public synchronized boolean isDiscovered() {
        return discovered || isAuthenticating || isAuthenticated;
    }

    public SCKPeripheralType getType(){
        return SCKPeripheralType.fromClass(getClass());
    }

    /**
     * Milliseconds since the last discovery stamp, or 0 when there has never been one.
     */
    public long getDiscoveryTimeInterval(){
        Long lastDiscoveryDate = getLastDiscovered();
        if(lastDiscoveryDate == null){
            return 0L;
        }

        return System.currentTimeMillis() - lastDiscoveryDate;
    }

    /**
     * Recomputes the discovered flag with a 60 s window for slow-announcing peripherals and 30 s
     * otherwise. A peripheral never stamped gets interval 0 and so counts as discovered.
     */
    public boolean checkIsDiscovered(){
        long interval = getDiscoveryTimeInterval();
        discovered = slowBluetoothAnnounce ? interval < 60000L : interval < 30000L;
        return discovered;
    }

    /**
     * Falls back to deviceAddress when the device reports a null or empty name.
     */
    public String getName() {
        String name = device.getName();
        if(TextUtils.isEmpty(name)){
            return deviceAddress;
        } else {
            return name;
        }
    }

    /**
     * True only for instances of the two imported peripheral classes checked, including their
     * subclasses, since instanceof matches subtypes.
     */
    public boolean isInstallable(){
        return this instanceof SolmeriaPeripheral || this instanceof SolmeriaHandlePeripheral;
    }

    /**
     * Applies a reply that the auth protocol has already processed: it updates fields from the
     * payload and posts the callback stored for that request. The configuration branches run only
     * while authenticated; otherwise those codes fall through to the final branch.
     */
    public void didReceiveCommand(byte command, byte[] responseBytes) {
        setLastDiscovered(System.currentTimeMillis());

        // The write retry counter goes back to 1 only for the expected code; other codes are just
        // logged, and only once authenticated.
        if (getExpectedCommandResponse() == command) {
            characteristicWriteRetryCounter = 1;
        } else if (isAuthenticated) {
            LogHelperLib.v("PPLPeripheral", String.format("unexpected command response: %02x --- should be: %02x", command, getExpectedCommandResponse()));
        }

        // Handshake replies are consumed by the auth protocol inside onCharacteristicDidChange, so
        // this method ignores them.
        if (AES128Auth.kDeviceToPhone_AUTH_ACK == command
                || SHA256Auth.kDeviceToPhone_SEND_ACK_SHA256 == command
                || 50 == command
                || SHA256Auth.kDeviceToPhone_SEND_SEED_SHA256 == command
                || SHA256Auth.kDeviceToPhone_SEND_INIT_SK_SHA256 == command) {

            // these responses are not handled here

        } else if (65 == command) {

            LogHelperLib.i( "PPLPeripheral", "RESP_REQ_INFO");


            // Ten-byte layout: code, one class byte, two version bytes, six address bytes.
            if(responseBytes.length == 10){
                deviceClass = responseBytes[1];
                short versionHigh = (short) responseBytes[2];
                short versionLow = (short) responseBytes[3];
                // Each version byte is read as two decimal digits, one per nibble: high 0x12 gives
                // 1*10+2 = 12, low 0x34 gives 3*10+4 = 34, so the version is 100*12+34 = 1234.
                deviceFirmwareVersion = (100 * (((versionHigh / 16) * 10) + (versionHigh % 16))) + (((versionLow / 16) * 10) + (versionLow % 16));

                byte[] data = new byte[6];
                System.arraycopy(responseBytes, 4, data, 0, 6);
                // The six address bytes become the 12-character btcode and its colon form,
                // replacing the values known from discovery.
                btcode = HexStringUtils.printHexBinary(data).toUpperCase();
                deviceAddress = BtcodeUtils.toBtAddress(btcode);

                LogHelperLib.i("PPLPeripheral", String.format(Locale.getDefault(), "deviceClass: %d - deviceFirmwareVersion: %d - deviceAddress: %s",  deviceClass, deviceFirmwareVersion, deviceAddress));
            } else if(responseBytes.length == 11){
                deviceClass = responseBytes[1]*100 + responseBytes[2];
                byte versionHigh = responseBytes[3];
                byte versionLow = responseBytes[4];
                deviceFirmwareVersion = (100 * (((versionHigh / 16) * 10) + (versionHigh % 16))) + (((versionLow / 16) * 10) + (versionLow % 16));

                byte[] data = new byte[6];
                System.arraycopy(responseBytes, 5, data, 0, 6);
                btcode = HexStringUtils.printHexBinary(data).toUpperCase();
                deviceAddress = BtcodeUtils.toBtAddress(btcode);

                LogHelperLib.i("PPLPeripheral", String.format(Locale.getDefault(), "deviceClass: %d - deviceFirmwareVersion: %d - deviceAddress: %s",  deviceClass, deviceFirmwareVersion, deviceAddress));
            } else {
                LogHelperLib.e("PPLPeripheral", "ERROR: RESP_REQ_INFO data length not supported: "+responseBytes.length);
            }

            // Posted after characteristicWriteDelegateWaitMillis, reporting true even when the
            // length matched neither layout and no field changed.
            if (deviceInfoCallback == null) {
                return;
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deviceInfoCallback.callback(true, null);
                    }
                }, characteristicWriteDelegateWaitMillis);
            }
        } else if (19 == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_REQ_CFG");
            // ByteBuffer reads big-endian, so bytes 0x01 0x02 give 258; payload byte 1 is not
            // read.
            short localMajor = ByteBuffer.wrap(new byte[] { responseBytes[2], responseBytes[3] }).getShort();
            short localMinor = ByteBuffer.wrap(new byte[] { responseBytes[4], responseBytes[5] }).getShort();
            byte txPowerLevel = responseBytes[6];
            short timeoutAuth = ByteBuffer.wrap(new byte[] { responseBytes[7], responseBytes[8] }).getShort();
            major = localMajor;
            minor = localMinor;
            powerLevel = txPowerLevel;
            this.timeoutAuth = timeoutAuth;

            if (configurationCallback == null) {
                return;
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        configurationCallback.callback(true, null);
                    }
                }, characteristicWriteDelegateWaitMillis);
            }
        } else if (18 == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_SET_CFG");
            // The values requested by sendConnectionConfigurationCallback are adopted only on this
            // confirmation; without it powerLevel and timeoutAuth keep their previous values.
            powerLevel = (byte) pendingPowerLevel; // copy the pending state variables
            this.timeoutAuth = pendingTimeoutAuth;

            if (setConfigurationCallback == null) {
                return;
            } else {
                // Posted without delay, unlike the info and read-configuration callbacks.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setConfigurationCallback.callback(true, null);
                    }
                });
            }

        } else if (127 == command) {
            LogHelperLib.i("PPLPeripheral", "RESP_UNKNOWN");

            // A catch-all reply: the generic command callback receives false with no exception.
            if (responseCommandCallback == null) {
                return;
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseCommandCallback.callback(false, null);
                    }
                });
            }
        } else if (kDeviceToPhone_RESP_RSSI == command) {
            LogHelperLib.i( "PPLPeripheral","RESP_RSSI");

            // Payload byte 1 is the signed reading, so 0xC4 yields -60; rssi is updated but
            // beaconProximity is not.
            rssi = responseBytes[1];
            rssiSamples.add(new RssiSample(rssi, System.currentTimeMillis()));
            // This path keeps only the 5 newest samples, fewer than setRssi keeps.
            if (rssiSamples.size() > 5) {
                rssiSamples.poll();
            }

            if (rssiCallback == null) {
                return;
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because rssiCallback is a public field that can be cleared
                        // before the posted runnable runs.
                        if(rssiCallback == null){
                            return;
                        }
                        rssiCallback.callback(true, PPLDiscoveredPeripheral.this.rssi);
                    }
                });
            }
        } else {
            // Any other code is only logged, and only for a peripheral that requires
            // authentication and is not yet authenticated.
            if (!isAuthenticated && requiresAuthentication) {
                String errorMessage = String.format("command not implemented yet: %x while peripheral not authenticated", command);
                LogHelperLib.e("PPLPeripheral",  errorMessage);
            }
        }
    }

    /**
     * Passing null keeps whatever authenticationCallback an earlier call stored, since
     * authenticateCallback replaces it only with a non-null callback.
     */
    public boolean authenticate() {
        return authenticateCallback(null);
    }

    /**
     * Uses authDateTime and inhibitAutoDisconnect as they are at call time.
     */
    public boolean authenticateCallback(BluetoothResponseCallback callback) {
        return authenticateCallback(callback, authDateTime, inhibitAutoDisconnect);
    }

    /**
     * Returns false without sending when GATT or either characteristic is missing, while
     * connecting, or when not connected; the checks run in that order and only the first failure
     * is logged. True means a request went out, a seed response was resent, or the peripheral was
     * already authenticated, not that authentication succeeded; the outcome arrives through
     * onAuthenticateResult.
     */
    private boolean authenticateCallback(@Nullable BluetoothResponseCallback callback, @Nullable Date date, boolean autoDisconnect) {

        LogHelperLib.i( "PPLPeripheral", "authenticate called");

        boolean peripheralReady = true;
        String errorMessage = null;

        if (null == mBluetoothGatt) {
            peripheralReady = false;
            errorMessage = "[authenticateDateTimeCallback] ILLEGAL STATE: mBluetoothGatt is null";
        } else if (null == readNotifyCharacteristic) {
            peripheralReady = false;
            errorMessage = "ILLEGAL ARGUMENT: readNotifyCharacteristic";
        } else if (null == writeCharacteristic) {
            peripheralReady = false;
            errorMessage = "ILLEGAL ARGUMENT: writeCharacteristic";
        } else if (isConnecting()) {
            peripheralReady = false;
            errorMessage = "ILLEGAL STATE: is connecting";
        } else if (isConnected()) {
            if (callback != null) {
                authenticationCallback = callback;
            }

            if (isAuthenticated) {

                LogHelperLib.e("PPLPeripheral", this.btcode + " already authenticated");

                // The callback still receives true, together with an exception whose message says
                // already authenticated.
                if (authenticationCallback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            authenticationCallback.callback(true, new BluetoothResponseException("already authenticated"));
                        }
                    });
                }

                return true;
            } else {
                // test for existing auth protocol
                if (authProtocol != null && authProtocol instanceof SHA256Auth) {
                    SHA256Auth shaAuth = (SHA256Auth) authProtocol;

                    // A SHA256 exchange that has received the device reply and moved past secret
                    // page 1 is continued by resending the seed response instead of starting over.
                    if (shaAuth.authResponseReceived && shaAuth.secretPage > 1) {
                        shaAuth.sendSeedResponse();
                        return true;
                    }
                }

                // The first reply expected is the SHA256 seed; an AES128 seed is admitted
                // separately by the check in onCharacteristicDidChange.
                setExpectedCommandResponse((byte) SHA256Auth.kDeviceToPhone_SEND_SEED_SHA256);

                // choose specific authentication command with/without datetime
                String tag;
                ByteBuffer buffer;
                // The plain request is the single command byte; any other authCommandToSend builds
                // the 8-byte extended form of command, flag and six date bytes.
                if ((byte) SHA256Auth.kPhoneToDevice_INIT_AUTH_SHA256 == authCommandToSend) {
                    tag = "INIT_AUTH_SHA256 (A0)";
                    buffer = ByteBuffer.allocate(1);
                    buffer.put(authCommandToSend);
                } else {
                    tag = "INIT_AUTH_SHA256_EXT (A8)";
                    buffer = ByteBuffer.allocate(8);
                    buffer.put(authCommandToSend);
                    byte flag = 0;

                    // Flag values add up: 2 when a date follows, 4 when the third argument is
                    // true, so both give 6. Without a date the six trailing bytes stay 0, because
                    // ByteBuffer.allocate zero-fills.
                    flag += (date != null ? 2 : 0);
                    flag += (autoDisconnect ? 4 : 0);

                    buffer.put(flag);
                    if (date != null) {
                        byte DD, MM, YY, HH, mm, SS;

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);

                        DD = (byte) calendar.get(Calendar.DAY_OF_MONTH);
                        MM = (byte) (calendar.get(Calendar.MONTH) + 1); // 0 based months in Android API
                        // The year is stored as an offset from 2000 in one byte; the month was
                        // shifted to 1 to 12 above.
                        YY = (byte) (calendar.get(Calendar.YEAR) - 2000);
                        HH = (byte) calendar.get(Calendar.HOUR_OF_DAY);
                        mm = (byte) calendar.get(Calendar.MINUTE);
                        SS = (byte) calendar.get(Calendar.SECOND);

                        buffer.put(DD);
                        buffer.put(MM);
                        buffer.put(YY);
                        buffer.put(HH);
                        buffer.put(mm);
                        buffer.put(SS);
                    }
                }

                commandToSend = authCommandToSend;

                // authentication commands never require encryption
                manager.commandRequiresEncryption.put(commandToSend, false);
                manager.commandRequiresEncryption.put((byte) SHA256Auth.kDeviceToPhone_SEND_SEED_SHA256, false);
                // Set before sending so onServicesDiscoveredBL does not start a second
                // authentication and onCharacteristicDidChange accepts the reply.
                isAuthenticating = true;

                // sendClearCommand can still drop the request in its delayed write after this
                // method has returned true.
                sendClearCommand(tag, buffer.array());

                return true;
            }
        } else {
            peripheralReady = false;
            errorMessage = "ILLEGAL STATE: not connected";
        }

        if (!peripheralReady) {
            if (errorMessage != null) {
                LogHelperLib.e("PPLPeripheral", errorMessage);
            }
            return false;
        }
        return true;
    }

    public void onAuthenticateResult(boolean success) {
        onAuthenticateResult(success, null);
    }

    /**
     * Ends an authentication attempt. Success marks the peripheral authenticated, resets the
     * connect and auth retry counters to 1, registers the btcode with the manager and tells the
     * protocol it finished. Failure sets waitForDisconnect before cancelling, which makes
     * onDisconnectResult treat the drop as expected and not retry.
     */
    public void onAuthenticateResult(final boolean success, @Nullable final BluetoothResponseException exception) {
        isAuthenticating = false;

        if (success) {
            if(manager.solmeriaRealmServices != null) {
                manager.solmeriaRealmServices.writeSolmeriaAction(context, btcode, SolmeriaSequenceActionType.OnAuthenticateResult, false);
            }

            LogHelperLib.d("PPLPeripheral", "onAuthenticateResult SUCCESS");

            isAuthenticated = true;
            connectRetryCounter = 1;
            authenticationRetryCounter = 1;

            synchronized (this){
                manager.getConnectedBtcodes().add(btcode);
            }

            bluetoothBenchmark.setAuthenticationTime(System.currentTimeMillis());

            authProtocol.authenticationFinished();

            saveCallback(new PCM(device, solmeriaService, readNotifyCharacteristic, null, "kDidAuthenticatePeripheral"));
        } else {
            if(manager.solmeriaRealmServices != null) {
                manager.solmeriaRealmServices.writeSolmeriaAction(context, btcode, SolmeriaSequenceActionType.OnAuthenticateResult, SolmeriaSequenceErrorType.OnAuthenticateResultFailureBadSecret, false);
            }

            LogHelperLib.e("PPLPeripheral", "FATAL ERROR: authentication failure (bad secret)");
            waitForDisconnect = true;
            cancelConnection();
        }

        // The peripheral callback is posted at 10 ms and the manager-wide ones at 20 ms, so on the
        // same handler the peripheral callback runs first.
        if (authenticationCallback != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(authenticationCallback == null){
                        return;
                    }
                    authenticationCallback.callback(success, exception);
                }
            }, 10);
        }

        // The lock covers only the posting; the map is iterated when the runnable runs on the
        // handler.
        if(manager != null && !manager.centralizedAuthenticationCallbacks.isEmpty()) {
            synchronized (manager.callbackSyncronizationObject){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (PeripheralResponseCallback callback : manager.centralizedAuthenticationCallbacks.values()) {
                            callback.callback(PPLDiscoveredPeripheral.this, success, exception);
                        }
                    }
                }, 20);
            }
        }
    }

    /**
     * clazz only fixes T; the cast is unchecked, so asking for the wrong type fails later with
     * ClassCastException where the result is used.
     */
    public <T> BleResultCallback<T> getCommandResultCallback(byte commandToSend, Class<T> clazz) {
        return (BleResultCallback<T>) bleResultCallbacks.get(commandToSend);
    }

    /**
     * Reads the BluetoothResponseCallback map, separate from the BleResultCallback map; both are
     * keyed by the expected reply code.
     */
    public BluetoothResponseCallback getCommandResultCallback(byte commandToSend) {
        return callbackMap.get(commandToSend);
    }

    /**
     * A null callback is ignored, leaving any earlier callback for that code in place.
     */
    public void setCommandResultCallback(byte cmdToSend, @Nullable BleResultCallback<? extends BleResult> aCallback) {
        if (aCallback != null) {
            bleResultCallbacks.put(cmdToSend, aCallback);
        }
    }

    public void setCommandResultCallback(byte cmdToSend, @Nullable BluetoothResponseCallback aCallback) {
        if (aCallback != null) {
            callbackMap.put(cmdToSend, aCallback);
        }
    }

    /**
     * Removes only the BleResultCallback entry; a callbackMap entry for the same code stays.
     */
    public void removeCommandResultCallback(byte cmdToSend) {
        bleResultCallbacks.remove(cmdToSend);
    }

    /**
     * Runs after the superclass has handled discovery. With both read and write characteristics
     * found, it reports connection success unless an authentication is already running, then
     * starts auto-authentication for peripherals that require it unless an identify is pending,
     * and finally runs a pending identify when the identify characteristic exists.
     */
    @Override
    public void onServicesDiscoveredBL(BluetoothGatt gatt) { // This is a callback.
        super.onServicesDiscoveredBL(gatt);

        if (readNotifyCharacteristic != null && writeCharacteristic != null) {
            if (!isAuthenticating) {
                LogHelperLib.d("PPLPeripheral", btcode + " write and read characteristics found: connection success");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionCallback != null) {
                            connectionCallback.callback(true, null);
                        }
                    }
                });
            } else {
                LogHelperLib.e("PPLPeripheral", "bluetooth gatt already setted. skipping...");
            }
        }

        //CHECK AND RUN SHOULD AUTHENTICATE SEQUENCE
        if(readNotifyCharacteristic != null && writeCharacteristic != null) {
            if (requiresAuthentication) {
                // A pending identify (bypassSecretCheck) suppresses auto-authentication; the
                // identify sequence below runs instead.
                if(autoAuthenticate && bypassSecretCheck){
                    LogHelperLib.w("PPLPeripheral", btcode+" auto authenticate is enabled, but identify is requested: not authenticating...");
                } else if (autoAuthenticate) {
                    LogHelperLib.d("PPLPeripheral", btcode + " auto authenticate is enabled");

                    if(!isAuthenticating) {
                        if (!bypassSecretCheck) {
                            authenticate();
                        } else {
                            LogHelperLib.w("PPLPeripheral", btcode + " --- WARNING: should identify is enabled: skipping authentication...");
                        }
                    } else {
                        LogHelperLib.w("PPLPeripheral", btcode + " --- WARNING: already authenticating: skipping...");
                    }
                } else {
                    LogHelperLib.w("PPLPeripheral", btcode + " auto authenticate is disabled");
                }
            } else {
                LogHelperLib.w("PPLPeripheral", btcode + " does not require authentication");
            }
        }

        //CHECK AND RUN SHOULD IDENTIFY SEQUENCE
        if(identifyCharacteristic != null && bypassSecretCheck){
            LogHelperLib.i("PPLPeripheral", "evaluateIdentifyOptions: shouldIdentify: TRUE");
            // Cleared before sending so a later discovery does not identify again; the callback
            // stored by the earlier sendIdentifyCallback call is passed back in.
            bypassSecretCheck = false;
            sendIdentifyCallback(identifyCallback);
        }
    }

    @Override
    public void onCharacteristicDidChange(final BluetoothGattCharacteristic characteristic, byte[] response) {
        super.onCharacteristicDidChange(characteristic, response);
        LogHelperLib.d("PPLPeripheral", "onCharacteristicDidChange");

        if(otauInitialized){
            LogHelperLib.w("PPLPeripheral", "onCharacteristicDidChange ILLEGAL STATE: shouldOTAU is ON. Skipping...");
            return;
        }

        if(!isAuthenticated && !isAuthenticating && authProtocol == null) {
            //For instances in which characteristicDidChange gets called while the peripheral is not authenticated and not authenticating
            LogHelperLib.e("PPLPeripheral", "onCharacteristicDidChange ILLEGAL STATE: received characteristic change while !isAuthenticated && !isAuthenticating. Skipping...");
            return;
        }

        // Once authenticated, a packet needs a command byte and at least one more; a shorter one
        // disconnects, with waitForDisconnect keeping the drop from causing a reconnect.
        if(isAuthenticated && response.length < 2){
            LogHelperLib.e("PPLPeripheral #SentReceivedCommands", String.format(Locale.getDefault(), "FATAL ERROR: received invalid data packet with length: %d. disconnecting...", response.length));
            waitForDisconnect = true;
            cancelConnection();
            return;
        }

        byte commandCode = response[0];
        // lastCommand records the raw code before the auth protocol may rewrite it.
        lastCommand = commandCode;
        LogHelperLib.i("PPLPeripheral #SentReceivedCommands", String.format("received command: %x, expected: %x", commandCode,  getExpectedCommandResponse()));

        boolean isAutonomousResponse = false;
        // Codes the manager lists as autonomous are accepted even when they are not the expected
        // reply.
        if (manager.autonomousResponseCommands != null) {
            for (byte autonomousCommand : manager.autonomousResponseCommands) {
                if (autonomousCommand == commandCode) {
                    isAutonomousResponse = true;
                    break;
                }
            }
        }

        // Autonomous commands listed by the manager, and the AES128 seed (32) that picks the
        // protocol, are accepted even when they differ from the expected response.
        boolean isUnexpectedResponse = commandCode != getExpectedCommandResponse() & !isAutonomousResponse & !(authProtocol == null && AES128Auth.kDeviceToPhone_SEND_SEED == commandCode);
        // Only applies before authentication; afterwards an unexpected code passes on to
        // didReceiveCommand, which logs it. With autoConnect set, the connection is also
        // cancelled.
        if (!isAuthenticated && requiresAuthentication && isUnexpectedResponse) {
            String errorMessage = String.format("while not authenticated, expected command: %x - received command: %x --> skipping...", getExpectedCommandResponse(), commandCode);

            if(manager.solmeriaRealmServices != null){
                manager.solmeriaRealmServices.writeSolmeriaAction(context, btcode, SolmeriaSequenceActionType.OnCharacteristicDidChange, SolmeriaSequenceErrorType.OnCharacteristicDidChangeUnexpectedResponseCommand, errorMessage, false);
            }

            LogHelperLib.e("PPLPeripheral", errorMessage);
            if (autoConnect) {
                cancelConnection();
            }
            return;
        }

        // The protocol is chosen once, from the first accepted packet; a non-seed code leaves it
        // null and the next check stops processing.
        if (authProtocol == null && requiresAuthentication) {
            selectAuthProtocolWithCommand(commandCode); // not yet authenticated, select auth protocol
        }

        if (authProtocol == null && requiresAuthentication) {
            if(manager.solmeriaRealmServices != null){
                manager.solmeriaRealmServices.writeSolmeriaAction(context, btcode, SolmeriaSequenceActionType.OnCharacteristicDidChange, SolmeriaSequenceErrorType.OnCharacteristicDidChangePeripheralDoesNotHaveAuthProtocolSet, false);
            }

            LogHelperLib.e("PPLPeripheral", "onCharacteristicChanged: peripheral does not have authProtocol setted.");
            return;
        }

        // The protocol may return a different packet, so the code is re-read from it; peripherals
        // without authentication pass the packet on as received.
        if (requiresAuthentication) {
            response = authProtocol.onCharacteristicChanged(characteristic, response, commandCode);
            commandCode = response[0];
        }

        print("RESPONSE", response);

        // check commandCode again below (can be changed in authProtocol.onCharChanged())
        if (commandCode == getExpectedCommandResponse() && timeoutLatch != null && timeoutCallback != null) {
            LogHelperLib.e("PPLPeripheral", "timeoutLatch countDown");
            timeoutLatch.countDown();
        }

        // didReceiveCommand will take care to exec callback AFTER appropriate time
        didReceiveCommand(commandCode, response);
    }

    /**
     * Sets the expected reply, registers the callback under that reply code, frames the command
     * byte twice followed by the payload and sends it through authProtocol, which must be set. The
     * payload is read from its position to its limit, advancing the caller's buffer.
     */
    public void sendResultCommand(@NonNull String tag, final byte aCommandToSend, @Nullable ByteBuffer aPayload,
                                  final byte aExpectedResponse, @Nullable final BleResultCallback<? extends BleResult> aCallback) {
        setExpectedCommandResponse(aExpectedResponse);
        setCommandResultCallback(aExpectedResponse, aCallback);

        commandToSend = aCommandToSend;
        commandToSendRequiresAuthentication = true;

        // Example: command 0x21 with a 3-byte payload yields 5 bytes, 21 21 p0 p1 p2.
        ByteBuffer buffer = ByteBuffer.allocate(2 + (aPayload != null ? aPayload.remaining() : 0));
        buffer.put(commandToSend);
        buffer.put(commandToSend);

        if (aPayload != null) {
            buffer.put(aPayload);
        }

        byte[] command = buffer.array();
        authProtocol.sendSecureCommand(command);
        print(tag, command);
    }

    /**
     * Same framing, but the payload is the buffer's whole backing array, so position and limit are
     * ignored and a heap buffer with an accessible array is required.
     */
    public void sendResultCommand(@NonNull String tag, final byte aCommandToSend, @Nullable ByteBuffer aPayload,
                                  final byte aExpectedResponse, @Nullable final BluetoothResponseCallback aCallback) {
        setExpectedCommandResponse(aExpectedResponse);
        setCommandResultCallback(aExpectedResponse, aCallback);

        commandToSend = aCommandToSend;
        commandToSendRequiresAuthentication = true;

        byte[] payloadBytes = aPayload != null ? aPayload.array() : new byte[0];

        ByteBuffer buffer = ByteBuffer.allocate(2 + payloadBytes.length);
        buffer.put(commandToSend);
        buffer.put(commandToSend);

        if(aPayload != null) {
            buffer.put(payloadBytes);
        }

        byte[] command = buffer.array();
        authProtocol.sendSecureCommand(command);
        print(tag, command);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onDisconnectResult(BluetoothGatt gatt) {
        super.onDisconnectResult(gatt);

        // A drop is retryable when it happened mid-connect, mid-authentication, after
        // gattError133Seen was set, or while service discovery or a notify setup was pending on an
        // established link.
        boolean specialRetry = this.isConnecting() || this.isAuthenticating || this.gattError133Seen
                || (this.discoveringServices && this.previousConnectionState == BluetoothGatt.STATE_CONNECTED)
                || (this.notifyPending && this.previousConnectionState == BluetoothGatt.STATE_CONNECTED);
        // A retry also needs the manager option, resetConnectRetryOnReset, no expected disconnect,
        // and neither peripheralInBoot nor otauInitialized.
        boolean retrying = manager.getOptions().enableRetry && resetConnectRetryOnReset && !this.waitForDisconnect
                && (specialRetry) && !peripheralInBoot && !otauInitialized;

        LogHelperLib.d("PPLPeripheral", this.btcode + " was: [C:" + (this.isConnecting() ? 1 : 0) + "|Aing:" + (this.isAuthenticating ? 1 : 0) + "|Aed:" + (this.isAuthenticated ? 1 : 0) + "]");
        LogHelperLib.d("PPLPeripheral", this.btcode + " disconnected while state is: " + this.getConnectionStateString() + " (R:" + (retrying ? 1 : 0) + "-N:" + (this.notifyPending ? 1 : 0) + ")");

        this.isAuthenticating = false;
        this.isAuthenticated = false;

        // Removed on every disconnect, matching the add in onAuthenticateResult.
        manager.getConnectedBtcodes().remove(btcode);

        saveCallback(new PCM(device, null, null, null, "kDidDisconnectPeripheral"));

        // Clearing authResponseReceived stops authenticateCallback from resuming the old SHA256
        // exchange on the next connection.
        if (requiresAuthentication && authProtocol != null) {
            authProtocol.authResponseReceived = false; // disarm seed response
        }

        if (retrying) {

            LogHelperLib.d("PPLPeripheral #ConnectionStateChange", "disconnected with retry mode ON");

            isRetryingConnection = true;

            // When the counter starts at 1, as the resets here and in onAuthenticateResult leave
            // it, values 1 to 4 allow four reconnects logged as 2/5 through 5/5; the disconnect
            // after those reaches the limit.
            if (this.connectRetryCounter < 5) {
                this.connectRetryCounter += 1; // limit insistence on a per-peripheral basis
                totalConnectRetryCounter += 1; // track absolute number of retries
                writeDisconnectReason();
                LogHelperLib.e("PPLPeripheral", this.btcode + " connection retry: " + this.connectRetryCounter + "/5 (error133:" + gattError133Seen + ")");

                final PPLDiscoveredPeripheral peripheral = this;

                // connect runs after connectionRetryWaitMillis on the handler; the close and reset
                // at the end of this method run first, synchronously.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // retry attempt
                        peripheral.connect();
                    }
                }, connectionRetryWaitMillis);
            } else {

                if(manager.solmeriaRealmServices != null){
                    manager.solmeriaRealmServices.writeSolmeriaAction(context, btcode, SolmeriaSequenceActionType.OnDisconnectResult, SolmeriaSequenceErrorType.OnDisconnectResultConnectionRetryReachedLimit, true);
                }

                LogHelperLib.e("PPLPeripheral", "connection retry reached limit. cannot continue.");

                // At the limit the counter returns to 1 and the failure goes to the connection
                // callback, not the disconnection callback.
                this.connectRetryCounter = 1;
                isRetryingConnection = false;

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionCallback != null) {
                            connectionCallback.callback(false, new BluetoothResponseException("fatal connection after retry"));
                        }
                    }
                }, disconnectionDelegateWaitMillis);

            }
        } else {
            // not retrying the connection

            isRetryingConnection = false;

            LogHelperLib.d("PPLPeripheral #ConnectionStateChange", "should not retry : disconnected with retry mode OFF ");

            // Captured as final for the posted runnables; it is true after a requested disconnect,
            // such as a failed authentication or an identify on an unauthenticated peripheral.
            final boolean expectedDisconnect = waitForDisconnect;

            if (expectedDisconnect) {
                LogHelperLib.i("PPLPeripheral", "disconnected while waiting for disconnection. OK");
                bluetoothBenchmark.setDisconnectTime(System.currentTimeMillis());
                if(manager.solmeriaRealmServices != null) {
                    manager.solmeriaRealmServices.writeSolmeriaAction(context, btcode, SolmeriaSequenceActionType.OnDisconnectResult, true);
                }
            } else {
                LogHelperLib.e("PPLPeripheral", "DISCONNECT ---> connection retry disabled");
            }

            LogHelperLib.d("PPLPeripheral #ConnectionStateChange", "should not retry : calling disconnect callback ");

            // The peripheral callback waits disconnectionDelegateWaitMillis while the manager-wide
            // one is posted at once, so the manager-wide one normally runs first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (disconnectionCallback != null) {
                        disconnectionCallback.callback(expectedDisconnect, expectedDisconnect ? null : new BluetoothResponseException("error disconnecting"));
                    }
                }
            }, disconnectionDelegateWaitMillis);

            if(manager != null && manager.centralizedDisconnectionCallback != null){
                final PPLDiscoveredPeripheral peripheral = this;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(manager != null && manager.centralizedDisconnectionCallback != null){
                            manager.centralizedDisconnectionCallback.callback(peripheral, expectedDisconnect, expectedDisconnect ? null : new BluetoothResponseException("error disconnecting"));
                        }
                    }
                });
            }
        }

        // GATT is closed and state reset when retrying or when the link was not already
        // disconnected; a disconnect reported from the disconnected state skips both.
        if (retrying || previousConnectionState != BluetoothGatt.STATE_DISCONNECTED) {
            this.close(gatt);
            this.reset();
            // Only a request; the runtime may ignore it.
            System.gc();
        } else {
            LogHelperLib.e("PPLPeripheral", "disconnected while previous state is: disconnected. interrupting call to gatt close...");
        }
    }

    /**
     * Records why a retry happened; pending service discovery takes precedence over a pending
     * notify, and when neither is set the action carries UndefinedError and an empty reason.
     */
    public void writeDisconnectReason() {
        String reason = "";
        SolmeriaSequenceErrorType errorType = SolmeriaSequenceErrorType.UndefinedError;
        if (discoveringServices) {
            reason = "was waiting for services discovery";
            errorType = SolmeriaSequenceErrorType.OnDisconnectResultConnectionRetryBecauseWasWaitingForServicesDiscovery;
        } else if (notifyPending) {
            reason = "was waiting for notify state change";
            errorType = SolmeriaSequenceErrorType.OnDisconnectResultConnectionRetryBecauseWasWaitingForNotifyStateChange;
        }
        if (manager.solmeriaRealmServices != null) {
            manager.solmeriaRealmServices.writeSolmeriaAction(context, btcode, SolmeriaSequenceActionType.OnDisconnectResult, errorType, reason, false);
        }
    }

    public int getBeaconProximity() {
        return this.beaconProximity;
    }

    public void setBeaconProximity(int beaconProximity) {
        this.beaconProximity = beaconProximity;
    }

    public int getBeaconRssi() {
        return this.beaconRssi;
    }

    public void setBeaconRssi(int beaconRssi) {
        this.beaconRssi = beaconRssi;
    }

    /**
     * Copies manager options onto this peripheral, with null leaving current settings.
     * shouldRetryConnection feeds the retry decision in onDisconnectResult and autoAuthenticate
     * the check in onServicesDiscoveredBL.
     */
    public void setPreferences(PPLCentralManagerOptions options){
        if(options == null){
            return;
        }

        resetConnectRetryOnReset = options.shouldRetryConnection;
        retryDisconnection = options.shouldRetryDisconnection;
        retryWriteFlag = options.shouldRetryCharacteristicWrite;
        resetAuthRetryOnReset = options.shouldRetryAuthentication;
        autoAuthenticate = options.autoAuthenticate;
    }

    /**
     * Replaces any current auth protocol with a new SHA256Auth, dropping an exchange in progress,
     * and hands it the callback.
     */
    public void initKeyGenerationCallback(@Nullable KeyGenerationCallback callback){

        LogHelperLib.i("PPLPeripheral", "initKeyGenerationCallback");

        authProtocol = new SHA256Auth(this);
        authProtocol.initKeyGenerationCallback(callback);
    }

    public void pollRssiCallback(@Nullable RSSICallback callback){
        requestRssiCallback(PPLDiscoveredPeripheral.RSSI_POLLING_FREQUENCY, callback);
    }

    /**
     * Asks the peripheral itself for RSSI reports: both codes are flagged unencrypted, RESP_RSSI
     * becomes the expected reply and the frequency is sent as the second byte. Frequency 0 still
     * sends a request but leaves isPollingRssi false; values above 127 wrap when cast to a byte.
     */
    public void requestRssiCallback(int pollingFrequency, @Nullable RSSICallback callback){

        rssiCallback = callback;

        manager.commandRequiresEncryption.put(kPhoneToDevice_REQ_RSSI, false);
        manager.commandRequiresEncryption.put(kDeviceToPhone_RESP_RSSI, false);

        isPollingRssi = pollingFrequency > 0;
        setExpectedCommandResponse(kDeviceToPhone_RESP_RSSI);
        sendClearCommand("REQ_RSSI", new byte[]{kPhoneToDevice_REQ_RSSI, (byte) pollingFrequency});
    }

    /**
     * Handles RSSI read through the GATT link, a separate source from the RESP_RSSI replies in
     * didReceiveCommand; both feed the same sample queue and rssiCallback.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
        super.onReadRemoteRssi(gatt, rssi, status);

        // Added with trimming to maxRssiSamples but without updating the rssi field. The callback
        // gets the raw value even when status is not GATT_SUCCESS.
        rssiSamples.add(new RssiSample(rssi, System.currentTimeMillis()));
        while (rssiSamples.size() > maxRssiSamples) {
            rssiSamples.poll();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (rssiCallback == null) {
                    return;
                } else {
                    // the callback is guaranteed to be called AFTER the new rssi sample has been taken
                    rssiCallback.callback(status == BluetoothGatt.GATT_SUCCESS, rssi);
                }
            }
        });
    }


    /**
     * Returns after a warning when the adapter or GATT is missing, and does not pass on the
     * boolean from BluetoothGatt.readCharacteristic; the value arrives through the GATT read
     * callback.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogHelperLib.w("PPLPeripheral", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Picks the protocol from the first seed code: the SHA256 seed gives SHA256Auth and the AES128
     * seed AES128Auth. An existing protocol is kept, and any other code leaves it unset.
     */
    public void selectAuthProtocolWithCommand(byte commandCode) {

        LogHelperLib.i("PPLPeripheral", String.format("selectAuthProtocolWithCommand: %x", commandCode));

        String message;

        if (authProtocol != null) {
            LogHelperLib.w("PPLPeripheral", "auth protocol already selected, skipping...");

            return;
        } else if (SHA256Auth.kDeviceToPhone_SEND_SEED_SHA256 == commandCode) {
            authProtocol = new SHA256Auth(this);
            message = "selected SHA256 auth protocol";
        } else if (AES128Auth.kDeviceToPhone_SEND_SEED == commandCode) {
            authProtocol = new AES128Auth(this);
            message = "selected AES128 auth protocol";
        } else {
            LogHelperLib.e("PPLPeripheral", String.format("command not implemented for auth protocol selection: %x", commandCode));
            return;
        }

        LogHelperLib.i("PPLPeripheral", message);
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendClearCommand(@NonNull String tag, @NonNull byte[] commandToSendBytes) {
        sendClearCommand(tag, commandToSendBytes, null);
    }

    /**
     * Validates at once, then writes the bytes unencrypted after
     * characteristicWriteDelegateWaitMillis. The callback fires only on failure: immediately for a
     * missing characteristic or GATT or a bad length, and later from the handler with 5001 when
     * the value cannot be set or 5000 when the write is refused. A successful write gives no
     * callback; replies arrive through onCharacteristicDidChange.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendClearCommand(final String tag, final byte[] commandToSendBytes, @Nullable final BluetoothResponseCallback callback) {
        if (null == writeCharacteristic) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: null writeCharacteristic");
            if (callback != null) {
                callback.callback(false, null);
            }
            return;
        }

        if (null == mBluetoothGatt) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: null mBluetoothGatt");
            if (callback != null) {
                callback.callback(false, null);
            }
            return;
        }

        if (null == commandToSendBytes || commandToSendBytes.length == 0) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: aCommandBytes");
            if (callback != null) {
                callback.callback(false, null);
            }
            return;
        }

        // 20 bytes is the most one write here may carry; longer commands are refused, not split.
        if(commandToSendBytes.length > 20){
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: command with tag: "+tag+" data exceeds 20 bytes dimension. failing now...");
            if (callback != null) {
                callback.callback(false, null);
            }
            return;
        }

        // The discovery stamp is refreshed before the write has actually happened.
        setLastDiscovered(System.currentTimeMillis());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    LogHelperLib.d("PPLPeripheral", "sending command with tag: "+tag+" with "+commandToSendBytes.length+" bytes");

                    // Checked again because the characteristic can be cleared while the write
                    // waits on the handler.
                    if(writeCharacteristic == null){
                        LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: null writeCharacteristic. skipping write...");
                        return;
                    }

                    if (!writeCharacteristic.setValue(commandToSendBytes)) {
                        LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: the requested value couldn't be stored locally");
                        if (callback != null) {
                            callback.callback(false, new BluetoothResponseException(5001, "the requested value couldn't be stored locally - tag "+tag));
                        }
                        return;
                    }

                    if (mBluetoothGatt.writeCharacteristic(writeCharacteristic)) {
                        LogHelperLib.d("PPLPeripheral", "command with tag: "+tag+" sent.");
                    } else {
                        LogHelperLib.e("PPLPeripheral", "command with tag: "+tag+" error");
                        if (callback != null) {
                            callback.callback(false, new BluetoothResponseException(5000, "Write characteristic error for tag "+tag));
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are only logged; the callback is not told.
                    LogHelperLib.e("PPLPeripheral", "command with tag: "+tag+" exception: "+e.getMessage());
                }
            }
        }, characteristicWriteDelegateWaitMillis);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendClearCommand(@NonNull byte[] commandToSendBytes) {
        sendClearCommand("command", commandToSendBytes);
    }

    /**
     * Requests device info in the clear: request and reply code 65 are flagged unencrypted, the
     * expected reply is set, and the one-byte request is sent, after a connect when needed. The
     * stored callback fires from didReceiveCommand once the reply is parsed.
     */
    public void getDeviceInformationCallback(final BluetoothResponseCallback callback) {
        deviceInfoCallback = callback;
        commandToSend = -63;

        manager.commandRequiresEncryption.put(commandToSend, false);
        manager.commandRequiresEncryption.put((byte) 65, false);
        setExpectedCommandResponse((byte) 65);

        final byte[] request = new byte[]{commandToSend};

        if(!isConnected()){

            // When not connected, the request goes out only after a successful connect. A failed
            // connect reports failure to the device info callback.
            connectCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean success, BluetoothResponseException exception) {
                    if(success){
                        sendClearCommand(request);
                    } else if (callback != null) {
                        callback.callback(false, exception);
                    }
                }
            });
        } else {
            sendClearCommand(request);
        }
    }

    /**
     * Fails at once when not connected, or when authentication is required and missing. The reply
     * is handled by the RESP_REQ_CFG branch of didReceiveCommand only while isAuthenticated is
     * set.
     */
    public void getConnectionConfigurationCallback(final BluetoothResponseCallback callback) {
        if (!isConnected()) {

            String message = "ILLEGAL STATE: not connected";
            LogHelperLib.e("PPLPeripheral", message);

            if (callback != null) {
                callback.callback(false, new BluetoothResponseException(message));
            }
            return;
        }
        if (!isAuthenticated && requiresAuthentication) {

            String message = "ILLEGAL STATE: not authenticated";
            LogHelperLib.e("PPLPeripheral", message);

            if (callback != null) {
                callback.callback(false, new BluetoothResponseException(message));
            }
            return;
        }
        configurationCallback = callback;
        commandToSend = -109;
        commandToSendRequiresAuthentication = true;
        setExpectedCommandResponse((byte) 19);
        byte[] request = {commandToSend, commandToSend};

        // Authenticated peripherals use the tagged secure path; the clear path is reached only for
        // peripherals that require no authentication.
        if (isAuthenticated) {
            authProtocol.sendSecureCommand("REQ_CFG", request);
        } else {
            sendClearCommand(request);
        }
    }

    /**
     * Only stores the callback and duration; onCharacteristicDidChange requires the callback to be
     * set before it counts down timeoutLatch.
     */
    public void setTimeoutCallback(int timeoutMillis, final BluetoothResponseCallback callback) {
        timeoutCallback = callback;
        this.timeoutMillis = timeoutMillis;
    }

    public void unsetTimeoutCallback() {
        timeoutCallback = null;
    }

    /**
     * Writes power level and auth timeout; needs a connected, authenticated peripheral and a
     * timeout of at least 50. The values wait in the pending fields until RESP_SET_CFG confirms
     * them.
     */
    public void sendConnectionConfigurationCallback(int powerLevel, int timeoutAuth, BluetoothResponseCallback callback) {
        if (!isConnected()) {
            String message = "ILLEGAL STATE: not connected";
            LogHelperLib.e("PPLPeripheral", message);
            if (callback != null) {
                callback.callback(false, new BluetoothResponseException(message));
            }
            return;
        }

        // Unlike the read path, this requires authentication even for peripherals that need none,
        // since the frame always goes through authProtocol.
        if (!isAuthenticated) {
            String message = "ILLEGAL STATE: not authenticated";
            LogHelperLib.e("PPLPeripheral", message);
            if (callback != null) {
                callback.callback(false, new BluetoothResponseException(message));
            }
            return;
        }

        if (timeoutAuth < 50) {
            String message = "ILLEGAL ARGUMENT: timeout unacceptable value < 50";
            LogHelperLib.e("PPLPeripheral", message);
            if (callback != null) {
                callback.callback(false, new BluetoothResponseException("timeout unacceptable value < 50"));
            }
            return;
        }

        setConfigurationCallback = callback;
        commandToSend = -110;
        commandToSendRequiresAuthentication = true;
        setExpectedCommandResponse((byte) 18);

        pendingPowerLevel = powerLevel; // store these in temp
        pendingTimeoutAuth = timeoutAuth;

        // Nine-byte frame: the code twice, major 0, minor 0, power, then the timeout as a
        // big-endian short, so 300 is sent as 0x01 0x2C.
        ByteBuffer bb = ByteBuffer.allocate(9);
        bb.put((byte) -110);
        bb.put((byte) -110);
        bb.putShort((short) 0); // MAJOR NOT USED
        bb.putShort((short) 0); // MINOR NOT USED
        bb.put((byte) powerLevel);
        bb.putShort((short) timeoutAuth);

        authProtocol.sendSecureCommand("SET_CFG", bb.array());
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendIdentify() {
        sendIdentifyCallback(null);
    }

    /**
     * Not connected: sets bypassSecretCheck and connects, so onServicesDiscoveredBL runs the
     * identify instead of authenticating. Connected without an identify characteristic:
     * rediscovers services once with the same flag, giving up if it is already set. Connected with
     * it: writes a single 0 byte.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendIdentifyCallback(final BluetoothResponseCallback callback){
        identifyCallback = callback;

        LogHelperLib.e("PPLPeripheral", this.btcode+" send identify");

        if(checkIsConnected()){
            LogHelperLib.e("PPLPeripheral", this.btcode+" requested identify while already connected");

            if (identifyCharacteristic != null) {
                // An identify on an unauthenticated peripheral marks the coming disconnect as
                // expected, so onDisconnectResult reports success and does not retry.
                waitForDisconnect = !isAuthenticated;

                identifyCharacteristic.setValue(new byte[]{0});

                // Written directly rather than through sendClearCommand, so there is no length
                // check, delay or discovery stamp.
                final boolean writeResult = mBluetoothGatt.writeCharacteristic(identifyCharacteristic);
                LogHelperLib.e("PPLPeripheral", writeResult ? "identify command sent" : "identify command error");

                // Cleared so a later service discovery does not repeat the identify.
                bypassSecretCheck = false;

                // Reports the writeCharacteristic result after 500 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(identifyCallback != null){
                            identifyCallback.callback(writeResult, writeResult ? null : new BluetoothResponseException("identify command error"));
                        }
                    }
                }, 500);
            } else {
                if(bypassSecretCheck) {
                    LogHelperLib.e("PPLPeripheral", "the peripheral has no identify manager. skipping...");
                } else {
                    bypassSecretCheck = true;
                    mBluetoothGatt.discoverServices();
                }
            }
        } else {
            LogHelperLib.e("PPLPeripheral", "identify: not connected. connecting now...");
            bypassSecretCheck = true;
            connect();
        }
    }

    /**
     * BleResult variant without payload; the two-byte frame is built by the payload overload.
     */
    public void sendResultCommand(@NonNull String tag, final byte commandToSend, 
                                  final byte expectedResponse, @Nullable final BleResultCallback<? extends BleResult> callback) {
        sendResultCommand(tag, commandToSend, null, expectedResponse, callback);
    }

    /**
     * Builds the two-byte frame here and uses the tagged sendSecureCommand overload instead of
     * calling print itself.
     */
    public void sendResultCommand(@NonNull String tag, final byte commandToSend, 
                                  final byte expectedResponse, @Nullable final BluetoothResponseCallback callback) {
        setExpectedCommandResponse(expectedResponse);
        setCommandResultCallback(expectedResponse, callback);
        this.commandToSend = commandToSend;
        commandToSendRequiresAuthentication = true;

        authProtocol.sendSecureCommand(tag, new byte[]{commandToSend, commandToSend});
    }

    /**
     * Shows the btcode, which a RESP_REQ_INFO reply can replace.
     */
    @Override
    public String toString() {
        return btcode != null ? btcode : "peripheral with null btcode";
    }
}
