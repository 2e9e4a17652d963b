/*
 * Decodes the Gear A lock's Bluetooth responses on top of SolmeriaPeripheral. Lock state, command
 * result, gear initialization and user configuration are handled here, but only while
 * authenticated. Every other response, and any response that arrives while not authenticated, goes
 * to the superclass. Outgoing commands pass their expected response byte and callback to the
 * inherited sendResultCommand, and the response branches look the callback up with
 * getCommandResultCallback using that same byte. Decoded values land in lockStatus, initStatus and
 * userConfiguration before any callback runs. A configuration write is two-phase: the candidate
 * waits in pendingUserConfiguration until the device's RESP_SET_CFG_USER copies it into
 * userConfiguration.
 */
package com.solmeria.passepartout.peripherals.sclakgear;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;

/**
 * Gear A lock on the Solmeria command set. Adds lock and init status responses, gear initialization
 * and a 3-byte user configuration on top of SolmeriaPeripheral.
 */
public class SolmeriaGearAPeripheral extends SolmeriaPeripheral
{
    /*
     * Command bytes
     */
    public static final byte COMMAND_READ_STATUS = (byte)0x00;
    /**
     * These values match what getCommandByte returns for the corresponding SolmeriaCommand, so change
     * both together.
     */
    public static final byte COMMAND_OPEN = (byte)0x01;
    public static final byte COMMAND_CLOSE_AUTO = (byte)0x02;
    public static final byte COMMAND_CLOSE_1_TIME = (byte)0x03;
    public static final byte COMMAND_CLOSE_FULL = (byte)0x04;

    /**
     * Sent with a one-byte argument. 0x01 starts initialization and 0x00 only asks for the current
     * state. Either way the device answers with kDeviceToPhone_RESP_INIT_GEAR, which updates
     * initStatus.
     */
    public static final byte kPhoneToDevice_INIT_GEAR = (byte)0x9c;
    public static final byte kDeviceToPhone_RESP_INIT_GEAR = (byte)0x1c;


    /*
     * Solmeria GEAR A Special fields
     */
    public SolmeriaGearALockStatus lockStatus;
    /**
     * Null until the first RESP_INIT_GEAR with a known code arrives. A code that is not mapped
     * leaves the previous value in place.
     */
    public SolmeriaGearAInitStatus initStatus;

    /**
     * Holds the configuration sent by sendUserConfigurationCallback until the device confirms it.
     * A second send before that response replaces it, so the confirmation adopts whichever was
     * sent last.
     */
    private SolmeriaGearAUserConfiguration pendingUserConfiguration;
    /**
     * Starts as the default, so the no-argument sendUserConfigurationCallback has something to
     * send before any read. A RESP_REQ_CFG_USER read or a confirmed write replaces it.
     */
    public SolmeriaGearAUserConfiguration userConfiguration = SolmeriaGearAUserConfiguration.buildDefaultConfiguration();





    /******************************************************************************************
     *****************************************CONSTRUCTORS*************************************
     *****************************************************************************************/
    public SolmeriaGearAPeripheral(BluetoothDevice device, String name, Context context)
    {
        super(device, name, context);
        slowBluetoothAnnounce = true;
    }



