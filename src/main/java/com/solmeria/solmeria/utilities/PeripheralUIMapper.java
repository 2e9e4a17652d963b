/*
 * Picks a color resource id to brand a peripheral in the UI, first by its version code and then by
 * its kind, with violet as the fallback. getMainColor walks one ordered if-else chain, so the
 * first match wins.
 */
package com.solmeria.solmeria.utilities;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.Peripheral;

public class PeripheralUIMapper {

    /**
     * Checks run in order and the first match decides. The case-insensitive version-code
     * comparisons come before kind predicates such as isSolmeriaCRLock, so a peripheral whose code
     * matches one of those codes gets that color whatever its kind. Branches that return at once
     * and branches that set color_rid give the same result, because nothing runs after the chain.
     */
    public static int getMainColor(@NonNull Peripheral ph) {
        int color_rid = R.color.violet;

        // Despite the annotation, a null peripheral, null version or null or empty code skips
        // every check and yields violet. The kind predicates below are reached only when a code is
        // present, so a peripheral without a code gets violet even if it is, say, a cylinder.
        if (ph != null && ph.peripheral_version != null && ph.peripheral_version.code != null
                && !TextUtils.isEmpty(ph.peripheral_version.code)) {
            String versionCode = ph.peripheral_version.code;
            if (versionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeGardesa())) {
                color_rid = R.color.gardesa_blue;
            } else if (versionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeDierre())) {
                color_rid = R.color.dierre_gray;
            } else if (versionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeAGB())) {
                color_rid = R.color.agb_red;
            } else if (versionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeYALE())) {
                color_rid = R.color.yale_yellow;
            } else if (versionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeEntrematic())) {
                color_rid = R.color.entrematic_green;
            } else if (versionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeSecureFast())) {
                color_rid = R.color.securefast_red;
            } else if (versionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeEter())) {
                color_rid = R.color.eter_blue;
            } else if (versionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeUsoni())) {
                color_rid = R.color.usoni_grey;
            } else if (versionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeTecnofer())) {
                color_rid = R.color.tecnofer_blue;
            } else if (versionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeYoroom())) {
                color_rid = R.color.yoroom_red;
            } else if (versionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeBase())) {
                color_rid = R.color.base_logo_black;
            } else if (versionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeMondialfer())) {
                color_rid = R.color.mondialfer_blue;
            } else if (ph.getPeripheralVersionCode().equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeIvri())) {
                color_rid = R.color.ivri_blue;
            } else if (ph.getPeripheralVersionCode().equalsIgnoreCase(Peripheral.getENTRType())) {
                return R.color.entr_yellow;
            } else if (versionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeIvri())) {
                color_rid = R.color.ivri_blue;
            } else if (versionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeMeroni())) {
                return R.color.meroni_color;
            } else if (versionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeMelvelia())) {
                return R.color.melvelia_color;
            } else if (versionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeWindGreece())) {
                return R.color.wind_blue;
            } else if (ph.isSolmeriaCRLock()) {
                return R.color.crlock_color;
            } else if (ph.isSolmeriaCylinder()) {
                return R.color.cylinder_color;
            } else if (ph.isSolmeriaGear() || ph.isSolmeriaGearA() || ph.isSolmeriaGearR()) {
                return R.color.solmeria_gear_color;
            } else if (ph.isGivik()) {
                return R.color.solmeria_givik_color;
            } else if (ph.isSolmeriaFleet()) {
                return R.color.solmeria_fleet_color;
            } else if (ph.isSolmeriaLock()) {
                color_rid = R.color.solmeria_lock_color;
            }
        }

        return color_rid;
    }
}
