/*
 * Sends a payload to the device as a telegram of small packets and rebuilds the telegram the
 * device sends back. sendCommCallback hands the payload to sendCommand, which splits it into
 * 14-byte chunks. sendNextPacket then writes those chunks one at a time on a single-thread
 * executor, 50 ms apart. Incoming 0x60 packets collect in a receive buffer until one marked 0xFF
 * completes the telegram, which then goes to the data callback on the handler.
 */
package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseDataCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EntrematicPeripheral extends SolmeriaPeripheral {

    public ByteBuffer dataFromSolmeria = null;
    /**
     * Runs each packet send in turn, off the caller's thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private ByteBuffer receiveBuffer;
    private ByteBuffer contentBuffer;
    private BluetoothResponseCallback responseCallback;
    private BluetoothResponseDataCallback dataCallback;

    private ArrayList<byte[]> packets;
    private byte packetCount;
    private byte currentPacket;

    public EntrematicPeripheral(BluetoothDevice bluetoothDevice, String secondaryAddress, Context context) {
        super(bluetoothDevice, secondaryAddress, context);
        this.commandToSendRequiresAuthentication = true;
    }

    /**
     * Frames the current chunk as 0xE0, 0xE0, a sequence byte and the chunk, sends it through the
     * secure channel and waits for the write confirmation. The sequence byte is the 1-based packet
     * number, or 0xFF for the last packet; a 30-byte payload becomes chunks of 14, 14 and 2 bytes
     * numbered 1, 2 and 0xFF.
     */
    private void sendNextPacket() {
        byte[] dataContent = this.packets.get(this.currentPacket);
        ByteBuffer contentPacket = ByteBuffer.allocate(dataContent.length + 3);
        contentPacket.put((byte) 0xe0);
        contentPacket.put((byte) 0xe0);
        contentPacket.put(this.currentPacket == (packetCount - 1) ? (byte) 0xFF : (byte) (this.currentPacket + 1));
        contentPacket.put(dataContent);
        this.clearCallbackQueue();
        byte[] contentPacketData = contentPacket.array();
        print("CLEAR TELEGRAM PACKET", contentPacketData);
        this.commandToSendRequiresAuthentication = true;
        this.authProtocol.sendSecureCommand(contentPacketData);
        this.waitForDelegate("didWriteValueForCharacteristic", 10);
        // The caller's response callback fires only after the last packet is written, and it is
        // posted to the handler; its success reflects the completed writes, not a reply from the
        // device.
        if (this.currentPacket == (packetCount - 1)) {
            if (this.responseCallback != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseCallback.callback(true, null);
                    }
                });
            }
        } else {
            this.currentPacket++;
            // The delay runs on the handler, but the next send is handed back to the executor so
            // that the send itself stays on the executor thread.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    executor.execute(new Runnable() {
                        public void run() {
                            sendNextPacket();
                        }
                    });
                }
            }, 50L);
        }
    }

    /**
     * Copies the remaining bytes of contentData, which moves its position to its limit, and splits
     * them into 14-byte chunks. packetCount is length / 14 + 1, so 30 bytes give 3 packets, and 28
     * bytes also give 3, the last of them empty.
     */
    private void sendCommand(final byte command, final ByteBuffer contentData, final BluetoothResponseCallback responseCallback) {
        // A null payload fails at once through the callback, on the calling thread, with code
        // 1001.
        if (contentData == null) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: contentData");
            if (responseCallback != null) {
                responseCallback.callback(false, new BluetoothResponseException(1001, "ILLEGAL ARGUMENT: contentData"));
            }
        } else {
            this.contentBuffer = contentData;
            ByteBuffer command_data = ByteBuffer.allocate(contentData.remaining());
            command_data.put(contentData);
            byte[] bytes = command_data.array();
            this.currentPacket = 0;
            final int BYTESINPACKET = 14;
            this.packetCount = (byte) ((bytes.length / BYTESINPACKET) + 1);
            ArrayList<byte[]> array = new ArrayList<>();
            for (int i = 0; i < this.packetCount; i++) {
                int packetLenght = i == (this.packetCount - 1) ? bytes.length - (this.packetCount - 1) * BYTESINPACKET : BYTESINPACKET;
                byte[] bytesToCopy = new byte[packetLenght];
                System.arraycopy(bytes, i * BYTESINPACKET, bytesToCopy, 0, packetLenght);
                array.add(bytesToCopy);
            }
            this.packets = array;
            this.commandToSendRequiresAuthentication = false;
            this.executor.execute(new Runnable() {
                public void run() {
                    sendNextPacket();
                }
            });
        }
    }

    /**
     * Wraps the finished telegram in dataFromSolmeria and posts it to the data callback if
     * setRespSendCallback set one; without a callback the telegram is only stored.
     */
    private void notifyDataReceived(byte[] data) {
        dataFromSolmeria = ByteBuffer.wrap(data);
        if (this.dataCallback != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    dataCallback.callback(true, dataFromSolmeria, null);
                }
            });
        }
    }

    @Override
    public void didReceiveCommand(byte receivedCommand, byte[] commandParameters) {
        // Handles only 0x60 commands on an authenticated link and passes anything else to the
        // parent. Byte 2 of the parameters is the sequence number, and the payload starts at byte
        // 3.
        if (0x60 == receivedCommand && this.isAuthenticated) {
            LogHelperLib.e("PPLPeripheral", "SEND_RESP");
            if (commandParameters == null || commandParameters.length < 3) {
                LogHelperLib.e("PPLPeripheral", "INVALID TELEGRAM PACKET LENGTH");
                return;
            }
            byte receivedSequenceNumber = commandParameters[2];
            byte[] data = new byte[commandParameters.length - 3];
            System.arraycopy(commandParameters, 3, data, 0, data.length);
            this.print("RECEIVED PARTIAL TELEGRAM", data);
            // The buffer is created lazily and dropped after each complete telegram or overflow,
            // so each telegram starts with 256 bytes of room.
            if (this.receiveBuffer == null) {
                this.receiveBuffer = ByteBuffer.allocate(256);
            }
            // A packet that would take the total past 256 bytes discards everything gathered so
            // far, and no callback fires.
            if (this.receiveBuffer.remaining() < data.length) {
                LogHelperLib.e("PPLPeripheral", "TELEGRAM EXCEEDS RECEIVE BUFFER");
                this.receiveBuffer = null;
                return;
            }
            if (((byte) 0xFF) == receivedSequenceNumber) {
                this.receiveBuffer.put(data);
                // Only the bytes of the telegram collected so far are passed on.
                byte[] contentPacket = Arrays.copyOf(this.receiveBuffer.array(), this.receiveBuffer.position());
                LogHelperLib.i("PPLPeripheral", "COMPLETED RECEIVE TELEGRAM");
                this.notifyDataReceived(contentPacket);
                this.receiveBuffer = null;
            } else {
                LogHelperLib.i("PPLPeripheral", "RECEIVED PARTIAL TELEGRAM");
                LogHelperLib.i("PPLPeripheral", "telegram not exitedOTAU. using sequencer with total length: " + (contentBuffer != null ? contentBuffer.capacity() : 0));
                this.receiveBuffer.put(data);
            }
        } else {
            super.didReceiveCommand(receivedCommand, commandParameters);
        }
    }

    /**
     * Uses 0xE0 as the command byte and expects a 0x60 reply; the callback is kept in a field
     * because sendNextPacket calls it after the last packet.
     */
    public void sendCommCallback(final ByteBuffer interfaceData, final BluetoothResponseCallback responseCallback) {
        this.commandToSend = (byte) 0xe0;
        this.setExpectedCommandResponse((byte) 0x60);
        this.responseCallback = responseCallback;
        this.sendCommand(this.commandToSend, interfaceData, responseCallback);
    }

    /**
     * Must be set before the device replies, or completed telegrams reach no listener.
     */
    public void setRespSendCallback(BluetoothResponseDataCallback callback) {
        this.dataCallback = callback;
    }
}
