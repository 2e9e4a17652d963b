/*
 * Maps Bluetooth GATT service and characteristic UUID strings to readable names. A static block
 * fills two maps from the UUID fields. The two lookup methods return the registered name for a
 * service or characteristic, or its UUID string when no name is registered.
 */
package com.solmeria.passepartout.utils;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class SolmeriaGattAttributes {
    /**
     * Lookups use UUID.toString(), which produces lowercase text, so a key matches only if it is
     * written in lowercase.
     */
    public static final Map<String, String> gattServices = new HashMap<>();
    public static final Map<String, String> gattCharacteristics = new HashMap<>();


    /**
     * The UUID fields are public and not final, but the maps copy their values once at class load,
     * so reassigning a field later does not change the map keys.
     */
    public static String serviceSolmeria = "25e1452d-6402-4182-9aaa-c64936b7c487";

    public static String serviceIdentify = "71be24ee-5e7a-4d18-b65a-fd936b7bf69e";
    public static String serviceUlock = "88783fe1-67cf-42fb-b4b1-21de18e3262b";
    public static String characteristicIdentify = "9df402e4-9d41-4c23-acf0-a57cca5f05c2";
    public static String characteristicSolmeriaWrite = "00000000-0000-002b-504c-554747010000";
    public static String characteristicSolmeriaRead = "00000000-0000-002b-504c-554747020000";

    public static String  serviceBootOtauUuid = "00001010-d102-11e1-9b23-00025b00a5a5";
    public static String	serviceApplicationOtauUuid = "00001016-d102-11e1-9b23-00025b00a5a5";
    public static String  characteristicDataTransferUuid = "00001014-d102-11e1-9b23-00025b00a5a5";
    public static String	characteristicCurrentAppUuid = "00001013-d102-11e1-9b23-00025b00a5a5";
    public static String	characteristicTransferControlUuid = "00001015-d102-11e1-9b23-00025b00a5a5";
    public static String	characteristicVersionUuid = "00001011-d102-11e1-9b23-00025b00a5a5";
    public static String	characteristicGetKeyBlockUuid = "00001018-d102-11e1-9b23-00025b00a5a5";
    public static String	characteristicGetKeysUuid = "00001017-d102-11e1-9b23-00025b00a5a5";

    static {
        gattServices.put(serviceBootOtauUuid, "serviceBootOtauUuid");
        gattServices.put(serviceApplicationOtauUuid, "serviceApplicationOtauUuid");
        // serviceSolmeria, serviceUlock and serviceIdentify are registered under the same label as
        // serviceApplicationOtauUuid, so these four services print identically.
        gattServices.put(serviceSolmeria, "serviceApplicationOtauUuid");
        gattServices.put(serviceUlock, "serviceApplicationOtauUuid");
        gattServices.put(serviceIdentify, "serviceApplicationOtauUuid");

        // Each characteristic field is registered under its own field name.
        gattCharacteristics.put(characteristicCurrentAppUuid, "characteristicCurrentAppUuid");
        gattCharacteristics.put(characteristicDataTransferUuid, "characteristicDataTransferUuid");
        gattCharacteristics.put(characteristicGetKeyBlockUuid, "characteristicGetKeyBlockUuid");
        gattCharacteristics.put(characteristicGetKeysUuid, "characteristicGetKeysUuid");
        gattCharacteristics.put(characteristicTransferControlUuid, "characteristicTransferControlUuid");
        gattCharacteristics.put(characteristicVersionUuid, "characteristicVersionUuid");
        gattCharacteristics.put(characteristicSolmeriaWrite, "characteristicSolmeriaWrite");
        gattCharacteristics.put(characteristicSolmeriaRead, "characteristicSolmeriaRead");
        gattCharacteristics.put(characteristicIdentify, "characteristicIdentify");
    }

    /**
     * TargetApi only silences lint warnings about the API level and adds no runtime check, so
     * callers must run on API 18 or later, where these Bluetooth classes exist.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static String getServiceNameorUUID(BluetoothGattService service) {
        // An unregistered service yields its UUID string unchanged.
        return gattServices.containsKey(service.getUuid().toString()) ? gattServices.get(service.getUuid
                ().toString()) : service.getUuid().toString();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static String getCharacteristicNameorUUID(BluetoothGattCharacteristic characteristic) {
        return gattCharacteristics.containsKey(characteristic.getUuid().toString()) ? gattCharacteristics.get
                (characteristic.getUuid().toString()) : characteristic.getUuid().toString();
	}
}
