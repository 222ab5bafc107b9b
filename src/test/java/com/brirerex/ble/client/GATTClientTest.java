/*
 * Tests GATTClient against a StandInCylinder, with the client built directly on the phone's
 * adapter. Broadcasts from GATTUpdateService become connection states, RSSI and MTU calls on the
 * state listener. Refreshes queue the reads of characteristics and descriptors, and each result
 * goes to the read listeners registered for it. Further tests cover reconnecting after a link
 * drops, refusing a null device, moving to another device, and re-enabling RSSI updates. Each test
 * starts from a fresh activity, which tearDown destroys.
 */
package com.brirerex.ble.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;

import com.brirerex.ble.BleLibraryExample;
import com.brirerex.stubs.StandInCylinder;
import com.brirerex.stubs.StandInPeripheral;
import com.brirerex.stubs.StandInPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * How GATTClient turns the broadcasts of GATTUpdateService into states, RSSI and MTU, and queues reads
 */
@RunWith(RobolectricTestRunner.class)
public class GATTClientTest {

    private StandInCylinder m_cylinder;
    private ActivityController<Activity> m_controller;
    private GATTClient m_client;

    @Before
    public void setUp() {
        StandInPhone.setUp();
        // A cylinder named Salon with a battery level of 85, the values that the read test
        // expects.
        m_cylinder = new StandInCylinder("C0:FF:EE:00:00:01", "Salon", true, 85, true);
        m_controller = Robolectric.buildActivity(Activity.class).setup();
        // The client is built without BLEManager, so each test drives start and stop itself.
        m_client = new GATTClient(m_controller.get(), StandInPhone.adapter());
    }

    @After
    public void tearDown() {
        // Destroying the activity after each test ends anything still tied to its lifecycle.
        m_controller.pause().stop().destroy();
    }

    @Test
    public void broadcastsMapToStatesRssiAndMtu() {
        Activity activity = m_controller.get();
        final List<String> events = new ArrayList<>();
        m_client.start(m_cylinder.device(), new OnClientStateListener() {
            public void onClientStateChanged(GATTClient.ConnectionState state, int rssi) {
                events.add(state + " " + rssi);
            }

            public void onMTUChanged(boolean result, int mtu) {
                events.add("MTU " + result + " " + mtu);
            }
        });
        // Lets 100 ms of main-looper time pass, so the connection completes before the events are
        // checked.
        idle();
        // the link to the stand-in came up: discovering, then connected
        assertEquals("[STATE_DISCOVERING_SERVICES 0, STATE_CONNECTED 0]", events.toString());
        assertEquals(GATTClient.ConnectionState.STATE_CONNECTED, m_client.getClientState());
        events.clear();
        // Each pair sends a success status of 0 and then a non-zero one. A failed RSSI still
        // yields a state call, but with the last good value of -70. A failed MTU gives false and 0
        // instead of 93. Later state calls also carry -70.
        broadcast(activity, GATTUpdateService.ACTION_GATT_RSSI_CHANGED, 0, -70);
        broadcast(activity, GATTUpdateService.ACTION_GATT_RSSI_CHANGED, 257, -90);
        broadcast(activity, GATTUpdateService.ACTION_GATT_MTU_CHANGED, 0, 93);
        broadcast(activity, GATTUpdateService.ACTION_GATT_MTU_CHANGED, 257, 93);
        broadcast(activity, GATTUpdateService.ACTION_GATT_SERVICES_DISCOVERING, 0, 0);
        broadcast(activity, GATTUpdateService.ACTION_GATT_CONNECTED, 0, 0);
        assertEquals("[STATE_CONNECTED -70, STATE_CONNECTED -70, MTU true 93, MTU false 0, "
                + "STATE_DISCOVERING_SERVICES -70, STATE_CONNECTED -70]", events.toString());
        m_client.stop();
        idle();
        // stop followed by idle leaves the client disconnected.
        assertEquals(GATTClient.ConnectionState.STATE_DISCONNECTED, m_client.getClientState());
    }

    @Test
    public void refreshingAServiceReadsItsCharacteristicsAndDescriptorsThenTheQueueGoesOn() {
        // The state listener may be null.
        m_client.start(m_cylinder.device(), null);
        BleLibraryExample.waitFor(() -> m_client.getClientState() == GATTClient.ConnectionState.STATE_CONNECTED);
        final List<String> reads = Collections.synchronizedList(new ArrayList<String>());
        OnReadListener listener = new OnReadListener() {
            public void onReadCompleted(BluetoothGattCharacteristic chr, BluetoothGattDescriptor desc, int status) {
                // Descriptor values are shown as arrays, the battery level as its first byte, and
                // any other characteristic as a string.
                reads.add(desc != null ? "CCC " + Arrays.toString(desc.getValue())
                        : chr.getUuid().equals(StandInCylinder.BATTERY) ? "battery " + chr.getValue()[0]
                        : chr.getStringValue(0));
            }
        };
        BluetoothGattService battery = m_client.getService(StandInCylinder.BATTERY_SERVICE);
        BluetoothGattCharacteristic level = battery.getCharacteristic(StandInCylinder.BATTERY);
        m_client.registerReadListener(level, null, listener);
        // The descriptor listener is registered on GATTUpdateService directly, with a null
        // characteristic.
        m_client.getGATTUpdateService().registerReadListener(null,
                level.getDescriptor(StandInPeripheral.CCC_DESCRIPTOR), listener);
        BluetoothGattCharacteristic name = m_client.getCharacteristics(StandInCylinder.GENERIC_ACCESS, StandInCylinder.NAME);
        m_client.registerReadListener(name, null, listener);
        // The service refresh reads the battery level and then its CCC descriptor. The name read
        // queued next runs only after both, which gives the expected order [battery 85, CCC [0,
        // 0], Salon].
        m_client.refreshGATTService(battery);
        m_client.refreshGATTCharacteristic(name);
        BleLibraryExample.waitFor(() -> reads.size() == 3);
        assertEquals("[battery 85, CCC [0, 0], Salon]", reads.toString());
        m_client.stop();
    }

