/*
 * Hex-encodes bytes and computes SHA-256 digests.
 */
package com.solmeria.passepartout.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256Utils {

	public static String bin2hex(byte[] data) {
		// BigInteger(1, data) reads the bytes as a positive number, and the width pads it with
		// leading zeros, so {0x00, 0x0F} gives "000F".
		return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data));
	}

	public static byte[] getHash(byte[] password) {
		MessageDigest digest = null;
		try
		{
			digest = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e)
		{
			LogHelperLib.e("SHA256Utils", "Exception", e);
		}
		digest.reset();
		return digest.digest(password);
	}

}
