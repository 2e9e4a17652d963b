/*
 * Sorts Bluetooth peripherals into one set of types and converts between several forms of a type:
 * the name token found in an advertised name (fromName and toString), the concrete peripheral
 * class (classFromBtcode, then fromClass), a UUID string per type (allUUIDs), and a flat token
 * list (allTypes). A btcode reaches a type in two steps through a class, while a scanned name goes
 * through fromName alone. Each form lives in its own switch, map or if-chain, so adding a type
 * means editing each of them, and not every path round-trips. Nothing is cached: each call builds
 * its own list or map.
 */
package com.solmeria.passepartout.enums;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.solmeria.passepartout.peripherals.DHandPeripheral;
import com.solmeria.passepartout.peripherals.EntrematicPeripheral;
import com.solmeria.passepartout.peripherals.MifarePeripheral;
import com.solmeria.passepartout.peripherals.NearSolmeriaPeripheral;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.ParkeyPeripheral;
import com.solmeria.passepartout.peripherals.Solmeria2RPeripheral;
import com.solmeria.passepartout.peripherals.SolmeriaCylinderPeripheral;
import com.solmeria.passepartout.peripherals.SolmeriaFleetPeripheral;
import com.solmeria.passepartout.peripherals.SolmeriaLockerPeripheral;
import com.solmeria.passepartout.peripherals.SolmeriaSafePeripheral;
import com.solmeria.passepartout.peripherals.SolmeriaWiegandPeripheral;
import com.solmeria.passepartout.peripherals.UlockPeripheral;
import com.solmeria.passepartout.peripherals.WittkoppPeripheral;
import com.solmeria.passepartout.peripherals.ZTFPeripheral;
import com.solmeria.passepartout.peripherals.cemo.CemoPeripheral;
import com.solmeria.passepartout.peripherals.crlock.CRLockPeripheral;
import com.solmeria.passepartout.peripherals.givik.GivikPeripheral;
import com.solmeria.passepartout.peripherals.handle.SolmeriaHandleKeypadPeripheral;
import com.solmeria.passepartout.peripherals.handle.SolmeriaHandlePeripheral;
import com.solmeria.passepartout.peripherals.handle.SolmeriaHandleTagPeripheral;
import com.solmeria.passepartout.peripherals.keypad.SolmeriaKeypadPeripheral;
import com.solmeria.passepartout.peripherals.padlock.SolmeriaPadlockPeripheral;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaBatteryPeripheral;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.peripherals.sclakdriver.SolmeriaDriverPeripheral;
import com.solmeria.passepartout.peripherals.sclakfob.SolmeriaFobPeripheral;
import com.solmeria.passepartout.peripherals.sclakgear.SolmeriaGearAPeripheral;
import com.solmeria.passepartout.peripherals.sclakgear.SolmeriaGearPeripheral;
import com.solmeria.passepartout.peripherals.sclakgear.SolmeriaGearRPeripheral;
import com.solmeria.passepartout.peripherals.sclaklock.SolmeriaLockPeripheral;
import com.solmeria.passepartout.peripherals.sclaktag.SolmeriaTagPeripheral;
import com.solmeria.passepartout.peripherals.tagpresence.SolmeriaTagPresencePeripheral;
import com.solmeria.passepartout.peripherals.ufoe.SolmeriaUFOePeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * No method here reads ordinals. Constants are found by name token, by peripheral class or by UUID
 * string, and some are reachable by only part of these paths.
 */
