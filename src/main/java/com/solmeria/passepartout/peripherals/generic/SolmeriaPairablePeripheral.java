/*
 * Adds pairing to the Solmeria peripheral: it writes a new 72-byte secret and a btcode to the
 * device, and it reads back the btcode stored there. setSecretCodeCallback validates its inputs
 * and then, on the thread pool, sends four secure commands one at a time, blocking on pairingLatch
 * after each. didReceiveCommand counts that latch down when the matching authenticated response
 * arrives. Each send is posted to handler, so sendSecureCommand runs on the handler's thread while
 * the worker waits. getPairedBtcodeCallback sends GET_BTCODE, and the reply sets pairedBtcode and
 * fires btcodeCallback on the handler.
 */
package com.solmeria.passepartout.peripherals.generic;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.utils.BtcodeUtils;
import com.solmeria.passepartout.utils.HexStringUtils;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SolmeriaPairablePeripheral extends SolmeriaPeripheral  {

    /**
     * Hex of the 72-byte payload built during pairing. It is set before any command is sent, so it
     * holds the new value even when a later step fails.
     */
    public String pairedSecret;
    /**
     * Hex of reply bytes 3 to 8 from a successful GET_BTCODE, so 12 characters; it is left
     * unchanged when the read fails.
     */
    public String pairedBtcode;

    /**
     * Each response code is its request code with the top bit cleared, for example 0x9A gives
     * 0x1A.
     */
    public static final byte kPhoneToDevice_SET_BTCODE =  (byte) 0x9A ;//154
    public static final byte kPhoneToDevice_GET_BTCODE =  (byte) 0x9B ;//155
    public static final byte kPhoneToDevice_SET_SECRET =  (byte) 0x99 ;

    public static final byte kDeviceToPhone_RESP_GET_BTCODE =  (byte) 0x1B ;//27
    public static final byte kDeviceToPhone_RESP_SET_BTCODE =  (byte) 0x1A ;//26
    public static final byte kDeviceToPhone_RESP_SET_SECRET =  (byte) 0x19 ;

    /**
     * Null until the first pairing starts, and replaced by a fresh count-one latch before each
     * step; the worker awaits it and the receive path counts it down.
     */
    private CountDownLatch pairingLatch;
    /**
     * Only the most recent callback passed to getPairedBtcodeCallback is kept.
     */
    private BluetoothResponseCallback btcodeCallback;
    /**
     * Reason for the step that failed; the worker passes it to the failure callback.
     */
    private String pairingError;


    public SolmeriaPairablePeripheral(BluetoothDevice device, String displayName, Context applicationContext) {

        super(device, displayName, applicationContext);

    }

    /**
     * The two pairing responses fall through to the countDown at the end, the btcode read returns
     * early, and every other code, or any unauthenticated reply, goes to the superclass. The
     * payload of a pairing response is not inspected; its arrival alone releases the waiting step.
     */
    @Override
    public void didReceiveCommand(byte command, byte[] bytes) {
        final byte cmd = command;
        final boolean authenticated = isAuthenticated;
        if ( kDeviceToPhone_RESP_SET_SECRET == cmd  && authenticated) {
            LogHelperLib.e("PPLPeripheral", "RESP_SET_SECRET");
            // Without a pairing in progress there is no latch, and countDown would throw a
            // NullPointerException.
            if (pairingLatch == null) return;

            LogHelperLib.i("PPLPeripheral", this.btcode +" countdown pairing semaphore...");

        } else if ( kDeviceToPhone_RESP_GET_BTCODE == cmd && authenticated) {

            LogHelperLib.i("PPLPeripheral", "RESP_GET_BTCODE");
            // Byte 2 is the read status, and only the value 1 counts as success.
            boolean readSuccess = 1 == bytes[2];
            if (readSuccess) {

                // Six bytes become twelve hex characters; if the reply is shorter than 9 bytes,
                // copyOfRange pads the missing bytes with zeros.
                this.pairedBtcode = HexStringUtils.printHexBinary(Arrays.copyOfRange(bytes, 3, 9) );

                LogHelperLib.i("PPLPeripheral","received valid btcode: "+this.pairedBtcode);

            } else {

                LogHelperLib.w("PPLPeripheral","received invalid btcode (unsetted)");

            }
            // The callback runs on the handler's thread and never receives an error object, even
            // when the read failed.
            if (btcodeCallback != null) handler.post(new Runnable() {
                @Override
                public void run() {

                    btcodeCallback.callback(readSuccess,null);

                }
            });
            // Returning here keeps a btcode read from releasing a pairing step.
            return;

        } else if ( kDeviceToPhone_RESP_SET_BTCODE == cmd && authenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_SET_BTCODE");
            // Same guard as for SET_SECRET: no pairing latch means there is nothing to release.
            if (pairingLatch == null) return;
            LogHelperLib.e("PPLPeripheral", this.btcode +" countdown pairing semaphore...");

        } else {

            super.didReceiveCommand(cmd, bytes);
            return;
        }
        // Only the SET_SECRET and SET_BTCODE branches reach this line.
        pairingLatch.countDown();

    }

    /**
     * Sets the pending command state before sending, the same way each pairing step does. The
     * reply is handled above only if the link is authenticated by then.
     */
    public void getPairedBtcodeCallback(BluetoothResponseCallback callback) {

        this.btcodeCallback = callback;

        commandToSend= kPhoneToDevice_GET_BTCODE;
        commandToSendRequiresAuthentication = true;
        setExpectedCommandResponse(kDeviceToPhone_RESP_GET_BTCODE);
        // The frame is the request code written twice, the same two-byte header that every pairing
        // command starts with.
        authProtocol.sendSecureCommand(new byte[] {kPhoneToDevice_GET_BTCODE, kPhoneToDevice_GET_BTCODE});

    }

    /**
     * Argument and state failures call the callback at once, on the caller's thread. After the
     * worker starts, the result comes from the pool thread and is not posted to handler.
     */
    public void setSecretCodeCallback(final String btcode, final String secret, BluetoothResponseCallback callback) {

        if (secret == null || secret.length() == 0) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: secret is nil");
            if (callback != null) callback.callback(false, new BluetoothResponseException("ILLEGAL ARGUMENT: secret is nil"));

            return;
        }

        if (!SecretManager.isSHA256SecretValid(secret)) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: secret is not valid");
            if (callback != null) callback.callback(false, new BluetoothResponseException("ILLEGAL ARGUMENT: secret is not valid"));

            return;
        }

        if (btcode == null || btcode.length() == 0) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: btcode is nil");
            if (callback != null) callback.callback(false, new BluetoothResponseException("ILLEGAL ARGUMENT: btcode is nil"));

            return;
        }

        if (!BtcodeUtils.isBtcodeValid(btcode)) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: btcode is not valid");
            if (callback != null) callback.callback(false, new BluetoothResponseException("ILLEGAL ARGUMENT: btcode is not valid"));

            return;
        }


        // Authentication is checked only after all four argument checks pass.
        if (this.isAuthenticated == false) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: not authenticated");
            if (callback != null) callback.callback(false, new BluetoothResponseException("ILLEGAL STATE: not autenticated"));

            return;
        }

        // The first latch is created on the caller's thread, before the worker runs, so a
        // countDown always has a latch to act on.
        this.pairingLatch = new CountDownLatch(1);

        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run(){

                             // breaking out of this block reports the failure in pairingError
                             pairing:
                             try {
                                // Decoded bytes 0 to 31 form the key and bytes 32 to 63 the
                                // pre-shared secret. A secret shorter than 64 bytes is zero-padded
                                // by copyOfRange; one shorter than 32 bytes makes copyOfRange
                                // throw, and the catch below reports it.
                                byte[] secret_bytes = HexStringUtils.hexStringToByteArray(secret);

                                 byte[] key = Arrays.copyOfRange(secret_bytes, 0, 32);

                                 // The IC is the first 8 bytes of the key, not separate data.
                                 byte [] ic = Arrays.copyOfRange(secret_bytes, 0, 8);

                                 byte[] sequential_pre_shared_secret = Arrays.copyOfRange(secret_bytes, 32, 64);

                                 // Each 16-byte half travels in its own command because the first
                                 // two commands carry only 16 bytes of secret each.
                                 byte[] sequential_pre_shared_secret1 = Arrays.copyOfRange(sequential_pre_shared_secret, 0, 16);

                                 byte[] sequential_pre_shared_secret2 = Arrays.copyOfRange(sequential_pre_shared_secret, 16, 32);

                                 byte[] sequential_btcode = HexStringUtils.hexStringToByteArray(btcode);

                                 // Looks up the stored secret for the device's current btcode; its
                                 // bytes 64 to 71 carry over unchanged as the sequence field of
                                 // the new payload.
                                 byte[] old_sequential_pre_shared_secret = HexStringUtils.hexStringToByteArray(SecretManager.getInstance().secretForBtcode(PPLCentralManager.getClient().getContext(),getBtcode()));

                                 byte[] seq = Arrays.copyOfRange(old_sequential_pre_shared_secret, 64, 72);


                                 // 32 bytes of key, 32 of pre-shared secret and 8 of sequence make
                                 // 72 bytes. The payload is only recorded in pairedSecret; the
                                 // device receives it piece by piece.
                                 ByteBuffer payload = ByteBuffer.allocate(72);
                                 payload.put( key );
                                 payload.put( sequential_pre_shared_secret);
                                 payload.put( seq );
                                 final byte [] payloadBytes = payload.array();
                                 pairedSecret = HexStringUtils.printHexBinary(payloadBytes);

                                 // The expected command and response are set before the send is
                                 // posted, so the reply is matched when it arrives.
                                 commandToSend= kPhoneToDevice_SET_SECRET;
                                 setExpectedCommandResponse(kDeviceToPhone_RESP_SET_SECRET);
                                 commandToSendRequiresAuthentication = true;

                                 LogHelperLib.i("PPLPeripheral", "sendResultCommand: "+kPhoneToDevice_SET_SECRET);

                                 // 2 header bytes plus part index 0 plus 16 secret bytes give 19
                                 // bytes.
                                 ByteBuffer firstCommand = ByteBuffer.allocate(19);

                                 firstCommand.put( kPhoneToDevice_SET_SECRET );
                                 firstCommand.put( kPhoneToDevice_SET_SECRET );
                                 firstCommand.put( (byte)0x00 );
                                 firstCommand.put( sequential_pre_shared_secret1 );


                                 final byte [] firstCommandBytes = firstCommand.array();


                                 handler.post(new Runnable() {
                                     @Override
                                     public void run() {
                                         authProtocol.sendSecureCommand(firstCommandBytes);

                                     }
                                 });

                                 try {
                                    // A false return means 30 seconds passed with no SET_SECRET
                                    // response.
                                    if (!pairingLatch.await(30, TimeUnit.SECONDS)) { pairingError = "set secret 1/2 timeout"; LogHelperLib.e("PPLPeripheral", pairingError); break pairing; }
                                } catch (InterruptedException e) {
                                    pairingError = "set secret 1/2 timeout";
                                    LogHelperLib.e("PPLPeripheral", "InterruptedException: ", e);
                                    LogHelperLib.e("PPLPeripheral", pairingError);
                                    break pairing;
                                }
                                LogHelperLib.i("PPLPeripheral", "send secret 1/2 completed");
                                // A spent latch would let the next await return at once, so a new
                                // one is needed before the next send.
                                pairingLatch = new CountDownLatch(1);


                                // The expected response is set again for the second half.
                                setExpectedCommandResponse(kDeviceToPhone_RESP_SET_SECRET);
                                ByteBuffer secondCommand = ByteBuffer.allocate(19);

                                secondCommand.put( kPhoneToDevice_SET_SECRET );
                                secondCommand.put( kPhoneToDevice_SET_SECRET );
                                secondCommand.put( (byte)0x01 );
                                secondCommand.put( sequential_pre_shared_secret2 );


                                final byte [] secondCommandBytes = secondCommand.array();

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        authProtocol.sendSecureCommand(secondCommandBytes);

                                    }
                                });

                                try {
                                    if (!pairingLatch.await(30, TimeUnit.SECONDS)) { pairingError = "set secret 2/2 timeout"; LogHelperLib.e("PPLPeripheral", pairingError); break pairing; }
                                } catch (InterruptedException e) {
                                    pairingError = "set secret 2/2 timeout";
                                    LogHelperLib.e("PPLPeripheral", "InterruptedException: ", e);
                                    break pairing;

                                }
                                LogHelperLib.i("PPLPeripheral", "send secret 2/2 completed");
                                pairingLatch = new CountDownLatch(1);


                                // The third frame is 13 bytes: the 2-byte header, part index 2,
                                // the secret page as a big-endian short, and the 8-byte IC.
                                short secretPage= authProtocol.getSecretPage();

                                ByteBuffer thirdCommand = ByteBuffer.allocate(13);
                                thirdCommand.put( kPhoneToDevice_SET_SECRET );
                                thirdCommand.put( kPhoneToDevice_SET_SECRET );
                                thirdCommand.put( (byte)0x02 );
                                thirdCommand.putShort( secretPage );
                                thirdCommand.put( ic );


                                final byte [] thirdCommandBytes = thirdCommand.array();

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        authProtocol.sendSecureCommand(thirdCommandBytes);

                                    }
                                });
                                try {
                                    if (!pairingLatch.await(30, TimeUnit.SECONDS)) { pairingError = "set secret IC + SEQ timeout"; LogHelperLib.e("PPLPeripheral", pairingError); break pairing; }
                                } catch (InterruptedException e) {
                                    pairingError = "set secret IC + SEQ timeout";
                                    LogHelperLib.e("PPLPeripheral", pairingError);
                                    break pairing;
                                }
                                LogHelperLib.i("PPLPeripheral", "send IC+SEQ completed");
                                pairingLatch = new CountDownLatch(1);

                                // The last step expects the SET_BTCODE response, which the receive
                                // path also turns into a countDown.
                                setExpectedCommandResponse(kDeviceToPhone_RESP_SET_BTCODE);

                                commandToSend= kPhoneToDevice_SET_BTCODE;
                                commandToSendRequiresAuthentication = true;

                                // The frame is 2 header bytes plus 6 btcode bytes. A shorter
                                // btcode leaves trailing zeros; a longer one overflows the buffer,
                                // and the catch below reports it.
                                ByteBuffer fourthCommand = ByteBuffer.allocate(8);
                                fourthCommand.put( kPhoneToDevice_SET_BTCODE );
                                fourthCommand.put( kPhoneToDevice_SET_BTCODE );
                                fourthCommand.put( sequential_btcode );

                                final byte [] fourthCommandBytes = fourthCommand.array();
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        authProtocol.sendSecureCommand(fourthCommandBytes);

                                    }
                                });
                                try {
                                    if (!pairingLatch.await(30, TimeUnit.SECONDS)) { pairingError = "set secret btcode write timeout"; LogHelperLib.e("PPLPeripheral", pairingError); break pairing; }
                                } catch (InterruptedException e) {
                                    pairingError = "set secret btcode write failed";
                                    LogHelperLib.e("PPLPeripheral", "InterruptedException: ", e);
                                }
                                LogHelperLib.i("PPLPeripheral", "send btcode completed");

                                // Success is reported from the pool thread.
                                if (callback != null) callback.callback(true, null);
                                return;

                            } catch (Exception e) {
                                // Catches any failure while decoding, looking up or building the
                                // frames, as well as the exceptions noted above.
                                pairingError = "exception: "+e.getLocalizedMessage();
                                LogHelperLib.e("PPLPeripheral", "Exception: ", e);

                            }

                                 // Reached by every break out of the pairing block and by the
                                 // catch above, with pairingError giving the reason.
                                 if (callback != null) callback.callback(false, new BluetoothResponseException(pairingError));

                }

            });

    }



}
