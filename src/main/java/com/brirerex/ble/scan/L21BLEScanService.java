/*
 * Implements the platform scan of BLEScanService on the BluetoothLeScanner of Android 5.0 and
 * later. startPlatformScan builds one ScanFilter per service UUID and starts a scan with default
 * settings. Each result goes to onDeviceFound, which keeps the device list and calls the discovery
 * listener.
 */
package com.brirerex.ble.scan;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scan service of Android 5.0 and later, on the BluetoothLeScanner
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class L21BLEScanService extends BLEScanService {

    /**
     * Kept in a field because stopScan has to receive the same callback instance that started the
     * scan.
     */
    private final ScanCallback m_scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result can carry no scan record, and null is then passed on as the raw
            // advertisement data.
            onDeviceFound(result.getDevice(), result.getRssi(),
                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
        }
    };

    @Override
    protected void startPlatformScan(UUID[] filters) {
        // one filter per service UUID
        List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        // The filters array must not be null, since it is iterated directly; new UUID[0] gives an
        // empty filter list.
        for (UUID uuid : filters) {
            scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        m_bleAdptr.getBluetoothLeScanner().startScan(scanFilters, new ScanSettings.Builder().build(), m_scanCallback);
    }

    @Override
    protected void stopPlatformScan() {
        m_bleAdptr.getBluetoothLeScanner().stopScan(m_scanCallback);
    }
}