    /******************************************************************************************
     **********************************BLUETOOTH RESPONDERS************************************
     ******************************************************************************************/
    @Override public void didReceiveCommand(byte command, final byte[] args)
    {
        // Read once so every branch tests the same value. A Gear A response received while not
        // authenticated is passed to SolmeriaPeripheral like any other.
        final boolean authenticated = isAuthenticated;
        // TODO: RESPONSES TO INCORRECT COMMANDS MUST BE MANAGED??

        if(kDeviceToPhone_RESP_OUT == command && authenticated)
        {
            LogHelperLib.i("PPLPeripheral", "RESP_OUT");
            // The payload starts at index 2, the same offset initWithData skips to. This read sits
            // outside the try, so args needs at least three bytes.
            byte lockStatusByte = args[2];
            // Decoded by ordinal, so the SolmeriaGearALockStatus order must match the device codes. A
            // negative or too large byte throws and becomes Unknown.
            try {lockStatus = SolmeriaGearALockStatus.values()[lockStatusByte];}
            catch(Exception e) { LogHelperLib.e("PPLPeripheral", "Exception", e); lockStatus = SolmeriaGearALockStatus.Unknown;}

            byte commandStatusByte = 0;
            // The command status byte is optional. Without it, 0 is decoded, which is the first
            // SolmeriaCommandStatus constant.
            if(args.length >= 4) commandStatusByte = args[3];
            // An index outside SolmeriaCommandStatus sets commandStatus to SolmeriaCommand_OK, but the
            // callback reports false.
            SolmeriaCommandStatus parsedStatus = null;
            try {parsedStatus = SolmeriaCommandStatus.values()[commandStatusByte]; commandStatus = parsedStatus;}
            catch(Exception e) { LogHelperLib.e("PPLPeripheral", "Exception", e); commandStatus = SolmeriaCommandStatus.SolmeriaCommand_OK;}

            // The response time is recorded here, before the callback is queued.
            bluetoothBenchmark.setSolmeriaTime(System.currentTimeMillis());

            // These are final copies so the posted Runnable can read the decoded values.
            final byte statusByte = commandStatusByte;
            final SolmeriaCommandStatus status = parsedStatus;
            // setOutCallback runs later on the handler's thread. By then lockStatus and
            // commandStatus already hold the new values.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // 1. select result
                    BluetoothResponseException exception = null;
                    boolean result = false;
                    // The three KO statuses give false plus an exception whose code is the raw
                    // status byte. OK gives true with no exception. Any other status, or one that
                    // failed to decode, gives false with a null exception.
                    if (status != null) switch (status)
                    {
                        case SolmeriaCommand_KO_PIN_OR_PUK_VALID_WRONG_TIME:
                            exception = new BluetoothResponseException(statusByte,"PIN (OR PUK) VALID BUT WRONG TIME");
                            break;
                        case SolmeriaCommand_KO_PIN_OR_PUK_NOT_VALID:
                            exception = new BluetoothResponseException(statusByte, "PIN (OR PUK) NOT VALID");
                            break;
                        case SolmeriaCommand_KO_PIN_OR_PUK_NOT_FOUND:
                            exception = new BluetoothResponseException(statusByte, "PIN (OR PUK) NOT FOUND");
                            break;
                        case SolmeriaCommand_OK:
                            result = true;
                            break;
                        default:
                            break;
                    }

                    // 2. calls back result
                    if (setOutCallback != null)
                        setOutCallback.callback(result, exception);
                }
            });
        }
        else if (kDeviceToPhone_RESP_GET_IN_OUT == command && authenticated)
        {
            LogHelperLib.i("PPLPeripheral", "RESP_GET_IN_OUT");

            byte lockStatusByte = args[2];
            try {lockStatus = SolmeriaGearALockStatus.values()[lockStatusByte];}
            catch(Exception e) { LogHelperLib.e("PPLPeripheral", "Exception", e); lockStatus = SolmeriaGearALockStatus.Unknown;}

            // Unlike RESP_OUT, this calls back at once on the receiving thread and always reports
            // true. The caller reads the new state from lockStatus.
            if (getInOutCallback != null)
            {
                getInOutCallback.callback(true, null);
            }
        } // GEAR A
        else if(kDeviceToPhone_RESP_SET_CFG_USER == command && authenticated)
        {
            LogHelperLib.i("PPLPeripheral", "RESP_SET_CFG_USER");
            // The write is confirmed only now, so the candidate stored by
            // sendUserConfigurationCallback becomes current.
            userConfiguration = pendingUserConfiguration;
            BluetoothResponseCallback callback = getCommandResultCallback(command);
            if (callback != null)
                callback.callback(true, null);
        } // SPECIAL GEAR A + Gear R
        else if(kDeviceToPhone_RESP_REQ_CFG_USER == command && authenticated)
        {
            LogHelperLib.i("PPLPeripheral", "RESP_REQ_CFG_USER");
            // The whole args frame is wrapped. initWithData skips the command and length bytes and
            // reads the three payload bytes.
            userConfiguration = new SolmeriaGearAUserConfiguration(ByteBuffer.wrap(args));
            BluetoothResponseCallback callback = getCommandResultCallback(command);
            if (callback != null)
                callback.callback(true, null);
        } // SPECIAL GEAR A + Gear R
        else if(kDeviceToPhone_RESP_INIT_GEAR == command && authenticated)
        {
            LogHelperLib.i("PPLPeripheral", "RESP_INIT_SERR");

            // Codes not listed below leave initStatus unchanged, yet the callback still reports
            // true.
            byte initStatusByte = args[2];
            //0x00->uninitialized, 0x01->initialized, 0x02->initializing, 0x13 -> failure
            if(initStatusByte == 0) initStatus = SolmeriaGearAInitStatus.Uninitialized;
            else if(0x01 == initStatusByte) initStatus = SolmeriaGearAInitStatus.Initialized;
            else if(0x02 == initStatusByte) initStatus = SolmeriaGearAInitStatus.Initializing;
            else if(0x13 == initStatusByte) initStatus = SolmeriaGearAInitStatus.Failure_movement_below_limit;

            BluetoothResponseCallback callback = getCommandResultCallback(command);
            if (callback != null)
                callback.callback(true, null);
        } // SPECIAL GEAR A
        else super.didReceiveCommand(command, args);
    }



    /******************************************************************************************
     **********************************COMMAND ABSTRACT METHODS********************************
     ******************************************************************************************/
    public @Override byte getCommandByte(@NonNull SolmeriaCommand solmeriaCommand)
    {
        // Starts at COMMAND_OPEN, which is also what a SolmeriaCommand without a case below
        // returns.
        byte output = COMMAND_OPEN;
        switch(solmeriaCommand)
        {
            case SolmeriaCommandOpen: 		        output = COMMAND_OPEN; break;
            case SolmeriaCommandCloseAuto:        output = COMMAND_CLOSE_AUTO; break;
            case SolmeriaCommandClose1Time:      output = COMMAND_CLOSE_1_TIME; break;
            case SolmeriaCommandCloseFull: 	output = COMMAND_CLOSE_FULL; break;
            case SolmeriaCommandGetStatus:       output = COMMAND_READ_STATUS; break;
        }

        return output;
    }

    /**
     * The result comes back as RESP_INIT_GEAR and is decoded into initStatus before the callback
     * fires.
     */
    public void initializeCallback(@NonNull BluetoothResponseCallback callback)
    {
        // 0x01 -> initialize gear
        ByteBuffer setInitBuffer = ByteBuffer.allocate(1);
        setInitBuffer.put((byte)0x01);

        sendResultCommand("INIT_SERR", kPhoneToDevice_INIT_GEAR, setInitBuffer, SolmeriaGearAPeripheral.kDeviceToPhone_RESP_INIT_GEAR, callback);
    }

    /**
     * Uses the same command as initializeCallback but with argument 0x00. The device reports its
     * state without starting initialization, and the reply updates initStatus the same way.
     */
    public void readInitializationCallback(@NonNull BluetoothResponseCallback callback)
    {
        // 0x00 -> request initialization state
        ByteBuffer readInitStateBuffer = ByteBuffer.allocate(1);
        readInitStateBuffer.put((byte)0x00);

        sendResultCommand("INIT_SERR", kPhoneToDevice_INIT_GEAR, readInitStateBuffer, SolmeriaGearAPeripheral.kDeviceToPhone_RESP_INIT_GEAR, callback);
    }




    /******************************************************************************************
     **********************************		   USER CONFIG		 ****************************************
     ******************************************************************************************/
    @Override public void sendUserConfigurationCallback(@Nullable BluetoothResponseCallback callback)
    {
        // Resends the current userConfiguration, which stays the default until a read or a
        // confirmed write replaces it.
        sendUserConfigurationCallback(userConfiguration, callback);
    }
    /**
     * Only values above 255 are refused, because getConfigurationData keeps just the low 8 bits.
     * For example, 300 would go out as 44.
     */
    public void sendUserConfigurationCallback(@NonNull SolmeriaGearAUserConfiguration solmeriaUserConfiguration, @Nullable BluetoothResponseCallback callback)
    {
        // Security
        if(solmeriaUserConfiguration.autoCloseTime > 255)
        {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: autoCloseTime > 255 not acceptable: " + solmeriaUserConfiguration.autoCloseTime);
            if (callback != null)
                callback.callback(false, new BluetoothResponseException(1000, "autoCloseTime > 255 not acceptable"));
            // Nothing is sent, and pendingUserConfiguration keeps its earlier value.
            return;
        }

        // Build command
        pendingUserConfiguration = solmeriaUserConfiguration;
        // The callback is handed over with RESP_SET_CFG_USER and fires when didReceiveCommand
        // handles that response.
        sendResultCommand("SET_CFG_USER", kPhoneToDevice_SET_CFG_USER, pendingUserConfiguration.getConfigurationData(), kDeviceToPhone_RESP_SET_CFG_USER, callback);
        // then, if result true, userConfiguration = pendingUserConfiguration;
    }










    /******************************************************************************************
     *********************************** AUXILIARY TYPES **************************************
     ******************************************************************************************/
    public enum SolmeriaGearALockStatus { Unknown, Opened, Closed_latch_only, Closed_1_time, Closed_all, Opening, Closing, Failure_Uninitialized, Failure_Init }
    /**
     * didReceiveCommand maps these from explicit byte codes, not by ordinal. Reordering them does
     * not change decoding, unlike SolmeriaGearALockStatus.
     */
    public enum SolmeriaGearAInitStatus { Uninitialized, Initialized, Initializing, Failure_movement_below_limit }
}