public enum SCKPeripheralType implements Serializable {
    Unknown,
    Solmeria,
    SolmeriaHandle,
    SolmeriaHandleTag,
    SolmeriaHandleKeypad,
    Ulock,
    SolmeriaSafe,
    Parkey,
    Wittkopp,
    NearSolmeria,
    ZTF,
    SolmeriaFob,
    SolmeriaKeypad,
    SolmeriaLDimm,
    Collaudo_SHA256,
    Cemo,
    SistemaIdea_ODL,
    OTAU,
    SolmeriaBattery,
    Entrematic,
    Mifare,
    SolmeriaTag,
    SolmeriaLock,
    Wiegand,
    SolmeriaCabinet,
    SolmeriaCRLock,
    SolmeriaCylinder,
    DHand,
    S2R,
    SAM,
    LKR,
    SolmeriaGear,
    SolmeriaUFOe,
    Givik,
    SolmeriaGearA,
    SolmeriaGearR,
    SolmeriaTagPresence,
    SolmeriaDriver,
    SolmeriaPadlock,
    ;
    /**
     * These tokens are searched for as substrings by fromName and printed by toString.
     * PeripheralNameUnknown is only printed and never searched. Matching is case-sensitive, so
     * "GEAR" does not match "Gear".
     */
    public static final String PeripheralNameUnknown = "Unknown";
    public static final String PeripheralNameOTAU = "OTA";
    public static final String PeripheralNameSolmeria = "Solmeria";
    public static final String PeripheralNameSolmeriaHandle = "Handle";
    public static final String PeripheralNameSolmeriaHandleTag = "H_Tag";
    public static final String PeripheralNameSolmeriaHandleKeyboard = "H_Keyb";
    public static final String PeripheralNameUlock = "Ulock";
    public static final String PeripheralNameSolmeriaSafe = "Safe";
    public static final String PeripheralNameParkey = "Parkey";
    public static final String PeripheralNameNear = "Near";
    public static final String PeripheralNameWittkopp = "Witt";
    public static final String PeripheralNameZTF = "ZTF";
    public static final String PeripheralNameKeyb = "Keyb";
    public static final String PeripheralNameKeyFob = "KeyFob";
    public static final String PeripheralNameLDimm = "L-Dimm";
    public static final String PeripheralNameCollaudo = "Coll_SHA256";
    public static final String PeripheralNameCemo = "Cemo";
    public static final String PeripheralNameODL = "ODL";
    public static final String PeripheralNameSolmeriaBattery = "SolmeriaB";
    public static final String PeripheralNameEntrematic = "Ditec";
    public static final String PeripheralNameMifare = "Mifare";
    public static final String PeripheralNameSolmeriaTag = "S_Tag";
    public static final String PeripheralNameSolmeriaLock = "S_Lock";
    public static final String PeripheralNameWiegand = "Wieg";
    public static final String PeripheralNameSolmeriaCabinet = "SCab_L";
    public static final String PeripheralNameSolmeriaCRLock = "CRlock";
    public static final String PeripheralNameSolmeriaCylinder = "SCyl";
    public static final String PeripheralNameSolmeriaHandleDIN = "DHand";
    public static final String PeripheralNameSolmeria2R = "S2R";
    public static final String PeripheralNameSolmeriaAutomotive = "SAM";
    public static final String PeripheralNameSolmeriaLocker = "LKR";
    public static final String PeripheralNameSolmeriaGear = "GEAR";
    public static final String PeripheralNameSolmeriaUFOe = "UFOe";
    public static final String PeripheralNameSolmeriaGivik = "GIVIK";
    public static final String PeripheralNameSolmeriaGearA = "GRA";
    public static final String PeripheralNameSolmeriaGearR = "GRR";
    public static final String PeripheralNameSolmeriaTagPresence = "TAGP";
    public static final String PeripheralNameSolmeriaDriver = "SDR";
    public static final String PeripheralNameSolmeriaPadlock = "PLK";



    /**
     * Returns the tokens in an order of their own, not the enum's. It leaves out Unknown, Handle,
     * H_Tag and H_Keyb but keeps OTA. Arrays.asList gives a fixed-size list over a fresh array
     * each call, so set works but add and remove throw UnsupportedOperationException.
     */
    public static List<String> allTypes() {
        return Arrays.asList(
            PeripheralNameSolmeria,
            PeripheralNameUlock,
            PeripheralNameSolmeriaSafe,
            PeripheralNameParkey,
            PeripheralNameNear,
            PeripheralNameWittkopp,
            PeripheralNameZTF,
            PeripheralNameKeyb,
            PeripheralNameKeyFob,
            PeripheralNameLDimm,
            PeripheralNameCollaudo,
            PeripheralNameCemo,
            PeripheralNameODL,
            PeripheralNameOTAU,
            PeripheralNameSolmeriaBattery,
            PeripheralNameEntrematic,
            PeripheralNameMifare,
            PeripheralNameSolmeriaTag,
            PeripheralNameSolmeriaLock,
            PeripheralNameWiegand,
            PeripheralNameSolmeriaCabinet,
            PeripheralNameSolmeriaCRLock,
            PeripheralNameSolmeriaCylinder,
            PeripheralNameSolmeriaHandleDIN,
            PeripheralNameSolmeria2R,
            PeripheralNameSolmeriaAutomotive,
            PeripheralNameSolmeriaLocker,
            PeripheralNameSolmeriaGear,
            PeripheralNameSolmeriaUFOe,
            PeripheralNameSolmeriaGivik,
            PeripheralNameSolmeriaGearA,
            PeripheralNameSolmeriaGearR,
            PeripheralNameSolmeriaTagPresence,
            PeripheralNameSolmeriaDriver,
            PeripheralNameSolmeriaPadlock
               );
    }

