/*
 * Drives LegacyBLEScanService through one timed scan. StandInPhone supplies the adapter and a
 * StandInCylinder advertises, while a listener records every callback into a list so their order
 * can be checked. The service needs the adapter from init and its listener before scanDevices is
 * called. Time moves only when the test idles the main looper, so the 2000 ms timeout is reached
 * in two steps of 1000 ms.
 */
package com.brirerex.ble.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.brirerex.stubs.StandInCylinder;
import com.brirerex.stubs.StandInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The pre-5.0 scan service on BluetoothAdapter.startLeScan (the app takes the 5.0+ one at SDK 35)
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyBLEScanServiceTest {

    @Test
    public void scansUntilItsTimeoutAndReportsWhatItFound() {
        StandInPhone.setUp();
        StandInCylinder cylinder = new StandInCylinder("C0:FF:EE:00:00:01", "Salon", true, 85, true);
        final List<String> events = new ArrayList<>();
        // setupService creates the service and runs its onCreate, as the system would.
        LegacyBLEScanService service = Robolectric.setupService(LegacyBLEScanService.class);
        service.init(StandInPhone.adapter());
        service.setDeviceDiscoveryListener(new DeviceDiscoveryListener() {
            public void onScanStarted() { events.add("started"); }
            public void onScanStopped() { events.add("stopped"); }
            public void onScanInterrupted() { events.add("interrupted"); }
            public void onDeviceDiscovered(BluetoothDevice device, int rssi, byte[] scanRecord) {
                events.add(device.getAddress());
            }
        });
        // Filters on the service UUID the cylinder advertises. The scan registers exactly one
        // callback with the shadow adapter, which the next line checks.
        service.scanDevices(new UUID[] {StandInCylinder.ADVERTISED_SERVICE}, 2000);
        assertTrue(service.isScanning());
        assertEquals(1, shadowOf(StandInPhone.adapter()).getLeScanCallbacks().size());
        cylinder.switchOn();
        // After 1000 of the 2000 ms, the cylinder, switched on after the scan began, is already in
        // the service's device list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(cylinder.device(), service.getBleDevices().get(0));
        // The second 1000 ms reaches the timeout, so scanning stops and the callback is taken off
        // the adapter, leaving zero registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(service.isScanning());
        assertEquals(0, shadowOf(StandInPhone.adapter()).getLeScanCallbacks().size());
        // The listener saw the start first, then the cylinder's address, and the stop last.
        assertEquals("started", events.get(0));
        assertEquals("C0:FF:EE:00:00:01", events.get(1));
        assertEquals("stopped", events.get(events.size() - 1));
        // By the end of the scan one cylinder has given one entry in the service's list.
        assertEquals(1, service.getBleDevices().size());
        cylinder.switchOff();
    }
}
