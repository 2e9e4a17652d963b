/*
 * Holds one peripheral's data in public fields and works out from them what the app asks about the
 * device. Most type checks compare peripheral_type.code with the private type constants. Feature
 * flags read Integer fields where 1 means on. Setting helpers read and write the
 * peripheral_settings key/value list, where the first entry with a key wins. Privilege helpers
 * combine the privilege lists inherited from PeripheralBaseModel with group data and the current
 * user held by the SCKFacade singleton. getPinSyncCallback queues a GET through the facade and
 * reports the PinSync result to a callback, issuing the request again after the facade handles a
 * server error code.
 */
package com.solmeria.solmeria.facade.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PeripheralStatus;
import com.solmeria.solmeria.enums.PrivilegeStatus;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.requests.GsonRequest;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Instances sort by name and then desc, ignoring case, while equality and hash rest only on id.
 */
public class Peripheral extends PeripheralBaseModel implements Comparable<Peripheral> {

    // constants

    private static final String TAG = "Peripheral";

    // keys

    private static final String VIRTUAL_KEYBOARD_SETTING_KEY = "vkeyboard";
    /**
     * Key of the peripheral_settings entry read by getPeripheralMode and written by
     * setPeripheralMode; the gate, door and garage values are only offered through public getters.
     */
    private static final String PERIPHERAL_MODE_SETTING_KEY = "peripheral_mode";
    private static final String PERIPHERAL_MODE_GATE_VALUE = "gate";
    private static final String PERIPHERAL_MODE_DOOR_VALUE = "door";
    private static final String PERIPHERAL_MODE_GARAGE_VALUE = "garage";

    // generic keys

    private static final String OWNER_POST_PRIVILEGE_ENABLED_SETTING_KEY = "owner_post_privilege_enabled";
    /**
     * Keys of the owner post privilege settings; their getters fall back to "1" for the enabled
     * key and "0" for the push key when no entry exists.
     */
    private static final String OWNER_POST_PRIVILEGE_PUSH_SETTING_KEY = "owner_post_privilege_push";

    // peripheral types

    private static final String PERIPHERAL_TYPE_ENTR = "entr";
    /**
     * Type codes are compared by String.equals, so matching is exact and case-sensitive, either
     * against this peripheral's type code or against an accessory's type code.
     */
    private static final String PERIPHERAL_TYPE_SOLMERIA_MIFARE = "mifare";
    private static final String PERIPHERAL_TYPE_SOLMERIA_FOB = "keyfob";
    private static final String PERIPHERAL_TYPE_SOLMERIA_HANDLE_LEGACY = "handle";
    private static final String PERIPHERAL_TYPE_ENTREMATIC = "ditec";
    private static final String PERIPHERAL_TYPE_SOLMERIA_KEYBOARD = "keyb";
    private static final String PERIPHERAL_TYPE_SOLMERIA_DHAND = "dhand";
    private static final String PERIPHERAL_TYPE_SOLMERIA_HANDLE_TAG = "h_tag";
    private static final String PERIPHERAL_TYPE_SOLMERIA_HANDLE_KEYPAD = "h_keyb";
    private static final String PERIPHERAL_TYPE_SOLMERIA_LOCK = "s_lock";
    private static final String PERIPHERAL_TYPE_SOLMERIA_DRIVER = "sdr";
    private static final String PERIPHERAL_TYPE_SOLMERIA_CYLINDER = "cylinder";
    private static final String PERIPHERAL_TYPE_SOLMERIA_PADLOCK = "plk";
    private static final String PERIPHERAL_TYPE_SOLMERIA_TAG_PRESENCE = "tagp";
    private static final String PERIPHERAL_TYPE_SOLMERIA_GEAR_R = "grr";
    private static final String PERIPHERAL_TYPE_SOLMERIA_GEAR_A = "gra";
    private static final String PERIPHERAL_TYPE_SOLMERIA_CRLOCK = "crlock";
    /**
     * Same value as PERIPHERAL_TYPE_SOLMERIA_CRLOCK, so checks using either constant match the same
     * code.
     */
    private static final String PERIPHERAL_TYPE_CR_LOCK = "crlock";
    private static final String PERIPHERAL_TYPE_SOLMERIA_LOCKER = "lkr";
    private static final String PERIPHERAL_TYPE_SOLMERIA_GIVIK = "givik";
    private static final String PERIPHERAL_TYPE_SOLMERIA_GEAR = "gear";
    private static final String PERIPHERAL_TYPE_SAM = "sam";
    private static final String PERIPHERAL_TYPE_S2R = "s2r";
    private static final String PERIPHERAL_TYPE_SOLMERIA_BRIDGE = "s_bridge";
    private static final String PERIPHERAL_TYPE_WIEGAND_SOLMERIA = "wieg";
    private static final String PERIPHERAL_TYPE_PARKEY = "parkey";
    private static final String PERIPHERAL_TYPE_SOLMERIA_UFOE = "ufoe";

    /**
     * Codes of the base device family; isSolmeria and isSolmeria1C each accept a different subset,
     * and hasLed accepts two of them.
     */
    private static final String SOLMERIA_PERIPHERAL_TYPE_SOLMERIA = "solmeria";
    private static final String SOLMERIA_PERIPHERAL_TYPE_SOLMERIA_1C = "solmeria_1c";
    private static final String SOLMERIA_PERIPHERAL_TYPE_SOLMERIA_1C_BATTERY = "solmeria_1cb";
    private static final String SOLMERIA_PERIPHERAL_TYPE_SOLMERIA_BATTERY = "sclakb";
    private static final String SOLMERIA_PERIPHERAL_TYPE_ULOCK = "ulock";