    /**
     * The double-brace form creates an anonymous HashMap subclass, which is Serializable without a
     * serialVersionUID, and the annotation silences that warning. Inside a static method the
     * subclass holds no enclosing instance. Each call builds a new map, so a caller may change it
     * without affecting later calls.
     */
    @SuppressWarnings("serial")
    public static Map<SCKPeripheralType, String> allUUIDs() {
        // Types with no entry (Unknown, SolmeriaHandle, Collaudo_SHA256, SistemaIdea_ODL, OTAU) give
        // null from get. UUIDs are not unique per type: SolmeriaSafe and SolmeriaKeypad share one, as do
        // SolmeriaCabinet and SolmeriaCRLock, so a UUID cannot be mapped back to a single type.
        return new HashMap<SCKPeripheralType, String>() {{
            // Values are upper-case UUID strings, while java.util.UUID.toString() gives lower
            // case, so compare them with equalsIgnoreCase or through UUID.fromString rather than
            // equals.
            put(Ulock, "9D8B2C33-3D43-4DB4-863D-E0FCED9F7E13");
            put(Solmeria, "25E1452D-6402-4182-9AAA-C64936B7C487");
            put(Parkey, "F770EA12-A335-49F8-8AEB-69FAC0E4E2EC");
            put(Wittkopp, "345D8F92-469A-4628-93EB-30640A38BE1B");
            put(NearSolmeria, "C2ED3763-2E99-45E5-9CAB-61633A3330F5");
            put(ZTF, "95AD538E-950F-488A-AE7F-3924CAB95CBF");
            put(SolmeriaSafe, "CB6DD6B0-7552-451B-8128-3F4E42C960C8");
            put(SolmeriaKeypad, "CB6DD6B0-7552-451B-8128-3F4E42C960C8");
            put(SolmeriaFob, "2EC211A8-3B12-40D3-BEBD-C8BAD4A85699");
            put(SolmeriaLDimm, "37876E7A-1A34-43A7-A131-8E53EAA6E53F");
            put(Cemo, "72F86079-4C9E-47D2-AB13-1F5E6A31F355");
            put(SolmeriaBattery, "046C8D1C-BE51-4450-A1F1-81ED92CF0165");
            put(SolmeriaHandleKeypad, "353E46DC-0DF1-41F9-A5FA-51C95101F3FB");
            put(Mifare, "3EF3C7D0-844D-4E9A-ACF1-5D8E72CD9B3B");
            put(Entrematic, "5C33B6CC-F5F9-4E69-841E-C97887A82741");
            put(SolmeriaHandleTag, "8DC0910E-4FC7-461C-8602-5C6D68EA5C8F");
            put(SolmeriaTag, "0918FC07-A20B-41DF-B2B5-A742E55B804A");
            put(Wiegand, "352711CE-D266-4615-8FEF-8393EC31FA13");
            put(SolmeriaLock, "8F7A103B-0BCE-46EA-8D52-543B2175FABD");
            put(SolmeriaCabinet, "5C07680B-4312-4E3C-A26F-DD20D202834B");
            put(SolmeriaCRLock, "5C07680B-4312-4E3C-A26F-DD20D202834B");
            put(SolmeriaCylinder, "76516A6D-3366-4629-A8AA-818BCA835A9D");
            put(DHand, "7ED59028-E8F3-45F8-B295-5A37867FADA6");
            put(S2R, "122A7AC3-D98F-4C60-A8E5-59E205E75BAE");
            put(SAM, "1ACE10B6-2D96-4B74-B6CF-EA332FD3B879");
            put(LKR, "9E2E2E3F-19E8-46A0-BD8D-C33B1025C6BF");
            put(SolmeriaGear, "5F80FF10-07D8-476C-A697-9901231D151C");
            put(SolmeriaUFOe, "CC93D717-0D9A-48FE-8F20-2D2E9ACF6FBB");
            put(Givik, "B103EDC6-26D7-4AC0-8186-0803C7BD6854");
            put(SolmeriaGearA, "B1C1897D-B123-4DF1-A83C-F2956A9B41E9");
            put(SolmeriaGearR, "36582A4E-F730-418B-A09B-35EC204AF3E5");
            put(SolmeriaTagPresence, "331258E0-DF29-4EAF-AB3C-212CBA94E80E");
            put(SolmeriaDriver, "6B7C0D3A-85E9-4420-8D9C-C5D291835F03");
            put(SolmeriaPadlock, "F96F4850-5847-46CC-A673-DB1B67478C49");
        }};
    }