    @Test
    public void aLinkDroppedDuringAReadLetsTheNextConnectionReadAndARefusedConnectionStaysDisconnected() {
        m_client.start(m_cylinder.device(), null);
        BleLibraryExample.waitFor(() -> m_client.getClientState() == GATTClient.ConnectionState.STATE_CONNECTED);
        // The next read of the name makes the cylinder drop the link, so that read never
        // completes.
        m_cylinder.dropLinkOnReadOf(StandInCylinder.NAME);
        m_client.refreshGATTCharacteristic(m_client.getCharacteristics(StandInCylinder.GENERIC_ACCESS, StandInCylinder.NAME));
        BleLibraryExample.waitFor(() -> m_client.getClientState() == GATTClient.ConnectionState.STATE_DISCONNECTED);
        // a device no longer known: refused, and the client can still connect
        assertFalse(m_client.connectToDevice(null));
        assertEquals(GATTClient.ConnectionState.STATE_DISCONNECTED, m_client.getClientState());
        // The same client connects again, and the read below checks that the queue was not left
        // blocked by the lost read.
        assertTrue(m_client.connectToDevice(m_cylinder.device()));
        BleLibraryExample.waitFor(() -> m_client.getClientState() == GATTClient.ConnectionState.STATE_CONNECTED);
        final List<String> reads = Collections.synchronizedList(new ArrayList<String>());
        BluetoothGattCharacteristic name = m_client.getCharacteristics(StandInCylinder.GENERIC_ACCESS, StandInCylinder.NAME);
        m_client.registerReadListener(name, null, (chr, desc, status) -> reads.add(chr.getStringValue(0)));
        m_client.refreshGATTCharacteristic(name);
        BleLibraryExample.waitFor(() -> reads.size() == 1);
        assertEquals("[Salon]", reads.toString());
        m_client.stop();
        // Waits for the cylinder's side of the link to close before tearDown.
        BleLibraryExample.waitFor(() -> !m_cylinder.isConnected());
    }

    @Test
    public void connectingToAnotherDeviceClosesTheFirstLink() {
        StandInCylinder other = new StandInCylinder("C0:FF:EE:00:00:02", "Bureau", true, 50, true);
        m_client.start(m_cylinder.device(), null);
        BleLibraryExample.waitFor(() -> m_client.getClientState() == GATTClient.ConnectionState.STATE_CONNECTED);
        // Connecting GATTUpdateService to a second device has to close the link to the first,
        // which the next two checks confirm.
        assertTrue(m_client.getGATTUpdateService().connect(other.device()));
        BleLibraryExample.waitFor(other::isConnected);
        assertFalse(m_cylinder.isConnected());
        m_client.stop();
        BleLibraryExample.waitFor(() -> !other.isConnected());
    }

    @Test
    public void rssiUpdatesCanBeEnabledAgain() {
        final List<Integer> rssis = Collections.synchronizedList(new ArrayList<Integer>());
        m_client.start(m_cylinder.device(), new OnClientStateListener() {
            public void onClientStateChanged(GATTClient.ConnectionState state, int rssi) {
                rssis.add(rssi);
            }

            public void onMTUChanged(boolean result, int mtu) {
            }
        });
        BleLibraryExample.waitFor(() -> m_client.getClientState() == GATTClient.ConnectionState.STATE_CONNECTED);
        // Enable, disable, enable, enable: updates have to restart after being disabled, and a
        // repeated enable must not stop them. A reading of -60 then has to reach the listener.
        m_client.enableRSSIUpdate(true, 50);
        m_client.enableRSSIUpdate(false, 0);
        m_client.enableRSSIUpdate(true, 50);
        m_client.enableRSSIUpdate(true, 50);
        BleLibraryExample.waitFor(() -> rssis.contains(-60));
        m_client.stop();
        BleLibraryExample.waitFor(() -> !m_cylinder.isConnected());
    }

    private static void idle() {
        // Advances the main looper by 100 ms and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void broadcast(Activity activity, String action, int status, int value) {
        // The status goes in EXTRA_STS and the RSSI or MTU in EXTRA_VALUE.
        activity.sendBroadcast(new Intent(action)
                .putExtra(GATTUpdateService.EXTRA_STS, status)
                .putExtra(GATTUpdateService.EXTRA_VALUE, value));
        // Idling after each broadcast delivers it before the next one, which keeps the recorded
        // events in order.
        idle();
    }
}
