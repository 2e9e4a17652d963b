/*
 * Extends the base Solmeria peripheral with the UFOe user configuration and in/out status.
 * Requests go out through the inherited sendResultCommand, and the device's answers come back
 * through didReceiveCommand. That method parses an answer only while the link is authenticated and
 * otherwise hands it to the superclass. A configuration being written is parked in
 * sentUserConfiguration and moves into userConfiguration only when the device confirms the write,
 * so userConfiguration holds what the device has accepted or reported.
 */
package com.solmeria.passepartout.peripherals.ufoe;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.peripherals.callbacks.BleResultCallback;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;

public class SolmeriaUFOePeripheral extends SolmeriaPeripheral {

    /**
     * Starts as the default configuration and is replaced by a configuration read from the device
     * or by a confirmed write.
     */
    public SolmeriaUFOeUserConfiguration userConfiguration;
    public SolmeriaUFOeStatus status;
    /**
     * Pending configuration awaiting confirmation; a second send before the confirmation arrives
     * overwrites it, and the confirmation then adopts the newer one.
     */
    public SolmeriaUFOeUserConfiguration sentUserConfiguration;

    public SolmeriaUFOePeripheral(BluetoothDevice device, String btcode, Context context) {
        super(device, btcode, context);
        userConfiguration = SolmeriaUFOeUserConfiguration.buildDefaultConfiguration();
    }

    @Override
	public void didReceiveCommand(byte command, byte[] data){
		BluetoothResponseCallback callback = null;
		BleResultCallback resultCallback = null;


		switch(command){
		case kDeviceToPhone_RESP_SET_CFG_USER: // RESP_SET_CFG_USER
		{
			if(isAuthenticated)
			{
				LogHelperLib.i("PPLPeripheral", "RESP_SET_CFG_USER");
				// Adopting the pending configuration only at this point leaves userConfiguration
				// unchanged when a write is never confirmed.
				this.userConfiguration = sentUserConfiguration;

				callback = getCommandResultCallback(command);

				if (callback != null)
				{
					callback.callback(true, null);
				}
			}
			else
			{
				super.didReceiveCommand(command, data);
			}
			break;
		}
		case kDeviceToPhone_RESP_REQ_CFG_USER: // RESP_REQ_CFG_USER
		{
			if(isAuthenticated)
			{
				LogHelperLib.i("PPLPeripheral", "RESP_REQ_CFG_USER");
				// The reply payload is decoded by SolmeriaUFOeUserConfiguration, which skips two
				// leading bytes and needs at least five bytes.
				this.userConfiguration = new SolmeriaUFOeUserConfiguration(ByteBuffer.wrap(data));

				callback = getCommandResultCallback(command);

				if (callback != null)
				{
					callback.callback(true, null);
				}
			}
			else
			{
				super.didReceiveCommand(command, data);
			}
			break;
		}
		case kDeviceToPhone_RESP_GET_IN_OUT: // RESP_GET_IN_OUT
		{
			if(isAuthenticated)
			{
				LogHelperLib.i("PPLPeripheral", "RESP_GET_IN_OUT");

				status = new SolmeriaUFOeStatus(ByteBuffer.wrap(data));

				// The inherited getInOutCallback field is told of success without the status; the
				// typed callback for this command then receives the parsed status.
				if(getInOutCallback != null)
				{
					getInOutCallback.callback(true, null);
				}

				resultCallback = getCommandResultCallback(command, SolmeriaUFOeStatus.class);

				if (resultCallback != null)
				{
					resultCallback.callback(true, null, status);
				}
			}
			else
			{
				super.didReceiveCommand(command, data);
			}
			break;
		}
		default:
		{
			super.didReceiveCommand(command, data);
		}
		}
	}

    //region public methods

    public void getInOutCallback (@Nullable BleResultCallback<SolmeriaUFOeStatus> callback){

    	// The reply is handled by the RESP_GET_IN_OUT branch of didReceiveCommand, which stores it
    	// in status before reporting it.
    	sendResultCommand("GET_IN_OUT", kPhoneToDevice_GET_IN_OUT, kDeviceToPhone_RESP_GET_IN_OUT, callback);
    }


    @Override
	public void sendUserConfigurationCallback(final @Nullable BluetoothResponseCallback callback) {

    	// Resends the current userConfiguration, which then becomes the pending configuration as
    	// well.
    	this.sendUserConfigurationCallback(userConfiguration, callback);
	}


    public void sendUserConfigurationCallback(@NonNull SolmeriaUFOeUserConfiguration configurationToSend, @Nullable BluetoothResponseCallback callback) {

        // dtOnOut travels as a single byte, so 256 and above are rejected with error code 1000 and
        // nothing is sent; sentUserConfiguration keeps its old value, and 255 is still accepted.
        if (configurationToSend.dtOnOut > 255) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: dtOnOut > 255 not acceptable: " + configurationToSend.dtOnOut);
            if(callback != null)
            {
                callback.callback(false, new BluetoothResponseException(1000, "dtOnOut > 255 not acceptable"));
            }
            return;
        }

        this.sentUserConfiguration = configurationToSend;

        this.sendResultCommand("SET_CFG_USER", kPhoneToDevice_SET_CFG_USER, this.sentUserConfiguration.getConfigurationData(), kDeviceToPhone_RESP_SET_CFG_USER, callback);
    }

    //endregion
}
