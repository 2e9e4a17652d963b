/*
 * Keeps per-btcode secrets in a JSON keychain stored under one SharedPreferences key. The keychain
 * is encrypted with the master code when one is set. An in-memory map of temporary secrets is
 * checked before the keychain on lookups. Each write loads the whole keychain through
 * loadKeychain, changes one entry and writes the whole object back with a synchronous commit, so
 * stored data is read and written with whatever master code is set at that moment.
 */
package com.solmeria.passepartout.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.solmeria.passepartout.utils.BtcodeUtils;
import com.solmeria.passepartout.utils.Crypto;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.util.HashMap;

import org.json.JSONObject;

public class SecretManager {

    private static final String TAG = SecretManager.class.getSimpleName();
    /**
     * Created lazily by getInstance; this one instance holds the master code and the temporary
     * secrets.
     */
    private static SecretManager instance = null;

    /**
     * Never written to storage; entries here take precedence over the keychain in secretForBtcode.
     */
    private HashMap<String, String> temporarySecrets = new HashMap<>();

    /**
     * Null until setMasterCode is called. While it is null or empty, the keychain is stored and
     * read as plain JSON.
     */
    private String masterCode = null;

    private String getMasterCode() {
        return masterCode;
    }

    private SecretManager() {

    }

    @Nullable
    private JSONObject loadKeychain(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.solmeria.lib.keychain", Context.MODE_PRIVATE);

        String data = "";
        String masterCode = getMasterCode();
        if (!TextUtils.isEmpty(masterCode)) {
            try {
                data = prefs.getString("keychain", "");
                // If decryption throws, data still holds the stored string and is passed to the
                // JSON parse unchanged.
                data = Crypto.decrypt(data, masterCode, true);
            } catch (Exception e) {
                LogHelperLib.e(TAG, "error decrypting keychain");
            }

        } else {
            data = prefs.getString("keychain", "");
        }

        JSONObject secrets;

        // No stored keychain yields an empty object. A stored one that cannot be read (a wrong
        // master code) yields null, so the callers fail and no save overwrites it.
        try {
            secrets = new JSONObject(data);
        } catch (Exception e) {
            LogHelperLib.e(TAG, "exception while reading btle keychain: " + e);
            // The preferences are read again here, so the choice between an empty object and null
            // depends on whether anything is stored, not on the kind of parse error.
            secrets = TextUtils.isEmpty(prefs.getString("keychain", "")) ? new JSONObject() : null;
        }

        return secrets;
    }

    public static SecretManager getInstance() {
        if (instance == null) {
            instance = new SecretManager();
        }

        return instance;
    }

    public static boolean isAES128SecretValid(String secret) {
        // Checks only for null, a length of 32 and the absence of spaces; the characters are not
        // otherwise examined.
        if (secret == null || secret.length() != 32 || secret.contains(" "))
            return false;
        return true;
    }

    public static boolean isSHA256SecretValid(String secret) {
        // The same shape check as the AES128 variant, but with a length of 144.
        if (secret == null || secret.length() != 144 || secret.contains(" "))
            return false;
        return true;
    }

    public static boolean isSecretValid(String secret) {
        // A secret passes if it has either accepted length, 32 or 144, and contains no spaces.
        return isAES128SecretValid(secret) || isSHA256SecretValid(secret);
    }

    public void changeMasterCode(String masterCode, String newMasterCode) {
    }

    // immediately committed
    public boolean removeAllSecrets(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.solmeria.lib.keychain", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        // Drops the whole keychain key. temporarySecrets are left untouched, so temporary secrets
        // still answer lookups.
        editor.remove("keychain");

        // immediately committed
        return editor.commit();
    }

    // immediately committed
    public boolean removeSecretForBtcode(@NonNull Context context, @Nullable String btcode) {
        if (TextUtils.isEmpty(btcode)) {
            LogHelperLib.e(TAG, "ILLEGAL ARGUMENT: btcode");
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences("com.solmeria.lib.keychain", Context.MODE_PRIVATE);

        try {
            // The secret is an entry of the keychain, which is written back as setSecretForBtcode
            // writes it.
            JSONObject keychain = loadKeychain(context);
            // A null keychain (stored data that cannot be read) throws here, and the catch turns
            // that into false without writing anything.
            keychain.remove(btcode);
            String masterCode = getMasterCode();
            SharedPreferences.Editor editor = prefs.edit();
            // Encrypts with the master code read at write time, the same way setSecretForBtcode
            // does, so the stored format stays consistent.
            editor.putString("keychain", TextUtils.isEmpty(masterCode) ? keychain.toString() : Crypto.encrypt(keychain.toString(), masterCode, true));
            // immediately committed
            return editor.commit();
        } catch (Exception e) {
            LogHelperLib.e(TAG, "exception while removing secret from btle keychain: " + e.getLocalizedMessage());
        }

        return false;
    }

    public String secretForBtcode(@NonNull Context context, @Nullable String btcode) {
        if (TextUtils.isEmpty(btcode)) {
            LogHelperLib.e(TAG, "ILLEGAL ARGUMENT: btcode");
            return null;
        }

        // A non-empty temporary secret is returned without touching storage.
        String secret = temporarySecrets.get(btcode);
        if (secret != null && secret.length() > 0)
            return secret;

        JSONObject secrets = loadKeychain(context);

        try {
            // A null keychain and a missing key both throw here, since getString rejects absent
            // keys. Either way the method logs and returns null.
            return secrets.getString(btcode);
        } catch (Exception e) {
            LogHelperLib.e(TAG, "Exception", e);
        }

        return null;
    }

    public void setMasterCode(@NonNull String masterCode) {
        this.masterCode = masterCode;
    }

    // immediately committed
    public boolean setSecretForBtcode(@NonNull Context context, @Nullable String btcode, @Nullable Object secret) {
        if (context == null) {
            LogHelperLib.e(TAG, "ILLEGAL ARGUMENT: null context");
            return false;
        }

        // A missing btcode or a null secret fails without logging, unlike the other argument
        // checks.
        if (TextUtils.isEmpty(btcode) || secret == null) {
            return false;
        }

        // Only writes check the btcode format; reads and removals accept any non-empty btcode.
        if (!BtcodeUtils.isBtcodeValid(btcode)) {
            LogHelperLib.e(TAG, "ILLEGAL ARGUMENT: btcode is not valid");
            return false;
        }

        String masterCode = getMasterCode();

        try {
            JSONObject keychain = loadKeychain(context);

            // put replaces any existing entry for the same btcode. A null keychain throws here and
            // ends in false.
            keychain.put(btcode, secret);

            SharedPreferences prefs = context.getSharedPreferences("com.solmeria.lib.keychain", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            if (!TextUtils.isEmpty(masterCode)) {
                String ciphered = Crypto.encrypt(keychain.toString(), masterCode, true);

                editor.putString("keychain", ciphered);

                // immediately committed
                return editor.commit();
            } else {
                editor.putString("keychain", keychain.toString());

                // immediately committed
                return editor.commit();
            }
        } catch (Exception e) {
            LogHelperLib.e(TAG, "exception while saving secret for btcode: " + btcode + " " + e.getMessage());
        }

        return false;
    }

    public boolean setTemporarySecretForBtcode(@Nullable String btcode, @Nullable String temporarySecret) {
        // A null or empty btcode or secret is rejected. A repeated btcode overwrites the previous
        // temporary secret, in memory only.
        if (!TextUtils.isEmpty(btcode) && !TextUtils.isEmpty(temporarySecret)) {
            temporarySecrets.put(btcode, temporarySecret);
            return true;
        }
        return false;
    }
}
