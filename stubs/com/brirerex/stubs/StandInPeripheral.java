/*
 * STAND-IN for a BLE peripheral (a real device), on Robolectric's Bluetooth shadows. While switched
 * on it advertises its scan record again and again, as a real advertiser does, to the active scans
 * whose filters match (and to the legacy startLeScan callbacks). It serves its own GATT table: the
 * values are its own, reads get them, writes change them, notifications go out once the client
 * enabled them through the CCC descriptor, which reads 00 00 until then. It answers a connection
 * later on the main looper, never inside connectGatt, and so a disconnection. It can drop the link
 * (also in the middle of a read), and fail a read or a write as a faulty device would; a link the
 * client closed is down. Subclasses (the cylinder, the BST peer) set up the table and react to
 * writes.
 */
package com.brirerex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInPeripheral {

    public static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Time between two advertisements */
    public static final int ADVERTISING_INTERVAL_MS = 500;

    private final BluetoothDevice m_device;
    private final byte[] m_scanRecord;
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    /** The GATT table: service UUID for each characteristic, its properties, its current value */
    private final Map<UUID, UUID> m_serviceOf = new LinkedHashMap<>();
    private final Map<UUID, Integer> m_propertiesOf = new LinkedHashMap<>();
    private final Map<UUID, byte[]> m_values = new LinkedHashMap<>();
    private volatile int m_rssi = -60;
    private boolean m_advertising;
    private volatile UUID m_failingRead;
    private volatile UUID m_failingWrite;
    private volatile UUID m_droppingRead;

    /** The link of the connected client, null when none */
    private volatile BluetoothGatt m_gatt;
    private volatile BluetoothGattCallback m_clientCallback;
    private final Map<UUID, BluetoothGattCharacteristic> m_clientView = new LinkedHashMap<>();
    private final ArrayList<UUID> m_notifying = new ArrayList<>();

    private final Runnable m_advertiser = new Runnable() {
        @Override
        public void run() {
            advertiseOnce();
            m_mainHandler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    protected StandInPeripheral(String address, String name, byte[] scanRecord) {
        m_device = adapter().getRemoteDevice(address);
        m_scanRecord = scanRecord;
        shadowOf(m_device).setName(name);
        shadowOf(m_device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    private static BluetoothAdapter adapter() {
        return StandInPhone.adapter();
    }

    public BluetoothDevice device() {
        return m_device;
    }

    public String address() {
        return m_device.getAddress();
    }

    /** Builds an advertisement: flags, the complete list of 128-bit services, manufacturer data. */
    protected static byte[] scanRecord(UUID service, byte[] manufacturerData) {
        byte[] record = new byte[3 + 18 + 2 + manufacturerData.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 17;
        record[4] = 0x07;
        long lsb = service.getLeastSignificantBits();
        long msb = service.getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            record[5 + i] = (byte) (lsb >>> (8 * i));
            record[13 + i] = (byte) (msb >>> (8 * i));
        }
        record[21] = (byte) (manufacturerData.length + 1);
        record[22] = (byte) 0xff;
        System.arraycopy(manufacturerData, 0, record, 23, manufacturerData.length);
        return record;
    }

    protected void addCharacteristic(UUID service, UUID characteristic, int properties, byte[] value) {
        m_serviceOf.put(characteristic, service);
        m_propertiesOf.put(characteristic, properties);
        m_values.put(characteristic, value);
    }

    public synchronized byte[] value(UUID characteristic) {
        return m_values.get(characteristic);
    }

    protected synchronized void setValue(UUID characteristic, byte[] value) {
        m_values.put(characteristic, value);
    }

    /**
     * A client wrote a characteristic. The value is stored; subclasses act on it.
     */
    protected void onWrite(UUID characteristic, byte[] value) {
        setValue(characteristic, value);
    }

    /** Starts advertising, until switched off */
    public void switchOn() {
        if (!m_advertising) {
            m_advertising = true;
            m_mainHandler.post(m_advertiser);
        }
    }

    /** Stops advertising and drops the link */
    public void switchOff() {
        m_advertising = false;
        m_mainHandler.removeCallbacks(m_advertiser);
        dropLink();
    }

    public void setRssi(int rssi) {
        m_rssi = rssi;
    }

    /** The next reads of this characteristic fail (null: none fails) */
    public void failReadsOf(UUID characteristic) {
        m_failingRead = characteristic;
    }

    /** The next writes of this characteristic fail (null: none fails) */
    public void failWritesOf(UUID characteristic) {
        m_failingWrite = characteristic;
    }

    /** The next read of this characteristic is not answered: the link drops first */
    public void dropLinkOnReadOf(UUID characteristic) {
        m_droppingRead = characteristic;
    }

    /** A link the client closed is down too */
    public boolean isConnected() {
        BluetoothGatt gatt = m_gatt;
        return gatt != null && !shadowOf(gatt).isClosed();
    }

    /** The peripheral ends the link, as when it goes out of range */
    public void dropLink() {
        final BluetoothGatt gatt = m_gatt;
        if (gatt != null) {
            m_mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ShadowBluetoothGatt shadow = shadowOf(gatt);
                    if (shadow.isConnected()) {
                        shadow.notifyDisconnection(address());
                    }
                }
            });
        }
    }

    /**
     * Stores a new value and notifies it to the client that enabled its notifications.
     */
    public void notifyValue(UUID characteristic, byte[] value) {
        setValue(characteristic, value);
        BluetoothGatt gatt = m_gatt;
        BluetoothGattCharacteristic chr;
        synchronized (this) {
            chr = m_notifying.contains(characteristic) ? m_clientView.get(characteristic) : null;
        }
        if (gatt != null && chr != null) {
            chr.setValue(value);
            m_clientCallback.onCharacteristicChanged(gatt, chr);
        }
    }

    private void advertiseOnce() {
        ScanResult result = new ScanResult(m_device, ScanRecord.parseFromBytes(m_scanRecord), m_rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanCallback() != null && matches(scan, result)) {
                scan.scanCallback().onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(m_device, m_rssi, m_scanRecord);
        }
    }

    private static boolean matches(ShadowBluetoothLeScanner.ScanParams scan, ScanResult result) {
        if (scan.scanFilters() == null || scan.scanFilters().isEmpty()) {
            return true;
        }
        for (ScanFilter filter : scan.scanFilters()) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** connectGatt was called: the table is offered, and the link comes up later */
    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        m_clientCallback = shadow.getGattCallback();
        Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
        synchronized (this) {
            m_clientView.clear();
            m_notifying.clear();
            for (Map.Entry<UUID, UUID> entry : m_serviceOf.entrySet()) {
                BluetoothGattService service = services.get(entry.getValue());
                if (service == null) {
                    service = new BluetoothGattService(entry.getValue(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    services.put(entry.getValue(), service);
                }
                int properties = m_propertiesOf.get(entry.getKey());
                BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(entry.getKey(), properties,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                chr.setValue(m_values.get(entry.getKey()));
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(CCC_DESCRIPTOR,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
                    // notifications are off until the client enables them, as on a device
                    ccc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    chr.addDescriptor(ccc);
                    shadow.allowCharacteristicNotification(chr);
                }
                service.addCharacteristic(chr);
                m_clientView.put(entry.getKey(), chr);
            }
        }
        for (BluetoothGattService service : services.values()) {
            shadow.addDiscoverableService(service);
        }
        shadow.setGattCallback(new Link(m_clientCallback));
        shadow.setRssi(m_rssi);
        m_gatt = gatt;
        m_mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (m_gatt == gatt) {
                    shadow.notifyConnection(address());
                }
            }
        });
    }

    /**
     * Sits between the shadow's GATT operations and the client's callback: it serves the
     * peripheral's own values, applies writes, and answers a change of connection later.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback m_client;

        Link(BluetoothGattCallback client) {
            m_client = client;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            m_mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_DISCONNECTED && m_gatt == gatt) {
                        m_gatt = null;
                    }
                    m_client.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            m_client.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic chr, byte[] value, int status) {
            if (chr.getUuid().equals(m_droppingRead)) {
                m_droppingRead = null;
                dropLink();
                return;
            }
            if (chr.getUuid().equals(m_failingRead)) {
                m_client.onCharacteristicRead(gatt, chr, BluetoothGatt.GATT_FAILURE);
                return;
            }
            byte[] own = value(chr.getUuid());
            chr.setValue(own);
            m_client.onCharacteristicRead(gatt, chr, own, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic chr, int status) {
            if (chr.getUuid().equals(m_failingWrite)) {
                m_client.onCharacteristicWrite(gatt, chr, BluetoothGatt.GATT_FAILURE);
                return;
            }
            byte[] written = chr.getValue();
            onWrite(chr.getUuid(), Arrays.copyOf(written, written.length));
            m_client.onCharacteristicWrite(gatt, chr, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            m_client.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID chr = descriptor.getCharacteristic().getUuid();
            synchronized (StandInPeripheral.this) {
                m_notifying.remove(chr);
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    m_notifying.add(chr);
                }
            }
            m_client.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            m_client.onReadRemoteRssi(gatt, m_rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            m_client.onMtuChanged(gatt, mtu, status);
        }
    }
}
