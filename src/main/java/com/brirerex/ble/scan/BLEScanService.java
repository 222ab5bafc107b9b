package com.brirerex.ble.scan;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Service scanning for BLE devices. What the Android 5.0+ scanner and the legacy one share is here:
 * the list of the devices found, the listener calls, the timeout that ends a scan and its
 * interruption. Subclasses only start and stop the platform scan.
 */
public abstract class BLEScanService extends Service {

    /**
     * Binder handed to the bound clients; getService() returns the scan service itself.
     */
    public class BLEScanBinder extends Binder {
        public BLEScanService getService() {
            return BLEScanService.this;
        }
    }

    private final IBinder m_binder = new BLEScanBinder();
    protected BluetoothAdapter m_bleAdptr;
    private DeviceDiscoveryListener m_deviceDiscoveryListener;
    private final ArrayList<BluetoothDevice> m_bleDevices = new ArrayList<BluetoothDevice>();
    private boolean m_scanning = false;
    private final Handler m_timeoutHandler = new Handler(Looper.getMainLooper());

    /**
     * Ends the scan at its timeout
     */
    private final Runnable m_scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            m_scanning = false;
            stopPlatformScan();
            if (m_deviceDiscoveryListener != null) {
                m_deviceDiscoveryListener.onScanStopped();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }

    public void init(BluetoothAdapter adapter) {
        m_bleAdptr = adapter;
    }

    public void setDeviceDiscoveryListener(DeviceDiscoveryListener listener) {
        m_deviceDiscoveryListener = listener;
    }

    /**
     * Scan for the devices advertising one of the given services. A scan already running goes on.
     *
     * @param filters UUIDs of the services to look for
     * @param timeoutMs scan duration in milliseconds
     */
    public void scanDevices(UUID[] filters, int timeoutMs) {
        if (m_scanning) {
            return;
        }
        m_bleDevices.clear();
        m_scanning = true;
        startPlatformScan(filters);
        m_timeoutHandler.postDelayed(m_scanTimeoutRunnable, timeoutMs);
        if (m_deviceDiscoveryListener != null) {
            m_deviceDiscoveryListener.onScanStarted();
        }
    }

    public void interruptScanDevices() {
        if (m_scanning) {
            m_timeoutHandler.removeCallbacks(m_scanTimeoutRunnable);
            m_scanning = false;
            stopPlatformScan();
            if (m_deviceDiscoveryListener != null) {
                m_deviceDiscoveryListener.onScanInterrupted();
            }
        }
    }

    public boolean isScanning() {
        return m_scanning;
    }

    /**
     * @return the devices found by the last scan
     */
    public ArrayList<BluetoothDevice> getBleDevices() {
        return m_bleDevices;
    }

    /**
     * Called by the platform scan for each advertisement received
     */
    protected void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (!m_scanning) {
            return;
        }
        if (!m_bleDevices.contains(device)) {
            m_bleDevices.add(device);
        }
        if (m_deviceDiscoveryListener != null) {
            m_deviceDiscoveryListener.onDeviceDiscovered(device, rssi, scanRecord);
        }
    }

    protected abstract void startPlatformScan(UUID[] filters);

    protected abstract void stopPlatformScan();
}
