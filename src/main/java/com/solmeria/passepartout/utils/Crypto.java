/*
 * AES helpers over hex text and raw bytes. The String encrypt and decrypt derive a 16-byte key
 * from a text key, optionally hashed with SHA-1, use AES in ECB mode with padding, and carry
 * ciphertext as uppercase hex. A failure in the cipher step gives "" instead of an exception. The
 * byte-array overloads use the key unchanged. testAES128 checks the byte encrypt against a fixed
 * key, plaintext and expected ciphertext.
 */
package com.solmeria.passepartout.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import junit.framework.Assert;

public class Crypto {

    /**
     * This class' tag
     */
    private static final String tag = Crypto.class.getSimpleName();

    /**
     * Writes one byte as two uppercase hex digits; the 0xf masks drop the sign extension of
     * negative bytes, so (byte)0xAB appends "AB".
     */
    private static void appendHexByte(StringBuffer b, byte by) {
        b.append("0123456789ABCDEF".charAt(by >> 4 & 0xf));
        b.append("0123456789ABCDEF".charAt(by & 0xf));
    }

    public static String decrypt(String ciphertext, String key, boolean HASH_KEY)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        byte[] tk = key.getBytes("UTF-8");

        if (HASH_KEY) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            tk = md.digest(tk);
        }
        // Arrays.copyOf truncates or zero-pads to 16 bytes: a 20-byte SHA-1 digest loses its last
        // 4 bytes, and an unhashed key "abc" gets 13 zero bytes appended.
        byte[] kk = Arrays.copyOf(tk, 16);

        SecretKeySpec sks = new SecretKeySpec(kk, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

        cipher.init(Cipher.DECRYPT_MODE, sks);
        String ret;
        try {
            // The ciphertext must be hex as produced by encrypt, and the plaintext is decoded as
            // UTF-8. A wrong key or damaged input usually fails the padding check and returns "".
            byte[] plaintextRaw = cipher.doFinal(toByte(ciphertext));
            ret = new String(plaintextRaw, "UTF-8");
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            LogHelperLib.e(tag, e.getLocalizedMessage());
            ret = "";
        }
        return ret;
    }

    public static byte[] decrypt(byte[] key, byte[] encrypted) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // The key is used as given, so it must be a valid AES key length (16, 24 or 32 bytes) or
        // init throws InvalidKeyException.
        SecretKeySpec sk = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, sk);
        return cipher.doFinal(encrypted);
    }

    public static String encrypt(String cleartext, String key, boolean HASH_KEY)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {

        String ret;
        try {
            byte[] tk = key.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            if (HASH_KEY) {
                if (md == null)
                    md = MessageDigest.getInstance("SHA-1");
                tk = md.digest(tk);
            }
            // Uses the same key derivation as decrypt, so both sides of the String API must pass
            // the same key and the same HASH_KEY flag.
            byte[] kk = Arrays.copyOf(tk, 16);

            SecretKeySpec sks = new SecretKeySpec(kk, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sks);
            // Encoding to hex and parsing it back yields the bytes of cleartext in the platform
            // default charset.
            byte[] encryptedRaw = cipher.doFinal(toByte(toHex(cleartext)));
            ret = toHex(encryptedRaw);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            LogHelperLib.e(tag, e.getLocalizedMessage());
            ret = "";
        }
        return ret;
    }

    public static byte[] encrypt(byte[] raw, byte[] clear)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // The JUnit asserts throw AssertionFailedError when either length is not 16.
        Assert.assertEquals("16 == raw.length", 16, raw.length);
        Assert.assertEquals("16 == clear.length", 16, clear.length);
        SecretKeySpec sk = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, sk);
        // PKCS7 padding adds a whole extra block to a full 16-byte block, so the result is 32
        // bytes.
        byte[] encrypted = cipher.doFinal(clear);
        LogHelperLib.i(tag, "encrypted result: " + Crypto.toHex(encrypted));
        return encrypted;
    }

    public static String fromHex(String hex) {
        // Decodes the bytes with the platform default charset.
        return new String(toByte(hex));
    }

    public static void testAES128() {
        try {
            final byte aKey[] =
                    {(byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05,
                            (byte) 0x06, (byte) 0x07, (byte) 0x08, (byte) 0x09, (byte) 0x0A,
                            (byte) 0x0B, (byte) 0x0C, (byte) 0x0D, (byte) 0x0E, (byte) 0x0F};
            final byte aPlaintext[] =
                    {(byte) 0x00, (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x55,
                            (byte) 0x66, (byte) 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xaa,
                            (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff};
            final byte aCiphertext[] =
                    {(byte) 0x69, (byte) 0xc4, (byte) 0xe0, (byte) 0xd8, (byte) 0x6a, (byte) 0x7b,
                            (byte) 0x04, (byte) 0x30, (byte) 0xd8, (byte) 0xcd, (byte) 0xb7,
                            (byte) 0x80, (byte) 0x70, (byte) 0xb4, (byte) 0xc5, (byte) 0x5a};

            final byte aEncryptData[] = Crypto.encrypt(aKey, aPlaintext);
            Assert.assertEquals("aKey.length = 16", 16, aKey.length);
            Assert.assertEquals("aPlaintext.length = 16", 16, aPlaintext.length);
            Assert.assertEquals("aCiphertext.length = 16", 16, aCiphertext.length);
            // Expects 32 bytes because of the padding block; the loop below compares only the
            // first 16 bytes with aCiphertext.
            Assert.assertEquals("aEncryptData.length = 16", 32, aEncryptData.length);
            for (int i = 0; i < aCiphertext.length; i++) {
                Assert.assertEquals("aEncryptData[" + i + "] ==  aCiphertext[" + i + "]",
                        aCiphertext[i], aEncryptData[i]);
            }
        } catch (Exception e) {
            // Exceptions from the cipher calls are logged and swallowed. Failed asserts are
            // Errors, so they still propagate.
            LogHelperLib.i(Crypto.class.getSimpleName(), "Exception: " + e);
        }
    }

    public static byte[] toByte(String hex) {
        // An odd trailing character is ignored, so "0A1" yields one byte, 0x0A. Each pair is
        // parsed as 0–255 and then narrowed, so "FF" becomes -1. Non-hex text throws
        // NumberFormatException.
        int numberOfBytes = hex.length() / 2;
        byte[] bytes = new byte[numberOfBytes];
        for (int i = 0; i < numberOfBytes; i++) {
            bytes[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return bytes;
    }

    public static String toHex(String arg) {
        return toHex(arg.getBytes());
    }

    public static String toHex(byte[] buf) {
        // null gives "" rather than an exception; otherwise the output is exactly twice as long as
        // the input.
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHexByte(result, buf[i]);
        }
        return result.toString();
    }
}