    /**
     * Gives callers the code that getPeripheralVersionCode falls back to; the constant is declared
     * below, which Java allows because a method body reads it.
     */
    public static String getSolmeriaPeripheralVersionCodeHome() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_HOME;
    }

    // for specific peripheral

    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_HOME = "home";
    /**
     * Version codes are exposed through public getters; inside this class only the home code is
     * used, as the fallback in getPeripheralVersionCode.
     */
    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_AGB = "agb";
    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_ETER = "eter";
    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_IVRI = "ivri";
    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_MERONI = "meroni";
    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_ENTREMATIC = "entrematic";
    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_SECURE_FAST = "securefast";
    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_USONI = "usoni";
    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_DIERRE = "dierre";
    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_GARDESA = "gardesa_porte";
    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_MONDIALFER = "mondialfer";
    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_WIND_GREECE = "wind_greece";
    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_KAITHRON = "kaithron_air";
    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_YOROOM = "yoroom";
    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_MELVELIA = "melvelia";
    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_TECNOFER = "3m_tecnofer";
    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_YALE = "yale";

    private static final String SOLMERIA_PERIPHERAL_VERSION_CODE_BASE = "base";

    /**
     * Accessory type code that hasPairedTagReader looks for among the accessories.
     */
    private static final String PERIPHERAL_TYPE_SOLMERIA_TAG = "s_tag";

    /**
     * Path template: getPinSyncCallback fills %s with btcode and appends the result to the
     * facade's API domain.
     */
    private static final String peripheral_pin_sync_url = "/peripherals/%s/pin_codes_count";

    /**
     * Fixed palette of six named colors, at indexes 0 to 5 for getColorWithIndex; Arrays.asList
     * gives a fixed-size list, so add or remove on it throws UnsupportedOperationException.
     */
    private static final List<TagColor> TAG_COLORS = Arrays.asList(
            new TagColor("violet", "#5C1B79"),
            new TagColor("lightViolet", "#b07cc7"),
            new TagColor("olive", "#b7d333"),
            new TagColor("lightGreen", "#d4e384"),
            new TagColor("blue", "#018be4"),
            new TagColor("turquoise", "#99d0f6"));

    /**
     * Used in the pin sync URL and as the last fallback of getPresentationName; getBtcodeSeparated
     * splits it only when it has exactly 12 characters.
     */
    public String btcode;
    /**
     * Its code drives the type checks; most guard against a null type or empty code, but isENTR
     * and getPairedAccessories read it directly and need it set.
     */
    public PeripheralType peripheral_type;
    public String lot;
    public String secret_code;
    public ArrayList<Accessory> accessories;
    public String insert_time;
    public String activation_time;
    public String name;
    public String desc;
    public String color_tag;
    public String address;
    public Double latitude;
    public Double longitude;
    /**
     * isEnabled accepts only the exact text "1"; isPartial only checks that the value is non-null.
     */
    public String enabled;
    public Privilege admin;
    public Features features;
    public int pin_sync_needed;
    public PinSync pin_sync;
    /**
     * Plain flags changed only through setDiscovered and setIdle; no other method in this class
     * reads them.
     */
    private boolean discovered;
    private boolean idle;
    /**
     * Entries may be incomplete: getAllSentPrivileges looks each group up again by tag through the
     * facade to reach its sent privileges.
     */
    public ArrayList<PeripheralGroup> peripheral_groups;
    public PeripheralReplacement peripheral_replacement;

    public PeripheralVersion peripheral_version;
    /**
     * Backs every setting getter and setter; lookups stop at the first entry whose key matches, so
     * a later duplicate key is never read.
     */
    public ArrayList<PeripheralSetting> peripheral_settings;
    /**
     * Zone ID handed unchanged to TimeZone.getTimeZone in getTimeZone.
     */
    public String time_zone;
    public String puk;
    public String hex_code;
    /**
     * Read by isAutoOpenEnabled: only 1 means enabled, while null and any other number mean
     * disabled.
     */
    public Integer auto_open;
    public PeripheralBattery battery;
    public String peripheral_type_code;
    /**
     * Read by getPeripheralVersionCode only when peripheral_version is null.
     */
    public String peripheral_version_code;
    public Privilege installer;
    public PeripheralStatistics peripheral_statistics;
    public Integer paired_peripherals_count;
    public Integer peripheral_firmware_id;
    public Firmware peripheral_firmware;
    public String peripheral_firmware_version;
    /**
     * Shake, twist and knock flags follow the same rule as auto_open: only 1 enables the gesture,
     * and null reads as disabled.
     */
    public Integer shake_and_open;
    public Integer twist_and_open;
    public Integer knock_knock;
    /**
     * When null, getAutoOpenProximity returns 3 instead.
     */
    public Integer auto_open_proximity;
    public MemorySetting memory_setting;
    public Integer buzzerHandleLockOn;
    public Integer buzzerHandleUnlockOn;
    public int pin_codes_count;

    // constructor

    public Peripheral() {
        // Delegates with a null id, so equals compares by reference until an id is assigned.
        this(null);
    }

    /**
     * The id field comes from PeripheralBaseModel; null is accepted and makes equals fall back to
     * identity and hashCode return 0.
     */
    public Peripheral(@Nullable Integer id) {
        this.id = id;
    }

    // getter

    @Nullable
    public static String getColorCode(@NonNull String colorName) {
        // Scans the six entries for an exact name, e.g. "olive" gives "#b7d333"; an unknown name
        // or null matches nothing and falls back to the first color, so "red" gives "#5C1B79".
        for (TagColor tagColor : TAG_COLORS) {
            if (tagColor.name.equals(colorName)) {
                return tagColor.code;
            }
        }
        // fallback
        return TAG_COLORS.get(0).code;
    }

    /**
     * Counts positions while walking the palette and returns the name at the given index, e.g. 2
     * gives "olive"; a negative index or one above 5 never matches, so color keeps its initial
     * value.
     */
    public static String
    getColorWithIndex(int index) {
        String color = "";
        int i = 0;
        for (TagColor tagColor : TAG_COLORS) {
            if (i == index) {
                color = tagColor.name;
                break;
            }
            i++;
        }
        return color;
    }

    /**
     * These getters expose private type codes, setting keys and values so other classes can
     * compare against them without repeating the strings.
     */
    public static String getDHandType() {
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_DHAND;
    }

    public static String getENTRType() {
        return Peripheral.PERIPHERAL_TYPE_ENTR;
    }

    public static String getEntrematicType() {
        return Peripheral.PERIPHERAL_TYPE_ENTREMATIC;
    }

    public static String getFobType() {
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_FOB;
    }

    public static String getHandleKeybType() {
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_HANDLE_KEYPAD;
    }

    public static String getHandleTagType() {
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_HANDLE_TAG;
    }

    public static String getHandleType() {
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_HANDLE_LEGACY;
    }

    public static String getKeypadType() {
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_KEYBOARD;
    }

    public static String getMifareType() {
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_MIFARE;
    }

    public static String getOwnerPostPrivilegeEnabledSettingKey() {
        return Peripheral.OWNER_POST_PRIVILEGE_ENABLED_SETTING_KEY;
    }

    public static String getOwnerPostPrivilegePushSettingKey() {
        return Peripheral.OWNER_POST_PRIVILEGE_PUSH_SETTING_KEY;
    }

    public static String getPeripheralModeDoorValue() {
        return Peripheral.PERIPHERAL_MODE_DOOR_VALUE;
    }

    public static String getPeripheralModeGarageValue() {
        return Peripheral.PERIPHERAL_MODE_GARAGE_VALUE;
    }

    public static String getPeripheralModeGateValue() {
        return Peripheral.PERIPHERAL_MODE_GATE_VALUE;
    }

    public static String getPeripheralModeSettingKey() {
        return Peripheral.PERIPHERAL_MODE_SETTING_KEY;
    }

    public static String getS2RType() {
        return Peripheral.PERIPHERAL_TYPE_S2R;
    }

    public static String getSAMType() {
        return Peripheral.PERIPHERAL_TYPE_SAM;
    }

    public static String getSolmeriaBatteryType() {
        return Peripheral.SOLMERIA_PERIPHERAL_TYPE_SOLMERIA_BATTERY;
    }

    public static String getSolmeriaLockType() {
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_LOCK;
    }

    public static String getSolmeriaPeripheralVersionCodeAGB() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_AGB;
    }

    public static String getSolmeriaPeripheralVersionCodeBase() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_BASE;
    }

    public static String getSolmeriaPeripheralVersionCodeDierre() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_DIERRE;
    }

    public static String getSolmeriaPeripheralVersionCodeEntrematic() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_ENTREMATIC;
    }

    public static String getSolmeriaPeripheralVersionCodeEter() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_ETER;
    }

    public static String getSolmeriaPeripheralVersionCodeGardesa() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_GARDESA;
    }

    public static String getSolmeriaPeripheralVersionCodeIvri() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_IVRI;
    }

    public static String getSolmeriaPeripheralVersionCodeKaithron() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_KAITHRON;
    }

    public static String getSolmeriaPeripheralVersionCodeMeroni() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_MERONI;
    }

    public static String getSolmeriaPeripheralVersionCodeMondialfer() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_MONDIALFER;
    }

    public static String getSolmeriaPeripheralVersionCodeMelvelia() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_MELVELIA;
    }

    public static String getSolmeriaPeripheralVersionCodeSecureFast() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_SECURE_FAST;
    }

    public static String getSolmeriaPeripheralVersionCodeTecnofer() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_TECNOFER;
    }

    public static String getSolmeriaPeripheralVersionCodeUsoni() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_USONI;
    }

    public static String getSolmeriaPeripheralVersionCodeWindGreece() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_WIND_GREECE;
    }

    public static String getSolmeriaPeripheralVersionCodeYALE() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_YALE;
    }

    public static String getSolmeriaPeripheralVersionCodeYoroom() {
        return SOLMERIA_PERIPHERAL_VERSION_CODE_YOROOM;
    }

    public static String getSolmeriaTagType() {
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_TAG;
    }

    public static String getSolmeriaType() {
        return Peripheral.SOLMERIA_PERIPHERAL_TYPE_SOLMERIA;
    }

    /**
     * Returns the shared static list itself; set on an element position changes the palette for
     * every caller.
     */
    public static List<TagColor> getTagColors() {
        return Peripheral.TAG_COLORS;
    }

    public static String getUlockType() {
        return Peripheral.SOLMERIA_PERIPHERAL_TYPE_ULOCK;
    }

    public static String getVirtualKeyboardSettingKey() {
        return Peripheral.VIRTUAL_KEYBOARD_SETTING_KEY;
    }

    // method

    public boolean accessoriesSupported() {
        // Accessories count as supported only when firmware is known and its support_pin equals 1,
        // the same firmware test isPinPukSupported uses.
        if (null == peripheral_firmware) {
            return false;
        }
        return 1 == peripheral_firmware.support_pin;
    }

    @Override
    public int compareTo(@NonNull Peripheral peripheral) {
        // When this side has neither name nor desc the result is 0 at once. Otherwise names decide
        // first, ignoring case, when both sides have one, e.g. "front" against "Back" is positive.
        // Desc decides only after a name tie or a missing name, and 0 is returned if it cannot
        // decide either.
        if (null == name && null == desc) {
            return 0;
        }
        if (null != name && null != peripheral.name) {
            int ret = name.compareToIgnoreCase(peripheral.name);
            if (0 != ret) {
                return ret;
            }
        }
        if (null != desc && null != peripheral.desc) {
            int ret = desc.compareToIgnoreCase(peripheral.desc);
            if (0 != ret) {
                return ret;
            }
        }
        return 0;
    }

    /**
     * Counts entries of this peripheral's own sent_privileges whose group_tag equals tag exactly,
     * without group privileges; sent_privileges and each group_tag must be non-null.
     */
    public int countPrivilegesForGroupTag(String tag) {
        int ret = 0;
        for (Privilege privilege : this.sent_privileges) {
            if (privilege.group_tag.equals(tag))
                ret++;
        }
        return ret;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null. If the other object has an id, ids are compared by value,
        // so two separately built copies with the same id are equal; without one there, only the
        // same instance is equal.
        if (!(obj instanceof Peripheral)) {
            return false;
        }
        Peripheral peripheral = (Peripheral) obj;
        return null == peripheral.id ? this == peripheral : peripheral.id.equals(this.id);
    }

    public String getActivationTime() {
        return this.activation_time;
    }

    public List<Privilege> getAllReceivedPrivileges() {
        List<Privilege> receivedPrivileges = new ArrayList<>();
        // The current user comes from the facade singleton; with no user or no user id an empty
        // list is returned.
        User user = SCKFacade.getInstance().getUser();
        if (null == user || null == user.id) {
            return receivedPrivileges;
        }

        Integer userId = Integer.valueOf(user.id);

        // Keeps privileges sent by someone else: entries with no sender_id or sent by the current
        // user are skipped, e.g. with user id 7 a privilege from sender 7 is dropped and one from
        // sender 12 kept; privileges must be non-null.
        for (Privilege privilege : privileges) {
            if (null == privilege.sender_id || privilege.sender_id.intValue() == userId) {
                continue;
            }
            receivedPrivileges.add(privilege);
        }

        return receivedPrivileges;
    }

    /**
     * It retrieve the list of privileges associated to the peripheral and to the PeripheralGroups of which the peripheral is member
     */
    public List<Privilege> getAllSentPrivileges() {
        // Without groups the method returns the sent_privileges list itself, so changes to the
        // result change this peripheral. With groups it builds a new list, own privileges first
        // and then each group's in group order, with no removal of duplicates.
        if (null == peripheral_groups || peripheral_groups.size() == 0) {
            // returns only privileges directly associated to the peripheral
            return this.sent_privileges;
        } else {
            // returns privileges associated to the peripheral and to the its peripheralGroups
            List<Privilege> sentPrivileges = new ArrayList<>();
            sentPrivileges.addAll(this.sent_privileges);
            SCKFacade facade = SCKFacade.getInstance();
            for (PeripheralGroup pg : this.peripheral_groups) {
                // A tag the facade cannot resolve is skipped, and a resolved group with no sent
                // privilege list adds nothing.
                PeripheralGroup completePeriphGroup = facade.getPeripheralGroupWithTag(pg.tag);
                if (null == completePeriphGroup) {
                    continue;
                }
                List<Privilege> list = completePeriphGroup.getSentPrivileges();
                if (null != list) {
                    sentPrivileges.addAll(list);
                }
            }
            return sentPrivileges;
        }
    }

    public int getAutoOpenProximity() {

        // Null gives 3; any stored value, including 0, is returned unchanged.
        if (this.auto_open_proximity == null) {
            return 3;
        } else {
            return this.auto_open_proximity;
        }
    }

    @NonNull
    public Integer getAutocloseTime() {
        // A missing setting reads as -1 and becomes 10, and so does a stored "-1"; a stored 0
        // stays 0, which isLatching treats as latching.
        int autocloseTime = getIntPeripheralSettingWithKey("autoclose_time");
        return -1 == autocloseTime ? 10 : autocloseTime;
    }

    public boolean getBooleanPeripheralSettingWithKey(String key) {
        // A missing key reads as false.
        return getBooleanPeripheralSettingWithKey(key, false);
    }

    public boolean getBooleanPeripheralSettingWithKey(String key, boolean defValue) {
        // Only the first entry with the key counts: its value gives true for "true" or "1" and
        // false for anything else, e.g. "yes" or "0". defValue is returned only when the list is
        // null or empty or no entry has the key.
        if (null != this.peripheral_settings && this.peripheral_settings.size() > 0) {
            for (PeripheralSetting setting : this.peripheral_settings) {
                if (setting.setting.equals(key))
                    return "true".equals(setting.value) || "1".equals(setting.value);
            }
        }

        return defValue;
    }

    public String getBtcode() {
        return this.btcode;
    }

    public String getBtcodeSeparated() {
        // A null or empty btcode, or one of any length other than 12, comes back unchanged. A
        // 12-character code is split after its sixth character, e.g. "0123456789AB" becomes
        // "012345 6789AB".
        if (TextUtils.isEmpty(btcode)) {
            return btcode;
        }
        if (btcode.length() != 12) {
            return btcode;
        }
        String result = btcode.substring(0, 6);
        result += " ";
        result += btcode.substring(6, 12);
        return result;
    }

    public int getIntPeripheralSettingWithKey(String settingKey) {
        // -1 is the default for a missing key; getAutocloseTime and isLatching rely on that value
        // to spot an unset autoclose time.
        return getIntPeripheralSettingWithKey(settingKey, -1);
    }

    public int getIntPeripheralSettingWithKey(String settingKey, int defValue) {
        if (null == this.peripheral_settings || this.peripheral_settings.size() <= 0) {
            return defValue;
        }
        for (PeripheralSetting setting : this.peripheral_settings) {
            if (setting.setting.equals(settingKey)) {
                // Integer.valueOf parses the stored text; a value that is not a decimal integer,
                // or a null value, throws NumberFormatException.
                return Integer.valueOf(setting.value);
            }
        }

        return defValue;
    }

    public String getLot() {
        return this.lot;
    }

    public int getOwnerInvites() {
        int invites = 0;
        if (null != peripheral_statistics) {
            // Adds the active and pending guest counters, e.g. 2 active and 1 pending give 3; with
            // no statistics the result is 0, but counters and guest must be present whenever
            // statistics are.
            invites += (peripheral_statistics.counters.guest.active + peripheral_statistics.counters.guest.pending);
        }
        return invites;
    }

    public String getOwnerPostPrivilegeEnabledSetting() {
        if (null != this.peripheral_settings && this.peripheral_settings.size() > 0) {
            for (PeripheralSetting setting : this.peripheral_settings) {
                // The first match wins; with no list or no matching entry the default is "1",
                // unlike the push setting below, whose default is "0".
                if (setting.setting.equals(getOwnerPostPrivilegeEnabledSettingKey())) {
                    return setting.value;
                }
            }
        }
        return "1";
    }

    public String getOwnerPostPrivilegePushSetting() {
        if (null != this.peripheral_settings && this.peripheral_settings.size() > 0) {
            for (PeripheralSetting setting : this.peripheral_settings) {
                if (setting.setting.equals(getOwnerPostPrivilegePushSettingKey())) {
                    return setting.value;
                }
            }
        }
        return "0";
    }

    public List<Accessory> getPairedAccessories() {
        List<Accessory> list = new ArrayList<>();
        if (null != accessories) {
            list.addAll(accessories);
        }
        // The result is a new list copied from accessories, so appending to it leaves the field
        // untouched. For the handle and handle keypad types one extra accessory with a fixed
        // btcode and type code is appended; peripheral_type must be non-null here.
        if (Peripheral.getHandleType().equals(peripheral_type.code) ||
                Peripheral.getHandleKeybType().equals(peripheral_type.code)) {
            // the Handle has a virtual tag connected; By "handle" or by "h_keyb"
            Accessory handleTag = new Accessory();
            handleTag.btcode = "FFFFFFFFFFFF";
            PeripheralType peripheralType = new PeripheralType();
            peripheralType.code = "50001";
            handleTag.peripheral_type = peripheralType;
            list.add(handleTag);
        }
        return list;
    }

    public String getPeripheralMode() {
        String peripheralMode = "";
        if (null != this.peripheral_settings && this.peripheral_settings.size() > 0) {
            for (PeripheralSetting setting : this.peripheral_settings) {
                // The first matching entry's value is returned; with no list or no matching entry
                // the initial value of peripheralMode is returned.
                if (setting.setting.equals(getPeripheralModeSettingKey())) {
                    return setting.value;
                }
            }
        }
        return peripheralMode;
    }

    public String getPeripheralSettingWithKey(@NonNull String settingKey, @NonNull String defaultValue) {
        // The first match is returned even when its value is null; defaultValue is used only when
        // the list is null or empty or the key is absent.
        if (null == this.peripheral_settings || this.peripheral_settings.size() <= 0) {
            return defaultValue;
        }
        for (PeripheralSetting setting : this.peripheral_settings) {
            if (setting.setting.equals(settingKey)) {
                return setting.value;
            }
        }

        return defaultValue;
    }

    public String getPeripheralVersionCode() {
        String code;
        // A version object, when present, takes priority even if its code is null, in which case
        // the home code is used and peripheral_version_code is ignored. Without the object,
        // peripheral_version_code is used, again falling back to the home code.
        if (null != peripheral_version) {
            code = null == peripheral_version.code ? getSolmeriaPeripheralVersionCodeHome() : peripheral_version.code;
        } else {
            code = null == peripheral_version_code ? getSolmeriaPeripheralVersionCodeHome() : peripheral_version_code;
        }
        return code;
    }

    /**
     * Requests the pin codes count of this peripheral; on a managed error the request is retried.
     *
     * @param callback receives the result, may be null
     */
    public void getPinSyncCallback(ResponseCallback<PinSync> callback) {
        // The URL is the API domain plus the pin codes count path with btcode in place of %s;
        // String.format writes a null btcode as the text "null".
        final SCKFacade facade = SCKFacade.getInstance();
        final String strUrl = SCKFacade.getInstance().getApiDomain() + String.format(peripheral_pin_sync_url, btcode);
        // The request goes on the facade's queue under the tag given last; Volley calls the
        // listeners later, so this method returns before any result arrives.
        facade.addToRequestQueue(
                new GsonRequest<PinSync>(
                        Request.Method.GET,
                        strUrl,
                        PinSync.class,
                        null,
                        new Response.Listener<PinSync>() {
                            @Override
                            public void onResponse(final PinSync gsonObject) {
                                handlePinSyncResponse(gsonObject);
                            }

                            private void handlePinSyncResponse(final PinSync gsonObject) {
                                // A parsed body with a non-zero error_code goes to
                                // facade.manageError instead of the callback. When manageError
                                // reports success, the whole request is issued again with the same
                                // callback, so each successful handling leads to one more GET;
                                // otherwise the callback gets false with the object manageError
                                // passes back.
                                if (gsonObject.error_code != 0) {
                                    LogHelperFacade.e(TAG, "getPinSyncCallback error: " + gsonObject);
                                    facade.manageError(gsonObject, new ResponseCallback() {
                                        @Override
                                        public void requestCallback(boolean success, Object object) {
                                            handleResult(success, (PinSync) object);
                                        }

                                        private void handleResult(boolean success, PinSync gsonObject) {
                                            if (success) {
                                                getPinSyncCallback(callback);
                                            } else if (callback != null) {
                                                callback.requestCallback(false, gsonObject);
                                            }
                                        }
                                    });
                                    // Returning here keeps the success callback below from also
                                    // firing for an error body.
                                    return;
                                }

                                // Only a body with error_code 0 gets this far, and it is reported
                                // as success together with the parsed PinSync.
                                if (callback != null) {
                                    callback.requestCallback(true, gsonObject);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Failures that Volley reports here, such as network or HTTP
                                // errors, give the callback false with a null object.
                                LogHelperFacade.e(TAG, "getPinSyncCallback Error", error);
                                if (callback != null) {
                                    callback.requestCallback(false, null);
                                }
                            }

                        }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        // Each attempt, retries included, sends the auth headers the facade
                        // returns at the time Volley builds the request.
                        return facade.authHeaders();
                    }

                }, "getPinSyncCallback" );
    }

    public String getPresentationName() {
        String ret;
        // When both are non-empty, name and desc are joined as "name - desc", e.g. "Home" and
        // "Front" give "Home - Front". Otherwise the non-empty one is used alone, and with both
        // null or empty btcode is returned, which may itself be null.
        if (null != name && null != desc && name.length() > 0 && desc.length() > 0) {
            ret = String.format(Locale.getDefault(), "%s - %s", name, desc);
        } else if (null != name && name.length() > 0) {
            ret = name;
        } else if (null != desc && desc.length() > 0) {
            ret = desc;
        } else {
            ret = btcode;
        }
        return ret;
    }

    public String getSecretCode() {
        return this.secret_code;
    }

    public String getStringPeripheralSettingWithKey(@NonNull String settingKey) {
        // Returns null both for a missing key and for a stored null value, so callers cannot tell
        // these two cases apart.
        if (null == this.peripheral_settings || this.peripheral_settings.size() <= 0) {
            return null;
        }
        for (PeripheralSetting setting : this.peripheral_settings) {
            if (setting.setting.equals(settingKey)) {
                return setting.value;
            }
        }
        return null;
    }

    @Override
    public TimeZone getTimeZone() {
        // TimeZone.getTimeZone returns the GMT zone for an ID it does not recognize, so an unknown
        // time_zone gives GMT.
        return TimeZone.getTimeZone(time_zone);
    }

    public String getVirtualKeyboardEnabledSetting() {
        // The default is "0" when the key is missing; isVirtualKeyboardEnabled reads the same key
        // through the boolean helper, where "0" means false.
        if (null != this.peripheral_settings && this.peripheral_settings.size() > 0) {
            for (PeripheralSetting setting : this.peripheral_settings) {
                if (setting.setting.equals(getVirtualKeyboardSettingKey())) {
                    return setting.value;
                }
            }
        }

        return "0";
    }

    public boolean hasBuzzer() {
        // No type means no buzzer. Otherwise every type has one except the three listed, so an
        // unknown or null code counts as having a buzzer.
        if (null == peripheral_type) {
            return false;
        }
        String peripheralTypeCode = this.peripheral_type.code;
        return !(Peripheral.getEntrematicType().equals(peripheralTypeCode) ||
                Peripheral.PERIPHERAL_TYPE_SOLMERIA_GEAR.equals(peripheralTypeCode) ||
                PERIPHERAL_TYPE_SOLMERIA_PADLOCK.equals(peripheralTypeCode));
    }

    public boolean hasGuests() {
        for (Privilege privilege : getAllSentPrivileges()) {
            if (privilege.isPrivilegeGuest()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasLed() {
        // Only the nine listed type codes give true; a null type or any other code gives false.
        if (null == peripheral_type) {
            return false;
        }
        String peripheralTypeCode = this.peripheral_type.code;
        return (SOLMERIA_PERIPHERAL_TYPE_SOLMERIA_1C.equals(peripheralTypeCode)) || (PERIPHERAL_TYPE_SOLMERIA_BRIDGE.equals(peripheralTypeCode)) || (SOLMERIA_PERIPHERAL_TYPE_SOLMERIA.equals(peripheralTypeCode)) || PERIPHERAL_TYPE_SOLMERIA_CRLOCK.equals(peripheralTypeCode) || PERIPHERAL_TYPE_SOLMERIA_LOCK.equals(peripheralTypeCode) || PERIPHERAL_TYPE_PARKEY.equals(peripheralTypeCode) || PERIPHERAL_TYPE_SOLMERIA_KEYBOARD.equals(peripheralTypeCode) || PERIPHERAL_TYPE_WIEGAND_SOLMERIA.equals(peripheralTypeCode) || PERIPHERAL_TYPE_SOLMERIA_PADLOCK.equals(peripheralTypeCode);
    }

    public boolean hasPairedAccessories() {
        // The same test as supportPinSync: a keypad or a tag reader counts.
        return hasPairedKeypad() || hasPairedTagReader();
    }

    public boolean hasPairedKeypad() {
        // Three checks run in order: the peripheral itself is a handle or handle keypad, the
        // virtual keyboard setting is on, or an accessory has the keypad type code. Each accessory
        // needs a non-null peripheral_type.
        if (null != peripheral_type && null != peripheral_type.code && (PERIPHERAL_TYPE_SOLMERIA_HANDLE_LEGACY.equals(peripheral_type.code) || PERIPHERAL_TYPE_SOLMERIA_HANDLE_KEYPAD.equals(peripheral_type.code))) {
            // if peripheral is Handle or Handle Keypad
            return true;
        }
        if (isVirtualKeyboardEnabled()) {
            return true;
        }
        if (null == accessories) {
            return false;
        }
        for (Accessory accessory : accessories) {
            if (PERIPHERAL_TYPE_SOLMERIA_KEYBOARD.equals(accessory.peripheral_type.code)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPairedTagReader() {
        // The handle tag type counts by itself; otherwise an accessory with the s_tag type code is
        // needed, and each accessory needs a non-null peripheral_type.
        if (null != peripheral_type && null != peripheral_type.code && PERIPHERAL_TYPE_SOLMERIA_HANDLE_TAG.equals(peripheral_type.code)) {
            // if peripheral is Handle Tag
            return true;
        }
        if (null == accessories) {
            return false;
        }
        for (Accessory accessory : accessories) {
            if (PERIPHERAL_TYPE_SOLMERIA_TAG.equals(accessory.peripheral_type.code)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only id to match equals: equal ids give equal hashes, and every instance without
        // an id hashes to 0.
        return null == this.id ? 0 : this.id.hashCode();
    }

    public boolean haveOnePendingReset() {
        // Returns true at the first entry in privileges whose group tag is Administrator or Owner
        // and whose status is pending reset; other group tags never count. privileges and each
        // entry's group_tag and status must be non-null.
        for (Privilege privilege : this.privileges) {
            if ((privilege.group_tag.equals(GroupTags.Administrator.getValue())
                    && privilege.status.equals(PrivilegeStatus.PrivilegeStatusPendingReset.value))
                    ||
                    (privilege.group_tag.equals(GroupTags.Owner.getValue())
                            && privilege.status.equals(PrivilegeStatus.PrivilegeStatusPendingReset.value))) {

                return true;
            }
        }
        return false;
    }

    public boolean isActive() {
        // Each status check compares with one PeripheralStatus value: isActive with Installing,
        // isAdded with Added, isTested with Installed and isUsed with Uninstalled; a null status
        // gives false.
        return this.status != null && this.status == PeripheralStatus.PeripheralStatusInstalling.getValue();
    }

    public boolean isAdded() {
        return this.status != null && this.status == PeripheralStatus.PeripheralStatusAdded.getValue();
    }

    public boolean isAutoOpenEnabled() {
        if (this.auto_open == null) {
            return false;
        } else {
            return this.auto_open == 1;
        }
    }

    public boolean isDiscovered() {
        return discovered;
    }

    public void setDiscovered(boolean discovered) {
        this.discovered = discovered;
    }

    public boolean isENTR() {
        // This check has no null guard, so peripheral_type and its code must be set.
        return this.peripheral_type.code.equals(Peripheral.getENTRType());
    }

    public boolean isEnabled() {
        // Only the exact text "1" counts, so "true" or "01" read as disabled.
        return null != this.enabled && this.enabled.equals("1");
    }

    public boolean isGivik() {
        // Each single-type check in this family follows the same pattern: a null type or empty
        // code gives false, and otherwise the code must equal one constant exactly.
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        return PERIPHERAL_TYPE_SOLMERIA_GIVIK.equals(type);
    }

    public boolean isIdle() {
        return idle;
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    public boolean isLatching() {
        // Autoclose time 0 means latching; a missing setting reads as -1 and so is not latching,
        // even though getAutocloseTime reports 10 for it.
        return getIntPeripheralSettingWithKey("autoclose_time") == 0;
    }

    public boolean isPartial() {
        // True when id and enabled are set but the privileges list is null, e.g. a record with id
        // 5, enabled "1" and privileges null.
        return null == privileges && null != enabled && null != this.id;
    }

    public boolean isPinPukSupported() {
        // The ENTR type qualifies whatever its firmware; any other type needs firmware with
        // support_pin equal to 1.
        if (null == this.peripheral_type || null == this.peripheral_type.code) {
            return false;
        }
        return this.peripheral_type.code.equals(Peripheral.getENTRType()) ||
                (null != this.peripheral_firmware && this.peripheral_firmware.support_pin == 1);
    }

    public boolean isSolmeria() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        // Accepts the plain, 1C and battery codes, but not the 1C-battery code, which isSolmeria1C
        // accepts.
        return Peripheral.SOLMERIA_PERIPHERAL_TYPE_SOLMERIA_1C.equals(type) ||
                Peripheral.SOLMERIA_PERIPHERAL_TYPE_SOLMERIA.equals(type) ||
                Peripheral.SOLMERIA_PERIPHERAL_TYPE_SOLMERIA_BATTERY.equals(type);
    }

    public boolean isSolmeria1C() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        // The 1C code is accepted here and by isSolmeria, so a 1C device matches both checks.
        return Peripheral.SOLMERIA_PERIPHERAL_TYPE_SOLMERIA_1C.equals(type) ||
                Peripheral.SOLMERIA_PERIPHERAL_TYPE_SOLMERIA_1C_BATTERY.equals(type);
    }

    public boolean isSolmeriaCRLock() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_CRLOCK.equals(type);
    }

    public boolean isSolmeriaCylinder() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_CYLINDER.equals(type);
    }

    public boolean isSolmeriaDriver() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_DRIVER.equals(type);
    }

    public boolean isSolmeriaEntrematic() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        return Peripheral.PERIPHERAL_TYPE_ENTREMATIC.equals(type);
    }

    public boolean isSolmeriaFleet() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        // Matches the sam type code.
        return Peripheral.PERIPHERAL_TYPE_SAM.equals(type);
    }

    public boolean isSolmeriaGear() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_GEAR.equals(type);
    }

    public boolean isSolmeriaGearA() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_GEAR_A.equals(type);
    }

    public boolean isSolmeriaGearR() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_GEAR_R.equals(type);
    }

    public boolean isSolmeriaHandle() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        // Covers all three handle variants, while isSolmeriaHandleKeypad matches only the keypad
        // variant.
        return Peripheral.getHandleType().equals(type) ||
                Peripheral.getHandleKeybType().equals(type) ||
                Peripheral.getHandleTagType().equals(type);
    }

    public boolean isSolmeriaHandleKeypad() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_HANDLE_KEYPAD.equals(type);
    }

    public boolean isSolmeriaLock() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_LOCK.equals(type);
    }

    public boolean isSolmeriaLocker() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        return PERIPHERAL_TYPE_SOLMERIA_LOCKER.equals(type);
    }

    public boolean isSolmeriaPadlock() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_PADLOCK.equals(type);
    }

    public boolean isSolmeriaTagPresence() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        return Peripheral.PERIPHERAL_TYPE_SOLMERIA_TAG_PRESENCE.equals(type);
    }

    public boolean isSolmeriaUFOe() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        return PERIPHERAL_TYPE_SOLMERIA_UFOE.equals(type);
    }

    public boolean isShakeAndOpenEnabled() {
        if (null == shake_and_open) {
            return false;
        } else {
            return shake_and_open == 1;
        }
    }

    public boolean isTested() {
        return this.status != null && this.status == PeripheralStatus.PeripheralStatusInstalled.getValue();
    }

    public boolean isTocTocEnabled() {
        // Backed by knock_knock, with the same null and 1 rule as the other gesture flags.
        if (null == knock_knock) {
            return false;
        } else {
            return knock_knock == 1;
        }
    }

    public boolean isTwistAndOpenEnabled() {
        if (null == twist_and_open) {
            return false;
        } else {
            return twist_and_open == 1;
        }
    }

    public boolean isUlock() {
        if (null == peripheral_type || TextUtils.isEmpty(peripheral_type.code)) {
            return false;
        }
        String type = peripheral_type.code;
        return Peripheral.SOLMERIA_PERIPHERAL_TYPE_ULOCK.equals(type);
    }

    public boolean isUsed() {
        return this.status != null && this.status == PeripheralStatus.PeripheralStatusUninstalled.getValue();
    }

    public boolean isVirtualKeyboardEnabled() {
        // The literal key equals VIRTUAL_KEYBOARD_SETTING_KEY; through the boolean helper, "1" or
        // "true" means enabled and a missing key means disabled.
        return getBooleanPeripheralSettingWithKey( "vkeyboard");
    }

    public PeripheralGroup peripheralGroupWithId(int peripheralGroupId) {
        // A linear search for the first group with the given id, returning null when none matches;
        // peripheral_groups must be non-null.
        for (PeripheralGroup peripheralGroup : this.peripheral_groups) {
            if (peripheralGroup.id == peripheralGroupId) {
                return peripheralGroup;
            }
        }
        return null;
    }

    /**
     * Remove the privilege from the `sentPrivileges` array member
     *
     * @param userId = user id
     * @param tag    = group tag
     * @return the removed privilege, or null if none was found
     */
    public Privilege removePrivilegeWithUserIdAndGroup(String userId, String tag) {
        Privilege privilege = null;
        // A null userId returns null at once, without searching.
        if (null == userId) {
            LogHelperFacade.e( TAG, "userId not valid"  );
            return privilege;
        }
        // The search runs over privileges, not sent_privileges: the first entry whose user_id and
        // group_tag both match is taken, and entries without a user_id are skipped.
        for (Privilege priv : this.privileges) {
            if (null == priv.user_id) {
                LogHelperFacade.w( TAG, "privilege with null userId"  );
                continue;
            }
            if (priv.user_id.equals( userId ) && priv.group_tag.equals( tag )) {
                privilege = priv;
                break;
            }
        }
        if (null != privilege) {
            if ( null != this.sent_privileges ) {
                // The found object is then removed from sent_privileges with List.remove, which
                // drops the first element equal to it; privileges itself stays unchanged.
                this.sent_privileges.remove( privilege );
                LogHelperFacade.d ( TAG, "removed privilege from sentPrivileges" );
            } else {
                LogHelperFacade.e ( TAG, "ILLEGAL STATE: sent_privileges null" );
            }
        }
        if ( null == privilege ) {
            LogHelperFacade.d ( TAG, "cannot found privilege to remove" );
        }
        return privilege;
    }

    public void setBooleanPeripheralSettingWithKey(String key, boolean value) {
        // The list is created when missing so the setting is always stored. The first entry with
        // the key is overwritten with "1" or "0", otherwise a new entry is appended;
        // getBooleanPeripheralSettingWithKey reads these back as true and false.
        if (null == this.peripheral_settings) {
            this.peripheral_settings = new ArrayList<>();
        }
        for (PeripheralSetting setting : this.peripheral_settings) {
            if (setting.setting.equals(key)) {
                setting.value = value ? "1" : "0";
                return;
            }
        }

        this.peripheral_settings.add(new PeripheralSetting(key, value ? "1" : "0"));
    }

    public void setIntPeripheralSettingWithKey(String key, int value) {
        // Stores the decimal text of value, e.g. 15 as "15", which getIntPeripheralSettingWithKey
        // parses back, using the same create, overwrite or append order as the boolean setter.
        if (null == this.peripheral_settings) {
            this.peripheral_settings = new ArrayList<>();
        }
        for (PeripheralSetting setting : this.peripheral_settings) {
            if (setting.setting.equals(key)) {
                setting.value = String.valueOf(value);
                return;
            }
        }
        this.peripheral_settings.add(new PeripheralSetting(key, String.valueOf(value)));
    }

    public void setOwnerPostPrivilegeEnabled(String value) {
        // The loop does not stop at the first match: every entry with the key is overwritten, and
        // a new one is appended only when none matched.
        if (null != this.peripheral_settings && this.peripheral_settings.size() > 0) {
            boolean found = false;
            for (PeripheralSetting setting : this.peripheral_settings) {
                if (setting.setting.equals(getOwnerPostPrivilegeEnabledSettingKey())) {
                    setting.value = value;
                    found = true;
                }
            }
            if (!found) {
                this.peripheral_settings.add(new PeripheralSetting(getOwnerPostPrivilegeEnabledSettingKey(), value));
            }
        }
    }

    public void setOwnerPostPrivilegePush(String value) {
        // Same overwrite-every-match-or-append pattern as setOwnerPostPrivilegeEnabled, applied to
        // the push key.
        if (null != this.peripheral_settings && this.peripheral_settings.size() > 0) {
            boolean found = false;
            for (PeripheralSetting setting : this.peripheral_settings) {
                if (setting.setting.equals(getOwnerPostPrivilegePushSettingKey())) {
                    setting.value = value;
                    found = true;
                }
            }
            if (!found) {
                this.peripheral_settings.add(new PeripheralSetting(getOwnerPostPrivilegePushSettingKey(), value));
            }
        }
    }

    /**
     * Set the peripheral mode
     * @param value
     */
    public void setPeripheralMode(String value) {
        // Every entry with the mode key is overwritten, and the value is stored as given, without
        // comparing it to the gate, door or garage values.
        if (null != this.peripheral_settings && this.peripheral_settings.size() > 0) {
            for (PeripheralSetting setting : this.peripheral_settings) {
                if (setting.setting.equals(getPeripheralModeSettingKey())) {
                    setting.value = value;
                }
            }
        }
    }

    public void setStringPeripheralSettingWithKey(@NonNull String key, @NonNull String value) {
        // Same create, overwrite-first or append order as setBooleanPeripheralSettingWithKey,
        // storing value unchanged.
        if (null == this.peripheral_settings) {
            this.peripheral_settings = new ArrayList<>();
        }
        for (PeripheralSetting setting : this.peripheral_settings) {
            if (setting.setting.equals(key)) {
                setting.value = value;
                return;
            }
        }
        this.peripheral_settings.add( new PeripheralSetting( key, value ) );
    }

    public void setVirtualKeyboardEnabled(String value) {
        // Writes the key that getVirtualKeyboardEnabledSetting and isVirtualKeyboardEnabled read;
        // every matching entry is overwritten, and one is appended only when none matched.
        if (null != peripheral_settings && peripheral_settings.size() > 0) {
            boolean found = false;
            for (PeripheralSetting setting : peripheral_settings) {
                if (setting.setting.equals(getVirtualKeyboardSettingKey())) {
                    setting.value = value;
                    found = true;
                }
            }
            if (!found) {
                peripheral_settings.add(new PeripheralSetting(getVirtualKeyboardSettingKey(), value));
            }
        }
    }

    /**
     * The null checks come first so the code comparison and the firmware call never run on a
     * missing type or firmware.
     */
    public boolean supportAccessLogSync() {
        // Needs the SOLMERIA_PERIPHERAL_TYPE_SOLMERIA_1C type and firmware at or above "4.58". The
        // version comparison is done by Firmware.greaterOrEqual.
        return peripheral_type != null && peripheral_firmware != null &&
                SOLMERIA_PERIPHERAL_TYPE_SOLMERIA_1C.equals( peripheral_type.code ) &&
                peripheral_firmware.greaterOrEqual("4.58");
    }

    public boolean supportAutoOpen() {
        // Capability flags are settings read through the boolean helper, so a missing key means
        // unsupported.
        return this.getBooleanPeripheralSettingWithKey( "support_auto_open" );
    }

    public boolean supportPinSync() {
        return hasPairedKeypad() || hasPairedTagReader();
    }

    public boolean supportTocToc() {
        return this.getBooleanPeripheralSettingWithKey( "support_toc_toc" );
    }

    @Override
    public String toString() {
        // Prints a subset of fields, including the inherited id, privilege lists, group_tags and
        // status; the lists print through their own toString.
        return "Peripheral{" +
                "id=" + id +
                ", btcode='" + btcode + '\'' +
                ", lot='" + lot + '\'' +
                ", secret_code='" + secret_code + '\'' +
                ", sent_privileges=" + sent_privileges +
                ", privileges=" + privileges +
                ", group_tags=" + group_tags +
                ", status=" + status +
                ", insert_time='" + insert_time + '\'' +
                ", activation_time='" + activation_time + '\'' +
                ", name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                ", address='" + address + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", enabled='" + enabled + '\'' +
                '}';
    }
}
