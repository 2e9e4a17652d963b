/*
 * Keeps device PUKs and per-privilege PINs keyed by btcode. They are persisted either in a
 * process-local map or in one JSON file, AES-encrypted with a key derived from an operative code
 * held in the Android account's user data or in the static test override. Reads and updates of the
 * stored maps go through loadMap, upsert and remove, which in file mode decrypt, change and
 * re-encrypt the whole file, so each one depends on the current operative code. setContext must
 * run first, because it supplies the Context for file access and the AccountManager that holds the
 * operative code. PINs are encrypted with the device's clear PUK, or the operative code when there
 * is none, while stored PUKs are encrypted with the operative code, which is why
 * changeOperativeCode re-encrypts the PUKs and rewrites the file.
 */
package com.solmeria.solmeria.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.Privilege;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PinManager
{
    public final int MAX_PIN = 50;

    /**
     * Chooses where upsert, remove and loadMap keep the maps: the process-local inMemoryStore, or
     * the encrypted file written by writeModelToFile.
     */
    public enum SerializationType
    {
        SerializationTypeInMemory,
        SerializationTypeFile
    }

    /**
     * Tells a caller the form of a PIN or PUK it passes in or wants back: None means clear text,
     * XOR means XORed with the PUK or operative code, and AES means the ciphertext exactly as
     * stored.
     */
    public enum CipherType
    {
        CipherTypeNone,
        CipherTypeXOR,
        CipherTypeAES
    }

    private final String logTag = PinManager.class.getName();
    private final SCKFacade sckFacade = SCKFacade.getInstance();
    /**
     * Name of the account user-data entry holding the operative code; an empty value counts as no
     * code in hasOperativeCode.
     */
    private final String operativeCodeKey = "operative_code";
    /**
     * Top-level keys of the store. Under "puks" sits a map from btcode to the PUK encrypted with
     * the operative code; under "pins" sits a map from btcode to a map from privilege id to the
     * encrypted PIN.
     */
    private final String pukMapKey = "puks";
    private final String pinMapKey = "pins";
    private final String fileSecret = "5684";

    public static final String PIN_MANAGER_FILE = "pin_manager.json";
    /**
     * When set, replaces the account-stored operative code everywhere: hasOperativeCode reports
     * true, getOperativeCode returns it, and no AccountManager or account is needed.
     */
    public static String testOperativeCode = null;

    private Context context;
    private Gson gson = new Gson();
    private SerializationType serializationType = SerializationType.SerializationTypeFile;

    private AccountManager accountManager;
    /**
     * Holds the "pins" and "puks" maps when serializationType is in-memory. The maps are stored by
     * reference, so later changes to a map a caller passed to upsert also show up here.
     */
    private HashMap inMemoryStore = new HashMap();
    /**
     * When set, the encrypted file is read and written at this path instead of the app-private
     * file named PIN_MANAGER_FILE.
     */
    private File filePath = null;
    /**
     * AES helper keyed with the operative code, used to encrypt and decrypt stored PUKs. It is
     * rebuilt by setContext, setOperativeCode and every call to getOperativeCode.
     */
    private AESUtilities operativeCodeCipher;

    private static PinManager instance = null;

    /**
     * Lazily creates the single shared instance with no synchronization; the caller must still
     * give it a Context through setContext before it can reach the account or the file.
     */
    public static PinManager getInstance(){
        if(instance == null)
            instance = new PinManager();
        return instance;
    }

    public static boolean isPinValid(String pin){
        // Checks only the length, 4 to 6 characters inclusive, not whether the characters are
        // digits; for example "12ab" passes and "123" fails.
        return pin != null && pin.length() >= 4 && pin.length() <= 6;
    }

    public static boolean isPukValid(String puk){
        return puk != null && puk.length() >= 4 && puk.length() <= 6;
    }

    //region API
    public String PINForBtcode(@NonNull String btcode, @NonNull PinManager.CipherType cipherType)
    {
        // An empty btcode returns null before any storage is read.
        if(TextUtils.isEmpty(btcode))
        {
            LogHelperFacade.e(logTag, "PINForBtcode ILLEGAL ARGUMENT: key");
            return null;
        }

        // The clear PUK becomes the AES key for the PIN. PUKForBtcode returns "" for a bad
        // argument or missing operative code and null when no PUK is stored, and both lead to the
        // operative code as the fallback key, matching the key choice in setPIN.
        String puk = PUKForBtcode(btcode, CipherType.CipherTypeNone);
        if(puk == null || puk.isEmpty())
            puk = getOperativeCode();

        Map pinMap = loadMap(pinMapKey);
        if(pinMap == null) pinMap = new HashMap();

        if(pinMap.containsKey(btcode))
        {
            Map pins = (Map)pinMap.get(btcode);
            if(pins == null || pins.size() == 0)
                return null;

            // With no pid given, the PIN taken is the first entry the stored map's iterator
            // yields. Which one that is depends on the map's iteration order, not on a chosen
            // privilege.
            Iterator<String> iterator = pins.keySet().iterator();
            String firstPin = null;
            if(iterator.hasNext())
            {
                firstPin = (String) pins.get(iterator.next());
            }
            AESUtilities aesUtilities = new AESUtilities(puk);
            // Reverses setPIN: None decrypts to the value that was encrypted, XOR decrypts and
            // then XORs with the PUK, and AES returns the stored ciphertext untouched.
            switch (cipherType)
            {
                case CipherTypeNone:
                    return aesUtilities.decrypt(firstPin);

                case CipherTypeXOR:
                    return GCommonUtilities.XORData(aesUtilities.decrypt(firstPin), puk);

                case CipherTypeAES:
                    return firstPin;
            }
        }

        return null;
    }

    /**
     * Same lookup and key choice as the single-argument overload, but it reads the PIN stored
     * under the given privilege id. An id with no entry gives a null ciphertext that is handed to
     * decrypt or returned as is.
     */
    public String PINForBtcode(@NonNull String btcode, @NonNull String pid, CipherType cipherType)
    {
        if(TextUtils.isEmpty(btcode))
        {
            LogHelperFacade.e(logTag, "PINForBtcode ILLEGAL ARGUMENT: key");
            return null;
        }

        if(TextUtils.isEmpty(pid))
        {
            LogHelperFacade.e(logTag, "PINForBtcode ILLEGAL ARGUMENT: pid");
            return null;
        }

        String puk = PUKForBtcode(btcode, CipherType.CipherTypeNone);
        if(puk == null || puk.isEmpty())
            puk = getOperativeCode();

        Map pinMap = loadMap(pinMapKey);
        if(pinMap == null) pinMap = new HashMap();

        if(pinMap.containsKey(btcode))
        {
            Map pins = (Map)pinMap.get(btcode);
            if(pins == null || pins.size() == 0)
                return null;

            String cipherPIN = (String) pins.get(pid);
            AESUtilities aesUtilities = new AESUtilities(puk);
            switch (cipherType)
            {
                case CipherTypeNone:
                    return aesUtilities.decrypt(cipherPIN);

                case CipherTypeXOR:
                    return GCommonUtilities.XORData(aesUtilities.decrypt(cipherPIN), puk);

                case CipherTypeAES:
                    return cipherPIN;
            }
        }

        return null;
    }

    public String PUKForBtcode(@Nullable String btcode, @NonNull PinManager.CipherType cipherType)
    {
        if(btcode == null || btcode.isEmpty())
        {
            LogHelperFacade.e(logTag, "PUKForBtcode ILLEGAL ARGUMENT: btcode");
            return "";
        }

        // A PUK carried by the peripheral known to SCKFacade takes priority over the stored map
        // and needs no decryption.
        Peripheral per = SCKFacade.getInstance().getPeripheralWithBtcode(btcode);
        if(per != null && !TextUtils.isEmpty(per.puk))
        {
            switch (cipherType)
            {
                // Only the AES form needs the operative code here, because the peripheral's clear
                // PUK is encrypted with it to match the stored-map format.
                case CipherTypeAES:
                    if(!hasOperativeCode())
                    {
                        LogHelperFacade.w(logTag, "No operativeCode saved");
                        return "";
                    }
                    String cipheredPUK = operativeCodeCipher.encrypt(per.puk);
                    return cipheredPUK;

                case CipherTypeNone:
                case CipherTypeXOR:
                    return per.puk;
            }
        }
        else
        {
            // In the stored-map branch "" means the operative code or the PUK map is missing,
            // while null means the map exists but has no entry for this btcode.
            if(!hasOperativeCode())
            {
                LogHelperFacade.w(logTag, "No operativeCode saved");
                return "";
            }

            Map pukMap = loadMap(pukMapKey);
            if(pukMap == null) {
                LogHelperFacade.w(logTag, "No PUK saved");
                return "";
            }

            String cipheredPUK = (String) pukMap.get(btcode);
            if(cipheredPUK == null)
                return null;

            // Mirrors setPUK: None decrypts, XOR decrypts and then XORs with the operative code,
            // and AES returns the stored ciphertext.
            switch (cipherType)
            {
                case CipherTypeNone:
                    return operativeCodeCipher.decrypt(cipheredPUK);
                case CipherTypeXOR:
                    return GCommonUtilities.XORData(operativeCodeCipher.decrypt(cipheredPUK), getOperativeCode());
                case CipherTypeAES:
                    return cipheredPUK;
            }
        }

        return null;
    }

    /**
     * Resolves a btcode from the privilege's target: the peripheral itself, or the first
     * peripheral of a non-empty group. Any other target, or a missing peripheral or group, leaves
     * btcode null, so PUKForBtcode logs and returns "".
     */
    public String PUKForPrivilege(@NonNull Privilege privilege, @NonNull PinManager.CipherType cipherType)
    {
        String btcode = null;
        if(Privilege.getTargetTypePeripheral().equals(privilege.target_type))
        {
            Peripheral per = privilege.peripheral();
            if(per != null)
                btcode = per.btcode;
        }
        else if(Privilege.getTargetTypeGroup().equals(privilege.target_type))
        {
            PeripheralGroup group = privilege.peripheralGroup();
            if(group != null && group.peripherals.size() > 0)
            {
                Peripheral per = group.peripherals.get(0);
                btcode = per.btcode;
            }
        }

        return PUKForBtcode(btcode, cipherType);
    }

    public boolean changeOperativeCode(String newOperativeCode)
    {
        // Besides reading the old code, this call rebuilds operativeCodeCipher with it, which the
        // loop below needs to decrypt the existing PUKs.
        String oldOperativeCode = getOperativeCode();
        // With no old code there is nothing to re-encrypt, so the new code is simply stored. A
        // missing account makes getOperativeCode return "", not null, so that case goes on to the
        // comparison.
        if(oldOperativeCode == null)
            return setOperativeCode(newOperativeCode);

        if(oldOperativeCode.compareTo(newOperativeCode) == 0)
            return true;

        AESUtilities newOperativeCodeCipher = new AESUtilities(newOperativeCode);

        // Both maps are loaded before the code changes, because afterwards parseFile derives the
        // file key from the new code.
        Map pukMap = loadMap(pukMapKey);
        Map pinMap = loadMap(pinMapKey);
        if(pukMap == null) {
            LogHelperFacade.w(logTag, "No PUK saved");
            // With no PUKs there is nothing to re-encrypt, but the PIN map is still written again
            // so the file ends up under the new code's key.
            return setOperativeCode(newOperativeCode) && (pinMap == null || upsert(pinMapKey, pinMap));
        }


        Set keyset = pukMap.keySet();
        // Decrypts each PUK with the old cipher and encrypts it with the new one in place. For
        // example, a map {A: E_old(p)} becomes {A: E_new(p)}, with keys unchanged.
        for(Object key : keyset)
        {
            String oldCipheredPuk = (String)pukMap.get(key);
            String clearPuk = operativeCodeCipher.decrypt(oldCipheredPuk);
            String newCipheredPuk = newOperativeCodeCipher.encrypt(clearPuk);
            pukMap.put(key, newCipheredPuk);
        }

        // The new code is stored first so that the writes below derive the new file key. Because
        // the old file can't be expected to decrypt under that key, remove and upsert start from
        // an empty map, and the file is rebuilt from the two maps loaded above.
        boolean result = setOperativeCode(newOperativeCode);
        if(result)
        {
            remove(pukMapKey);
            result = upsert(pukMapKey, pukMap);
            if(result && pinMap != null)
                result = upsert(pinMapKey, pinMap);
        }

        return result;
    }

    public void clearAll()
    {
        // The file case has no break and falls through, so file mode also clears inMemoryStore.
        // Both map entries are removed before the operative code is erased, because writing the
        // file requires a non-empty operative code.
        switch (serializationType)
        {
            case SerializationTypeFile:
                removeAllPINs();
                removeAllPUKs();

            case SerializationTypeInMemory:
                inMemoryStore.clear();
                break;
        }

        removeOperativeCode();
    }

    /**
     * Returns how many privilege PINs are stored for the btcode, 0 when the map, the btcode or its
     * inner map is missing.
     */
    public int countPINForBtcode(String btcode)
    {
        Map pinMap = loadMap(pinMapKey);
        if(pinMap == null || pinMap.size() == 0)
            return 0;

        if(pinMap.containsKey(btcode))
        {
            Map pins = (Map)pinMap.get(btcode);
            if(pins == null)
                return 0;

            return pins.size();
        }

        return 0;
    }

    /**
     * Encodes a PIN with the given PUK, or with the operative code when puk is null. It returns
     * null when the PIN is null or equal to the PUK, and null for a null type, since no case sets
     * the result.
     */
    public String cypherPINWithPUK(String clearPIN, String puk, CipherType type)
    {
        if(clearPIN == null)
            return null;

        if(puk != null && clearPIN.compareTo(puk) == 0)
            return null;

        String cipherPin = null;
        switch(type)
        {
            case CipherTypeXOR:
                String operativeCode = puk;
                if(operativeCode == null)
                    operativeCode = getOperativeCode();
                cipherPin = GCommonUtilities.XORData(clearPIN, operativeCode);
                break;

            case CipherTypeNone:
                cipherPin = clearPIN;
                break;

            case CipherTypeAES:
                String operativeKey = puk;
                if(operativeKey == null)
                    operativeKey = getOperativeCode();
                AESUtilities aes = new AESUtilities(operativeKey);
                cipherPin = aes.encrypt(clearPIN);
                break;
        }

        return cipherPin;
    }

    /**
     * Inverse of cypherPINWithPUK, with the same key fallback and the same null results when the
     * input equals the PUK or is null.
     */
    public String decypherPINWithPUK(String cipherPIN, String puk, CipherType type) {

        if (cipherPIN == null)
            return null;

        if (puk != null && cipherPIN.compareTo(puk) == 0)
            return null;

        String clearPIN = null;
        switch(type) {
            case CipherTypeXOR:
                String operativeCode = puk;
                if (operativeCode == null)
                    operativeCode = getOperativeCode();
                clearPIN = GCommonUtilities.XORData(cipherPIN, operativeCode);
                break;
            case CipherTypeNone:
                clearPIN = cipherPIN;
                break;
            case CipherTypeAES:
                String operativeKey = puk;
                if (operativeKey == null)
                    operativeKey = getOperativeCode();
                AESUtilities aes = new AESUtilities(operativeKey);
                clearPIN = aes.decrypt(cipherPIN);
                break;
        }

        return clearPIN;
    }

    /**
     * Chooses what to delete from the peripheral's role. A guest privilege removes only that
     * privilege's PIN. An owner without an administrator removes the owner's PIN and then the PUK,
     * and only the PUK removal's result is returned. An administrator without an owner removes
     * only the PUK. Holding both owner and administrator returns false.
     */
    public boolean deletePinOrPukForPeripheral(Peripheral peripheral)
    {
        if(peripheral == null)
        {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: peripheral is null");
            return false;
        }

        if(peripheral.getPrivileges().size() == 0)
        {
            LogHelperFacade.e(logTag, "no privileges for " +peripheral.btcode);
            return false;
        }

        Privilege guestPriv = peripheral.getPrivilegeForGroupTag(GroupTags.Guest.getValue());
        if(guestPriv != null && guestPriv.id != null)
            return removePINForBtcode(peripheral.btcode, guestPriv.id);

        Privilege ownerPriv = peripheral.getPrivilegeForGroupTag(GroupTags.Owner.getValue());
        Privilege adminPriv = peripheral.getPrivilegeForGroupTag(GroupTags.Administrator.getValue());

        if(ownerPriv != null && ownerPriv.id != null && adminPriv == null)
        {
            removePINForBtcode(peripheral.btcode, ownerPriv.id);
            return removePUKForBtcode(peripheral.btcode);
        }

        if(adminPriv != null && adminPriv.id != null && ownerPriv == null)
            return removePUKForBtcode(peripheral.btcode);

        return false;
    }

    /**
     * Draws random codes and skips duplicates, allowing at most number + 30 draws, so the list can
     * hold fewer than number codes when repeats use up the extra tries. For example, with number 5
     * and digits 4 there are up to 35 draws.
     */
    public List<String> generatePinList(int number, int digits)
    {
        List<String> pins = new ArrayList<>();
        if(number == 0)
            return pins;

        int count = 0;
        for (int attempt = 0; attempt < number + 30; attempt++)
        {
            String pin = generateRandomCode(digits);
            if(!pins.contains(pin))
            {
                pins.add(pin);
                count++;
            }

            if(count == number)
                break;
        }

        return pins;
    }

    public String generateRandom4DigitCode()
    {
        final SecureRandom rand = new SecureRandom();
        // nextInt(9999) gives 0 to 9998, zero-padded to four characters; for example, 42 becomes
        // "0042".
        return String.format("%04d", rand.nextInt(9999));
    }

    public String generateRandomCode(int digits)
    {
        // For digits 6, maxValue is 999999, so the value ranges from 0 to 999998 and is padded to
        // six characters. For digits 0, maxValue is 0 and nextInt throws IllegalArgumentException.
        int maxValue = (int)Math.pow(10, digits) - 1;

        final SecureRandom rand = new SecureRandom();
        return String.format("%0" + digits + "d", rand.nextInt(maxValue));
    }

    public boolean hasOperativeCode()
    {
        // The test override wins before any account lookup. Without setContext, accountManager is
        // null and the answer is false.
        if(testOperativeCode != null)
            return true;

        if(accountManager == null)
            return false;

        Account account = sckFacade.getSolmeriaAccount();
        if(account == null)
        {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: account is null");
            return false;
        }

        // An empty user-data value counts as absent, which is how removeOperativeCode's "" erases
        // the code.
        return !(accountManager.getUserData(account, operativeCodeKey) == null || accountManager.getUserData(account, operativeCodeKey).isEmpty());
    }

    /**
     * True only when the btcode has at least one PIN under any privilege id. In file mode this
     * needs the operative code, since the file can't be read without it.
     */
    public boolean hasPINForBtcode(@NonNull String btcode)
    {
        if(btcode.isEmpty())
        {
            LogHelperFacade.e(logTag, "hasPINForBtcode ILLEGAL ARGUMENT: btcode");
            return false;
        }

        Map pinMap = loadMap(pinMapKey);
        if(pinMap == null || pinMap.size() == 0)
            return false;

        if(pinMap.containsKey(btcode))
        {
            Map pins = (Map)pinMap.get(btcode);
            return pins != null && pins.size() > 0;
        }

        return false;
    }

    /**
     * True when a non-empty ciphertext is stored for this exact privilege id under the btcode.
     */
    public boolean hasPINForBtcode(String btcode, String pid){
        if(btcode == null || btcode.isEmpty())
        {
            LogHelperFacade.e(logTag, "hasPINForBtcode ILLEGAL ARGUMENT: btcode");
            return false;
        }

        Map pinMap = loadMap(pinMapKey);
        if(pinMap == null || pinMap.size() == 0)
            return false;

        if(pinMap.containsKey(btcode))
        {
            Map pins = (Map)pinMap.get(btcode);
            if(pins == null || pins.size() == 0)
                return false;

            String cipherPIN = (String) pins.get(pid);
            return cipherPIN != null && cipherPIN.length() > 0;
        }

        return false;
    }

    /**
     * The peripheral's own PUK counts first; otherwise a non-empty entry in the stored PUK map is
     * required.
     */
    public boolean hasPUKForBtcode(@Nullable String btcode)
    {
        if(btcode == null ||btcode.isEmpty())
        {
            LogHelperFacade.e(logTag, "hasPUKForBtcode ILLEGAL ARGUMENT: btcode");
            return false;
        }

        Peripheral per = SCKFacade.getInstance().getPeripheralWithBtcode(btcode);
        if(per != null && !TextUtils.isEmpty(per.puk))
            return true;

        Map pukMap = loadMap(pukMapKey);
        if(pukMap == null || pukMap.size() == 0)
            return false;

        if(pukMap.containsKey(btcode))
        {
            String cipheredPUK = (String) pukMap.get(btcode);
            return cipheredPUK != null && cipheredPUK.length() > 0;
        }

        return false;
    }

    public boolean isOperativeCode(String operativeCode)
    {
        if(!hasOperativeCode())
        {
            LogHelperFacade.w(logTag, "No operativeCode saved");
            return false;
        }

        // With a test override, the candidate is compared only against that value and the account
        // is never consulted.
        if(testOperativeCode != null)
            return testOperativeCode.compareTo(operativeCode) == 0;

        if(operativeCode == null || operativeCode.isEmpty())
        {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: operativeCode");
            return false;
        }

        if(accountManager == null)
        {
            LogHelperFacade.e(logTag, "Account manager is NULL");
            return false;
        }

        Account account = sckFacade.getSolmeriaAccount();
        String saved = accountManager.getUserData(account, operativeCodeKey);
        return saved.equals(operativeCode);
    }

    /**
     * Reads the whole file, decrypts it with deriveFileKey and parses the JSON into modelClass.
     * The operative code is checked first because deriveFileKey hashes it. A missing file logs a
     * warning and returns null, which callers treat as an empty store.
     */
    protected <T>T parseFile(Class<T> modelClass, String file)
    {
        if(modelClass == null)
        {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: modelClass");
            return null;
        }

        if(file == null || file.length() == 0)
        {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: file");
            return null;
        }

        String password = getOperativeCode();
        if(password == null || password.length() == 0)
        {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: password");
            return null;
        }

        if(context == null)
        {
            LogHelperFacade.e(logTag, "ILLEGAL STATE: context");
            return null;
        }

        try {

            FileInputStream fin;
            // filePath, when set, overrides the app-private file, so the file name passed in is
            // then ignored.
            if(filePath != null)
                fin = new FileInputStream(filePath);
            else
                fin = context.openFileInput(file);

            byte[] inputKey = deriveFileKey();
            AESUtilities aes = new AESUtilities(inputKey);
            String jsonString = FileUtils.convertStreamToString(fin);
            jsonString = aes.decrypt(jsonString);
            Gson gson = new Gson();
            return gson.fromJson(jsonString, modelClass);
        }
        catch(FileNotFoundException ex)
        {
            LogHelperFacade.w(logTag, "No pins set, file not found");
        }
            catch (Exception ex)
        {
            LogHelperFacade.e(logTag, "Exception", ex);
            return null;
        }
        return null;
    }

    /**
     * Read-modify-write of the whole store. In file mode an unreadable or missing file starts from
     * an empty map, so the rewritten file then holds no entries at all.
     */
    public boolean remove(String key){

        switch (serializationType) {
            case SerializationTypeFile: {

                HashMap modelHashMap = parseFile(HashMap.class, PIN_MANAGER_FILE);
                if(modelHashMap == null)
                    modelHashMap = new HashMap();

                modelHashMap.remove(key);
                return writeModelToFile(modelHashMap, HashMap.class, PIN_MANAGER_FILE);
            }
            case SerializationTypeInMemory: {
                inMemoryStore.remove(key);
                return true;
            }
        }
        return false;
    }

    public boolean removeAllPINs()
    {
        return remove(pinMapKey);
    }

    /**
     * Drops every PIN for the btcode. When the btcode had no entry it returns true without
     * writing.
     */
    public boolean removeAllPINsForBtcode(@NonNull String btcode)
    {
        if(btcode.isEmpty())
        {
            LogHelperFacade.e(logTag, "removeAllPINsForBtcode ILLEGAL ARGUMENT: btcode");
            return false;
        }

        Map pinMap = loadMap(pinMapKey);
        if(pinMap == null)
            pinMap = new HashMap();

        Map btcodePins = (Map)pinMap.remove(btcode);
        if(btcodePins == null)
            return true;

        return upsert(pinMapKey, pinMap);
    }

    public boolean removeAllPUKs()
    {
        return remove(pukMapKey);
    }

    /**
     * Removes the privilege's PIN only when the privilege has no pin_code_id; otherwise nothing is
     * removed and false is returned.
     */
    public boolean removeKeyboardPIN(String btcode, Privilege privilege)
    {
        if(privilege == null)
        {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: privilege");
            return false;
        }

        if(privilege.pin_code_id == null)
        {
            return removePINForBtcode(btcode, privilege.id);
        }

        return false;
    }

    public boolean removeOperativeCode()
    {
        // Clearing a test override is enough and leaves the account's stored code untouched.
        if(testOperativeCode != null)
        {
            testOperativeCode = null;
            return true;
        }

        if(accountManager == null)
        {
            LogHelperFacade.e(logTag, "Account manager is NULL");
            return false;
        }

        Account account = sckFacade.getSolmeriaAccount();
        if(account == null)
        {
            LogHelperFacade.w(logTag, "Main account is NULL");
            return false;
        }

        // The code is overwritten with "" rather than deleted; hasOperativeCode treats that as
        // absent, but getOperativeCode returns the "".
        accountManager.setUserData(account, operativeCodeKey, "");
        return true;
    }

    public boolean removePINForBtcode(@NonNull String btcode, @NonNull String pid)
    {
        if(btcode.isEmpty())
        {
            LogHelperFacade.e(logTag, "removePINForBtcode ILLEGAL ARGUMENT: btcode");
            return false;
        }

        Map pinMap = loadMap(pinMapKey);
        if(pinMap == null)
            pinMap = new HashMap();

        // A btcode with no PINs gets an empty inner map, but because the pid then can't be found,
        // the method returns true without writing it.
        Map pins = (Map)pinMap.get(btcode);
        if(pins == null)
        {
            pins = new HashMap();
            pinMap.put(btcode, pins);
        }

        String cipherPIN = (String)pins.remove(pid);
        // A pid that wasn't stored counts as success and nothing is written.
        if (cipherPIN == null)
            return true;

        pinMap.put(btcode, pins);
        return upsert(pinMapKey, pinMap);
    }

    public boolean removePUKForBtcode(String btcode)
    {
        if(btcode == null || btcode.isEmpty())
        {
            LogHelperFacade.e(logTag, "removePUKForBtcode ILLEGAL ARGUMENT: btcode");
            return false;
        }

        // A missing or empty PUK map counts as success; otherwise the map is written back even
        // when the btcode had no entry.
        Map pukMap = loadMap(pukMapKey);
        if(pukMap == null || pukMap.size() == 0)
            return true;

        pukMap.remove(btcode);
        return upsert(pukMapKey, pukMap);
    }

    /**
     * Must be called before file storage or the account-based operative code are used. The
     * AccountManager is created only once, and the PUK cipher is built when an operative code
     * already exists.
     */
    public void setContext(Context context)
    {
        this.context = context;

        if(this.accountManager == null)
            this.accountManager = AccountManager.get(this.context);

        if(hasOperativeCode())
            operativeCodeCipher = new AESUtilities(getOperativeCode());
    }

    public void setFilePath(File filePath){
        this.filePath = filePath;
    }

    /**
     * Stores the code in the account and rebuilds the PUK cipher, but leaves existing PUKs and the
     * file under the old key; changeOperativeCode calls this after re-encrypting them.
     */
    public boolean setOperativeCode(String operativeCode) {
        if (operativeCode == null || operativeCode.isEmpty()) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: operativeCode");
            return false;
        }

        if (accountManager == null) {
            LogHelperFacade.e(logTag, "Account manager is NULL");
            return false;
        }

        Account account = sckFacade.getSolmeriaAccount();
        if (account == null) {
            return false;
        }

        // The cipher is replaced before the account write, so both agree on the new code once this
        // returns true.
        operativeCodeCipher = new AESUtilities(operativeCode);
        accountManager.setUserData(account, operativeCodeKey, operativeCode);

        return true;
    }

    /**
     * Despite the parameter name, None expects a clear PIN and encrypts it with the clear PUK, or
     * the operative code. XOR first XORs the value with that key. AES stores the value as given,
     * so it must already be ciphertext under the same key for PINForBtcode to read it.
     */
    public boolean setPIN(String cypheredPIN, String btcode, String pid, CipherType type) {

        if (btcode == null || btcode.isEmpty()) {
            LogHelperFacade.e(logTag, "setPIN ILLEGAL ARGUMENT: btcode");
            return false;
        }

        if (cypheredPIN == null || cypheredPIN.isEmpty()) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: cypheredPIN");
            return false;
        }

        Map pinMap = loadMap(pinMapKey);
        if (pinMap == null)
            pinMap = new HashMap();

        Map pins = (Map)pinMap.get(btcode);
        if(pins == null) {
            pins = new HashMap();
            pinMap.put(btcode, pins);
        }

        // Uses the same key choice as PINForBtcode so the stored PIN can be decrypted there.
        String puk = PUKForBtcode(btcode, CipherType.CipherTypeNone);
        if (puk == null || puk.isEmpty())
            puk = getOperativeCode();

        AESUtilities aesUtilities = new AESUtilities(puk);
        String result = null;
        switch(type)
        {
            case CipherTypeNone:
                result = aesUtilities.encrypt(cypheredPIN);
                break;

            case CipherTypeXOR:
                String xoredPin = GCommonUtilities.XORData(cypheredPIN, puk);
                result = aesUtilities.encrypt(xoredPin);
                break;

            case CipherTypeAES:
                result = cypheredPIN;
                break;
        }

        if (result == null)
            return false;

        // The PIN is stored under the privilege id, replacing any earlier PIN for that id; the
        // inner map is already linked into pinMap.
        pins.put(pid, result);

        return upsert(pinMapKey, pinMap);
    }

    /**
     * Needs an operative code, because stored PUKs are encrypted with operativeCodeCipher. The AES
     * type stores the value as given, expecting ciphertext made with that same cipher, as
     * PUKForBtcode returns it.
     */
    public boolean setPUK(String clearPUK, String btcode, CipherType type) {

        if (btcode == null || btcode.isEmpty()) {
            LogHelperFacade.e(logTag, "setPUK LLEGAL ARGUMENT: btcode");
            return false;
        }

        if (clearPUK == null || clearPUK.isEmpty()) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: clearPUK");
            return false;
        }

        if (!hasOperativeCode()) {
            LogHelperFacade.w(logTag, "No operativeCode saved");
            return false;
        }

        Map pukMap = loadMap(pukMapKey);
        if(pukMap == null)
            pukMap = new HashMap();

        String cipheredPuk = null;
        switch (type) {
            case CipherTypeNone:
                cipheredPuk  = operativeCodeCipher.encrypt(clearPUK);
                LogHelperFacade.d(logTag, "puk ciphered");
                break;
            case CipherTypeXOR:
                String xoredPuk = GCommonUtilities.XORData(clearPUK, getOperativeCode());
                cipheredPuk  = operativeCodeCipher.encrypt(xoredPuk);
                break;
            case CipherTypeAES:
                cipheredPuk = clearPUK;
                break;
        }

        if (cipheredPuk == null)
            return false;

        LogHelperFacade.w(logTag, "setPuk for btcode: " + btcode);
        pukMap.put(btcode, cipheredPuk);

        return upsert(pukMapKey, pukMap);
    }

    public void setSerializationType(SerializationType serializationType) {
        this.serializationType = serializationType;
    }

    /**
     * Replaces the whole value under key with the given map. In file mode the other top-level
     * entries are kept by reading the file first, unless it can't be read.
     */
    public boolean upsert(String key, Map values){

        switch (serializationType)
        {
            case SerializationTypeFile:
            {
                HashMap modelHashMap = parseFile(HashMap.class, PIN_MANAGER_FILE);
                if(modelHashMap == null)
                    modelHashMap = new HashMap();
                modelHashMap.put(key, values);
                return writeModelToFile(modelHashMap, HashMap.class, PIN_MANAGER_FILE);
            }

            case SerializationTypeInMemory:
            {
                inMemoryStore.put(key, values);
                return true;
            }
        }

        return false;
    }

    //endregion

    protected <T>boolean writeModelToFile(T jsonObj, Class<T> modelClass, String file)
    {
        // Serializes the model with Gson, encrypts it with deriveFileKey and overwrites the file
        // in full. The operative code is required because the key is derived from it.
        if(modelClass == null)
        {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: modelClass");
            return false;
        }

        if(jsonObj == null)
        {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: model");
            return false;
        }

        if(file == null || file.length() == 0)
        {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: file");
            return false;
        }

        String password = getOperativeCode();
        if(password == null || password.length() == 0)
        {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: password");
            return false;
        }

        if(context == null)
        {
            LogHelperFacade.e(logTag, "ILLEGAL STATE: context");
            return false;
        }

        try
        {
            Gson gson = new Gson();
            String json = gson.toJson(jsonObj, modelClass);

            byte[] inputKey = deriveFileKey();
            AESUtilities aes = new AESUtilities(inputKey);
            json = aes.encrypt(json);
            // getBytes uses the platform default charset; parseFile reads the text back before
            // decrypting it.
            byte[] bytes = json.getBytes();

            FileOutputStream fout;
            if(filePath != null)
                fout = new FileOutputStream(filePath);
            else
                fout = context.openFileOutput(file, Context.MODE_PRIVATE);
            fout.write(bytes);
            fout.close();

        }
        catch (Exception ex)
        {
            LogHelperFacade.e(logTag, "Exception", ex);
            return false;
        }

        return true;
    }

    /**
     * Returns the test override when set, "" when there is no account, null when setContext was
     * never called, and otherwise the account's stored value. Each account read also rebuilds
     * operativeCodeCipher from the value it returns.
     */
    private String getOperativeCode()
    {
        if(testOperativeCode != null)
            return testOperativeCode;

        Account account = sckFacade.getSolmeriaAccount();
        if(account == null)
            return "";

        if(accountManager == null)
        {
            LogHelperFacade.e(logTag, "ILLEGAL STATE: Account manager is NULL");
            return null;
        }

        String operativeCode = accountManager.getUserData(account, operativeCodeKey);
        operativeCodeCipher = new AESUtilities(operativeCode);

        return operativeCode;
    }

    /**
     * Returns the map stored under key, or null when the file is missing or unreadable or the key
     * is absent; callers substitute an empty map where they need one.
     */
    private Map loadMap(String key)
    {
        switch (serializationType)
        {
            case SerializationTypeFile: {
                HashMap modelHashMap = parseFile(HashMap.class, PIN_MANAGER_FILE);
                if(modelHashMap == null)
                    return null;

                return (Map)modelHashMap.get(key);
            }
            case SerializationTypeInMemory: {
                return (HashMap)inMemoryStore.get(key);
            }
        }

        return null;
    }

    // File key: first 16 bytes of the SHA1 of the operative code
    private byte[] deriveFileKey()
    {
        // Uses the first 16 bytes of the hash string's default-charset bytes, not the raw digest,
        // as the AES key. A hash string shorter than 16 bytes makes arraycopy throw, and the catch
        // returns null.
        try {
            String fileKey = GCommonUtilities.SHA1(getOperativeCode());
            byte[] fiKeyBytes = fileKey.getBytes();
            byte[] fileKeyBytes = new byte[16];
            System.arraycopy(fiKeyBytes, 0, fileKeyBytes, 0, 16);
            return fileKeyBytes;
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
