/*
 * Runs the BLE library's full example. BLEManager scans until it knows the device by its MAC
 * address, then GATTClient connects to it. Byte Sequence Transfer is built on the device's
 * characteristics and connects, sends 400 bytes, receives a text, and disconnects. Each step waits
 * on a condition through waitFor, and many of those conditions are flags that the BST listener
 * sets from the responses it receives.
 */
package com.brirerex.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.brirerex.ble.bst.BSTResponse;
import com.brirerex.ble.bst.ByteSequenceTransfer;
import com.brirerex.ble.bst.ByteSequenceTransferListener;
import com.brirerex.ble.client.GATTClient;
import com.brirerex.ble.client.OnClientStateListener;
import com.brirerex.stubs.StandInBstPeer;
import com.brirerex.stubs.StandInPhone;
import com.brirerex.utils.Converter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The BLE library's example, against a stand-in device with the BST peer: BLEManager finds the
 * device by its MAC address, GATTClient connects to it, then Byte Sequence Transfer sends a byte
 * sequence and receives one. Run it with mvn -q test -Dtest=BleLibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleLibraryExample {

    /**
     * Assigned only after the client is connected, so the onMTUChanged callback relies on it being
     * set when an MTU change arrives.
     */
    private ByteSequenceTransfer m_bst;
    /**
     * Accumulates the received bytes in arrival order. Writes to it are synchronized on the stream
     * itself.
     */
    private final ByteArrayOutputStream m_received = new ByteArrayOutputStream();
    /**
     * These flags are set by the BST listener and polled by waitFor to move the example from one
     * step to the next.
     */
    private boolean m_connected;
    private boolean m_sent;
    private boolean m_disconnected;

    @Test
    public void run() {
        StandInPhone.setUp();
        StandInBstPeer peer = new StandInBstPeer("C0:FF:EE:00:0B:57", "BST peer");
        peer.switchOn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // find the device
        BLEManager manager = BLEManager.getInstance(activity);
        manager.open();
        // initBLEScan is retried inside waitFor until it returns true. The scan runs 2000 ms and
        // is filtered on the BST service UUID.
        waitFor(() -> manager.initBLEScan(new UUID[] {StandInBstPeer.SERVICE}, 2000));
        // Devices are added as their advertisements arrive, so the lookup by MAC address is polled
        // rather than done once.
        waitFor(() -> manager.getBLEDevice(peer.address()) != null);
        BluetoothDevice device = manager.getBLEDevice(peer.address());
        System.out.println("Found " + device.getName() + " at " + device.getAddress());

        // connect to it
        final GATTClient client = manager.createClientForDevice(peer.address(), new OnClientStateListener() {
            @Override
            public void onClientStateChanged(GATTClient.ConnectionState state, int rssi) {
                System.out.println("Client " + state);
            }

            @Override
            public void onMTUChanged(boolean result, int mtu) {
                // BST needs the negotiated MTU, so the client's MTU result is forwarded to it.
                m_bst.onMTUChanged(result, mtu);
            }
        });
        // The client reports STATE_DISCOVERING_SERVICES before STATE_CONNECTED, so once it is
        // connected the service lookup below can find the BST service.
        waitFor(() -> client.getClientState() == GATTClient.ConnectionState.STATE_CONNECTED);

        // Byte Sequence Transfer on the device's characteristics
        BluetoothGattService service = client.getService(StandInBstPeer.SERVICE);
        // The five characteristics go to the constructor in its order: CMD, RSP, RCV, SND, then
        // DSS.
        m_bst = new ByteSequenceTransfer(client, service.getCharacteristic(StandInBstPeer.CMD),
                service.getCharacteristic(StandInBstPeer.RSP), service.getCharacteristic(StandInBstPeer.RCV),
                service.getCharacteristic(StandInBstPeer.SND), service.getCharacteristic(StandInBstPeer.DSS));
        m_bst.registerListener(new ByteSequenceTransferListener() {
            @Override
            public void handleBSTResponse(BSTResponse resp) {
                if (resp.getType() == BSTResponse.BST_RESP_CONN_STATE) {
                    System.out.println("BST " + (resp.getConnState() == ByteSequenceTransfer.STATE_CONNECTED
                            ? "connected, version " + Integer.toHexString(resp.getVersion()) : "disconnected"));
                    // Both flags are set on each connection-state response, so together they
                    // follow the latest state reported.
                    m_connected = resp.getConnState() == ByteSequenceTransfer.STATE_CONNECTED;
                    m_disconnected = resp.getConnState() == ByteSequenceTransfer.STATE_DISCONNECTED;
                } else if (resp.getType() == BSTResponse.BST_RESP_BYTES_SENT) {
                    System.out.println("BST sent: " + resp.getResult());
                    m_sent = true;
                } else if (resp.getType() == BSTResponse.BST_RESP_BYTES_RECEIVED) {
                    synchronized (m_received) {
                        // Only the first getSize bytes of the response are payload.
                        m_received.write(resp.getBytes(), 0, resp.getSize());
                    }
                }
            }
        });
        // connect only starts the exchange; the result and version come later in a
        // BST_RESP_CONN_STATE response.
        m_bst.connect();
        waitFor(() -> m_connected);

        byte[] out = new byte[400];
        for (int i = 0; i < out.length; i++) {
            // Byte i holds i modulo 256, so the 400 bytes run 00 to FF and then 00 to 8F. A
            // misplaced byte shows up in the hex dump.
            out[i] = (byte) i;
        }
        m_bst.sendBytes(out, out.length);
        waitFor(() -> m_sent);
        System.out.println("The peer received: " + Converter.bytesToByteString(peer.received()));

        // The text repeated three times is long enough to need more than one batch of frames. Its
        // byte length is what the next wait compares against.
        byte[] back = "A byte sequence sent back by the device, over more than one batch of BST frames: ".repeat(3).getBytes();
        peer.send(back);
        waitFor(() -> m_received.size() == back.length);
        System.out.println("Received from the peer: " + new String(m_received.toByteArray()));

        m_bst.disconnect();
        waitFor(() -> m_disconnected);
        manager.close();
        peer.switchOff();
        // Always true, but this still advances the main looper once by 10 ms, so work posted by
        // close and switchOff runs before the test ends.
        waitFor(() -> true);
    }

    /** Lets time pass, on the main looper and for the library's threads, until the condition holds */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        do {
            // Each pass advances the paused main looper by 10 ms and runs its due tasks, including
            // delayed runnables such as scan timeouts, before checking the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep gives threads outside the main looper real time to run between
                // passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Wrapped as unchecked so that waitFor needs no throws clause.
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        // Reaching the deadline fails the test.
        throw new AssertionError("timed out");
    }
}