    /**
     * Picks the peripheral class from the type byte, which is characters 6 and 7 of btcode read as
     * hex. For example, "1A" there gives 26 and Solmeria2RPeripheral. Every failure path falls back
     * to SolmeriaPeripheral, so this never returns null.
     */
    public static Class classFromBtcode(@NonNull String btcode) {
        // TextUtils.isEmpty is also true for null, so a null code, despite @NonNull, returns the
        // fallback instead of throwing.
        if (TextUtils.isEmpty(btcode)) return SolmeriaPeripheral.class;
        Byte typeByte;
        try {
            // substring throws when btcode is shorter than 8 characters. parseByte with radix 16
            // accepts only -80 to 7F, so "80" to "FF" overflow a byte and throw. The catch turns
            // both failures into the fallback. Both digit cases parse, so "1a" and "1A" each give
            // 26. A signed pair such as "-8" parses to -8 and lands in the default branch.
            typeByte = Byte.parseByte(btcode.substring(6, 8), 16);
        }
        catch (Exception ignored) {
            return SolmeriaPeripheral.class;
        }
        Class clazz;
        // Several codes share a class: 6, 9 and 11 give SolmeriaSafePeripheral, and 1, 10, 13 and 14
        // give SolmeriaPeripheral. Case order carries no meaning, as 23 and 24 show.
        switch (typeByte) {
            case 0:
                clazz = UlockPeripheral.class;
                break;
            case 1:
                clazz = SolmeriaPeripheral.class;
                break;
            case 2:
                clazz = ParkeyPeripheral.class;
                break;
            case 3:
                clazz = WittkoppPeripheral.class;
                break;
            case 4:
                clazz = NearSolmeriaPeripheral.class;
                break;
            case 5:
                clazz = ZTFPeripheral.class;
                break;
            case 6:
                clazz = SolmeriaSafePeripheral.class;
                break;
            case 7:
                clazz = SolmeriaKeypadPeripheral.class;
                break;
            case 8:
                clazz = SolmeriaFobPeripheral.class;
                break;
            case 9:
                clazz = SolmeriaSafePeripheral.class;
                break;
            case 10:
                clazz = SolmeriaPeripheral.class;
                break;
            case 11:
                clazz = SolmeriaSafePeripheral.class;
                break;
            case 12:
                clazz = CemoPeripheral.class;
                break;
            case 13:
                clazz = SolmeriaPeripheral.class;
                break;
            case 14:
                clazz = SolmeriaPeripheral.class;
                break;
            case 15:
                clazz = SolmeriaHandlePeripheral.class;
                break;
            case 16:
                clazz = MifarePeripheral.class;
                break;
            case 17:
                clazz = EntrematicPeripheral.class;
                break;
            case 18:
                clazz = SolmeriaHandleTagPeripheral.class;
                break;
            case 19:
                clazz = SolmeriaHandleKeypadPeripheral.class;
                break;
            case 20:
                clazz = SolmeriaTagPeripheral.class;
                break;
            case 21:
                clazz = SolmeriaWiegandPeripheral.class;
                break;
            case 22:
                clazz = SolmeriaLockPeripheral.class;
                break;
            case 24:
                clazz = SolmeriaCylinderPeripheral.class;
                break;
            // 23 gives CRLockPeripheral, which fromClass turns into SolmeriaCRLock. No code here
            // leads to SolmeriaCabinet.
            case 23:
                clazz = CRLockPeripheral.class;
                break;
            case 25:
                clazz = DHandPeripheral.class;
                break;
            case 26:
                clazz = Solmeria2RPeripheral.class;
                break;
            // 27 gives SolmeriaFleetPeripheral, which fromClass reports as SAM, and 28 gives
            // SolmeriaLockerPeripheral, reported as LKR.
            case 27:
                clazz = SolmeriaFleetPeripheral.class;
                break;
            case 28:
                clazz = SolmeriaLockerPeripheral.class;
                break;
            case 29:
                clazz = SolmeriaGearPeripheral.class;
                break;
            case 30:
                clazz = SolmeriaUFOePeripheral.class;
                break;
            case 31:
                clazz = GivikPeripheral.class;
                break;
            case 32:
                clazz = SolmeriaGearAPeripheral.class;
                break;
            case 33:
                clazz = SolmeriaGearRPeripheral.class;
                break;
            case 34:
                clazz = SolmeriaTagPresencePeripheral.class;
                break;
            case 35:
                clazz = SolmeriaDriverPeripheral.class;
                break;
            case 36:
                clazz = SolmeriaPadlockPeripheral.class;
                break;
            // Reached by 37 through 127 and by any negative value. SolmeriaBatteryPeripheral has
            // no code here and so is never returned, though fromClass handles it.
            default:
                clazz = SolmeriaPeripheral.class;
                break;
        }
        return clazz;
    }

