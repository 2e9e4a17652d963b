/*
 * Tests the SDK's open sequence and several peripheral parsers without a phone. The open tests
 * restore a SolmeriaPeripheral for a StandInLock and run execute with four callbacks that append
 * "stage:success" to events. They then idle the main looper and compare events and the lock's
 * openCount. The parser tests build ZTF, Wittkopp and Solmeria peripherals for fixed addresses and
 * mark them authenticated by setting the field. They feed reply bytes straight in and check the
 * parsed fields or the answers list that the answer helper fills.
 */
package com.solmeria.passepartout.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.solmeria.passepartout.auth.AES128Auth;
import com.solmeria.passepartout.auth.SHA256Auth;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.passepartout.models.PPLPeripheralUsage;
import com.solmeria.passepartout.peripherals.SolmeriaWiegandPeripheral;
import com.solmeria.passepartout.peripherals.WittkoppPeripheral;
import com.solmeria.passepartout.peripherals.ZTFPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.peripherals.solmeria.pin.SolmeriaPeripheralPin1;
import com.solmeria.stubs.lock.StandInLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J8 at the SDK's level: the peripheral restored for a lock's btcode and address connects to the
 * stand-in lock, authenticates with the secret the phone holds and opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpenLockTest {

    /**
     * One btcode for every open test; each restore builds a new StandInLock for it.
     */
    private static final String BTCODE = "4CE2F1010203";
    private static final String SHA256_SECRET = "82423DE57CFB135A0AA250C58F1AB8BB61C46E159AA31F0787F895AA586C708FD6A0483797A81C6A4B5F01BF9D8B109FCEF82620C02E8AC9FF8F4B461429CECFC0BCE52516D8C86B";
    /**
     * Differs from SHA256_SECRET; the wrong-secret test gives it to the phone while the lock keeps
     * SHA256_SECRET.
     */
    private static final String OTHER_SHA256_SECRET = "0D3B377D05095C2478132C41DC858D81DDC96FEBBBF092A4E1638C0EB1CA287B595EBC33CD9A719EE9BC46E7B191239B9DC09C1A684EEC47808B300BE3A542A6CA2E51440BE8F046";
    private static final String AES128_SECRET = "DD33FA01B7119110F4148C37C8C12788";

    private Context context;
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PPLCentralManager.client = null; // a fresh app each test
    }

    /**
     * Set by restore and read afterwards for openCount and dropLink.
     */
    private StandInLock lock;

    /** The peripheral that PPLCentralManager restores for the lock's btcode and address. */
    private SolmeriaPeripheral restore(String lockSecret, String phoneSecret) {
        // Lock and phone get separate secrets so that a test can make them differ.
        lock = new StandInLock(context, BTCODE, lockSecret);
        lock.install();
        SecretManager.getInstance().setSecretForBtcode(context, BTCODE, phoneSecret);
        return PPLCentralManager.getInstanceForApplication(context)
                .getOrRestorePeripheralWithBtcode(SolmeriaPeripheral.class, BTCODE, lock.address);
    }

    /** Opens as PeripheralUsageManager does: execute with its four stage callbacks. */
    private void execute(SolmeriaPeripheral peripheral) {
        PPLPeripheralUsage usage = new PPLPeripheralUsage();
        usage.command = SolmeriaCommand.SolmeriaCommandOpen;
        // The success tests expect exactly connect, auth and open, so in that case the disconnect
        // callback must not fire within the idled time.
        peripheral.execute(usage, record("connect"), record("auth"), record("open"), record("disconnect"));
    }

    private void open(String lockSecret, String phoneSecret) {
        execute(restore(lockSecret, phoneSecret));
        // Advances the looper's clock by 5 seconds, running every task due in that span, delayed
        // ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private BluetoothResponseCallback record(final String stage) {
        return new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
                // The list keeps call order, so the tests can compare whole sequences such as
                // connect:true, auth:true, open:true.
                events.add(stage + ":" + success);
            }
        };
    }

    @Test
    public void opensTheLockWithItsSha256Secret() {
        open(SHA256_SECRET, SHA256_SECRET);

        assertEquals(Arrays.asList("connect:true", "auth:true", "open:true"), events);
        assertEquals(1, lock.openCount);
    }

    @Test
    public void opensAnAes128Lock() {
        open(AES128_SECRET, AES128_SECRET);

        assertEquals(Arrays.asList("connect:true", "auth:true", "open:true"), events);
        assertEquals(1, lock.openCount);
    }

    @Test
    public void aWrongSecretFailsTheAuthenticationAndDropsTheLink() {
        open(SHA256_SECRET, OTHER_SHA256_SECRET);

        assertTrue(events.toString(), events.contains("auth:false"));
        assertTrue(events.toString(), events.contains("disconnect:true"));
        // Neither open outcome may appear: after a failed authentication the open stage is not
        // reached at all.
        assertTrue(events.toString(), !events.contains("open:true") && !events.contains("open:false"));
        assertEquals(0, lock.openCount);
    }

    @Test
    public void aLinkLostWhileAuthenticatingIsRetried() {
        SolmeriaPeripheral peripheral = restore(SHA256_SECRET, SHA256_SECRET);
        // Retry is switched on in the shared options after restore and before execute starts.
        PPLCentralManager.getInstanceForApplication(context).getOptions().enableRetry = true;
        execute(peripheral);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one by one until isAuthenticating is set, at most 100, so the
        // link drops during authentication rather than before or after it.
        for (int task = 0; task < 100 && !peripheral.isAuthenticating; task++) {
            looper.runOneTask();
        }
        lock.dropLink();
        looper.idleFor(Duration.ofSeconds(5));

        // Connect appears twice: the first link is lost, the retry connects again, and
        // authentication and opening then succeed once, as openCount 1 confirms.
        assertEquals(Arrays.asList("connect:true", "connect:true", "auth:true", "open:true"), events);
        assertEquals(1, lock.openCount);
    }

    @Test
    public void maximSha256GivesTheAuthenticationVectors() {
        // Each call does its own checks; this test fails only if one of them throws.
        SHA256Auth auth = new SHA256Auth();
        auth.test0();
        auth.test1();
        auth.test5();
    }

    /** A Wiegand reader's 34-bit frame: an even parity bit over the site code, then site code and card number, then an odd parity bit over the card number. */
    @Test
    public void wiegandFrameCarriesTheParityOfEachHalf() {
        // The 34 bits sit right-aligned in the 40 bits of five bytes. Bit 33 is the even parity,
        // set because the upper half 0x0001 has one 1 bit. Bit 17 is that bit. Bit 0 is the odd
        // parity, set because the lower half 0x0000 has none.
        assertArrayEquals(new byte[]{0x02, 0x00, 0x02, 0x00, 0x01},
                SolmeriaWiegandPeripheral.wiegandH10306_34bit("0001", "0000").array());
    }

    /** A ZTF lock's replies: its status bits, the values after the acknowledge byte, and a refused status request. */
    @Test
    public void ztfRepliesReachTheirValuesAndTheirCaller() {
        ZTFPeripheral ztf = new ZTFPeripheral(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("4C:E2:F1:0A:1B:30"), "ZTF",
                RuntimeEnvironment.getApplication());
        // Set directly, with no connection made, so the telegrams below are handled as from an
        // authenticated lock.
        ztf.isAuthenticated = true;
        byte stx = ZTFPeripheral.kZTF_STX, ack = ZTFPeripheral.kZTF_ACK;
        // Each telegram here is STX, a length byte, the command, ACK, then values; the length byte
        // is one more than the array's length (6 for five bytes, 7 for six).
        ztf.didReceiveTelegram(new byte[]{stx, 6, ZTFPeripheral.kZTF_REQUEST_STATUS, ack, 0x20});
        assertEquals(ZTFPeripheral.ZTFLockStatus.ZTFTimeDelayRunning, ztf.lockStatus);
        // The values after ACK are read in order: 30 as the time delay, 60 as the opening window.
        ztf.didReceiveTelegram(new byte[]{stx, 7, ZTFPeripheral.kZTF_READ_TIME_DELAY, ack, 30, 60});
        assertEquals(30, ztf.timeDelay);
        assertEquals(60, ztf.openingWindow);
        ztf.didReceiveTelegram(new byte[]{stx, 6, ZTFPeripheral.kZTF_READ_AUTOCLOSE_TIME, ack, 50});
        assertEquals(50, ztf.autocloseTime);

        List<String> answers = new ArrayList<>();
        // Registered under the status command, so the NAK reply that follows must answer it with
        // false.
        ztf.callbackMap.put(ZTFPeripheral.kZTF_REQUEST_STATUS, answer(answers, "status"));
        ztf.didReceiveTelegram(new byte[]{stx, 6, ZTFPeripheral.kZTF_REQUEST_STATUS, ZTFPeripheral.kZTF_NAK, ZTFPeripheral.kZTF_ERROR_BLOCKED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("status:false"), answers);

        // a reply in two blocks is read whole
        byte resp = ZTFPeripheral.kDeviceToPhone_ZTF_RESP_SEND_COMM;
        // Each block starts with the response code twice, then a block index, 1 for the first and
        // 0xFF for the last; joined they give STX 7 READ_TIME_DELAY ACK 40 70.
        ztf.didReceiveCommand(resp, new byte[]{resp, resp, 1, stx, 7, ZTFPeripheral.kZTF_READ_TIME_DELAY});
        ztf.didReceiveCommand(resp, new byte[]{resp, resp, (byte) 0xFF, ack, 40, 70});
        assertEquals(40, ztf.timeDelay);
        assertEquals(70, ztf.openingWindow);
        // a dataset upload builds its telegram whatever length it is given, and reaches the caller
        ztf.uploadDataset(new byte[]{1, 2}, 2, answer(answers, "upload"));
        assertEquals(Arrays.asList("status:false", "upload:false"), answers);
    }

    /** A Wittkopp lock's reply in two blocks is read, its remaining times after its status byte, and a command without a link reaches its caller. */
    @Test
    public void wittkoppStatusAndUnsentCommandsReachTheirValuesAndTheirCaller() {
        WittkoppPeripheral wittkopp = new WittkoppPeripheral(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("4C:E2:F1:0A:1B:31"), "Wittkopp",
                RuntimeEnvironment.getApplication());
        wittkopp.isAuthenticated = true;
        byte resp = WittkoppPeripheral.kDeviceToPhone_RESP_SEND_COMM;
        // Joined, the two blocks give STX, 8, REQUEST_STATUS, ACK, 0x20, 30, 60: the two remaining
        // times follow the status byte 0x20.
        wittkopp.didReceiveCommand(resp, new byte[]{resp, resp, 1, WittkoppPeripheral.kWittkopp_STX, 8, WittkoppPeripheral.kWittkopp_REQUEST_STATUS});
        wittkopp.didReceiveCommand(resp, new byte[]{resp, resp, (byte) 0xFF, WittkoppPeripheral.kWittkopp_ACK, 0x20, 30, 60});
        assertEquals(30, wittkopp.timeDelayRemainingTime);
        assertEquals(60, wittkopp.openingWindowRemainingTime);

        List<String> answers = new ArrayList<>();
        // The answer is checked with no looper idle, so it has to arrive during the call itself.
        wittkopp.closeCallback(answer(answers, "close"));
        assertEquals(Arrays.asList("close:false"), answers);
    }

    /** A memory partition's answer reaches its caller and not a later group id read, and a group id over 255 reads back whole. */
    @Test
    public void partitionAndGroupIdRepliesReachTheirCallerAndValue() {
        SolmeriaPeripheral lock = new SolmeriaPeripheral(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("4C:E2:F1:0A:1B:32"), "Solmeria",
                RuntimeEnvironment.getApplication());
        lock.isAuthenticated = true;
        // An AES128Auth is attached to the unconnected peripheral before any command is sent.
        lock.authProtocol = new AES128Auth(lock);
        List<String> answers = new ArrayList<>();
        lock.sendMemoryPartition(SolmeriaPeripheral.SolmeriaMemoryPartition.SclakMemoryPartition_Ext64kb_1000pin_4000log,
                answer(answers, "partition"));
        byte partition = SolmeriaPeripheral.kDeviceToPhone_RESP_SET_PART_PIN_LOG;
        // The reply is the response code twice, then 0.
        lock.didReceiveCommand(partition, new byte[]{partition, partition, 0});
        lock.readGroupId(answer(answers, "group"));
        byte group = SolmeriaPeripheral.kDeviceToPhone_RESP_REQ_ID_GRP;
        // The two bytes read big-endian give 0x01 × 256 + 0x2C = 256 + 44 = 300, more than one
        // byte can hold.
        lock.didReceiveCommand(group, new byte[]{group, group, 0x01, 0x2C});
        shadowOf(Looper.getMainLooper()).idle();
        // Partition before group shows that each reply reached its own callback, not the one
        // registered later.
        assertEquals(Arrays.asList("partition:true", "group:true"), answers);
        assertEquals(300, lock.groupId);
    }

    /** A PIN kept to calendar weeks keeps them all, from week 32 on too, in the bytes written to the lock and read back. */
    @Test
    public void aPinsWeeksSurviveItsBytes() {
        SolmeriaPeripheralPin1 pin = SolmeriaPeripheralPin1.defaultPin();
        pin.code = "43210";
        // Weeks 40 and 53 lie above 31; the list must come back through toData and pinWithData
        // with the same values in the same order.
        pin.weeks.addAll(Arrays.asList(2, 40, 53));
        assertEquals(Arrays.asList(2, 40, 53), SolmeriaPeripheralPin1.pinWithData(pin.toData()).weeks);
    }

    /**
     * Static, so tests without an instance field share it; each answer appends "command:ok" to the
     * list it is given.
     */
    private static BluetoothResponseCallback answer(final List<String> answers, final String command) {
        return new BluetoothResponseCallback() {
            @Override
            public void callback(boolean ok, BluetoothResponseException e) {
                answers.add(command + ":" + ok);
            }
        };
    }
}
