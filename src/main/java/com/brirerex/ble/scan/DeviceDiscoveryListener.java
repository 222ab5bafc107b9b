package com.brirerex.ble.scan;

import android.bluetooth.BluetoothDevice;

/**
 * This interface is used to notify the events of a BLE scan.
 */
public interface DeviceDiscoveryListener
{
    /**
     * A scan has started.
     */
    public void onScanStarted();

    /**
     * A scan has ended at its timeout.
     */
    public void onScanStopped();

    /**
     * A scan has been interrupted before its timeout.
     */
    public void onScanInterrupted();

    /**
     * A device has advertised during the scan.
     *
     * @param device device found
     * @param rssi RSSI of the advertisement
     * @param scanRecord raw advertisement data
     */
    public void onDeviceDiscovered(BluetoothDevice device, int rssi, byte[] scanRecord);
}