    /**
     * Matches by class identity, so a subclass of a listed class gives Unknown, and the first
     * equal branch returns. ParkeyPeripheral, WittkoppPeripheral, NearSolmeriaPeripheral,
     * ZTFPeripheral, CemoPeripheral, SolmeriaHandleTagPeripheral and
     * SolmeriaHandleKeypadPeripheral have no branch, even though classFromBtcode can return each
     * of them. SolmeriaCabinet, SolmeriaLDimm and OTAU are never returned.
     */
    public static SCKPeripheralType fromClass(@Nullable Class<? extends PPLDiscoveredPeripheral> peripheralClass) {
        // A null class returns Unknown without the debug log written for an unmatched class.
        if (peripheralClass == null) return Unknown;
        if (peripheralClass == SolmeriaPeripheral.class) return Solmeria;
        if (peripheralClass == SolmeriaHandlePeripheral.class) return SolmeriaHandle;
        if (peripheralClass == UlockPeripheral.class) return Ulock;
        if (peripheralClass == SolmeriaSafePeripheral.class) return SolmeriaSafe;
        if (peripheralClass == SolmeriaFobPeripheral.class) return SolmeriaFob;
        if (peripheralClass == SolmeriaKeypadPeripheral.class) return SolmeriaKeypad;
        if (peripheralClass == SolmeriaBatteryPeripheral.class) return SolmeriaBattery;
        if (peripheralClass == EntrematicPeripheral.class) return Entrematic;
        if (peripheralClass == MifarePeripheral.class) return Mifare;
        if (peripheralClass == SolmeriaTagPeripheral.class) return SolmeriaTag;
        if (peripheralClass == SolmeriaLockPeripheral.class) return SolmeriaLock;
        if (peripheralClass == SolmeriaWiegandPeripheral.class) return Wiegand;
        if (peripheralClass == CRLockPeripheral.class) return SolmeriaCRLock;
        if (peripheralClass == CRLockPeripheral.class) return SolmeriaCRLock;
        if (peripheralClass == SolmeriaCylinderPeripheral.class) return SolmeriaCylinder;
        if (peripheralClass == DHandPeripheral.class) return DHand;
        if (peripheralClass == Solmeria2RPeripheral.class) return S2R;
        // Fleet peripherals become SAM, the same type fromName gives for names containing "SAM".
        if (peripheralClass == SolmeriaFleetPeripheral.class) return SAM;
        if (peripheralClass == SolmeriaLockerPeripheral.class) return LKR;
        if (peripheralClass == SolmeriaGearPeripheral.class) return SolmeriaGear;
        if (peripheralClass == SolmeriaUFOePeripheral.class) return SolmeriaUFOe;
        if (peripheralClass == GivikPeripheral.class) return Givik;
        if (peripheralClass == SolmeriaGearAPeripheral.class) return SolmeriaGearA;
        if (peripheralClass == SolmeriaGearRPeripheral.class) return SolmeriaGearR;
        if (peripheralClass == SolmeriaTagPresencePeripheral.class) return SolmeriaTagPresence;
        if (peripheralClass == SolmeriaDriverPeripheral.class) return SolmeriaDriver;
        if (peripheralClass == SolmeriaPadlockPeripheral.class) return SolmeriaPadlock;
        // For example, btcode type "12" is 18, which classFromBtcode maps to
        // SolmeriaHandleTagPeripheral; that class matches no branch and ends here as Unknown.
        LogHelperLib.d("SCKPeripheralType", "peripheral class not supported yet: " + peripheralClass);
        return Unknown;
    }

