/*
 * Tests Byte Sequence Transfer end to end with StandInBstPeer. Before each test, BLEManager opens,
 * a GATTClient connects to the peer, BST is built on its five characteristics, and the BST
 * connection is confirmed. Every BST response is recorded in one list, and the helpers search that
 * list or concatenate the bytes received in it. After each test, BST disconnects, the manager
 * closes, and the test waits until the peer sees the link go down.
 */
package com.brirerex.ble.bst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.brirerex.ble.BleLibraryExample.waitFor;

import android.app.Activity;
import android.bluetooth.BluetoothGattService;

import com.brirerex.ble.BLEManager;
import com.brirerex.ble.client.GATTClient;
import com.brirerex.ble.client.OnClientStateListener;
import com.brirerex.stubs.StandInBstPeer;
import com.brirerex.stubs.StandInPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Byte Sequence Transfer with the stand-in BST peer, over a GATTClient made by BLEManager
 */
@RunWith(RobolectricTestRunner.class)
public class ByteSequenceTransferTest {

    private StandInBstPeer m_peer;
    private BLEManager m_manager;
    private GATTClient m_client;
    private ByteSequenceTransfer m_bst;
    /**
     * A CopyOnWriteArrayList lets the listener add responses while waitFor iterates the list and
     * while a test clears it.
     */
    private final List<BSTResponse> m_responses = new CopyOnWriteArrayList<>();

    /**
     * True if any recorded response has the given type and result, whenever it arrived.
     */
    private boolean responded(int type, boolean result) {
        for (BSTResponse response : m_responses) {
            if (response.getType() == type && response.getResult() == result) {
                return true;
            }
        }
        return false;
    }

    /**
     * Concatenates, in arrival order, the payload of every BYTES_RECEIVED response, so the result
     * grows as frames come in.
     */
    private byte[] received() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (BSTResponse response : m_responses) {
            if (response.getType() == BSTResponse.BST_RESP_BYTES_RECEIVED) {
                bytes.write(response.getBytes(), 0, response.getSize());
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] sequence(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is the low 8 bits of i*7+1: i=0 gives 1 and i=37 gives 260, which is 4.
            // Because 7 is odd, the pattern repeats only every 256 bytes.
            bytes[i] = (byte) (i * 7 + 1);
        }
        return bytes;
    }

    @Before
    public void connect() {
        StandInPhone.setUp();
        m_peer = new StandInBstPeer("C0:FF:EE:00:0B:57", "BST peer");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        m_manager = BLEManager.getInstance(activity);
        assertTrue(m_manager.open());
        m_client = m_manager.createClientForDevice(m_peer.address(), new OnClientStateListener() {
            public void onClientStateChanged(GATTClient.ConnectionState state, int rssi) {
            }

            public void onMTUChanged(boolean result, int mtu) {
                // m_bst is assigned only after the connection, so an MTU change is forwarded once
                // BST exists.
                m_bst.onMTUChanged(result, mtu);
            }
        });
        waitFor(() -> m_client.getClientState() == GATTClient.ConnectionState.STATE_CONNECTED);
        BluetoothGattService service = m_client.getService(StandInBstPeer.SERVICE);
        m_bst = new ByteSequenceTransfer(m_client, service.getCharacteristic(StandInBstPeer.CMD),
                service.getCharacteristic(StandInBstPeer.RSP), service.getCharacteristic(StandInBstPeer.RCV),
                service.getCharacteristic(StandInBstPeer.SND), service.getCharacteristic(StandInBstPeer.DSS));
        // Each response is appended as it arrives, and the helpers above read this list.
        m_bst.registerListener(m_responses::add);
        assertTrue(m_bst.connect());
        waitFor(() -> responded(BSTResponse.BST_RESP_CONN_STATE, true));
        // Relies on the connection-state response being the first one recorded, and compares its
        // version with the peer's.
        assertEquals(StandInBstPeer.VERSION, m_responses.get(0).getVersion());
    }

    @After
    public void disconnect() {
        m_bst.disconnect();
        // Waits for the disconnected state in particular, since the list also holds the connected
        // one from setUp.
        waitFor(() -> m_responses.stream().anyMatch(response -> response.getType() == BSTResponse.BST_RESP_CONN_STATE
                && response.getConnState() == ByteSequenceTransfer.STATE_DISCONNECTED));
        m_manager.close();
        // The peer has to see the link drop before the next test builds its own peer.
        waitFor(() -> !m_peer.isConnected());
    }

