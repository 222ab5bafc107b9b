package com.brirerex.ble;

/**
 * Contains UUIDs of GATT attributes used by the library
 *
 */
public class GATTAttributes {

    /**
     * UUID of the Client Characteristic Configuration descriptor
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
