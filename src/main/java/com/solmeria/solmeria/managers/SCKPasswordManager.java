/*
 * Stores each user's password encrypted with a single symmetric key held by the scytale Store,
 * keeping the ciphertext in a private preferences file keyed by username. Every instance loads the
 * same key, and getPassword and setPassword use the same symmetric transformation.
 */
package com.solmeria.solmeria.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.yakivmospan.scytale.Crypto;
import com.yakivmospan.scytale.Options;
import com.yakivmospan.scytale.Store;

import javax.crypto.SecretKey;

/**
 * questa classe ha il compito di gestire le password in maniera sicura sul device
 */
public class SCKPasswordManager {

    private static final String logTag = SCKPasswordManager.class.getSimpleName();

    /**
     * The key alias and the preferences file share the name "solmeria_ucreds".
     */
    private SecretKey secretKey;
    private SharedPreferences preferences;
    private final Store store;

    public SCKPasswordManager(Context context) {

        store = new Store(context);

        // The key is generated only when it is missing, and later instances reuse it, so passwords
        // saved earlier can still be decrypted.
        if (!store.hasKey("solmeria_ucreds"))
            secretKey = store.generateSymmetricKey("solmeria_ucreds", null);
        else
            secretKey = store.getSymmetricKey("solmeria_ucreds", null);

        preferences = context.getSharedPreferences("solmeria_ucreds", Context.MODE_PRIVATE);
    }

    public void clear(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    public int countPasswords(){
        return preferences.getAll().size();
    }

    public void deletePassword(String username){
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(username);
        editor.apply();
    }

    public String getPassword(String username) {
        String encryptedString = preferences.getString(username, "");
        Crypto crypto = new Crypto(Options.TRANSFORMATION_SYMMETRIC);
        try {
            return crypto.decrypt(encryptedString, secretKey);
        } catch (Exception e) {
            return null;
        }
    }

    public void setPassword(String username, String decryptedStringData){
        Crypto crypto = new Crypto(Options.TRANSFORMATION_SYMMETRIC);
        String encryptedStringData = crypto.encrypt(decryptedStringData, secretKey);
        SharedPreferences.Editor editor = preferences.edit();
        // The username is the preference key, so saving again for the same user overwrites the old
        // ciphertext.
        editor.putString(username, encryptedStringData);
        editor.apply();
    }
}