    @Test
    public void sendsAndReceivesSequencesOfSeveralBatches() {
        // BLEManager lists the client it created among its connected clients.
        assertTrue(m_manager.getConnectedClients().contains(m_client));
        byte[] out = sequence(400);
        assertTrue(m_bst.sendBytes(out, out.length));
        waitFor(() -> responded(BSTResponse.BST_RESP_BYTES_SENT, true));
        assertArrayEquals(out, m_peer.received());
        // A 400-byte send also produces at least one progress response before completion.
        assertTrue(responded(BSTResponse.BST_RESP_BYTES_SENT_PROGRESS, true));
        byte[] back = sequence(250);
        m_peer.send(back);
        waitFor(() -> received().length == back.length);
        assertArrayEquals(back, received());
    }

    @Test
    public void sizesThatFillTheirLastFrameOrNotArePadded() {
        // One of the two sizes ends on a frame boundary and the other does not. Either way, the
        // padding must not reach the other side, so exactly these 56 bytes must arrive.
        byte[] full = sequence(36);
        byte[] partial = sequence(20);
        m_bst.sendBytes(full, full.length);
        waitFor(() -> responded(BSTResponse.BST_RESP_BYTES_SENT, true));
        // Cleared so that the next wait matches the second send's completion, not the first's.
        m_responses.clear();
        m_bst.sendBytes(partial, partial.length);
        waitFor(() -> responded(BSTResponse.BST_RESP_BYTES_SENT, true));
        byte[] both = new byte[56];
        System.arraycopy(full, 0, both, 0, 36);
        System.arraycopy(partial, 0, both, 36, 20);
        assertArrayEquals(both, m_peer.received());
        m_peer.send(full);
        // Waiting for the first 36 bytes before sending the next sequence keeps the two transfers
        // apart.
        waitFor(() -> received().length >= 36);
        m_peer.send(partial);
        waitFor(() -> received().length >= 56);
        assertArrayEquals(both, received());
    }

    @Test
    public void frameLostOnTheWayToTheClientIsAskedForAgainWithGet() {
        // The peer drops one of its outgoing frames, chosen by the argument. The client has to
        // notice the gap and ask for the frame again with GET, so the full sequence still arrives.
        m_peer.dropOutgoingFrame(4);
        byte[] back = sequence(150);
        m_peer.send(back);
        waitFor(() -> received().length >= back.length);
        assertArrayEquals(back, received());
    }

    @Test
    public void frameLostOnTheWayToThePeerIsRepeatedOnItsDataStatus() {
        // A frame sent by the client is dropped on arrival. The peer's data status shows it as
        // missing and the client repeats it, so the peer still ends up with all 100 bytes.
        m_peer.dropIncomingFrame(2);
        byte[] out = sequence(100);
        m_bst.sendBytes(out, out.length);
        waitFor(() -> responded(BSTResponse.BST_RESP_BYTES_SENT, true));
        assertArrayEquals(out, m_peer.received());
    }

    @Test
    public void cancelSendStopsTheTransfer() {
        // Long enough that the first progress response comes well before completion.
        byte[] out = sequence(3000);
        m_bst.sendBytes(out, out.length);
        waitFor(() -> responded(BSTResponse.BST_RESP_BYTES_SENT_PROGRESS, true));
        // Cancels after at least one progress response, so part of the sequence has already gone.
        m_bst.cancelSend();
        // two seconds: without the cancel, the 3000 bytes would have gone by then
        long until = System.currentTimeMillis() + 2000;
        // Keeps running the looper and sleeping until the two seconds have passed.
        waitFor(() -> System.currentTimeMillis() > until);
        assertFalse(responded(BSTResponse.BST_RESP_BYTES_SENT, true));
        assertTrue(m_peer.received().length < out.length);
        // the cancelled send is reported as failed, and the next one goes
        assertTrue(responded(BSTResponse.BST_RESP_BYTES_SENT, false));
        byte[] next = sequence(20);
        // After the cancel, sendBytes accepts a new sequence.
        assertTrue(m_bst.sendBytes(next, next.length));
        waitFor(() -> responded(BSTResponse.BST_RESP_BYTES_SENT, true));
    }
}