    /**
     * Tokens are tested in order with case-sensitive contains, and the first hit wins. A name
     * holding "OTA" anywhere resolves to OTAU. A token that contains an earlier one is shadowed:
     * any name holding "SolmeriaB" also holds "Solmeria" and resolves to Solmeria. Test a new token before
     * any token it contains.
     */
    public static SCKPeripheralType fromName(String btname) {
        // null returns Unknown without logging. An empty name fails every contains test, so it
        // reaches the log line and Unknown at the end.
        if (btname == null) return Unknown;
        if (btname.contains(PeripheralNameOTAU)) return OTAU;
        if (btname.contains(PeripheralNameSolmeria)) return Solmeria;
        if (btname.contains(PeripheralNameSolmeriaHandle)) return SolmeriaHandle;
        if (btname.contains(PeripheralNameSolmeriaHandleTag)) return SolmeriaHandleTag;
        // "H_Keyb" is tested before the plain "Keyb" token, so handle keyboards are not taken for
        // keypads. "KeyFob" does not contain "Keyb", so the two keypad tokens do not clash.
        if (btname.contains(PeripheralNameSolmeriaHandleKeyboard)) return SolmeriaHandleKeypad;
        if (btname.contains(PeripheralNameUlock)) return Ulock;
        if (btname.contains(PeripheralNameSolmeriaSafe)) return SolmeriaSafe;
        if (btname.contains(PeripheralNameParkey)) return Parkey;
        if (btname.contains(PeripheralNameNear)) return NearSolmeria;
        if (btname.contains(PeripheralNameWittkopp)) return Wittkopp;
        if (btname.contains(PeripheralNameZTF)) return ZTF;
        if (btname.contains(PeripheralNameKeyb)) return SolmeriaKeypad;
        if (btname.contains(PeripheralNameKeyFob)) return SolmeriaFob;
        if (btname.contains(PeripheralNameLDimm)) return SolmeriaLDimm;
        if (btname.contains(PeripheralNameCollaudo)) return Collaudo_SHA256;
        if (btname.contains(PeripheralNameCemo)) return Cemo;
        if (btname.contains(PeripheralNameODL)) return SistemaIdea_ODL;
        if (btname.contains(PeripheralNameSolmeriaBattery)) return SolmeriaBattery;
        if (btname.contains(PeripheralNameEntrematic)) return Entrematic;
        if (btname.contains(PeripheralNameMifare)) return Mifare;
        // "S_Tag" and the later "TAGP" cannot overlap because matching is case-sensitive. A name
        // holding two tokens still stops at whichever comes first in this chain.
        if (btname.contains(PeripheralNameSolmeriaTag)) return SolmeriaTag;
        if (btname.contains(PeripheralNameSolmeriaLock)) return SolmeriaLock;
        if (btname.contains(PeripheralNameWiegand)) return Wiegand;
        // Cabinet names resolve to SolmeriaCRLock, consistent with toString and allUUIDs, which also
        // treat the two alike.
        if (btname.contains(PeripheralNameSolmeriaCabinet)) return SolmeriaCRLock;
        // The token is "CRlock" with a lower-case l, so a name spelled "CRLock" falls through
        // unless a later token matches.
        if (btname.contains(PeripheralNameSolmeriaCRLock)) return SolmeriaCRLock;
        if (btname.contains(PeripheralNameSolmeriaCylinder)) return SolmeriaCylinder;
        if (btname.contains(PeripheralNameSolmeriaHandleDIN)) return DHand;
        if (btname.contains(PeripheralNameSolmeria2R)) return S2R;
        if (btname.contains(PeripheralNameSolmeriaAutomotive)) return SAM;
        if (btname.contains(PeripheralNameSolmeriaLocker)) return LKR;
        // "GEAR", "GRA" and "GRR" do not contain one another, so their order matters only for a
        // name that holds more than one of them.
        if (btname.contains(PeripheralNameSolmeriaGear)) return SolmeriaGear;
        if (btname.contains(PeripheralNameSolmeriaUFOe)) return SolmeriaUFOe;
        if (btname.contains(PeripheralNameSolmeriaGivik)) return Givik;
        if (btname.contains(PeripheralNameSolmeriaGearA)) return SolmeriaGearA;
        if (btname.contains(PeripheralNameSolmeriaGearR)) return SolmeriaGearR;
        if (btname.contains(PeripheralNameSolmeriaTagPresence)) return SolmeriaTagPresence;
        if (btname.contains(PeripheralNameSolmeriaDriver)) return SolmeriaDriver;
        // For example, "PLK_0042" fails every earlier test and returns SolmeriaPadlock here.
        if (btname.contains(PeripheralNameSolmeriaPadlock)) return SolmeriaPadlock;
        LogHelperLib.d("SCKPeripheralType", String.format("peripheral name not supported yet: %s", btname));
        return Unknown;
    }

