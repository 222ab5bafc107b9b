/*
 * Moves byte sequences in both directions over five GATT characteristics, using a
 * sequence-numbered packet protocol that can request missing packets again. A connection thread
 * runs the handshake: an optional MTU request, an INIT command, then a read of the peer's batch
 * sizes and version. Once that is done it starts a receive worker and a notification parser, and
 * each send starts its own send worker. GATT callbacks and Handler timeouts mostly record a
 * pending m_new*State under the matching lock; the owning loop copies it into m_curr*State and
 * performs that state's single action, and STATE_UNDEF means no pending change. Received batches
 * are requested with NEXT, gaps are requested again with GET, and the unpadded data goes to the
 * listener, while outgoing data is split into batches that the peer acknowledges or patches
 * through DSS notifications.
 */
package com.brirerex.ble.bst;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;

import com.brirerex.ble.client.GATTClient;
import com.brirerex.ble.client.OnNotificationListener;
import com.brirerex.ble.client.OnReadListener;
import com.brirerex.ble.client.OnWriteListener;
import com.brirerex.utils.Converter;
import com.brirerex.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ByteSequenceTransfer implements OnNotificationListener, OnReadListener, OnWriteListener {
    /**
     * Public values carried in BST_RESP_CONN_STATE responses; they share numbers with the private
     * state constants but form a separate set.
     */
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_CONNECTED = 0;

    private static final String TAG = ByteSequenceTransfer.class.getSimpleName();
    private static final int MIN_SN_REQ_FOR_LIMIT = 10;
    private static final int MISSING_SN_PERCENT_LIMIT = 40;
    /**
     * Means no pending change in every m_new*State field and not started in m_curr*State; worker
     * loops apply a pending state only when it differs from this value.
     */
    private static final int STATE_UNDEF = -1;
    /**
     * Connection handshake states, advanced by ConnectionTask in the order listed, with the MTU
     * step skipped below API 21; only STATE_CONN_READY lets receive and send run.
     */
    private static final int STATE_CONN_IDLE = 0;
    private static final int STATE_CONN_MTU_CHANGE_WAIT = 1;
    private static final int STATE_CONN_INIT_ACK_WAIT = 2;
    private static final int STATE_CONN_BATCH_SIZE_WAIT = 3;
    private static final int STATE_CONN_READY = 4;
    /**
     * Receive states; the numbers overlap the other groups, so a value has meaning only together
     * with the field that holds it.
     */
    private static final int STATE_RCV_IDLE = 0;
    private static final int STATE_RCV_INIT = 2;
    private static final int STATE_RCV_NEXT_ACK_WAIT = 3;
    private static final int STATE_RCV_READY = 4;
    private static final int STATE_RCV_TRANSFER = 5;
    private static final int STATE_RCV_READ_MAX_SN = 6;
    private static final int STATE_RCV_GET_ACK_WAIT = 7;
    private static final int STATE_RCV_GET_READY = 8;
    private static final int STATE_RCV_DATA_OK = 9;
    private static final int STATE_RCV_DATA_FAILED = 10;
    /**
     * Send states driven by SendWorkerTask; IDLE and UNDEF both let sendBytes start a new
     * transfer.
     */
    private static final int STATE_SND_IDLE = 0;
    private static final int STATE_SND_SENDING = 1;
    private static final int STATE_SND_SEND_CONFIRM_WAIT = 2;
    private static final int STATE_SND_GET_NEXT_WAIT = 3;
    private static final int STATE_SND_RETRY = 4;
    private static final int STATE_SND_FAIL = 5;
    private static final int STATE_SND_SUCCESS = 6;

    /**
     * MTU requested in STATE_CONN_MTU_CHANGE_WAIT; onMTUChanged logs a warning when the granted
     * value differs.
     */
    private static final int MAX_MTU = 93;
    private static final int GATT_LAYER_BUSY = 129;
    /**
     * Shared limit for command write, response read and send write retries; each path keeps its
     * own counter in m_cmdRetry, m_rspRetry and m_sndRetry.
     */
    private static final int NUM_RETRIES = 3;
    /**
     * Number of GET rounds in a row, counted in m_getRetry, that may time out with packets still
     * missing before the batch is reported as failed.
     */
    private static final int MAX_GET_RETRIES = 5;
    /**
     * Packets packed into one send write; the send worker lowers it to one below API 21, where
     * connect makes no MTU request.
     */
    private static final int MAX_SND_PKTS_PER_CYCLE = 3;
    /**
     * Milliseconds the receive side waits for the next notification before m_dataTimeoutRunnable
     * advances the state.
     */
    private static final int DATA_TIMEOUT = 200;

    private GATTClient m_client;
    /**
     * Commands are written to m_cmdChar and answered by reads of m_rspChar, incoming packets
     * arrive as notifications on m_rcvChar, outgoing packets are written to m_sndChar, and the
     * peer reports send status through notifications on m_dssChar.
     */
    private BluetoothGattCharacteristic m_cmdChar;
    private BluetoothGattCharacteristic m_rspChar;
    private BluetoothGattCharacteristic m_rcvChar;
    private BluetoothGattCharacteristic m_sndChar;
    private BluetoothGattCharacteristic m_dssChar;

    /**
     * m_cmdRetry and m_rspRetry reset on success, m_sndRetry only when a send ends, and m_getRetry
     * counts GET rounds that pass without a packet.
     */
    private int m_cmdRetry;
    private int m_rspRetry;
    private int m_sndRetry;
    private int m_getRetry;
    /**
     * Each state machine keeps a current state, read by its worker loop, and a requested next
     * state, written by callbacks; the loop copies the request into the current state and clears
     * it to STATE_UNDEF. The connection pair is volatile and unlocked, while receive and send use
     * m_rcvStateLock and m_sndStateLock.
     */
    private volatile int m_currConnState;
    private volatile int m_newConnState;
    private int m_currMTU;
    private int m_currRcvState;
    private int m_newRcvState;
    private Object m_rcvStateLock;
    private int m_currSndState;
    private int m_newSndState;
    private Object m_sndStateLock;
    /**
     * Frame of up to MAX_SND_PKTS_PER_CYCLE packets that the send worker builds and writes in a
     * single write.
     */
    private ByteArrayOutputStream m_currSndPackets;
    private byte[] m_currEndSndPacket;
    /**
     * Copy of the last frame written to m_sndChar, written again by STATE_SND_RETRY.
     */
    private byte[] m_lastSendingFrame = new byte[0];
    /**
     * ALT_FLAG is toggled for every packet and never reset, so consecutive packets alternate it
     * even across batches and resends.
     */
    private byte m_currSndAlternateFlag;
    private volatile boolean m_running;
    private volatile boolean m_receiveWorkerRunning;
    private volatile boolean m_sendWorkerRunning;
    /**
     * Passes raw m_rcvChar notifications from the GATT callback thread to ReceiveParserTask; the
     * concurrent queue needs no lock.
     */
    private Queue<byte[]> m_notificationsQueue;
    private ByteSequenceTransferListener m_listener;
    /**
     * Both handlers use the no-argument Handler constructor, so they bind to the constructing
     * thread's Looper and run their timeout runnables on that thread; that thread must have a
     * Looper.
     */
    private Handler m_dataTimeoutHandler;
    private Handler m_sendTimeoutHandler;
    private volatile boolean m_cancelSnd;
    /**
     * Set when a DSS NEXT or GET arrives before the send worker has reached
     * STATE_SND_GET_NEXT_WAIT, so the worker can act on it once it gets there.
     */
    private boolean m_dssNextReceived;
    private boolean m_dssGetReceived;
    private int m_version;

    /**
     * m_currSNEnd is the last SN expected, m_numSNRequested and m_numSNRetrieved count the
     * expected and arrived packets of the current round, and m_rcvBytes holds payloads at SN *
     * RCV_PAYLOAD_SIZE.
     */
    private int m_rcvCurrBatchSize;
    private int m_currSNEnd;
    private int m_numSNRequested;
    private int m_numSNRetrieved;
    private boolean m_endReceived;
    private SNIntervals m_rcvSNIntervals;
    private byte[] m_rcvBytes;
    private int m_rcvMaxBatchSize;

    /**
     * m_sndBytes is the caller's buffer, kept by reference; m_currSndBatch is the slice being
     * sent, m_sndSNIntervals the SNs of that slice still to send, and m_paddingSN the SN of its
     * padded packet or -1.
     */
    private byte[] m_sndBytes;
    private int m_sndSize;
    private int m_sndMaxBatchSize;
    private int m_currSndBatchIdx;
    private byte[] m_currSndBatch;
    private SNIntervals m_sndSNIntervals;
    private int m_paddingSN;

    /**
     * Receive timeout, fired DATA_TIMEOUT ms after it was last armed. With no data after NEXT it
     * restarts the batch; mid-transfer without a known end it reads the end SN; with holes left it
     * sends GET again, until MAX_GET_RETRIES rounds have passed.
     */
    private final Runnable m_dataTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (m_rcvStateLock) {
                // No packet at all arrived after the NEXT ack, so the state goes back to
                // STATE_RCV_INIT, which sends NEXT again.
                if(m_currRcvState == STATE_RCV_READY)
                {
                    m_newRcvState = STATE_RCV_INIT;
                }
                else if (m_currRcvState == STATE_RCV_TRANSFER){
                    // Packets stopped without an END_SN flag and without the last expected SN, so
                    // the end SN is read from m_rspChar.
                    if(!m_endReceived){
                        m_newRcvState = STATE_RCV_READ_MAX_SN;
                    } else{
                        // Example: SNs 0 to 5 seen with SN 3 missing give 6 requested and 5
                        // retrieved, so a GET for the hole follows.
                        if(m_numSNRequested - m_numSNRetrieved > 0){
                            // Timeout reached, and not enough packets
                            logDebug("DateTimeout(STATE_RCV_TRANSFER) : Timeout reached, and not enough packets. Repeat #"+m_getRetry+" is starting !");
                            m_newRcvState = STATE_RCV_GET_ACK_WAIT;
                        }
                        else{
                            m_newRcvState = STATE_RCV_DATA_OK;
                            logDebug("m_dataTimeoutRunnable(1) : No missing packets detected => STATE_RCV_DATA_OK");
                        }
                    }
                } else if(m_currRcvState == STATE_RCV_GET_READY) {
                    // Rounds are counted only here, and every packet that arrives during GET
                    // resets m_getRetry, so the batch fails only after MAX_GET_RETRIES timeouts in
                    // a row with no packet.
                    if(m_numSNRequested - m_numSNRetrieved > 0){
                        m_getRetry++;
                        if (m_getRetry >= MAX_GET_RETRIES) {
                            logError("ByteSequenceTranfer.m_dataTimeoutRunnable(3) : (STATE_RCV_DATA_FAILED ) state STATE_RCV_GET_READY and Max missing percent limit reached");
                            m_newRcvState = STATE_RCV_DATA_FAILED;
                        }
                        else{

                            // Keep repeating
                            m_newRcvState = STATE_RCV_GET_ACK_WAIT;
                        }
                    }
                    else{
                        m_newRcvState = STATE_RCV_DATA_OK;
                        logDebug("m_dataTimeoutRunnable(2) : No missing packets detected => STATE_RCV_DATA_OK");
                    }
                }
            }
        }
    };

    /**
     * Send timeout, armed for 100 ms once a batch has been fully written; if no DSS notification
     * removes it first, the last frame is written again.
     */
    private final Runnable m_sendTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (m_sndStateLock) {
                logDebug("m_sendTimeoutRunnable():enter method");

                // Only the wait for NEXT or GET is timed; in any other state the timeout does
                // nothing.
                if (m_currSndState == STATE_SND_GET_NEXT_WAIT) {
                    logDebug("m_sendTimeoutRunnable():new state is retry");
                    m_newSndState = STATE_SND_RETRY;
                }
            }
        }
    };

    /**
     * Keeps the characteristics and sets every state to its idle value; no GATT traffic starts
     * until connect().
     */
    public ByteSequenceTransfer(GATTClient client, BluetoothGattCharacteristic cmdChar, BluetoothGattCharacteristic rspChar, BluetoothGattCharacteristic rcvChar, BluetoothGattCharacteristic sndChar, BluetoothGattCharacteristic dssChar) {
        m_client = client;
        m_cmdChar = cmdChar;
        m_rspChar = rspChar;
        m_rcvChar = rcvChar;
        m_sndChar = sndChar;
        m_dssChar = dssChar;
        // Data packets are written without a response from the peer.
        m_sndChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        m_currConnState = STATE_CONN_IDLE;
        m_newConnState = STATE_UNDEF;
        m_currMTU = 24;
        m_currRcvState = STATE_UNDEF;
        m_newRcvState = STATE_UNDEF;
        m_rcvStateLock = new Object();
        m_currSndState = STATE_UNDEF;
        m_newSndState = STATE_UNDEF;
        m_sndStateLock = new Object();
        m_currSndPackets = new ByteArrayOutputStream();
        m_currEndSndPacket = new byte[BSTPacket.PACKET_SIZE];
        m_currSndAlternateFlag = 0;
        m_running = false;
        m_receiveWorkerRunning = false;
        m_sendWorkerRunning = false;
        m_notificationsQueue = new ConcurrentLinkedQueue<>();
        m_listener = null;
        m_dataTimeoutHandler = new Handler();
        m_sendTimeoutHandler = new Handler();
        m_cancelSnd = false;
        m_dssNextReceived = false;
        m_dssGetReceived = false;
        //set current batch to zero
        m_currentBatch = 0;
        // -1 lies outside the 0 to 255 range of a DSS counter byte, so the first DSS notification
        // is never taken for a repeat.
        m_lastDssCounter = -1;
        m_version = 0;
    }

    /**
     * Holds one listener; a later call replaces it, and null silences all responses.
     */
    public void registerListener(ByteSequenceTransferListener listener) {
        m_listener = listener;
    }

    /**
     * Registers for completion and notification callbacks, starts ConnectionTask and requests the
     * first handshake step. Returns false if either notification registration keeps failing, and
     * in that case no thread is started.
     */
    public boolean connect() {
        int retry;

        // Marks the start of a connection in the log, for debug purpose only

        logDebug("=====================================\n" +
                "=====================================\n" +
                "=====================================\n" +
                "=====================================\n" +
                "=====================================\n" +
                "=====================================\n" +
                "");

        // Register for write/read completion on the command, response and send characteristics
        m_client.registerWriteListener(m_cmdChar, null, this);
        m_client.registerReadListener(m_rspChar, null, this);
        m_client.registerWriteListener(m_sndChar, null,this);

        boolean result = false;
        // Registration is tried until it succeeds; retry stays below NUM_RETRIES only when one of
        // the first three attempts succeeds.
        for (retry = 0; !this.registerForReceiveNotification() && retry < NUM_RETRIES; retry++);
        if (retry < NUM_RETRIES) {
            for (retry = 0; !this.registerForDataStatusNotification() && retry < NUM_RETRIES; retry++);
            if (retry < NUM_RETRIES) {
                // m_running must be true before the thread starts, because ConnectionTask exits as
                // soon as it reads it as false.
                m_currentBatch = 0;
                m_running = true;
                Thread thread = new Thread(new ConnectionTask());
                thread.setName("ByteSequenceTransfert.ConnectionTask");
                thread.start();

                // MTU change, android 5.0 and above
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) { // Android 5.0 have API level 21
                    // From API 21 the handshake starts with an MTU request, and onMTUChanged then
                    // moves on to INIT.
                    m_newConnState = STATE_CONN_MTU_CHANGE_WAIT;
                } else {
                    m_newConnState = STATE_CONN_INIT_ACK_WAIT;
                }
                logDebug("BST Started !");
                result = true;
            }
        }
        return result;
    }

    /**
     * Only clears m_running. ConnectionTask then stops the workers, detaches its listeners, stops
     * the client and reports STATE_DISCONNECTED on its own thread, after this method has returned.
     */
    public void disconnect() {
        logDebug("-------------------------------------\n" +
                "-------------------------------------\n" +
                "-------------------------------------\n" +
                "-------------------------------------\n" +
                "-------------------------------------\n" +
                "-------------------------------------\n" +
                "");

        Logger.getInstance().logWarning(TAG, "disconnect()");
        m_currentBatch = 0;
        m_running = false;
    }

    /**
     * Starts sending frameSize bytes of frameBuffer on a new SendWorkerTask thread, and returns
     * false when not connected or when a send is already under way. The buffer is kept by
     * reference and read batch by batch, so it must stay unchanged until BST_RESP_BYTES_SENT
     * arrives.
     */
    public boolean sendBytes(byte[] frameBuffer, int frameSize) {

        boolean result = false;
        if (m_running) {
            if (m_currConnState == STATE_CONN_READY) {
                synchronized (m_sndStateLock) {
                    // A previous send that ended in success, failure or cancellation leaves the
                    // state at IDLE or UNDEF.
                    if (m_currSndState != STATE_SND_IDLE && m_currSndState != STATE_UNDEF) {
                        Logger.getInstance().logWarning(TAG, "Cannot Send. Already Sending. State is " + m_currSndState);
                        return result;
                    }
                }
                m_sndSize = frameSize;
                m_sndBytes = frameBuffer;
                // Starting from index -1 makes setNextBatchToSend load batch 0.
                m_currSndBatchIdx = -1;
                setNextBatchToSend();
                // Set before the thread starts, so the worker already sends on its first pass.
                m_newSndState = STATE_SND_SENDING;
                // Cleared here because SendWorkerTask loops only while the flag is false.
                m_cancelSnd = false;
                Thread thread = new Thread(new SendWorkerTask());
                thread.setName("ByteSequenceTransfert.SendWorkerTask");
                thread.start();
                result = true;
            }
        }
        return result;
    }

    /**
     * Only raises a flag; the send worker stops on its next loop pass and reports a failed
     * BST_RESP_BYTES_SENT.
     */
    public void cancelSend() {
        m_cancelSnd = true;
    }

    /**
     * For m_cmdChar, success advances whichever step was waiting for the command (INIT, NEXT or
     * GET), and failure repeats that step up to NUM_RETRIES times. For m_sndChar, success lets the
     * worker build the next frame, and failure writes the same frame again.
     */
    @Override
    public void onWriteCompleted(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status) {
        if (characteristic == m_cmdChar) {
            synchronized (m_rcvStateLock) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    m_cmdRetry = 0;
                    // The connection state is checked first: it decides during the handshake, and
                    // once the connection is READY the receive state decides.
                    if (m_currConnState == STATE_CONN_INIT_ACK_WAIT) {
                        m_newConnState = STATE_CONN_BATCH_SIZE_WAIT;
                    } else if (m_currRcvState == STATE_RCV_NEXT_ACK_WAIT) {
                        m_newRcvState = STATE_RCV_READY;
                        // The data timeout starts only after the peer has taken the command, so a
                        // lost write is not mistaken for a silent peer.
                        m_dataTimeoutHandler.postDelayed(m_dataTimeoutRunnable, DATA_TIMEOUT);
                    } else if (m_currRcvState == STATE_RCV_GET_ACK_WAIT) {
                        m_newRcvState = STATE_RCV_GET_READY;
                        logDebug("onWriteCompleted() : GET Hole command sent successfully !");
                        m_dataTimeoutHandler.postDelayed(m_dataTimeoutRunnable, DATA_TIMEOUT);
                    }
                } else {
                    if (m_cmdRetry >= NUM_RETRIES) {
                        if (m_currConnState == STATE_CONN_INIT_ACK_WAIT) {
                            logError("onWriteCompleted() : Abord sending, writing init Command failed (max retry reached) !");
                            m_newConnState = STATE_CONN_IDLE;
                        } else if (m_currRcvState == STATE_RCV_NEXT_ACK_WAIT) {
                            logError("onWriteCompleted() : Abord sending, writing next Command failed (max retry reached) !");
                            m_newRcvState = STATE_RCV_INIT;
                        } else if (m_currRcvState == STATE_RCV_GET_ACK_WAIT) {
                            logError("onWriteCompleted() : Abord sending, writing next Command failed (max retry reached) !");
                            m_newRcvState = STATE_RCV_INIT;
                        }
                    } else {
                        m_cmdRetry++;
                        // Posting the current state again as the new one makes its owning loop
                        // repeat that state's action: resending INIT or NEXT, or a freshly
                        // computed GET.
                        if (m_currConnState == STATE_CONN_INIT_ACK_WAIT) {
                            m_newConnState = m_currConnState;
                        } else if (m_currRcvState == STATE_RCV_NEXT_ACK_WAIT) {
                            m_newRcvState = m_currRcvState;
                        } else if (m_currRcvState == STATE_RCV_GET_ACK_WAIT) {
                            m_newRcvState = m_currRcvState;
                        }
                    }
                }
            }
        } else if (characteristic == m_sndChar) {
            synchronized (m_sndStateLock) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The frame went out, so SENDING builds the next frame from the remaining SNs,
                    // or waits for DSS when none are left.
                    m_newSndState = STATE_SND_SENDING;
                } else if (m_sndRetry >= NUM_RETRIES) {
                    if(m_currSndState == STATE_SND_SEND_CONFIRM_WAIT) {
                        logError("onWriteCompleted() : Abort sending, writing ACK failed (max retry reached) !");
                        m_newSndState = STATE_SND_FAIL;
                    }
                    else{
                        logError("onWriteCompleted() : Reached max retry, case not handled. State => " + m_currSndState);
                    }
                } else {
                    Logger.getInstance().logDebug(">>>> Increase sndRetry counter");
                    m_sndRetry++;
                    // m_currSndPackets still holds the frame just written, because the worker
                    // resets it only when it builds the next one.
                    if(m_currSndState == STATE_SND_SEND_CONFIRM_WAIT) {
                        Logger.getInstance().logDebug(">>>> Resend");
                        m_lastSendingFrame = m_currSndPackets.toByteArray();
                        m_sndChar.setValue(m_lastSendingFrame);
                        m_client.saveGATTCharacteristic(m_sndChar);
                    }
                }
            }
        }
        logStateChange("onWriteCompleted");

    }

    /**
     * Read completions of m_rspChar. During the handshake the packet gives both batch sizes and
     * the protocol version; during receive it gives the end SN of the current batch. Bad content
     * and failed reads are retried through the same state.
     */
    @Override
    public void onReadCompleted(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status) {
        if (characteristic == m_rspChar) {
            synchronized (m_rcvStateLock) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Read Succeded
                    if (m_currConnState == STATE_CONN_BATCH_SIZE_WAIT) {
                        byte[] packet = m_rspChar.getValue();
                        // RSP_PARAM layout: the type, then the receive and send batch sizes as
                        // big-endian 16-bit values, then a big-endian 32-bit version, for at least
                        // 9 bytes.
                        if (packet != null && packet.length >= 9 && packet[0] == BSTPacket.TYPE_RSP_PARAM) {
                            m_rspRetry = 0;
                            // Example: bytes 0x01 0x00 give 256, and version bytes 00 00 01 02
                            // give 258.
                            m_rcvMaxBatchSize = ((packet[1] & 0xff) << 8) + (packet[2] & 0xff);
                            m_sndMaxBatchSize = ((packet[3] & 0xff) << 8) + (packet[4] & 0xff);
                            m_version = ((packet[5] & 0xff) << 24) + ((packet[6] & 0xff) << 16) + ((packet[7] & 0xff) << 8) + ((packet[8] & 0xff) << 0);
                            logDebug("onReadCompleted() : RCV Batch size = " + m_rcvMaxBatchSize + " SND Batch size = " + m_sndMaxBatchSize + " bytes, version = " + m_version);
                            // Buffers are sized once per connection from the peer's values; both
                            // workers rely on them being set before STATE_CONN_READY.
                            m_rcvBytes = new byte[m_rcvMaxBatchSize];
                            m_currSndBatch = new byte[m_sndMaxBatchSize];
                            m_newConnState = STATE_CONN_READY;
                        } else {
                            logError("onReadCompleted() : Read batch size failed !");
                            m_rspRetry++;
                            // m_rspRetry is checked after the increment, so the first three bad
                            // packets retry and the fourth gives up.
                            m_newConnState = m_rspRetry > NUM_RETRIES ? STATE_CONN_IDLE : STATE_CONN_BATCH_SIZE_WAIT;
                        }
                    } else if (m_currRcvState == STATE_RCV_READ_MAX_SN) {
                        byte[] packet = m_rspChar.getValue();
                        if (packet != null && packet.length >= 2 && packet[0] == BSTPacket.TYPE_RSP_INFO) {
                            m_rspRetry = 0;
                            // RSP_INFO byte 1 is the last SN the peer sent, and the batch length
                            // follows as (end + 1) * RCV_PAYLOAD_SIZE, so an end SN of 4 means
                            // five payloads.
                            m_currSNEnd = packet[1] & 0xff;
                            m_endReceived = true;
                            logDebug("onReadCompleted() : STATE_RCV_READ_MAX_SN => m_currSNEnd = " + m_currSNEnd);
                            m_rcvSNIntervals.setEndSN(m_currSNEnd);
                            m_rcvCurrBatchSize = (m_currSNEnd + 1) * BSTPacket.RCV_PAYLOAD_SIZE;
                            // With the end known, the worker next requests whatever is missing
                            // below it.
                            m_newRcvState = STATE_RCV_GET_ACK_WAIT;
                        } else {
                            logError("ByteSequenceTranfer.onReadCompleted() : packet type is not 'RSP_INFO.\n content = packet content = " + packet.toString());
                            m_rspRetry++;
                            m_newRcvState = m_rspRetry > NUM_RETRIES ? STATE_RCV_DATA_FAILED : STATE_RCV_READ_MAX_SN;
                        }
                    }
                } else {
                    // Read Failed
                    if (m_rspRetry >= NUM_RETRIES) {
                        if (m_currConnState == STATE_CONN_BATCH_SIZE_WAIT) {
                            logError("onReadCompleted() : Abord connection, retrieving Batch size failed (max retry reached) !");
                            m_newConnState = STATE_CONN_IDLE;
                        } else if (m_currRcvState == STATE_RCV_READ_MAX_SN) {
                            logError("ByteSequenceTranfer.onReadCompleted() : (STATE_RCV_DATA_FAILED ) GATT read failed, max retry reached.");
                            m_newRcvState = STATE_RCV_DATA_FAILED;
                        } else {
                            byte[] packet = m_rspChar.getValue();
                            logDebug("onReadCompleted(1) : Unknown state, but response received => " + Converter.bytesToByteString(packet));
                        }
                    } else {
                        m_rspRetry++;
                        if (m_currConnState == STATE_CONN_BATCH_SIZE_WAIT) {
                            m_newConnState = STATE_CONN_BATCH_SIZE_WAIT;
                        } else if (m_currRcvState == STATE_RCV_READ_MAX_SN) {
                            logError("ByteSequenceTranfer.onReadCompleted() : GATT read failed, going to retry");
                            m_newRcvState = STATE_RCV_READ_MAX_SN;
                        } else {
                            byte[] packet = m_rspChar.getValue();
                            logDebug("onReadCompleted(2) : Unknown state, but response received => " + Converter.bytesToByteString(packet));
                        }
                    }
                }
                if(m_newRcvState == STATE_UNDEF){
                    logError("Unkown state ?!!");
                }
                else{
                    byte[] packet = m_rspChar.getValue();
                    logDebug("onReadCompleted(3) : Unknown state, but response received => " + Converter.bytesToByteString(packet));
                }
                logStateChange("onReadCompleted");
            }
        }
    }

    /**
     * Receive packets are only queued here so the callback returns quickly; DSS notifications are
     * handled in place under m_sndStateLock.
     */
    @Override
    public void onNotificationReceived(BluetoothGattCharacteristic characteristic) {
        if (characteristic == m_rcvChar) {
            byte[] notificationReceived = characteristic.getValue();
            m_notificationsQueue.add(notificationReceived);
        } else if (characteristic == m_dssChar) {
            synchronized (m_sndStateLock) {
                byte[] notificationReceived = characteristic.getValue();
                if(notificationReceived != null && notificationReceived.length >= 2) {
                    Logger.getInstance().logDebug("DSS <= " + Converter.bytesToByteString(notificationReceived));
                    // Byte 1 is a counter. A notification that repeats the last counter is
                    // ignored, except that a repeated DSS_ERR cancels the send.
                    if((notificationReceived[1] & 0xff) != m_lastDssCounter) {
                        m_lastDssCounter = (notificationReceived[1] & 0xff);

                        // Any new DSS notification answers the wait, so the pending resend timeout
                        // is removed.
                        m_sendTimeoutHandler.removeCallbacks(m_sendTimeoutRunnable);
                        if (notificationReceived[0] == BSTPacket.TYPE_DSS_NEXT) {
                            if (m_currSndState == STATE_SND_GET_NEXT_WAIT) {
                                // When the worker is not waiting yet, the NEXT is remembered and
                                // handled once it reaches STATE_SND_GET_NEXT_WAIT.
                                onBatchAcknowledged();
                            } else {
                                m_dssNextReceived = true;
                            }
                        } else if (notificationReceived[0] == BSTPacket.TYPE_DSS_GET && notificationReceived.length >= 18) {
                            int i = 2;
                            for(i=2; i<18; i+=2) {
                                if(notificationReceived[i] == (byte)0xFF && notificationReceived[i+1] == 0) {
                                    break;
                                }
                                m_sndSNIntervals.addSNI(notificationReceived[i], notificationReceived[i+1]);
                            }
                            // i - 1 is the end byte of the last pair read, so the last packet sent
                            // again carries END_SN. Example: pairs (3,3) and (7,9) followed by
                            // 0xFF, 0x00 stop the loop at i = 6 and set the end from byte 5, which
                            // is 9.
                            m_sndSNIntervals.setEndSN(notificationReceived[i-1]);
                            if (m_currSndState == STATE_SND_GET_NEXT_WAIT) {
                                m_dssGetReceived = false;
                                m_newSndState = STATE_SND_SENDING;
                            } else {
                                m_dssGetReceived = true;
                            }
                        }
                    } else if (notificationReceived[0] == BSTPacket.TYPE_DSS_ERR) { // Repeated counter with type 0x0f cancels sending
                        m_cancelSnd = true;
                    }
                }
            }
        }
    }

    /**
     * Called with the MTU result; the handshake goes on with INIT whether or not the request
     * succeeded.
     */
    public void onMTUChanged(boolean success, int MTU) {
        m_currMTU = MTU;
        if (!success || MTU != MAX_MTU) {
            Logger.getInstance().logWarning(TAG, "onMTUChanged: failed to set MTU to 94");
        }
        m_newConnState = STATE_CONN_INIT_ACK_WAIT;
    }

    protected boolean registerForReceiveNotification() {
        return m_client.registerNotificationListener(m_rcvChar, true, this);
    }

    protected boolean registerForDataStatusNotification() {
        return m_client.registerNotificationListener(m_dssChar, true, this);
    }


    protected void unregisterFromReceive() {
        m_client.registerNotificationListener(m_rcvChar, false, this);
    }

    /**
     * Starts an asynchronous read of m_rspChar; the value arrives through onReadCompleted.
     */
    protected void readResponse() {
        m_client.refreshGATTCharacteristic(m_rspChar);
    }

    /**
     * Writes a command packet; its completion comes back through onWriteCompleted for m_cmdChar.
     */
    protected void sendCommand(byte cmd, byte[] params) {
        m_cmdChar.setValue(BSTPacket.buildCMDPacket(cmd, params));
        m_client.saveGATTCharacteristic(m_cmdChar);
    }

    /**
     * The peer acknowledged the batch sent (DSS NEXT): progress is reported and the next batch is
     * sent, or the send succeeds. Called under m_sndStateLock.
     */
    private void onBatchAcknowledged() {
        m_dssNextReceived = false;
        // a GET that came before this NEXT was for the batch it acknowledges
        m_dssGetReceived = false;
        if (m_listener != null) {
            // Progress counts whole batches of m_sndMaxBatchSize - 1 data bytes, capped at the
            // total. Example: batch size 101, 250 bytes and batch index 1 give min(200, 250) =
            // 200.
            BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_BYTES_SENT_PROGRESS, true, 0,m_version, null, Math.min((m_currSndBatchIdx + 1) * (m_sndMaxBatchSize - 1), m_sndSize));
            m_listener.handleBSTResponse(response);
        }
        // A false result means no bytes are left, so the whole buffer has been acknowledged.
        if(setNextBatchToSend()) {
            m_newSndState = STATE_SND_SENDING;
        } else {
            m_newSndState = STATE_SND_SUCCESS;
        }
    }

    /**
     * Loads the next slice of m_sndBytes into m_currSndBatch, fills m_sndSNIntervals with all SNs
     * of that slice and returns true, or returns false when nothing is left. Each slice holds at
     * most m_sndMaxBatchSize - 1 data bytes.
     */
    protected boolean setNextBatchToSend() {
        boolean result = false;
        // Example: batch size 101 and 250 bytes give slices of 100, 100 and 50 bytes; at index 2
        // the remainder is 250 - 300 = -50, so no further batch follows.
        int dataSizeLeft = Math.min(m_sndMaxBatchSize-1, m_sndSize - ((m_currSndBatchIdx + 1) * (m_sndMaxBatchSize-1)));

        if(dataSizeLeft > 0) {
            m_currSndBatchIdx++;
            // Integer division, so SNs 0 to numSNs cover the data, and SN numSNs holds the
            // remainder followed by the padding.
            int numSNs = Math.min(dataSizeLeft, m_sndMaxBatchSize-1) / BSTPacket.SND_PAYLOAD_SIZE;
            m_sndSNIntervals = new SNIntervals(0, numSNs);
            m_sndSNIntervals.addSNI(0, numSNs);
            int from = m_currSndBatchIdx * (m_sndMaxBatchSize-1);
            System.arraycopy(m_sndBytes, from, m_currSndBatch, 0, dataSizeLeft);
            logDebug("current send batch id: " + m_currSndBatchIdx);
            logDebug("******************************************");
            logDebug("sndMaxBatchSize: " + m_sndMaxBatchSize);
            logDebug("m_sndBytes : ===>" + Converter.bytesToByteString(m_currSndBatch));
            logDebug("source index : " + m_currSndBatchIdx * (m_sndMaxBatchSize-1));

            m_paddingSN = -1;
            // Padding fills the last packet up to a whole payload, and each pad byte holds the pad
            // count, the same scheme removePadding undoes on received data. A slice that is a
            // whole number of payloads gets a full payload of padding.
            int padding = 0xff & (BSTPacket.SND_PAYLOAD_SIZE - (dataSizeLeft % BSTPacket.SND_PAYLOAD_SIZE));
            if (padding > 0) {
                m_paddingSN = numSNs;
            }
            for(int i=0; i<padding; i++) {
                logDebug("Padding added with size " + padding);
                m_currSndBatch[dataSizeLeft+i] = (byte)padding;
            }
            result = true;
        }
        return result;
    }

    /**
     * Drops the trailing pad bytes, whose count is stored in the last byte of the batch. Example:
     * size 40 with a last byte of 3 returns the first 37 bytes. A size outside 1 to buffer.length,
     * or a count above RCV_PAYLOAD_SIZE, returns the buffer unchanged at its full length.
     */
    private byte[] removePadding(byte[] buffer, int size) {
        byte[] result = buffer;
        if (size <= 0 || size > buffer.length) {
            Logger.getInstance().logWarning("Received data size incorrect!");
            return result;
        }
        int padding = 0xff & buffer[size-1];
        if (padding < 0 || padding > BSTPacket.RCV_PAYLOAD_SIZE) {
            Logger.getInstance().logWarning("Received data padding incorrect!");
        }
        else {
            result = Arrays.copyOf(buffer, size - padding);
        }
        return result;
    }

    /**
     * Byte 0 is the SN and byte 1 the flags, and RCV_PAYLOAD_SIZE payload bytes from byte 2 are
     * stored at SN * RCV_PAYLOAD_SIZE. Short packets, SNs past the buffer and SNs that
     * m_rcvSNIntervals rejects as out of range or already stored are dropped without an error.
     */
    private void saveDataFrame(byte[] data) {
        int SN = 0xFF & data[0];
        boolean success = data.length >= BSTPacket.PACKET_SIZE && (SN + 1) * BSTPacket.RCV_PAYLOAD_SIZE <= m_rcvBytes.length;
        if (success && (m_rcvSNIntervals.addSN(SN) != SNIntervals.SUCCESS)) {
            success = false;
        }
        // Save data part
        if (success) {
            for (int i = 0; i < BSTPacket.RCV_PAYLOAD_SIZE; i++) {
                m_rcvBytes[SN * BSTPacket.RCV_PAYLOAD_SIZE + i] = data[i + 2];
            }
        }
    }

    /**
     * Runs one send until a final BST_RESP_BYTES_SENT, polling the send state under
     * m_sndStateLock. SENDING packs and writes the next packets, the write callback sets SENDING
     * again, an empty SN set waits for DSS, and SUCCESS or FAIL report the result and end the
     * thread.
     */
    private class SendWorkerTask implements Runnable {
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            m_sendWorkerRunning = true;
            // The loop ends when the connection leaves READY or cancelSend raises the flag; both
            // cases report a failure after the loop.
            while (m_currConnState == STATE_CONN_READY && !m_cancelSnd) {
                synchronized (m_sndStateLock) {
                    if (m_newSndState != STATE_UNDEF) {
                        m_currSndState = m_newSndState;
                        m_newSndState = STATE_UNDEF;
                        logDebug("State changed. New state is  =" + m_currSndState);

                    }
                    if (m_currSndState == STATE_SND_SENDING) {
                        // Start the sending loop starting from given sequence number
                        int numPkts = 0;
                        int maxPktsPerCycle = MAX_SND_PKTS_PER_CYCLE;
                        // Only one packet per write before Android 5.0
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) { // Android 5.0 have API level 21
                            maxPktsPerCycle = 1;
                        }
                        m_currSndPackets.reset();
                        while (numPkts < maxPktsPerCycle) {
                            // SNs come out in ascending order; after a DSS GET they are the
                            // requested holes.
                            int SNToSend = m_sndSNIntervals.getAndRemoveNextSN();
                            if (SNToSend < 0) {
                                break;
                            } else {
                                m_currSndPackets.write((byte) (SNToSend & 0xff));
                                byte flags = 0;
                                // The flags byte gets END_SN on the batch's last SN, the
                                // alternating bit on every packet and PAD_FLAG on the padded
                                // packet.
                                if (SNToSend == m_sndSNIntervals.getEndSN()) {
                                    // last packet of the batch
                                    flags = BSTPacket.END_SN;
                                }
                                m_currSndAlternateFlag ^= BSTPacket.ALT_FLAG;
                                flags |= m_currSndAlternateFlag;
                                if (SNToSend == m_paddingSN) {
                                    // packet carries padding
                                    flags |= BSTPacket.PAD_FLAG;
                                }
                                m_currSndPackets.write(flags);
                                // The payload is SND_PAYLOAD_SIZE bytes of the batch at the SN's
                                // offset; an out-of-range slice throws, and the exception is
                                // swallowed.
                                try {
                                    m_currSndPackets.write(m_currSndBatch, SNToSend * BSTPacket.SND_PAYLOAD_SIZE, BSTPacket.SND_PAYLOAD_SIZE);
                                } catch(Exception e) {
                                    // ignored
                                }
                                // A copy of the end packet is kept in m_currEndSndPacket, guarded
                                // by the same bounds as the payload write.
                                if ((flags & BSTPacket.END_SN) > 0 && SNToSend * BSTPacket.SND_PAYLOAD_SIZE + BSTPacket.SND_PAYLOAD_SIZE <= m_currSndBatch.length) {
                                    m_currEndSndPacket[0] = (byte) (SNToSend & 0xff);
                                    m_currEndSndPacket[1] = flags;
                                    System.arraycopy(m_currSndBatch, SNToSend * BSTPacket.SND_PAYLOAD_SIZE, m_currEndSndPacket, 2, BSTPacket.SND_PAYLOAD_SIZE);
                                }
                            }
                            numPkts++;
                        }
                        // If packets were built, they are written and the worker waits for the
                        // write callback. If none are left, it waits up to 100 ms for DSS NEXT or
                        // GET before writing the last frame again.
                        if (numPkts > 0) {
                            m_newSndState = STATE_SND_SEND_CONFIRM_WAIT;
                            m_lastSendingFrame = m_currSndPackets.toByteArray();
                            m_sndChar.setValue(m_lastSendingFrame);
                            m_client.saveGATTCharacteristic(m_sndChar);
                        } else {
                            m_sendTimeoutHandler.postDelayed(m_sendTimeoutRunnable, 100);
                            m_newSndState = STATE_SND_GET_NEXT_WAIT;
                        }
                    } else if (m_currSndState == STATE_SND_RETRY) {
                        Logger.getInstance().logDebug(">>>> Snd Retry");
                        m_sndChar.setValue(m_lastSendingFrame);
                        m_client.saveGATTCharacteristic(m_sndChar);
                        m_newSndState  = STATE_SND_SEND_CONFIRM_WAIT;
                    } else if (m_currSndState == STATE_SND_GET_NEXT_WAIT) {
                        // Handles a NEXT or GET that arrived before this state was reached.
                        if (m_dssNextReceived) {
                            onBatchAcknowledged();
                        }
                        if (m_dssGetReceived) {
                            m_dssGetReceived = false;
                            m_newSndState = STATE_SND_SENDING;
                        }
                    } else if (m_currSndState == STATE_SND_SUCCESS) {
                        m_currSndState = STATE_SND_IDLE;
                        m_sndRetry = 0;
                        if (m_listener != null) {
                            BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_BYTES_SENT, true, 0,m_version, null, 0);
                            m_listener.handleBSTResponse(response);
                        }
                        m_sendWorkerRunning = false;
                        return;
                    } else if (m_currSndState == STATE_SND_FAIL) {
                        m_currSndState = STATE_SND_IDLE;
                        m_sndRetry = 0;
                        if (m_listener != null) {
                            BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_BYTES_SENT, false, 0, m_version,null, 0);
                            m_listener.handleBSTResponse(response);
                        }
                        m_sendWorkerRunning = false;
                        return;
                    }
                }
            }
            m_sendWorkerRunning = false;
            // Reaching here means cancelSend or a lost connection; the flag is cleared and the
            // state set to UNDEF so a later sendBytes can start.
            if (m_currConnState != STATE_CONN_READY || m_cancelSnd) {
                m_cancelSnd = false;
                m_currSndState = STATE_UNDEF;
                if (m_listener != null) {
                    BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_BYTES_SENT, false, 0, m_version, null, 0);
                    m_listener.handleBSTResponse(response);
                }
            }
        }
    }

    /**
     * Runs the receive state machine while connected. Each applied state performs one action:
     * sending NEXT, reading the end SN, sending GET, delivering data or reporting a failure. The
     * following requests come back from callbacks, the parser and the data timeout.
     */
    private class ReceiveWorkerTask implements Runnable {

        public void run() {
            m_receiveWorkerRunning = true;
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (m_currConnState == STATE_CONN_READY) {
                synchronized (m_rcvStateLock) {
                    if (m_newRcvState != STATE_UNDEF) {
                        m_currRcvState = m_newRcvState;
                        m_newRcvState = STATE_UNDEF;
                        switch (m_currRcvState) {
                            case STATE_RCV_INIT:
                                // INIT moves straight on to NEXT_ACK_WAIT on the next pass, so a
                                // restart always sends a fresh NEXT.
                                m_newRcvState = STATE_RCV_NEXT_ACK_WAIT;
                                break;
                            case STATE_RCV_READ_MAX_SN:
                                logDebug("ReceiveWorkerTask(STATE_RCV_READ_MAX_SN) : Read Response");
                                m_client.refreshGATTCharacteristic(m_rspChar);
                                break;
                            case STATE_RCV_NEXT_ACK_WAIT:
                                // Until the peer says otherwise, a batch is assumed full: with
                                // payload size P, a 256-byte receive batch has an end SN of 256 /
                                // P - 1.
                                m_rcvCurrBatchSize = m_rcvMaxBatchSize;
                                m_currSNEnd = (m_rcvMaxBatchSize / BSTPacket.RCV_PAYLOAD_SIZE) - 1;
                                logDebug("ReceiveWorkerTask(STATE_RCV_NEXT_ACK_WAIT) : m_resultSize = " + m_rcvCurrBatchSize + ", m_finalSequenceNo = " + m_currSNEnd);
                                // A fresh interval set is made for each batch; m_currentBatch only
                                // counts batches for the log.
                                m_rcvSNIntervals = new SNIntervals(0, m_currSNEnd);
                                m_numSNRequested = 0;
                                m_numSNRetrieved = 0;
                                m_endReceived = false;
                                m_currentBatch++;
                                logDebug("ReceiveWorkerTask(STATE_RCV_NEXT_ACK_WAIT) : Send Next CMD, current batch = "+m_currentBatch);
                                sendCommand(BSTPacket.TYPE_CMD_NEXT, null);
                                break;
                            case STATE_RCV_GET_ACK_WAIT: {
                                // Turns the received intervals into gaps and writes them as byte
                                // pairs into an 18-byte GET parameter block, counting the
                                // requested SNs so arrivals can be checked against that count.
                                List<int[]> snIntervals = m_rcvSNIntervals.getNextMissingSNIs();
                                if (snIntervals != null && snIntervals.size() != 0) {
                                    logDebug("ReceiveWorkerTask(STATE_RCV_GET_ACK_WAIT) : Repetition is going to take place. number of holes = "+snIntervals.size());
                                    int numSNRanges = BSTPacket.MAX_GET_SNIS;
                                    byte[] params = new byte[18];
                                    m_numSNRequested = 0;
                                    m_numSNRetrieved = 0;

                                    int i=0;
                                    for (i = 0; i < snIntervals.size(); i++) {
                                        // An interval from 255 to 0 is treated as a terminator and
                                        // ends the list.
                                        if(snIntervals.get(i)[0] == 255 && snIntervals.get(i)[1] == 0){
                                            break;
                                        }
                                        params[i * 2] = (byte) (snIntervals.get(i)[0] & 0xff);
                                        params[i * 2 + 1] = (byte) (snIntervals.get(i)[1] & 0xff);
                                        logDebug("ReceiveWorkerTask(STATE_RCV_GET_ACK_WAIT) : Hole #"+i+" => ["+params[i * 2] +", "+params[i * 2 + 1]+"]");

                                        // Count the sequence numbers requested
                                        m_numSNRequested = m_numSNRequested + (snIntervals.get(i)[1] - snIntervals.get(i)[0] + 1);
                                    }
                                    // Terminate the list when fewer than 9 holes are sent
                                    if(i < numSNRanges){
                                        // The pair 0xFF, 0x00 marks the end of the list, the same
                                        // terminator that DSS_GET uses.
                                        params[i * 2] = (byte) -1;
                                        params[i * 2 + 1] = 0;
                                    }
                                    sendCommand(BSTPacket.TYPE_CMD_GET, params);
                                } else {
                                    // Transfer done
                                    m_newRcvState = STATE_RCV_DATA_OK;
                                    logDebug("ReceiveWorkerTask() : Should not happen => STATE_RCV_DATA_OK");

                                }
                                break;
                            }
                            case STATE_RCV_DATA_OK: {
                                // m_rcvCurrBatchSize is the full batch or, after an END_SN or
                                // RSP_INFO, (end + 1) payloads; padding is removed from that
                                // length before delivery.
                                byte[] data = removePadding(m_rcvBytes, m_rcvCurrBatchSize);
                                if (m_listener != null) {
                                    BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_BYTES_RECEIVED, true, 0, m_version, data, data.length);
                                    m_listener.handleBSTResponse(response);
                                }
                                // Success and failure both restart with INIT, so receiving goes on
                                // with the next batch for as long as the connection stays READY.
                                m_newRcvState = STATE_RCV_INIT;
                                break;
                            }
                            case STATE_RCV_DATA_FAILED: {
                                if (m_listener != null) {
                                    BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_BYTES_RECEIVED, false, 0,m_version, null, 0);
                                    m_listener.handleBSTResponse(response);
                                }
                                m_newRcvState = STATE_RCV_INIT;
                            }
                        }
                    }
                }
                logStateChange("ReceiveWorkerTask()");
            }
            // Resetting to UNDEF lets a later connection start from the STATE_RCV_INIT that
            // ConnectionTask sets.
            m_currRcvState = STATE_UNDEF;
            m_newRcvState = STATE_UNDEF;
            m_receiveWorkerRunning = false;
        }
    }

    /**
     * Consumes queued m_rcvChar notifications while connected and updates the receive state from
     * them, polling the queue without blocking.
     */
    private class ReceiveParserTask implements Runnable {

        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (m_currConnState == STATE_CONN_READY) {
                byte[] notificationReceived = m_notificationsQueue.poll();
                if (notificationReceived != null && notificationReceived.length >= BSTPacket.PACKET_SIZE) {
                    // Each packet stops the running data timeout; it is armed again below while
                    // more packets are expected.
                    m_dataTimeoutHandler.removeCallbacks(m_dataTimeoutRunnable);
                    synchronized (m_rcvStateLock) {
                        int frameSN = notificationReceived[0] & 0xff;
                        Logger.getInstance().logDebug("RCV <= " + Converter.bytesToByteString(notificationReceived));
                        if (m_currRcvState == STATE_RCV_READY || m_currRcvState == STATE_RCV_TRANSFER || m_currRcvState == STATE_RCV_NEXT_ACK_WAIT) {

                            // A packet can arrive before the NEXT write callback; the READY step
                            // is then skipped and the timeout armed here instead.
                            if(m_currRcvState == STATE_RCV_NEXT_ACK_WAIT) {
                                m_newRcvState = STATE_RCV_TRANSFER;
                                m_dataTimeoutHandler.postDelayed(m_dataTimeoutRunnable, DATA_TIMEOUT);
                            } else if(m_currRcvState == STATE_RCV_READY) {
                                m_newRcvState = STATE_RCV_TRANSFER;
                            }
                            saveDataFrame(notificationReceived);
                            int SN = 0xFF & notificationReceived[0];

                            // Counts on in-order arrival, so the highest SN seen plus one is the
                            // count expected so far. Example: SNs 0, 1 and 3 with END_SN on 3 give
                            // 4 requested and 3 retrieved, so one hole is fetched with GET.
                            m_numSNRequested = SN+1;
                            m_numSNRetrieved++;
                            
                            byte flags = notificationReceived[1];
                            // The batch ends on an END_SN flag or when the expected last SN of a
                            // full batch arrives.
                            if ((flags & BSTPacket.END_SN) == 0 && SN != m_currSNEnd) {
                                m_dataTimeoutHandler.postDelayed(m_dataTimeoutRunnable, DATA_TIMEOUT);
                            } else {
                                if ((flags & BSTPacket.END_SN) != 0) {
                                    // A short batch: END_SN moves the end down and shortens the
                                    // length that padding removal uses.
                                    m_currSNEnd = SN;
                                    m_rcvSNIntervals.setEndSN(SN);
                                    m_rcvCurrBatchSize = (SN+1) * BSTPacket.RCV_PAYLOAD_SIZE;
                                }
                                m_endReceived = true;

                                if(m_numSNRequested - m_numSNRetrieved > 0){
                                    // A new GET cycle starts with its round counter at zero.
                                    m_getRetry = 0;
                                    logDebug("ReceiveParserTask(STATE_RCV_GET_ACK_WAIT) : Starting Repeats => numSNRequested = "+m_numSNRequested +", numSNRetrieved = "+m_numSNRetrieved);
                                    m_newRcvState = STATE_RCV_GET_ACK_WAIT;
                                    }
                                else{
                                    m_newRcvState = STATE_RCV_DATA_OK;
                                    logDebug("ReceiveParserTask(1) : No missing packets detected => STATE_RCV_DATA_OK");
                                }
                            }


                        } else if(m_currRcvState == STATE_RCV_GET_READY || m_currRcvState == STATE_RCV_GET_ACK_WAIT) {
                            // Data arriving before the GET write callback means the peer has
                            // already taken the command, so the ACK wait is skipped.
                            if (m_currRcvState == STATE_RCV_GET_ACK_WAIT) {
                                logDebug("ReceiveParserTask() : received data before receiving write hole command ACK, skip state !");
                                m_newRcvState = STATE_RCV_GET_READY;
                            }
                            saveDataFrame(notificationReceived);

                            m_numSNRetrieved++;
                            logDebug("ReceiveParserTask() : GET_(READY or ACK_WAIT), numSNRequested = "+m_numSNRequested + ", numSNRetrieved = "+m_numSNRetrieved);

                            m_getRetry = 0;
                            int SN = 0xFF & notificationReceived[0];
                            byte flags = notificationReceived[1];
                            // In GET mode the round ends when every requested SN has come in, when
                            // the last SN arrives, or when END_SN shows up.
                            if ((flags & BSTPacket.END_SN) == 0 && SN != m_currSNEnd && m_numSNRequested != m_numSNRetrieved) {
                                m_dataTimeoutHandler.postDelayed(m_dataTimeoutRunnable, DATA_TIMEOUT);
                            } else {
                                if ((flags & BSTPacket.END_SN) != 0 && SN != m_currSNEnd) {
                                    // An END_SN below the old end removes the SNs above it from
                                    // the count still owed. Example: an end of 10 and END_SN on 7
                                    // lower the requested count by 3.
                                    m_numSNRequested = m_numSNRequested - (m_currSNEnd - SN);
                                    m_currSNEnd = SN;
                                    m_rcvSNIntervals.setEndSN(SN);
                                    m_rcvCurrBatchSize = (SN+1) * BSTPacket.RCV_PAYLOAD_SIZE;
                                }
                                if(m_numSNRequested - m_numSNRetrieved > 0){
                                    // Keep repeating
                                    logDebug("ReceiveParserTask() : Going to do the retry loop #"+m_getRetry);
                                    m_newRcvState = STATE_RCV_GET_ACK_WAIT;
                                    }
                                else{
                                    m_newRcvState = STATE_RCV_DATA_OK;
                                    logDebug("ReceiveParserTask() : No missing packets detected => STATE_RCV_DATA_OK");
                                }
                            }
                        } else{
                            logDebug("Unexpected notification");
                        }
                    }
                }
                logStateChange("onReadCompleted()");
            }
        }
    }

    /**
     * Drives the handshake on its own thread while m_running is true, polling m_newConnState
     * without sleeping; each state change performs one step and then waits for a callback to
     * request the next. After disconnect it waits for the workers, detaches the read, write and
     * receive listeners, stops the client and reports STATE_DISCONNECTED.
     */
    private class ConnectionTask implements Runnable {
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (m_running) {
                if (m_newConnState != STATE_UNDEF) {
                    m_currConnState = m_newConnState;
                    m_newConnState = STATE_UNDEF;
                    if (m_currConnState == STATE_CONN_MTU_CHANGE_WAIT) {
                        // A refused MTU request skips straight to INIT; otherwise onMTUChanged
                        // requests INIT.
                        if(!m_client.requestMTU(MAX_MTU)) {
                            Logger.getInstance().logWarning(TAG,"ConnectionTask: could not request MTU change");
                            m_newConnState = STATE_CONN_INIT_ACK_WAIT;
                        }
                        continue;
                    } else if (m_currConnState == STATE_CONN_INIT_ACK_WAIT) {
                        sendCommand(BSTPacket.TYPE_CMD_INIT, null);
                        continue;
                    } else if (m_currConnState == STATE_CONN_BATCH_SIZE_WAIT) {
                        readResponse();
                        continue;
                    } else if (m_currConnState == STATE_CONN_READY) {
                        // Both state machines get their start state before their threads exist, so
                        // the first loop pass already acts.
                        m_newRcvState = STATE_RCV_INIT;
                        m_newSndState = STATE_SND_IDLE;
                        Thread workerThread = new Thread(new ReceiveWorkerTask());
                        workerThread.setName("ByteSequenceTransfert.ReceiveWorkerTask");
                        workerThread.start();
                        Thread parserThread = new Thread(new ReceiveParserTask());
                        parserThread.setName("ByteSequenceTransfert.ReceiveParserTask");
                        parserThread.start();

                        if (m_listener != null) {
                            BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_CONN_STATE, true, ByteSequenceTransfer.STATE_CONNECTED, m_version,null, 0);
                            m_listener.handleBSTResponse(response);
                        }
                    }
                }
            }
            // Leaving READY ends the receive, parser and send loops; this thread then waits for
            // the receive and send workers to finish before tearing down.
            m_currConnState = STATE_CONN_IDLE;
            while(m_receiveWorkerRunning || m_sendWorkerRunning) {
                SystemClock.sleep(1);
            }
            unregisterFromReceive();
            m_client.registerReadListener(m_rspChar, null, null);
            m_client.registerWriteListener(m_cmdChar, null, null);
            m_client.registerWriteListener(m_sndChar, null, null);
            m_client.stop();
            if (m_listener != null) {
                BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_CONN_STATE, true, ByteSequenceTransfer.STATE_DISCONNECTED, m_version, null, 0);
                m_listener.handleBSTResponse(response);
            }
        }
    }


    /**
     * Sorted list of disjoint, inclusive [start, end] SN intervals within [m_startSN, m_endSN]. On
     * receive it records the SNs already stored, so its gaps are what to request; on send it holds
     * the SNs still to send, taken from the front.
     */
    private class SNIntervals {
        public static final int FAILURE  = 0;
        public static final int SUCCESS  = 1;
        public static final int ENTRY_EXISTS = 2;

        private int m_startSN;
        private int m_endSN;
        private List<int[]> m_intervals;

        public SNIntervals(int startSN, int endSN) {
            m_startSN = startSN;
            m_endSN = endSN;
            m_intervals = new ArrayList<>();
        }

        public int getEndSN() {
            return m_endSN;
        }

        /**
         * Accepts values from 0 up to the receive batch's SN count, even for the send set; any
         * other value leaves the end unchanged and returns false.
         */
        public boolean setEndSN(int SN) {
            boolean result;
            if (SN < 0 || SN > (m_rcvMaxBatchSize / BSTPacket.RCV_PAYLOAD_SIZE)) {
                result = false;
            } else {
                m_endSN = SN;
                result = true;
            }
            return result;
        }


        /**
         * Adds one SN by scanning the intervals from the highest down. It extends an interval that
         * ends at SN - 1, merging it with the next one if that starts at SN + 1; otherwise it
         * extends downward an interval starting at SN + 1, or inserts [SN, SN]. Covered SNs return
         * ENTRY_EXISTS and out-of-range SNs return FAILURE. Example: [0,2],[4,6] plus 3 becomes
         * [0,6].
         */
        public int addSN(int SN) {
           
            if (SN < m_startSN || SN > m_endSN) {
                logError("SNInterval.addSN() : current SN("+SN+") is out of range [min="+m_startSN+", max="+m_endSN+"]");
                return FAILURE;
            } else {
                boolean entryExists = false;
                boolean added = false;
                int[] previous = null;
                for (int i = m_intervals.size() - 1; i >= 0; i--) {
                    int[] current = m_intervals.get(i);
                    int start = current[0];
                    int end = current[1];
                    
                    if (SN > end) {
                        if (SN == end + 1) {
                            if (previous != null && previous[0] == SN + 1) {
                                logDebug("SNInterval.addSN() : Merge intervals !");
                                current[1] = previous[1];
                                m_intervals.remove(i+1);
                            } else {
                                current[1] = SN;
                            }
                        } else {
                            if (previous != null && previous[0] == SN + 1) {
                                logDebug("SNInterval.addSN() : Update previous interval");
                                previous[0] = SN;
                            } else {
                                logDebug("SNInterval.addSN() : Create new interval");
                                m_intervals.add(i + 1, new int[]{SN, SN});
                            }
                        }
                        added = true;
                        break;
                    } else if (SN >= start) {
                        logError("SNInterval.addSN() : Existing Sequence found, ignoring ADD !");
                        entryExists = true;
                        break;
                    }
                    // previous is the interval just above the one checked next.
                    previous = m_intervals.get(i);
                }

                if(entryExists) {
                    return ENTRY_EXISTS;
                }

                // The SN lies below every interval, or the list is empty, so the first interval
                // grows downward or a new one is inserted at the front.
                if (!added) {
                    logDebug("SNInterval.addSN() : No Sequence added, going to create one");
                    if (m_intervals.size() > 0 && m_intervals.get(0)[0] == SN + 1) {
                        logDebug("SNInterval.addSN() : Update first sequence");
                        m_intervals.get(0)[0] = SN;
                    } else {
                        logDebug("SNInterval.addSN() : Create first sequence");
                        m_intervals.add(0, new int[]{SN, SN});
                    }
                }
                return SUCCESS;
            }
        }

        /**
         * Adds an inclusive interval and returns false when it leaves [m_startSN, m_endSN]. It is
         * inserted before the first interval it lies wholly below, merged into the first one it
         * overlaps, or appended. Example: with [5,8], adding [2,3] inserts it before, [2,6] gives
         * [2,8] and [6,10] gives [5,10].
         */
        public boolean addSNI(int startSN, int endSN) {
            logDebug("addSNI with start ="+startSN + "and end" +endSN);
            if (startSN < m_startSN || endSN > m_endSN) {
                logError("out of bounds in addSNI with start ="+startSN + "and end" +endSN);
                return false;
            }
            for (int i = 0; i < m_intervals.size(); i++) {
                logDebug("m_intervals.size() non zero");
                if (startSN < m_intervals.get(i)[0]) {
                    if (endSN < m_intervals.get(i)[0]) {
                        m_intervals.add(i, new int[]{startSN, endSN});
                        return true;
                    } else {
                        m_intervals.get(i)[0] = startSN;
                        if (m_intervals.get(i)[1] < endSN) {
                            m_intervals.get(i)[1] = endSN;
                        }
                        return true;
                    }
                } else if (startSN <= m_intervals.get(i)[1]) {
                    if (m_intervals.get(i)[1] < endSN) {
                        m_intervals.get(i)[1] = endSN;
                    }
                    return true;
                }
            }
            logDebug("addSNI at end with start ="+startSN + "and end" +endSN);
            m_intervals.add(new int[]{startSN, endSN});
            return true;
        }

        /**
         * Removes and returns the lowest SN, or -1 when the set is empty. Example: [[0,2]] returns
         * 0 and leaves [[1,2]].
         */
        public int getAndRemoveNextSN() {
            int result;
            if (m_intervals.size() <= 0) {
                result = -1;
            } else {
                result = m_intervals.get(0)[0];
                if (result == m_intervals.get(0)[1]) {
                    m_intervals.remove(0);
                } else {
                    m_intervals.get(0)[0] = result + 1;
                }
            }
            return result;
        }

        /**
         * Removes the first interval and returns a copy of it, or null when the set is empty.
         */
        public int[] getAndRemoveNextSNI() {
            int[] result = new int[2];
            if (m_intervals.size() <= 0) {
                result = null;
            } else {
                result[0] = m_intervals.get(0)[0];
                result[1] = m_intervals.get(0)[1];
                m_intervals.remove(0);
            }
            return result;
        }

        /**
         * Lists the gaps before, between and after the stored intervals up to m_endSN, at most
         * MAX_GET_SNIS of them, or null when there are none. It reads the first interval, so at
         * least one must exist. Example: range 0 to 9 with [2,4],[7,7] gives [0,1],[5,6],[8,9].
         */
        public List<int[]> getNextMissingSNIs() {
            List<int[]> result = new ArrayList<>();
            int idx = 0;
            if (m_intervals.get(0)[0] > m_startSN) {
                int[] interval = new int[2];
                interval[0] = m_startSN;
                interval[1] = m_intervals.get(0)[0] - 1;
                result.add(interval);
                idx++;
            }
            for(int i=0; idx < BSTPacket.MAX_GET_SNIS && i < m_intervals.size(); i++) {
                if (i < m_intervals.size() - 1) {
                    int[] interval = new int[2];
                    interval[0] = m_intervals.get(i)[1] + 1;
                    interval[1] = m_intervals.get(i+1)[0] - 1;
                    result.add(interval);
                    idx++;
                } else if (m_intervals.get(i)[1] < m_endSN) {
                    int[] interval = new int[2];
                    interval[0] = m_intervals.get(i)[1] + 1;
                    interval[1] = m_endSN;
                    result.add(interval);
                    idx++;
                }
            }
            if (idx == 0) {
                result = null;
            }
            return result;
        }
    }


    /**
     * Turns the logDebug and logError wrappers on or off for this instance.
     */
    private boolean m_logEnabled = true;

    private int m_maxRepeatBatchCount = 5;
    private int m_currentBatch = 0;
    /**
     * Counter byte of the last DSS notification acted on, from 0 to 255, or -1 before the first.
     */
    private int m_lastDssCounter;

    /**
     * Maps a send state to its name for logging; values without a case get STATE_UNDEF.
     */
    private String getSendStateString(int state) {
        String stateName;
        if (state < 0 && state > STATE_SND_SUCCESS) {
            stateName = "ErrorSendState";
        } else {
            switch (state) {
                case STATE_SND_IDLE:
                    stateName = "STATE_SND_IDLE";
                    break;
                case STATE_SND_SENDING:
                    stateName = "STATE_SND_SENDING";
                    break;
                case STATE_SND_GET_NEXT_WAIT:
                    stateName = "STATE_SND_GET_NEXT_WAIT";
                    break;
                case STATE_SND_FAIL:
                    stateName = "STATE_SND_FAIL";
                    break;
                case STATE_SND_SUCCESS:
                    stateName = "STATE_SND_SUCCESS";
                    break;
                default:
                    stateName = "STATE_UNDEF";
            }
        }
        return stateName;
    }

    /**
     * Maps a connection state to its name for logging; values without a case get STATE_UNDEF.
     */
    private String getConnectedStateString(int state) {
        String stateName;
        if (state < 0 && state > STATE_CONN_READY) {
            stateName = "ErrorConnectedState";
        } else {
            switch (state) {
                case STATE_CONN_IDLE:
                    stateName = "STATE_CONN_IDLE";
                    break;
                case STATE_CONN_INIT_ACK_WAIT:
                    stateName = "STATE_CONN_INIT_ACK_WAIT";
                    break;
                case STATE_CONN_BATCH_SIZE_WAIT:
                    stateName = "STATE_CONN_BATCH_SIZE_WAIT";
                    break;
                case STATE_CONN_READY:
                    stateName = "STATE_CONN_READY";
                    break;
                default:
                    stateName = "STATE_UNDEF";
            }
        }
        return stateName;
    }

    /**
     * Maps a receive state to its name for logging; values without a case get STATE_UNDEF.
     */
    private String getReceiveStateString(int state) {
        String stateName;
        if (state < STATE_RCV_INIT && state > STATE_RCV_DATA_FAILED) {
            stateName = "ErrorReceiveState";
        } else {
            switch (state) {
                case STATE_RCV_IDLE:
                    stateName = "STATE_RCV_IDLE";
                    break;
                case STATE_RCV_INIT:
                    stateName = "STATE_RCV_INIT";
                    break;
                case STATE_RCV_NEXT_ACK_WAIT:
                    stateName = "STATE_RCV_NEXT_ACK_WAIT";
                    break;
                case STATE_RCV_READY:
                    stateName = "STATE_RCV_READY";
                    break;
                case STATE_RCV_TRANSFER:
                    stateName = "STATE_RCV_TRANSFER";
                    break;
                case STATE_RCV_READ_MAX_SN:
                    stateName = "STATE_RCV_READ_MAX_SN";
                    break;
                case STATE_RCV_GET_ACK_WAIT:
                    stateName = "STATE_RCV_GET_ACK_WAIT";
                    break;
                case STATE_RCV_GET_READY:
                    stateName = "STATE_RCV_GET_READY";
                    break;
                case STATE_RCV_DATA_OK:
                    stateName = "STATE_RCV_DATA_OK";
                    break;
                case STATE_RCV_DATA_FAILED:
                    stateName = "STATE_RCV_DATA_FAILED";
                    break;
                default:
                    stateName = "STATE_UNDEF";
            }
        }
        return stateName;
    }

    private void logStateChange(String methodName) {
    }

    /**
     * Logs under TAG only while m_logEnabled is set; logError below follows the same rule.
     */
    private void logDebug(String message) {
        if (m_logEnabled) {
            Logger.getInstance().logDebug(TAG, message);
        }
    }

    private void logError(String message) {
        if (m_logEnabled) {
            Logger.getInstance().logError(TAG, message);
        }
    }


    /**
     * Debug helper: appends bytes as hex text to a file on external storage.
     * @param fName: name of the file
     * @param tempBuffer: buffer
     * @param size: number on bytes to copy
     */
    private void appendByteArrayToHexFile(String fName,byte [] tempBuffer, int size) {
        // Each byte becomes two uppercase hex digits and a space, so -1 is written as FF, and each
        // call ends its line with \n\r. The file is created if missing, and I/O errors are only
        // logged.
        File extStorage = Environment.getExternalStorageDirectory();
        File outDirectory = new File(extStorage.getAbsolutePath() + "/");

        File outfile = new File(outDirectory, fName);
        try {
            if (!outfile.exists()) {
                outfile.createNewFile();
            }
            // second parameter true enables appending to file
            FileOutputStream fOut = new FileOutputStream(outfile, true);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            for (int i = 0; i < size; i++)
            {
                osw.append(String.format("%02X ", tempBuffer[i]));
            }
            osw.append("\n\r");
            osw.flush();
            osw.close();
        } catch (FileNotFoundException e) {
            logError("appendByteArrayToHexFile : Could not write to output file: FileNotFoundException");
        } catch (IOException e) {
            logError("appendByteArrayToHexFile : Could not write to output file: IOException");
        }
    }
    /**
     * Deletes fName from the root of external storage if it exists; the result of the delete is
     * not checked.
     */
    private void eraseFile(String fName)
    {
        File exStorage = Environment.getExternalStorageDirectory();
        File outDirectory = new File(exStorage.getAbsolutePath() + "/");
        File outfile = new File(outDirectory, fName);

        if(outfile.exists())
        {
            outfile.delete();

        }
    }
}
