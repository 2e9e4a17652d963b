// Stand-in for a Bluetooth smart lock (a device, not rebuilt): see the class comment below.
package com.solmeria.stubs.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.passepartout.maxim.MaximSha256;
import com.solmeria.passepartout.peripherals.solmeria.pin.SolmeriaPeripheralPin;
import com.solmeria.passepartout.utils.SolmeriaGattAttributes;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a Bluetooth smart lock (a device, which is not rebuilt here), written from the SDK's
 * own code. Behind Robolectric's Bluetooth shadows it has the address of its btcode, advertises
 * as the scanners expect it (name "Solmeria", an iBeacon frame whose major and minor carry the
 * half btcode), accepts the GATT connection, offers the Solmeria service with its write and
 * notify characteristics and the identify service, runs the lock's side of the SHA-256
 * (144-hex secret) or AES-128 (32-hex secret) authentication with the secret it is given, and
 * answers SET_OUT (activating opens it; a code it carries must be the PUK or a PIN the lock holds) and the
 * battery status request (80 %, its open count). It keeps a
 * keypad PUK (REQ_PUK sets it when it has none, takes it in, or unsets it) and, once the PUK is in, the
 * keypad PINs written to its slots (SET_PIN_1 and SET_PIN_2, each half of the slot's record), and its user
 * configuration (REQ_CFG_USER reads it, SET_CFG_USER writes it). As an accessory (a
 * keypad, key fob or reader, whose btcode names its kind) it takes the pairing to a lock: that lock's btcode
 * (SET_BTCODE, read back by GET_BTCODE) and secret (SET_SECRET, in three parts). As an Entrematic lock it passes the
 * telegrams sent to its operator (SEND_TELEGRAM packets) and returns the operator's answer. For a firmware update it offers the OTAU services: its
 * key block (its address first) on request, a restart into its boot loader, and there the image
 * upload, after which it restarts with the new firmware.
 */
public class StandInLock {

    private static final byte INIT_AUTH = (byte) 0xA0, INIT_AUTH_EXT = (byte) 0xA8;
    private static final byte SEED_SHA256 = 0x28, MAC_SHA256 = (byte) 0xA9, ACK_SHA256 = 0x29;
    private static final byte SEED_AES128 = 0x20, AUTH_AES128 = (byte) 0xA1, ACK_AES128 = 0x21;
    private static final byte SET_OUT = (byte) 0x90, RESP_OUT = 0x10, RESP_UNKNOWN = 127;
    private static final byte SET_CFG_USER = (byte) 0x95, RESP_SET_CFG_USER = 0x15, REQ_CFG_USER = (byte) 0x96, RESP_REQ_CFG_USER = 0x16;
    private static final byte REQ_STS_BATT = (byte) 0xC5, RESP_REQ_STS_BATT = 0x45;
    private static final byte REQ_PUK = (byte) 0xD0, RESP_REQ_PUK = 0x50, PUK_INSERT = 0, PUK_SET = 1, PUK_UNSET = 2;
    private static final byte SET_PIN_1 = (byte) 0xD3, RESP_SET_PIN_1 = 0x53, SET_PIN_2 = (byte) 0xD4, RESP_SET_PIN_2 = 0x54;
    private static final byte SET_SECRET = (byte) 0x99, RESP_SET_SECRET = 0x19, SET_BTCODE = (byte) 0x9A, RESP_SET_BTCODE = 0x1A;
    private static final byte GET_BTCODE = (byte) 0x9B, RESP_GET_BTCODE = 0x1B;
    private static final byte SEND_TELEGRAM = (byte) 0xE0, RESP_TELEGRAM = 0x60;

    public final String btcode;
    public final String address;
    private final Context context;
    private final byte[] secret;
    private final boolean sha256;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();

    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback central;
    private BluetoothGattCharacteristic notifyCharacteristic;

    private boolean authenticated;
    private byte[] seed;
    private byte[] mac;
    private byte[] cod;

    private boolean boot;
    private ByteArrayOutputStream upload;
    private BluetoothGattCharacteristic dataTransfer;
    /** The image the last firmware update installed. */
    public byte[] firmware;

    /** The keypad PUK the lock keeps (null until one is set) and the PIN codes in its slots. */
    public String puk;
    public final Map<Integer, String> pins = new TreeMap<>();
    private boolean pukIn;
    private byte[] pinHalf;
    private int pinSlot;

    /**
     * The user configuration the lock keeps: LED power, settings (bit 0 buzzer, bit 1 LED, bit 2 wrong-PIN
     * feedback), installed (bit 0), auto-close time; from the factory LED at 50, all settings on, not installed.
     */
    public byte[] userConfiguration = {0x32, 0x07, 0x00, 10};

    /**
     * As an accessory: the btcode of the lock it is paired to (null until SET_BTCODE), and what SET_SECRET gave it of
     * that lock's secret: its pre-shared secret (32 bytes), the secret page (2) and the first 8 bytes of its key.
     */
    public String pairedBtcode;
    public final byte[] pairedSecret = new byte[42];

    /** As an Entrematic lock: the telegrams passed on to its operator, whole. */
    public final List<byte[]> telegrams = new ArrayList<>();
    private ByteArrayOutputStream telegram;

    /** How many times SET_OUT activated the lock. */
    public int openCount;
    public boolean outputActive;

    public StandInLock(Context context, String btcode, String secretHex) {
        this.context = context;
        this.btcode = btcode;
        this.address = btcode.replaceAll("(..)(?!$)", "$1:");
        this.secret = hex(secretHex);
        this.sha256 = secretHex.length() == 144;
    }

    /**
     * Turns the phone's Bluetooth on and puts the lock within its reach: the adapter's device for
     * the lock's address connects to this lock.
     */
    public BluetoothDevice install() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = adapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Solmeria");
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        return device;
    }

    /**
     * One advertisement: kept for the scans to come and given to the running ones.
     */
    public void advertise(int rssi) {
        byte[] record = advertisedData();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothAdapter adapter = adapter();
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, record);
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(scanner).addScanResult(result);
    }

    /** Drops the link, as a lock going out of reach. */
    public void dropLink() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private byte[] advertisedData() {
        String name = "Solmeria";
        int half = Integer.parseInt(btcode.substring(6), 16);
        UUID uuid = UUID.fromString(SCKPeripheralType.allUUIDs().get(SCKPeripheralType.fromClass(SCKPeripheralType.classFromBtcode(btcode))));
        ByteBuffer buffer = ByteBuffer.allocate(3 + 2 + name.length() + 27);
        buffer.put(new byte[]{2, 0x01, 0x06});
        buffer.put((byte) (name.length() + 1)).put((byte) 0x09).put(name.getBytes());
        buffer.put((byte) 26).put((byte) 0xFF).put(new byte[]{0x4C, 0x00, 0x02, 0x15});
        buffer.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        buffer.putShort((short) (half / 10000)).putShort((short) (half % 10000)).put((byte) -59);
        return buffer.array();
    }

    // the phone opened a GATT connection to the lock
    private void accept(final BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        central = shadow.getGattCallback();
        authenticated = false;
        pukIn = false;
        pinHalf = null;

        dataTransfer = characteristic(SolmeriaGattAttributes.characteristicDataTransferUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ);
        BluetoothGattService otau = new BluetoothGattService(UUID.fromString(boot ? SolmeriaGattAttributes.serviceBootOtauUuid
                : SolmeriaGattAttributes.serviceApplicationOtauUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        otau.addCharacteristic(dataTransfer);
        otau.addCharacteristic(characteristic(SolmeriaGattAttributes.characteristicCurrentAppUuid, BluetoothGattCharacteristic.PROPERTY_WRITE));
        otau.addCharacteristic(characteristic(boot ? SolmeriaGattAttributes.characteristicTransferControlUuid
                : SolmeriaGattAttributes.characteristicGetKeyBlockUuid, BluetoothGattCharacteristic.PROPERTY_WRITE));
        shadow.addDiscoverableService(otau);

        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SolmeriaGattAttributes.serviceSolmeria), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(SolmeriaGattAttributes.characteristicSolmeriaWrite),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(SolmeriaGattAttributes.characteristicSolmeriaRead),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyCharacteristic);
        BluetoothGattService identify = new BluetoothGattService(UUID.fromString(SolmeriaGattAttributes.serviceIdentify), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        identify.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(SolmeriaGattAttributes.characteristicIdentify),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        if (!boot) {
            shadow.addDiscoverableService(service);
            shadow.addDiscoverableService(identify);
            shadow.allowCharacteristicNotification(notifyCharacteristic);
        }

        // the lock hears every write the phone makes
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                central.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                central.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                central.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                central.onCharacteristicRead(g, characteristic, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                final byte[] written = characteristic.getValue().clone();
                String uuid = characteristic.getUuid().toString();
                if (uuid.equals(SolmeriaGattAttributes.characteristicSolmeriaWrite)) {
                    handler.post(() -> receive(written));
                } else {
                    otau(uuid, written);
                }
                central.onCharacteristicWrite(g, characteristic, status);
            }
        });
        // the radio link comes up a moment later
        handler.post(gatt::connect);
    }

    private static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
    }

    // the firmware update side: key block reads, restart into the boot loader, image upload
    private void otau(String uuid, byte[] value) {
        if (uuid.equals(SolmeriaGattAttributes.characteristicGetKeyBlockUuid)) {
            int offset = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
            int length = (value[2] & 0xFF) | (value[3] & 0xFF) << 8;
            byte[] keyBlock = Arrays.copyOf(hex(btcode), 64);
            dataTransfer.setValue(Arrays.copyOfRange(keyBlock, offset, offset + length));
        } else if (uuid.equals(SolmeriaGattAttributes.characteristicCurrentAppUuid) && !boot && value[0] == 0) {
            restart(true);
        } else if (uuid.equals(SolmeriaGattAttributes.characteristicTransferControlUuid) && value[0] == 2) {
            upload = new ByteArrayOutputStream();
        } else if (uuid.equals(SolmeriaGattAttributes.characteristicTransferControlUuid) && value[0] == 4 && upload != null) {
            firmware = upload.toByteArray();
            restart(false);
        } else if (uuid.equals(SolmeriaGattAttributes.characteristicDataTransferUuid) && boot && upload != null) {
            upload.write(value, 0, value.length);
        }
    }

    private void restart(final boolean intoBootLoader) {
        handler.post(() -> {
            boot = intoBootLoader;
            dropLink();
        });
    }

    private void receive(byte[] data) {
        if (!authenticated) {
            authenticate(data);
            return;
        }
        byte[] command = sha256 ? shaCrypt(data) : aesCrypt(data);
        if (sha256 && command[1] != command[0]) {
            dropLink(); // out of sync
            return;
        }
        if (command[0] == SET_OUT && command.length >= 4) {
            byte action = command[2];
            // a code (not FFFFFF, the phone's own key) opens only if the lock holds it: else 1, not found
            byte[] code = command.length >= 9 ? Arrays.copyOfRange(command, 6, 9) : new byte[]{-1, -1, -1};
            String given = SolmeriaPeripheralPin.pinCodeFromData(code);
            byte status = Arrays.equals(code, new byte[]{-1, -1, -1}) || given.equals(puk) || pins.containsValue(given) ? 0 : (byte) 1;
            if (status == 0 && action == 0x01) {
                outputActive = true;
                openCount++;
            } else if (status == 0 && action == 0x02) {
                outputActive = false;
            }
            send(encrypt(new byte[]{RESP_OUT, RESP_OUT, (byte) (outputActive ? 1 : 0), status}));
        } else if (command[0] == REQ_STS_BATT) {
            // percentage, open count, residual capacity, standby and low voltage (mV)
            send(encrypt(ByteBuffer.allocate(11).put(RESP_REQ_STS_BATT).put(RESP_REQ_STS_BATT).put((byte) 80)
                    .putShort((short) openCount).putShort((short) 900).putShort((short) 3000).putShort((short) 2600).array()));
        } else if (command[0] == REQ_PUK && command.length >= 6) {
            String given = SolmeriaPeripheralPin.pinCodeFromData(Arrays.copyOfRange(command, 3, 6));
            byte status = 0; // OK; 1 a wrong PUK, 2 none set (or one is set already)
            if (command[2] == PUK_SET && (puk == null || pukIn)) {
                puk = given;
            } else if (command[2] == PUK_SET || puk == null) {
                status = 2;
            } else if (!puk.equals(given)) {
                status = 1;
            } else if (command[2] == PUK_UNSET) {
                puk = null;
            }
            pukIn = status == 0 && command[2] != PUK_UNSET;
            send(encrypt(new byte[]{RESP_REQ_PUK, RESP_REQ_PUK, status}));
        } else if ((command[0] == SET_PIN_1 || command[0] == SET_PIN_2) && command.length >= 20) {
            // 0 done; 1 no PUK taken in; 3 the record's second half without its first
            int slot = (command[2] & 0xFF) << 8 | command[3] & 0xFF;
            byte[] half = Arrays.copyOfRange(command, 4, 20);
            byte status = pukIn ? 0 : (byte) 1;
            if (status == 0 && command[0] == SET_PIN_1) {
                pinHalf = half;
                pinSlot = slot;
            } else if (status == 0 && (pinHalf == null || pinSlot != slot)) {
                status = 3;
            } else if (status == 0) {
                // the record: 2 bytes of flags, then the code in 3 bytes
                pins.put(slot, SolmeriaPeripheralPin.pinCodeFromData(Arrays.copyOfRange(pinHalf, 2, 5)));
                pinHalf = null;
            }
            byte response = command[0] == SET_PIN_1 ? RESP_SET_PIN_1 : RESP_SET_PIN_2;
            send(encrypt(new byte[]{response, response, status}));
        } else if (command[0] == REQ_CFG_USER) {
            send(encrypt(ByteBuffer.allocate(2 + userConfiguration.length).put(RESP_REQ_CFG_USER).put(RESP_REQ_CFG_USER)
                    .put(userConfiguration).array()));
        } else if (command[0] == SET_CFG_USER && command.length >= 4) {
            // a keypad writes only its first two bytes, LED power and settings
            System.arraycopy(command, 2, userConfiguration, 0, Math.min(4, command.length - 2));
            send(encrypt(new byte[]{RESP_SET_CFG_USER, RESP_SET_CFG_USER, 0}));
        } else if (command[0] == SET_SECRET && command.length >= 13 && command[2] >= 0 && command[2] <= 2) {
            // parts 0 and 1: the halves of the pre-shared secret; part 2: the secret page and the key's first 8 bytes
            System.arraycopy(command, 3, pairedSecret, 16 * command[2], command[2] < 2 ? 16 : 10);
            send(encrypt(new byte[]{RESP_SET_SECRET, RESP_SET_SECRET, 0}));
        } else if (command[0] == SET_BTCODE && command.length >= 8) {
            pairedBtcode = hex(Arrays.copyOfRange(command, 2, 8));
            send(encrypt(new byte[]{RESP_SET_BTCODE, RESP_SET_BTCODE, 0}));
        } else if (command[0] == GET_BTCODE) {
            // 1 and the btcode once one is set, else 0
            ByteBuffer reply = ByteBuffer.allocate(9).put(RESP_GET_BTCODE).put(RESP_GET_BTCODE).put((byte) (pairedBtcode != null ? 1 : 0));
            send(encrypt((pairedBtcode != null ? reply.put(hex(pairedBtcode)) : reply).array()));
        } else if (command[0] == SEND_TELEGRAM && command.length >= 3) {
            // a telegram for the operator comes in packets (sequence 1, 2, ..., 0xFF the last); the operator, which is
            // not modelled further, acknowledges it by returning it, in packets of 14 bytes framed the same way
            if (telegram == null) {
                telegram = new ByteArrayOutputStream();
            }
            telegram.write(command, 3, command.length - 3);
            if (command[2] == (byte) 0xFF) {
                byte[] whole = telegram.toByteArray();
                telegram = null;
                telegrams.add(whole);
                for (int at = 0; at == 0 || at < whole.length; at += 14) {
                    int length = Math.min(14, whole.length - at);
                    byte sequence = at + length >= whole.length ? (byte) 0xFF : (byte) (at / 14 + 1);
                    send(encrypt(ByteBuffer.allocate(3 + length).put(RESP_TELEGRAM).put(RESP_TELEGRAM).put(sequence)
                            .put(whole, at, length).array()));
                }
            }
        } else {
            send(encrypt(new byte[]{RESP_UNKNOWN, RESP_UNKNOWN}));
        }
    }

    private void authenticate(byte[] data) {
        if (data[0] == INIT_AUTH || data[0] == INIT_AUTH_EXT) {
            seed = new byte[16];
            random.nextBytes(seed);
            ByteBuffer reply = sha256 ? ByteBuffer.allocate(19).put(SEED_SHA256).put((byte) 0).put((byte) 1)
                    : ByteBuffer.allocate(17).put(SEED_AES128);
            send(reply.put(seed).array());
        } else if (sha256 && data[0] == MAC_SHA256 && seed != null) {
            byte[] sd = new byte[32];
            for (int i = 0; i < 16; i++) {
                sd[i] = seed[i];
                sd[31 - i] = (byte) ~seed[i];
            }
            mac = sha(sd);
            authenticated = Arrays.equals(Arrays.copyOfRange(data, 1, 17), Arrays.copyOf(mac, 16));
            send(new byte[]{ACK_SHA256, (byte) (authenticated ? 0 : 1)});
        } else if (!sha256 && data[0] == AUTH_AES128 && seed != null) {
            cod = aes(seed);
            authenticated = Arrays.equals(Arrays.copyOfRange(data, 1, 5), Arrays.copyOf(cod, 4));
            if (authenticated) {
                cod = aes(cod);
            }
            send(new byte[]{ACK_AES128, (byte) (authenticated ? 0 : 1)});
        }
    }

    private byte[] encrypt(byte[] reply) {
        return sha256 ? shaCrypt(reply) : aesCrypt(reply);
    }

    // SHA-256 session: each frame moves the MAC on and is XORed with it after its clear first byte
    private byte[] shaCrypt(byte[] frame) {
        mac = sha(mac);
        byte[] out = frame.clone();
        for (int i = 1; i < out.length; i++) {
            out[i] ^= mac[i - 1];
        }
        return out;
    }

    // AES-128 session: each frame is XORed with the current code, which then moves on
    private byte[] aesCrypt(byte[] frame) {
        byte[] key = cod;
        cod = aes(key);
        byte[] out = frame.clone();
        for (int i = 0; i < out.length; i++) {
            out[i] ^= key[i];
        }
        return out;
    }

    // the lock's SHA-256 engine over the one-time page: secret code, MAC, session key, nonce, each
    // 4-byte word in reverse order, then command and counters (zero)
    private byte[] sha(byte[] macIn) {
        byte[] page = new byte[119];
        reverseWords(secret, 0, page, 0, 32);
        reverseWords(macIn, 0, page, 32, 32);
        reverseWords(secret, 32, page, 64, 32);
        reverseWords(secret, 64, page, 96, 8);
        byte[] digest = new byte[32];
        MaximSha256.ComputeSHA256(page, page.length, 1, 1, digest);
        return digest;
    }

    private static void reverseWords(byte[] from, int offset, byte[] to, int at, int length) {
        for (int i = 0; i < length; i++) {
            to[at + i] = from[offset + (i / 4) * 4 + 3 - i % 4];
        }
    }

    private byte[] aes(byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"));
            return cipher.doFinal(Arrays.copyOf(block, 16));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(byte[] value) {
        if (gatt == null) {
            return;
        }
        notifyCharacteristic.setValue(value);
        central.onCharacteristicChanged(gatt, notifyCharacteristic, value.clone());
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
