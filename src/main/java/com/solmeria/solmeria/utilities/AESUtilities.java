/*
 * Encrypts and decrypts with AES/CBC/PKCS5Padding, taking both the key and the IV from one SHA-384
 * digest of the input secret. The constructors derive these once. The byte[] encrypt and decrypt
 * methods re-initialise the shared Cipher on every call, and the String overloads wrap them with
 * UTF-8 encoding and Base64. Every failure is logged and comes back as a null result rather than
 * an exception.
 */
package com.solmeria.solmeria.utilities;

import android.support.annotation.NonNull;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtilities {

    private final String TAG = AESUtilities.class.getName();

    private SecretKeySpec key;
    private IvParameterSpec ivSpec;
    /**
     * Shared by encrypt and decrypt, which each call init before doFinal; calls on one instance
     * from several threads would share this single Cipher's state.
     */
    private Cipher cipher;
    private byte[] keyBytes;
    private byte[] digest;
    byte[] iv;


    public AESUtilities(@NonNull String passphrase) {

        // With a null passphrase no keys are derived, so cipher stays null and each later encrypt
        // or decrypt fails inside its try and returns null.
        if(passphrase == null) {
            LogHelperFacade.e(TAG, "passphrase is NULL");
        } else {
            try {
                byte[] bytes = passphrase.getBytes("UTF-8");
                deriveKeys(bytes);
            } catch (Exception e) {
                LogHelperFacade.e(TAG, "Exception", e);
            }
        }

    }

    public AESUtilities(byte[] bytes) {

        deriveKeys(bytes);
    }


    private void deriveKeys(byte[] bytes) {

        try {

            // SHA-384 yields exactly 48 bytes, enough for a 256-bit key plus one 16-byte block IV,
            // so the same input always gives the same key and IV.
            MessageDigest sha = MessageDigest.getInstance("SHA-384");
            digest = sha.digest(bytes);
            keyBytes = Arrays.copyOfRange(digest, 0, 32); // NB! uses 1st 32 bytes of the SHA384 digest as key
            iv = Arrays.copyOfRange(digest, 32, 48); // NB! uses the next 16 bytes of the SHA384 digest as iv
            ivSpec = new IvParameterSpec(iv);
            key = new SecretKeySpec(keyBytes, "AES");
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (Exception e) {
            LogHelperFacade.e(TAG, "Exception", e);
        }
    }

    /**
     * Round-trips value through both the byte[] and the String APIs on a fresh instance. It
     * returns true only if both decryptions equal value, and false on any exception, including a
     * null value or a null decrypt result.
     */
    public static boolean test(String value, String passphrase) {
        boolean result = false;
        try {
            AESUtilities encryption = new AESUtilities(passphrase);
            // test encryption with byte[]
            byte[] encryptedData = encryption.encrypt(value.getBytes("UTF-8"));
            byte[] decryptedData = encryption.decrypt(encryptedData);
            String decryptedValue = new String(decryptedData);
            if (value.compareTo(decryptedValue) == 0) {
                // test encryption with String
                String encryptedString = encryption.encrypt(value);
                String decriptedString = encryption.decrypt(encryptedString);
                if (value.compareTo(decriptedString) == 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public String decrypt(String data) {
        String result = null;
        try {
            // Expects Base64 as produced by encrypt(String); the plaintext bytes are turned back
            // into text with the platform default charset, not an explicit UTF-8.
            byte[] encryptedBytes = Base64.decode(data);
            byte[] plainBytes = decrypt(encryptedBytes);
            result = new String(plainBytes);
        } catch (Exception e) {
            LogHelperFacade.e(TAG, "Error while decrypt: " + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Decrypt the data passed as parameter
     */
    public byte[] decrypt(byte[] data) {

        byte[] result = null;

        try {
            // Re-initialising with the same key and IV restarts CBC, so each call must receive one
            // complete ciphertext; a wrong key or corrupted input usually fails the padding check
            // and yields null.
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            result = cipher.doFinal(data);
        } catch (Exception e) {
            LogHelperFacade.e(TAG, "Error while decrypt: " + e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Encrypt with the data passed as parameter
     */
    public String encrypt(String data) {

        String result = null;

        try {
            byte[] dataBytes = data.getBytes("UTF-8");
            byte[] encryptedBytes = encrypt(dataBytes);
            result = Base64.encode(encryptedBytes);
        } catch (Exception e) {
            LogHelperFacade.e(TAG, "Error while encrypt: " + e.getLocalizedMessage());
        }

        return result;
    }


    /**
     * Encrypt with the data passed as parameter
     */
    public byte[] encrypt(byte[] data) {

        byte[] result = null;

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            // PKCS5 padding always rounds up to the next 16-byte block: 5 input bytes become 16,
            // and exactly 16 become 32.
            result = cipher.doFinal(data);
        } catch (Exception e) {
            LogHelperFacade.e(TAG, "Error while encrypt: " + e.getLocalizedMessage());
        }

        return result;
    }


}
