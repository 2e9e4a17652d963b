/*
 * Drives a key fob over the authenticated channel: its operation mode, group number, type and
 * per-button programming. Each request method stores its callback in a dedicated field, marks the
 * expected response code and sets commandToSend. It then passes authProtocol.sendSecureCommand a
 * payload that starts with the command byte twice. didReceiveCommand matches replies by code,
 * parses them into the public fields (groupMode, groupName, fobType, numButtons, buttons) and
 * posts the stored callback to the handler. Replies that arrive before authentication, and unknown
 * codes, go to the superclass.
 */
package com.solmeria.passepartout.peripherals.sclakfob;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.auth.SHA256Auth;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.generic.SolmeriaPairablePeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class SolmeriaFobPeripheral extends SolmeriaPairablePeripheral {
    private static final String logTag = "SolmeriaFobPeripheral";

    /**
     * Each reply code is its request code minus 128; for example, SET_MODE_FUNZ 178 is answered
     * with 50.
     */
    public static final byte kDeviceToPhone_RESP_SET_MODE_FUNZ = (byte) 50;
    public static final byte kDeviceToPhone_RESP_REQ_MODE_FUNZ = (byte) 51;
    public static final byte kDeviceToPhone_RESP_SET_GRP_TYPE = (byte) 52;
    public static final byte kDeviceToPhone_RESP_REQ_GRP_TYPE = (byte) 53;
    public static final byte kDeviceToPhone_RESP_REQ_TYPE_KEYFOB = (byte) 54;
    public static final byte kDeviceToPhone_RESP_SET_SK_SHA256 = (byte) 55;
    public static final byte kDeviceToPhone_RESP_SET_PRG_KEY = (byte) 58;
    public static final byte kDeviceToPhone_RESP_REQ_PRG_KEY = (byte) 59;
    public static final byte kDeviceToPhone_RESP_REQ_RESET_VLDY = (byte) 60;

    /**
     * Request codes above 127 do not fit a signed byte, hence the casts; they are stored as
     * negative values.
     */
    public static final byte kPhoneToDevice_SET_MODE_FUNZ = (byte) 178;
    public static final byte kPhoneToDevice_REQ_MODE_FUNZ = (byte) 179;
    public static final byte kPhoneToDevice_SET_GRP_TYPE = (byte) 180;
    public static final byte kPhoneToDevice_REQ_GRP_TYPE = (byte) 181;
    public static final byte kPhoneToDevice_REQ_TYPE_KEYFOB = (byte) 182;
    public static final byte kPhoneToDevice_SET_SK_SHA256 = (byte) 183;
    public static final byte kPhoneToDevice_SET_PRG_KEY = (byte) 186;
    public static final byte kPhoneToDevice_REQ_PRG_KEY = (byte) 187;
    public static final byte kPhoneToDevice_REQ_RESET_VLDY = (byte) 188;

    public static final String OLD_REMOTE_FW_VERSION = "1.00";

    /**
     * These fields are filled from device replies. groupMode also decides the layout that
     * configureButton sends.
     */
    public boolean groupMode;
    public boolean timeValidity;
    public int numHoursTimeValidity;
    public int groupName;
    public int fobType;
    /**
     * Count reported by the keyfob-type reply. readButtons stops at numButtons - 1, so the fob
     * type must be read first.
     */
    public int numButtons = 0;

    private BluetoothResponseCallback setOperationModeCallback;
    private BluetoothResponseCallback readOperationModeCallback;

    private BluetoothResponseCallback setGroupTypeCallback;
    private BluetoothResponseCallback readGroupTypeCallback;
    private BluetoothResponseCallback readKeyfobTypeCallback;
    private BluetoothResponseCallback setSecretKeyCallback;
    private BluetoothResponseCallback configureButtonCallback;
    private BluetoothResponseCallback readPrgKeyResponseCallback;
    private BluetoothResponseCallback resetValidityCallback;
    private BluetoothResponseCallback readButtonCallback;

    /**
     * Buttons read back, keyed by key ID with the group bit removed. Reading the same ID again
     * replaces its entry.
     */
    public HashMap<Integer, SolmeriaFobPeripheralButton> buttons = new HashMap<>();

    /**
     * Next button index for readButtons. It is shared across calls and reset to 0 only after the
     * last button is read.
     */
    public int buttonIndex = 0;

    /**
     * These hold the last values passed to setOperationMode. groupMode itself changes only when a
     * read reply is parsed.
     */
    private boolean secondaryModeFlag;
    private boolean modeFlag;

    public SolmeriaFobPeripheral(BluetoothDevice bluetoothDevice, String serialId, Context context) {
        super(bluetoothDevice, serialId, context);

        slowBluetoothAnnounce = true;

        // Selects the SHA-256 initial authentication command for the inherited handshake.
        authCommandToSend = (byte) SHA256Auth.kPhoneToDevice_INIT_AUTH_SHA256;
    }

    /**
     *
     * @param button button configuration to write
     * @param result  results
     */
    public void configureButton(SolmeriaFobPeripheralButton button, BluetoothResponseCallback result) {
        // Expected response, callback, command and authentication flag are all set before sending.
        // A second request sent before the first is answered overwrites these shared values.
        setExpectedCommandResponse(kDeviceToPhone_RESP_SET_PRG_KEY);

        // set callback
        configureButtonCallback = result;

        commandToSend = kPhoneToDevice_SET_PRG_KEY;// command
        commandToSendRequiresAuthentication = true;

        // The layout follows groupMode as last read from the fob, not what setOperationMode sent,
        // so readOperationMode should come first. In group mode the key byte gets bit 0x80 and the
        // payload is 10 bytes ending with the group number. Otherwise it is 15 bytes ending with
        // the BT code.
        byte[] data = button.toByteArray(groupMode, commandToSend);

        authProtocol.sendSecureCommand("configureButton", data, result);
    }

    /**
     * receives data from solmeria and calls the callback
     */
    @Override
    public void didReceiveCommand(byte command, byte[] buffer) {

        // Fob-specific replies are acted on only after authentication. Fields are updated before
        // the callback is posted, so the callback runs later on the handler's thread and sees the
        // parsed values.
        if (isAuthenticated) {

            if (kDeviceToPhone_RESP_SET_MODE_FUNZ == command) {
                LogHelperLib.e(logTag, "kDeviceToPhone_RESP_SET_MODE_FUNZ");

                if (setOperationModeCallback == null) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setOperationModeCallback.callback(true, null);
                    }
                });

            } else if (kDeviceToPhone_RESP_REQ_MODE_FUNZ == command) {
                LogHelperLib.e(logTag, "kDeviceToPhone_RESP_REQ_MODE_FUNZ");
                ByteBuffer data = ByteBuffer.wrap(buffer);
                data.order(ByteOrder.BIG_ENDIAN);
                // Skips the two header bytes; one mode byte and a signed big-endian 16-bit hour
                // count follow.
                data.position(2);

                byte mode = data.get();
                // Uses the same bits setOperationMode writes: 0x01 is group, 0x02 is validity. A
                // mode byte of 3 sets both.
                groupMode = ((mode & 0x01) == 1);
                timeValidity = ((mode & 0x02) == 2);

                numHoursTimeValidity = data.getShort();

                if (readOperationModeCallback == null) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        readOperationModeCallback.callback(true, null);
                    }
                });

            } else if (kDeviceToPhone_RESP_SET_GRP_TYPE == command) {
                LogHelperLib.e(logTag, "kDeviceToPhone_RESP_SET_GRP_TYPE");

                if (setGroupTypeCallback == null) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setGroupTypeCallback.callback(true, null);
                    }
                });
            } else if (kDeviceToPhone_RESP_REQ_GRP_TYPE == command) {
                LogHelperLib.e(logTag, "kDeviceToPhone_RESP_REQ_GRP_TYPE");

                // Copies 8 bytes after the header, so the reply must be at least 10 bytes long.
                // Only the first two are used, as a big-endian group number.
                byte[] readData = new byte[8];
                System.arraycopy(buffer, 2, readData, 0, readData.length);

                ByteBuffer data = ByteBuffer.wrap(readData);

                groupName = data.getShort();

                if (readGroupTypeCallback == null) {
                    return;
                }

                // The callback is detached before posting, so it fires once and the keyfob-type
                // branch below cannot fire it again.
                final BluetoothResponseCallback groupTypeCallback = readGroupTypeCallback;
                readGroupTypeCallback = null;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        groupTypeCallback.callback(true, null);
                    }
                });
            } else if (kDeviceToPhone_RESP_REQ_TYPE_KEYFOB == command) {

                LogHelperLib.e(logTag, "kDeviceToPhone_RESP_REQ_TYPE_KEYFOB");

                // Byte 2 is the fob type and byte 3 is the button count that readButtons iterates
                // over.
                fobType = buffer[2];
                numButtons = buffer[3];

                if (readGroupTypeCallback != null) {
                    // a still pending group type callback is notified as well
                    final BluetoothResponseCallback groupTypeCallback = readGroupTypeCallback;
                    readGroupTypeCallback = null;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            groupTypeCallback.callback(true, null);
                        }
                    });
                }

                if (readKeyfobTypeCallback == null) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        readKeyfobTypeCallback.callback(true, null);
                    }
                });
            } else if (kDeviceToPhone_RESP_SET_SK_SHA256 == command) {
                LogHelperLib.e(logTag, "kDeviceToPhone_RESP_SET_SK_SHA256");

                if (setSecretKeyCallback == null) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setSecretKeyCallback.callback(true, null);
                    }
                });
            } else if (kDeviceToPhone_RESP_SET_PRG_KEY == command) {
                LogHelperLib.e(logTag, "kDeviceToPhone_RESP_SET_PRG_KEY");

                if (configureButtonCallback == null) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothResponseException re = null;
                        boolean esito = true;

                        // Byte 2 of the reply is the outcome. 0x01 reports a mode mismatch and
                        // fails the callback with an exception; any other value counts as success.
                        if (0x01 == (buffer[2] & 0xFF)) {
                            re = new BluetoothResponseException("Esito KO la modalità richiesta non è coerente con quanto impostato nella configurazione");
                            esito = false;
                        }

                        configureButtonCallback.callback(esito, re);
                    }
                });
            } else if (kDeviceToPhone_RESP_REQ_PRG_KEY == command) {
                LogHelperLib.e(logTag, "kDeviceToPhone_RESP_REQ_PRG_KEY");

                // Parsing strips the group bit from the key ID and fills either groupName or
                // btCode, so buttons can hold both kinds.
                SolmeriaFobPeripheralButton button = new SolmeriaFobPeripheralButton(buffer);
                buttons.put(button.keyID, button);

                if (readButtonCallback == null) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        readButtonCallback.callback(true, null);
                    }
                });
            } else if (kDeviceToPhone_RESP_REQ_RESET_VLDY == command) {
                LogHelperLib.e(logTag, "kDeviceToPhone_RESP_REQ_RESET_VLDY");

                if (resetValidityCallback == null) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetValidityCallback.callback(true, null);
                    }
                });
            } else {
                super.didReceiveCommand(command, buffer);
            }
        } else {
            super.didReceiveCommand(command, buffer);
        }
    }

    /**
     *
     * @param validity     time validity enabled
     * @param group        group mode enabled
     * @param validityHour number of hours of time validity
     * @param result       results
     */
    public void setOperationMode(boolean validity,
                                 boolean group,
                                 int validityHour,
                                 BluetoothResponseCallback result) {
        setExpectedCommandResponse(kDeviceToPhone_RESP_SET_MODE_FUNZ);

        // set callback
        setOperationModeCallback = result;

        commandToSend = kPhoneToDevice_SET_MODE_FUNZ;// command
        commandToSendRequiresAuthentication = true;

        modeFlag = validity;
        secondaryModeFlag = group;

        // Example: validity on, group off and 24 hours give mode 0x02 and the payload B2 B2 02 00
        // 18.
        byte mode = (byte) ((group ? 0x01 : 0x00) + (validity ? 0x02 : 0x00));

        // invio temporizzazione anche se non utilizzata
        ByteBuffer data = ByteBuffer.allocate(5);
        data.order(ByteOrder.BIG_ENDIAN);

        data.put(commandToSend);
        data.put(commandToSend);
        data.put(mode);
        // Hours are cut to 16 bits, matching the signed short that the read reply decodes.
        data.putShort((short) validityHour);

        authProtocol.sendSecureCommand("setOperationMode", data.array(), result);
    }

    /**
     *
     * @param result results
     */
    public void readOperationMode(@Nullable BluetoothResponseCallback result) {
        setExpectedCommandResponse(kDeviceToPhone_RESP_REQ_MODE_FUNZ);

        // set callback
        readOperationModeCallback = result;

        commandToSend = kPhoneToDevice_REQ_MODE_FUNZ;// command
        commandToSendRequiresAuthentication = true;

        // Read requests carry only the command byte, twice, with no parameters.
        byte[] buffer = new byte[2];
        buffer[0] = commandToSend;
        buffer[1] = commandToSend;

        authProtocol.sendSecureCommand("readOperationCode", buffer, result);
    }

    /**
     *
     * @param group  group type
     * @param result results
     */
    public void setGroupType(int group, BluetoothResponseCallback result) {
        setExpectedCommandResponse(kDeviceToPhone_RESP_SET_GRP_TYPE);

        // set callback
        setGroupTypeCallback = result;

        commandToSend = kPhoneToDevice_SET_GRP_TYPE;// command
        commandToSendRequiresAuthentication = true;

        // Eight bytes are allocated but only four are written, so the last four stay zero.
        ByteBuffer data = ByteBuffer.allocate(8);
        data.order(ByteOrder.BIG_ENDIAN);
        data.put(commandToSend);
        data.put(commandToSend);
        data.putShort((short) group);

        authProtocol.sendSecureCommand("setGroupType", data.array(), result);
    }

    /**
     * Group type request
     *
     * @param result results
     */
    public void readGroupType(BluetoothResponseCallback result) {
        // A pending group-type callback is also completed by a keyfob-type reply, whichever
        // arrives first; the other reply then finds it cleared.
        setExpectedCommandResponse(kDeviceToPhone_RESP_REQ_GRP_TYPE);

        // set callback
        readGroupTypeCallback = result;

        commandToSend = kPhoneToDevice_REQ_GRP_TYPE;// command
        commandToSendRequiresAuthentication = true;

        byte[] buffer = new byte[2];
        buffer[0] = commandToSend;
        buffer[1] = commandToSend;

        authProtocol.sendSecureCommand("readGroupType", buffer, result);
    }

    /**
     *
     * @param result results
     */
    public void readKeyfobType(BluetoothResponseCallback result) {
        setExpectedCommandResponse(kDeviceToPhone_RESP_REQ_TYPE_KEYFOB);

        // set callback
        readKeyfobTypeCallback = result;

        commandToSend = kPhoneToDevice_REQ_TYPE_KEYFOB;// command
        commandToSendRequiresAuthentication = true;

        byte[] buffer = new byte[2];
        buffer[0] = commandToSend;
        buffer[1] = commandToSend;

        authProtocol.sendSecureCommand("readKeyfobType", buffer, result);
    }

    public void readButton (int index, BluetoothResponseCallback result) {
        setExpectedCommandResponse(kDeviceToPhone_RESP_REQ_PRG_KEY);

        // set callback
        readButtonCallback = result;

        commandToSend = kPhoneToDevice_REQ_PRG_KEY;// command
        commandToSendRequiresAuthentication = true;

        byte[] buffer = new byte[3];
        buffer[0] = commandToSend;
        buffer[1] = commandToSend;
        // The index is sent as one byte, so only 0 to 255 are distinct.
        buffer[2] = (byte)index;

        authProtocol.sendSecureCommand("readButton", buffer, result);
    }

    /**
     * Reads buttons one at a time from buttonIndex upward; each read starts from inside the
     * previous read's callback. With numButtons 3 it reads 0, 1 and 2, then resets buttonIndex to
     * 0 and reports success once.
     */
    public void readButtons(final BluetoothResponseCallback result) {
        readButton(buttonIndex, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException error) {
                if (success) {
                    if (buttonIndex == (numButtons - 1)) {
                        buttonIndex = 0;
                        if (result != null) {
                            result.callback(true, null);
                        }
                    } else {
                        buttonIndex++;
                        readButtons(result);
                    }
                } else {
                    // On failure, result is not called and buttonIndex stays at the failed index,
                    // so a later readButtons call resumes there.
                    LogHelperLib.e(logTag, "ILLEGAL STATE: readButtonError");
                }
            }
        });
    }
}
