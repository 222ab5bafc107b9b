/*
 * STAND-IN for the device side of Byte Sequence Transfer (BST), on a stand-in BLE peripheral. It is
 * written from what ByteSequenceTransfer sends and expects; its service and characteristic UUIDs are
 * the stand-in's own. Commands come on CMD (INIT answered on RSP with the batch sizes and a version;
 * NEXT answered with the frames of what it has to send, RSP then giving the batch's last sequence
 * number; GET answered with the frames asked for). Frames are 20 bytes: sequence number, flags (end,
 * alternate, padding) and 18 bytes of data; a batch is padded to whole frames, the last byte telling
 * how many padding bytes there are. Frames it receives on SND are put back together once the end
 * frame is in and acknowledged on DSS (NEXT), or the missing ones asked for again (GET). It notifies
 * on the main looper, a link's latency after the write that caused it. It can drop one frame either way, as a lossy link does.
 */
package com.brirerex.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public class StandInBstPeer extends StandInPeripheral {

    public static final UUID SERVICE = UUID.fromString("7e5a0000-5b1d-4c3e-9d2a-6f1e0c3b2a10");
    public static final UUID CMD = UUID.fromString("7e5a0001-5b1d-4c3e-9d2a-6f1e0c3b2a10");
    public static final UUID RSP = UUID.fromString("7e5a0002-5b1d-4c3e-9d2a-6f1e0c3b2a10");
    public static final UUID RCV = UUID.fromString("7e5a0003-5b1d-4c3e-9d2a-6f1e0c3b2a10");
    public static final UUID SND = UUID.fromString("7e5a0004-5b1d-4c3e-9d2a-6f1e0c3b2a10");
    public static final UUID DSS = UUID.fromString("7e5a0005-5b1d-4c3e-9d2a-6f1e0c3b2a10");

    /** Bytes of a batch, each way: 10 frames */
    public static final int BATCH_SIZE = 180;
    public static final int VERSION = 0x00010002;
    private static final int FRAME = 18;
    /** A notification goes out a couple of connection intervals after what caused it */
    private static final int NOTIFY_DELAY_MS = 50;

    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    private int m_dssCounter = 0;
    private boolean m_altFlag = false;
    /** What it has to send, and the frames of the batch being sent */
    private final ByteArrayOutputStream m_toSend = new ByteArrayOutputStream();
    private final List<byte[]> m_outFrames = new ArrayList<>();
    private int m_dropOutgoing = -1;
    /** The frames of the batch being received, the last sequence number seen with the end flag */
    private final TreeMap<Integer, byte[]> m_inFrames = new TreeMap<>();
    private int m_inEnd = -1;
    private int m_dropIncoming = -1;
    private byte[] m_lastWrite;
    private final ByteArrayOutputStream m_received = new ByteArrayOutputStream();

    public StandInBstPeer(String address, String name) {
        // manufacturer data under 0xFFFF, the company identifier kept for tests
        super(address, name, scanRecord(SERVICE, new byte[] {(byte) 0xff, (byte) 0xff, 0x01}));
        addCharacteristic(SERVICE, CMD, BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[20]);
        addCharacteristic(SERVICE, RSP, BluetoothGattCharacteristic.PROPERTY_READ, new byte[20]);
        addCharacteristic(SERVICE, RCV, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[20]);
        addCharacteristic(SERVICE, SND, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, new byte[20]);
        addCharacteristic(SERVICE, DSS, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[2]);
    }

    /** Bytes for the peer to send; they go out batch by batch as the client asks with NEXT */
    public synchronized void send(byte[] bytes) {
        m_toSend.write(bytes, 0, bytes.length);
    }

    /** All the bytes received so far, batches put back together in order */
    public synchronized byte[] received() {
        return m_received.toByteArray();
    }

    /** The next time this frame goes out to the client, it is lost on the way */
    public synchronized void dropOutgoingFrame(int sn) {
        m_dropOutgoing = sn;
    }

    /** The next time this frame comes in from the client, it is lost on the way */
    public synchronized void dropIncomingFrame(int sn) {
        m_dropIncoming = sn;
    }

    @Override
    protected synchronized void onWrite(UUID characteristic, byte[] value) {
        super.onWrite(characteristic, value);
        if (CMD.equals(characteristic)) {
            command(value);
        } else if (SND.equals(characteristic)) {
            frames(value);
        }
    }

    private void command(byte[] cmd) {
        switch (cmd[0]) {
            case 0x01: // INIT: batch sizes and version on RSP
                m_inFrames.clear();
                m_inEnd = -1;
                m_outFrames.clear();
                setValue(RSP, new byte[] {0x11, (byte) (BATCH_SIZE >> 8), (byte) BATCH_SIZE,
                        (byte) (BATCH_SIZE >> 8), (byte) BATCH_SIZE,
                        (byte) (VERSION >> 24), (byte) (VERSION >> 16), (byte) (VERSION >> 8), (byte) VERSION});
                break;
            case 0x02: // NEXT: the next batch, if there is anything to send
                nextBatch();
                for (int sn = 0; sn < m_outFrames.size(); sn++) {
                    sendFrame(sn);
                }
                break;
            case 0x04: // GET: frames asked for again, as start and end pairs
                for (int i = 1; i + 1 < cmd.length && i < 1 + 2 * 9; i += 2) {
                    if (cmd[i] == (byte) 0xff && cmd[i + 1] == 0) {
                        break;
                    }
                    for (int sn = cmd[i] & 0xff; sn <= (cmd[i + 1] & 0xff) && sn < m_outFrames.size(); sn++) {
                        sendFrame(sn);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void nextBatch() {
        m_outFrames.clear();
        byte[] pending = m_toSend.toByteArray();
        if (pending.length == 0) {
            return;
        }
        int size = Math.min(pending.length, BATCH_SIZE - 1);
        int padding = FRAME - size % FRAME;
        byte[] batch = new byte[size + padding];
        System.arraycopy(pending, 0, batch, 0, size);
        for (int i = size; i < batch.length; i++) {
            batch[i] = (byte) padding;
        }
        m_toSend.reset();
        m_toSend.write(pending, size, pending.length - size);
        int end = batch.length / FRAME - 1;
        for (int sn = 0; sn <= end; sn++) {
            byte[] frame = new byte[2 + FRAME];
            frame[0] = (byte) sn;
            frame[1] = (byte) ((sn == end ? 0x01 : 0) | (sn == end ? 0x04 : 0));
            System.arraycopy(batch, sn * FRAME, frame, 2, FRAME);
            m_outFrames.add(frame);
        }
        // the last sequence number of the batch, for a client that missed the end frame
        setValue(RSP, new byte[] {0x12, (byte) end});
    }

    private void sendFrame(int sn) {
        if (sn == m_dropOutgoing) {
            m_dropOutgoing = -1;
            return;
        }
        byte[] frame = m_outFrames.get(sn).clone();
        m_altFlag = !m_altFlag;
        frame[1] |= m_altFlag ? 0x02 : 0;
        post(RCV, frame);
    }

    private void frames(byte[] value) {
        if (m_inFrames.isEmpty() && java.util.Arrays.equals(value, m_lastWrite)) {
            return; // the client repeats frames of a batch already acknowledged
        }
        m_lastWrite = value;
        for (int at = 0; at + 2 + FRAME <= value.length; at += 2 + FRAME) {
            int sn = value[at] & 0xff;
            if (sn == m_dropIncoming) {
                m_dropIncoming = -1;
                continue;
            }
            byte[] data = new byte[FRAME];
            System.arraycopy(value, at + 2, data, 0, FRAME);
            m_inFrames.put(sn, data);
            if ((value[at + 1] & 0x01) != 0) {
                m_inEnd = Math.max(m_inEnd, sn);
            }
        }
        if (m_inEnd < 0) {
            return;
        }
        // the end frame is in: all there, or ask again for what is missing
        ByteArrayOutputStream missing = new ByteArrayOutputStream();
        for (int sn = 0; sn <= m_inEnd; sn++) {
            if (!m_inFrames.containsKey(sn)) {
                int start = sn;
                while (sn < m_inEnd && !m_inFrames.containsKey(sn + 1)) {
                    sn++;
                }
                missing.write(start);
                missing.write(sn);
            }
        }
        if (missing.size() == 0) {
            ByteArrayOutputStream batch = new ByteArrayOutputStream();
            for (int sn = 0; sn <= m_inEnd; sn++) {
                batch.write(m_inFrames.get(sn), 0, FRAME);
            }
            byte[] bytes = batch.toByteArray();
            int padding = bytes[bytes.length - 1] & 0xff;
            m_inFrames.clear();
            m_inEnd = -1;
            if (padding < 1 || padding > FRAME) {
                return; // not a batch: its frames are dropped
            }
            m_received.write(bytes, 0, bytes.length - padding);
            System.out.println("BST peer received a batch of " + (bytes.length - padding) + " bytes");
            post(DSS, new byte[] {0x01, (byte) ++m_dssCounter});
        } else {
            byte[] get = new byte[FRAME];
            get[0] = 0x02;
            get[1] = (byte) ++m_dssCounter;
            byte[] pairs = missing.toByteArray();
            int n = Math.min(pairs.length, 2 * 7);
            System.arraycopy(pairs, 0, get, 2, n);
            get[2 + n] = (byte) 0xff;
            get[3 + n] = 0;
            post(DSS, get);
        }
    }

    private void post(final UUID characteristic, final byte[] value) {
        m_mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyValue(characteristic, value);
            }
        }, NOTIFY_DELAY_MS);
    }
}
