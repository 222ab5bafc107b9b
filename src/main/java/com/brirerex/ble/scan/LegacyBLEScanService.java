/*
 * Implements the platform scan of BLEScanService on BluetoothAdapter.startLeScan for Android
 * versions before 5.0, and forwards each advertisement unchanged to onDeviceFound.
 */
package com.brirerex.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Scan service of the versions before Android 5.0, on BluetoothAdapter.startLeScan
 */
public class LegacyBLEScanService extends BLEScanService {

    private final BluetoothAdapter.LeScanCallback m_leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            onDeviceFound(device, rssi, scanRecord);
        }
    };

    @Override
    protected void startPlatformScan(UUID[] filters) {
        // The service UUID array goes to startLeScan as it is.
        m_bleAdptr.startLeScan(filters, m_leScanCallback);
    }

    @Override
    protected void stopPlatformScan() {
        // The callback passed here has to be the one given to startLeScan, which is why it is kept
        // in a field.
        m_bleAdptr.stopLeScan(m_leScanCallback);
    }
}
