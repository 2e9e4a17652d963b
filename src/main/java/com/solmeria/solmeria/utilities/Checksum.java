/*
 * Computes MD5 digests as 32-character lowercase hex strings, either of a whole file's contents or
 * of a string's bytes in the platform default charset. The BigInteger hex conversion drops leading
 * zeros, so both methods left-pad with '0' to 32 characters. The file variant returns null if
 * reading the file fails.
 */
package com.solmeria.solmeria.utilities;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Checksum {

	public static String getMD5EncryptedString(File file){
		MessageDigest mdEnc = null;
		try {
			mdEnc = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			LogHelperFacade.e("Checksum", "Exception while encrypting to md5", e);
		}

		try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {

			// The whole file is loaded into one buffer sized to its length and digested in a
			// single update.
			int length = (int)randomAccessFile.length();
			byte[] buffer = new byte[length];
			randomAccessFile.read(buffer);

			mdEnc.update(buffer, 0, buffer.length);
			String md5 = new BigInteger(1, mdEnc.digest()).toString(16); // hex digest
			// A digest whose first byte is 0x0a gives only 31 hex digits, so one zero is
			// prepended.
			while(md5.length() < 32 ){
				md5 = "0"+md5;
			}
			return md5;
		}
		catch (Exception e) {
			LogHelperFacade.e("Checksum", "Exception", e);
		}
		
		return null;
	}

	public static String getMD5EncryptedString(String encTarget){
		MessageDigest mdEnc = null;
		try {
			mdEnc = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			LogHelperFacade.e("Checksum", "Exception while encrypting to md5", e);
		}
		byte[] targetBytes = encTarget.getBytes();
		mdEnc.update(targetBytes, 0, targetBytes.length);
		String md5 = new BigInteger(1, mdEnc.digest()).toString(16); // hex digest
		while(md5.length() < 32 ){
			md5 = "0"+md5;
		}
		return md5;
	}
}