    /**
     * Returns the advertised name token. fromName(toString()) gives back the same constant except
     * where an earlier token matches first. SolmeriaBattery is one such case. SolmeriaCabinet is
     * another, since it prints "CRlock" and so comes back as SolmeriaCRLock.
     */
    @Override
    public String toString() {
        // Enum.valueOf(String) matches name(), not this string. So valueOf(t.toString()) throws
        // IllegalArgumentException wherever the token differs from the constant name, as with
        // SolmeriaKeypad printing "Keyb". Use fromName to read a token back. String concatenation
        // and log output also show the token, not the constant name.
        switch (this) {
            case Solmeria:
                return PeripheralNameSolmeria;
            case SolmeriaHandle:
                return PeripheralNameSolmeriaHandle;
            case SolmeriaHandleTag:
                return PeripheralNameSolmeriaHandleTag;
            case SolmeriaHandleKeypad:
                return PeripheralNameSolmeriaHandleKeyboard;
            case Ulock:
                return PeripheralNameUlock;
            case SolmeriaSafe:
                return PeripheralNameSolmeriaSafe;
            case Parkey:
                return PeripheralNameParkey;
            case NearSolmeria:
                return PeripheralNameNear;
            case Wittkopp:
                return PeripheralNameWittkopp;
            case ZTF:
                return PeripheralNameZTF;
            case SolmeriaKeypad:
                return PeripheralNameKeyb;
            case SolmeriaFob:
                return PeripheralNameKeyFob;
            case SolmeriaLDimm:
                return PeripheralNameLDimm;
            case Collaudo_SHA256:
                return PeripheralNameCollaudo;
            case Cemo:
                return PeripheralNameCemo;
            case SistemaIdea_ODL:
                return PeripheralNameODL;
            case SolmeriaBattery:
                return PeripheralNameSolmeriaBattery;
            case Entrematic:
                return PeripheralNameEntrematic;
            case Mifare:
                return PeripheralNameMifare;
            case SolmeriaTag:
                return PeripheralNameSolmeriaTag;
            case SolmeriaLock:
                return PeripheralNameSolmeriaLock;
            case Wiegand:
                return PeripheralNameWiegand;
            case SolmeriaCabinet:
                return PeripheralNameSolmeriaCRLock;
            case SolmeriaCRLock:
                return PeripheralNameSolmeriaCRLock;
            case SolmeriaCylinder:
                return PeripheralNameSolmeriaCylinder;
            case DHand:
                return PeripheralNameSolmeriaHandleDIN;
            case S2R:
                return PeripheralNameSolmeria2R;
            case SAM:
                return PeripheralNameSolmeriaAutomotive;
            case LKR:
                return PeripheralNameSolmeriaLocker;
            case SolmeriaGear:
                return PeripheralNameSolmeriaGear;
            case SolmeriaUFOe:
                return PeripheralNameSolmeriaUFOe;
            case Givik:
                return PeripheralNameSolmeriaGivik;
            case SolmeriaGearA:
                return PeripheralNameSolmeriaGearA;
            case SolmeriaGearR:
                return PeripheralNameSolmeriaGearR;
            case SolmeriaTagPresence:
                return PeripheralNameSolmeriaTagPresence;
            case SolmeriaDriver:
                return PeripheralNameSolmeriaDriver;
            case SolmeriaPadlock:
                return PeripheralNameSolmeriaPadlock;
            // OTAU prints "OTA", which fromName tests first, so this one always round-trips.
            case OTAU:
                return PeripheralNameOTAU;
            case Unknown:
            // Every constant has its own case, so default is reached only by a constant added
            // without one. It would print "Unknown", which matches no token in fromName and so
            // comes back as Unknown.
            default:
                return PeripheralNameUnknown;
        }
    }
}
