/*
 * Static helpers that hash text to lowercase hex, XOR two strings byte by byte, and read the app
 * version name, the Bluetooth adapter name and a resource identifier; each method stands alone and
 * shares no state.
 */
package com.solmeria.solmeria.utilities;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.security.MessageDigest;

public class GCommonUtilities {
	private final static String logTag = GCommonUtilities.class.getName();

	/**
	 * Hashes the UTF-8 bytes of text with the named MessageDigest algorithm, so a 20-byte SHA-1
	 * digest yields 40 hex characters; an unknown algorithm or a null text is caught and logged,
	 * and null is returned.
	 */
	public static String SHA(String text, String algorithm){
        byte[] digest;

        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(text.getBytes("UTF-8"));
            digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : digest) {
                // %02X pads each byte to two digits, so 0x0A prints as "0A", and a negative byte
                // prints unsigned, so -1 prints as "FF"; the uppercase result is lowered on
                // return.
                hexString.append(String.format("%02X", aMessageDigest));
            }
            return hexString.toString().toLowerCase();
		} catch (Exception e){
			LogHelperFacade.e(logTag, algorithm + " exception: ", e);
		}
		return null;
	}
	
	public static String SHA1(String text){
		return SHA(text, "SHA-1");
	}
    
	public static String SHA3(String text){
        return SHA(text, "SHA-384");
	}
	
	/**
	 * Returns null when either input is null or empty. Each output character comes from the bytes
	 * at the same index in both inputs, so key needs at least as many bytes as data.
	 */
	public static String XORData(String data, String key){
		if (data==null || key==null || data.length() == 0 || key.length() == 0){
			return null;
		}
		int ld = data.length();
		byte[] binData = new byte[ld];
		byte[] data1 = data.getBytes();
		byte[] data2 = key.getBytes();
		int offset = 0;
		for (int i=0; i<binData.length; i++){
			// offset stays 0, so byte i of data pairs with byte i of key; with data "AB" and key
			// "xyz" only "xy" is used.
			binData[i] = (byte) (data1[i]^data2[i+offset]);
		}
        StringBuilder builder = new StringBuilder();
        for (byte aBinData : binData) {
            // The mask maps each byte into the range 0-255, and each value becomes one char; for
            // example 'A' (65) XOR 'x' (120) gives 57, which is '9'.
            builder.append(Character.toChars(aBinData & 0xFF));
        }
        return builder.toString();
	}
	
	public static String getAppVersionName(Context context){
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        return versionName;
	}

	public static String getLocalBluetoothName(){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			LogHelperFacade.d(logTag, "device does not support bluetooth");
			return null;
		}
		return mBluetoothAdapter.getName();
	}

    public static int getResourceId(Resources res, String pVariableName, String pResourcename, String pPackageName) {
        try {
            // getIdentifier returns 0 when nothing matches; -1 comes back only when the lookup
            // itself throws.
            return res.getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {
        	LogHelperFacade.e(logTag, "cannot get resource name "+pResourcename, e);
            return -1;
        }
	}

}
