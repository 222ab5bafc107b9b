package com.brirerex.ble.client;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.brirerex.ble.GATTAttributes;
import com.brirerex.utils.Converter;
import com.brirerex.utils.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GATTUpdateService extends Service {
    private final static String TAG = GATTUpdateService.class.getSimpleName();

    private boolean m_needForceRefreshOnDisconnection = false;

    public void forceRefreshServicesAtDisconnection(boolean on){
        m_needForceRefreshOnDisconnection = on;
    }
    protected void refreshDeviceCache()
    {
        Logger.getInstance().logDebug("GATTUpdateService.refreshDeviceCache() : Enter method needed = "+m_needForceRefreshOnDisconnection);
        try {
            // The request is one-shot: the flag is cleared before the attempt, so a failed or
            // skipped refresh is not tried again on the next disconnection.
            if (m_needForceRefreshOnDisconnection) {
                boolean result = false;
                m_needForceRefreshOnDisconnection = false;

                if (mBluetoothGatt == null) Logger.getInstance().logError("GATTUpdateService.refreshDeviceCache() : mBluetoothGatt is null!");
                else{
                    if (mBluetoothGatt.getDevice() == null) Logger.getInstance().logError("GATTUpdateService.refreshDeviceCache() : mBluetoothGatt.getDevice() is null!");
                    else {
                        String devStatus = "Unknown";
                        // The bond state is only logged; it does not decide whether the refresh
                        // happens.
                        switch(mBluetoothGatt.getDevice().getBondState()){
                            case BluetoothDevice.BOND_BONDED:{
                                devStatus = "Bonded";
                                break;
                            }
                            case BluetoothDevice.BOND_BONDING:{
                                devStatus = "Bonding";
                                break;
                            }
                            case BluetoothDevice.BOND_NONE:{
                                devStatus = "NOT Bonded";
                                break;
                            }
                        }

                        Logger.getInstance().logDebug("GATTUpdateService.refreshDeviceCache() : "+devStatus);

                        // Hidden BluetoothGatt.refresh() clears the cached services
                        Method refresh = mBluetoothGatt.getClass().getMethod("refresh");
                        if (refresh != null) {
                            result = (Boolean) refresh.invoke(mBluetoothGatt);
                            Logger.getInstance().logDebug("GATTUpdateService.refreshDeviceCache() : Refreshing result " + result);
                        }
                    }

                }
            }
        }
        catch(Exception localException) {
            Logger.getInstance().logError("GATTUpdateService.refreshDeviceCache() : "+localException.toString());
        }
    }

    // Connection states
    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;

    // Les actions pour la communication avec ceux qui écoutent
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.brirerex.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_SERVICES_DISCOVERING =
            "com.brirerex.ble.ACTION_GATT_SERVICES_DISCOVERING";
    public final static String ACTION_GATT_CONNECTED =
            "com.brirerex.ble.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.brirerex.ble.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_RSSI_CHANGED =
            "com.brirerex.ble.ACTION_GATT_RSSI_CHANGED";
    public final static String ACTION_GATT_MTU_CHANGED =
            "com.brirerex.ble.ACTION_GATT_MTU_CHANGED";
    //Extras for listeners
    public final static String EXTRA_STS =
            "com.brirerex.ble.EXTRA_STS";
    public final static String EXTRA_VALUE =
            "com.brirerex.ble.EXTRA_VALUE";

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    //true tant que le thread d'execution des jobs doit tourner
    private volatile boolean m_running;
    //true si le thread d'execution des jobs est actif
    private volatile boolean m_executionRunning;


    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }
    /**
     * EXTRA_VALUE carries the RSSI or the MTU, depending on the action.
     */
    private void broadcastUpdate(final String action,int value,int status) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_STS,status);
        intent.putExtra(EXTRA_VALUE,value);
        sendBroadcast(intent);
    }


    // Callback lors d'un changement d'état de la connection GATT
    private final BluetoothGattCallback m_gattCallback = new BluetoothGattCallback() {
        int retry133 = 0;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            // A callback for a BluetoothGatt that is not the current one belongs to a connection
            // already dropped or replaced. It is shut down so it cannot change the state or fire
            // broadcasts for the current device.
            if (gatt != null && mBluetoothGatt == null){
                Logger.getInstance().logDebug(TAG, "onConnectionStateChange():Receive a BluetoothGatt callback with a null bluetoothGatt! Force disconnection...");
                gatt.disconnect();
                gatt.close();
            }
            else if (gatt != null && gatt != mBluetoothGatt){
                Logger.getInstance().logDebug(TAG, "onConnectionStateChange():Receive a mismatch BluetoothGatt. Force disconnection...");
                gatt.disconnect();
                gatt.close();
            }
            else if (newState == BluetoothProfile.STATE_CONNECTED) {
                retry133 = 0;
                Logger.getInstance().logWarning(TAG, "m_gattCallback STATE_CONNECTED status " + status + " newState " + newState);
                // Listeners get DISCOVERING here, not CONNECTED. ACTION_GATT_SERVICES_DISCOVERED
                // follows only if discovery succeeds.
                intentAction = ACTION_GATT_SERVICES_DISCOVERING;
                m_connectionState = STATE_CONNECTED;
                broadcastUpdate(intentAction);
                Logger.getInstance().logDebug(TAG, "Connected to GATT server");
                Logger.getInstance().logDebug(TAG, "Attempting to start service discovery");
                // Stops any ongoing adapter scan before starting service discovery.
                mBluetoothAdapter.cancelDiscovery();
                boolean res;
                synchronized(m_BluetoothGattMutex) {
                    res = mBluetoothGatt.discoverServices();
                }
                if (res == true)
                    Logger.getInstance().logDebug(TAG, "Service discover started successfully");
                else{
                    Logger.getInstance().logError(TAG, "Service discover failed to start");
                    // The state is reported as disconnected, but the GATT object is kept and not
                    // closed.
                    intentAction = ACTION_GATT_DISCONNECTED;
                    m_connectionState = STATE_DISCONNECTED;
                    broadcastUpdate(intentAction);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.getInstance().logWarning(TAG, "m_gattCallback STATE_DISCONNECTED status " + status + " newState " + newState);
                //Disconnection to be sure everything is clean
                disconnect();
                synchronized(m_BluetoothGattMutex) {
                    if (mBluetoothGatt != null) {
                        Logger.getInstance().logWarning(TAG, "m_bluetoothGatt close()");
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        Logger.getInstance().logWarning(TAG, "m_bluetoothGatt nulled");
                    }
                }
                //Broadcast
                intentAction = ACTION_GATT_DISCONNECTED;
                m_connectionState = STATE_DISCONNECTED;
                broadcastUpdate(intentAction);
            }
        }

        @Override
        // Lorsque les services ont été découvert
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                // A failed discovery is only logged. No broadcast is sent, so listeners never get
                // ACTION_GATT_SERVICES_DISCOVERED for this connection.
                Logger.getInstance().logDebug(TAG, "onServiceDiscovered received " + status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status){
            // Releases the job slot before notifying, so the next job can start even if the status
            // is a failure.
            synchronized (m_executingJobLock) {
                m_executingJob = false;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_RSSI_CHANGED,rssi,status);
            }
            else
                Logger.getInstance().logDebug(TAG, "onReadRemoteRssi received " + status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            synchronized (m_executingJobLock) {
                m_executingJob = false;
            }
            OnReadListener readListener = m_readListeners.get(characteristic.getUuid());
            if (readListener != null)
                readListener.onReadCompleted(characteristic,null,status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                BluetoothGattDescriptor descriptor,
                                int status) {
            synchronized (m_executingJobLock) {
                m_executingJob = false;
            }
            OnReadListener readListener = m_readListeners.get(descriptor.getUuid());
            if (readListener != null)
                readListener.onReadCompleted(null,descriptor,status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            OnNotificationListener notificationListener = m_notificationListeners.get(characteristic.getUuid());
            if (notificationListener != null)
                notificationListener.onNotificationReceived(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                   BluetoothGattCharacteristic characteristic,
                                   int status) {
            synchronized (m_executingJobLock) {
                m_executingJob = false;
            }
            OnWriteListener writeListener = m_writeListeners.get(characteristic.getUuid());
            if (writeListener != null)
                writeListener.onWriteCompleted(characteristic,null,status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                         BluetoothGattDescriptor descriptor,
                                         int status) {
            synchronized (m_executingJobLock) {
                m_executingJob = false;
            }
            OnWriteListener writeListener = m_writeListeners.get(descriptor.getUuid());
            if (writeListener != null)
                writeListener.onWriteCompleted(null,descriptor,status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status){
            synchronized (m_executingJobLock) {
                m_executingJob = false;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_MTU_CHANGED,mtu,status);
            }
            else
                Logger.getInstance().logDebug(TAG, "onMtuChanged received " + status);
        }
    };

    public class LocalBinder extends Binder {
        GATTUpdateService getService() {
            return GATTUpdateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.getInstance().logWarning(TAG, "onUnbind()");
        // Unbinding starts a disconnection. The rest of the cleanup happens when the disconnection
        // callback arrives.
        close();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Initialise une référence sur un adaptateur local Bluetooth.
     *
     * @return Return true si l'initialisation a réussie.
     */
    public boolean initialize(BluetoothAdapter ba) {
        // Pour un contrôle de base du GATT-server, un adaptateur bluetooth est nécessaire
        mBluetoothAdapter = ba;

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *   is reported asynchronously through the
     *   {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *   callback.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        closeOtherDevice(address);
        // Previously connected device.  Try to reconnect.
        synchronized (m_BluetoothGattMutex){
            // With the same address and a live GATT object, the existing object reconnects and no
            // new job thread is started.
            if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)) {
                if (mBluetoothGatt != null) {
                    Logger.getInstance().logDebug(TAG, "Trying to use an existing mBluetoothGatt for connection.");
                    if (mBluetoothGatt.connect()) {
                        m_connectionState = STATE_CONNECTING;
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Logger.getInstance().logWarning(TAG, "Device not found.  Unable to connect");
            return false;
        }
        // Connexion directe (autoConnect a false)
        synchronized (m_BluetoothGattMutex) {
            // autoConnect false asks for a direct connection attempt instead of waiting in the
            // background for the device.
            mBluetoothGatt = device.connectGatt(this, false, m_gattCallback);
        }
        Logger.getInstance().logDebug(TAG, "Trying to create a new connection.");
        mBluetoothDeviceAddress = address;
        m_connectionState = STATE_CONNECTING;
        startExecutionTask();
        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param device The destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *   is reported asynchronously through the
     *   {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *   callback.
     */
    public boolean connect(final BluetoothDevice device) {
        if (mBluetoothAdapter == null || device == null) {
            Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized or unspecified device.");
            return false;
        }

        closeOtherDevice(device.getAddress());
        // Previously connected device.  Try to reconnect.
        synchronized (m_BluetoothGattMutex) {
            // Same rule as connect(String): a matching address with a live GATT reuses it and
            // starts no job thread.
            if (mBluetoothDeviceAddress != null && device.getAddress().equals(mBluetoothDeviceAddress)) {
                if (mBluetoothGatt != null) {
                    Logger.getInstance().logDebug(TAG, "Trying to use an existing mBluetoothGatt for connection.");
                    if (mBluetoothGatt.connect()) {
                        m_connectionState = STATE_CONNECTING;
                        return true;
                    } else {
                        return false;
                    }
                }
            }

            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false
            Logger.getInstance().logDebug(TAG, "Reuse failed. Try to create a new connection with device.");
            mBluetoothGatt = device.connectGatt(this, false, m_gattCallback);
        }
        mBluetoothDeviceAddress = device.getAddress();
        m_connectionState = STATE_CONNECTING;
        startExecutionTask();
        return true;
    }

    //Demarage du thread d'execution des jobs
    private void startExecutionTask() {
        m_running = true;
        m_executionRunning = true;
        Thread execThread = new Thread(new ExecutionTask());
        execThread.setName("GATTUpdateService.ExecutionTask");
        execThread.start();
    }

    /**
     * A live GATT object of another device is disconnected and closed, with its job thread, before
     * connecting to the given address.
     */
    private void closeOtherDevice(String address) {
        if (mBluetoothGatt != null && !address.equals(mBluetoothDeviceAddress)) {
            disconnect();
            synchronized (m_BluetoothGattMutex) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
    }

    /**
     * Stops the job execution thread, clears the pending jobs and the listeners,
     * then refreshes the device cache if requested.
     */
    public void disconnect() {
        synchronized(m_BluetoothGattMutex) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                if (mBluetoothAdapter == null)
                    Logger.getInstance().logWarning(TAG, "disconnect(): BluetoothAdapter not initialized");
                if (mBluetoothGatt == null)
                    Logger.getInstance().logWarning(TAG, "disconnect(): BluetoothGatt not initialized");
                return;
            } else
                Logger.getInstance().logWarning(TAG, "disconnect()");
        }
            //Terminaison du thread d'execution des jobs
            m_running = false;
            //Attente de l'arrêt reel du thread d'execution des jobs
            while(m_executionRunning == true)
                SystemClock.sleep(1);
            //Clear the jobs, and the operation the link left unanswered
            clearGATTJobs();
            m_executingJob = false;
            //Clear the notification listeners
            m_notificationListeners.clear();
            //Clear the write listeners
            m_writeListeners.clear();
            //Clear the read listeners
            m_readListeners.clear();

            // Listeners cleared above must be registered again after reconnecting.
            refreshDeviceCache();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        synchronized (m_BluetoothGattMutex) {
            if (mBluetoothGatt == null) {
                return;
            } else {
                Logger.getInstance().logWarning(TAG, "close disconnecting BluetoothGatt()");
                mBluetoothGatt.disconnect();
                return;
            }
        }
    }

    /**
     * Give the current connection state
     * @return The current connection state
     */
    public int getConnectionState(){
        return m_connectionState;
    }

    /**
     * Demande de lecture d'une caracteristique
     *
     * @param characteristic sur laquelle lire
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        synchronized(m_BluetoothGattMutex) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized");
                return;
            }
        }
        // Job 0 : lecture de caracteristique
        addGATTJob(new GATTJob(GATTJob.GATT_JOB_READ_CHAR,characteristic,null,0));
    }

    /**
     * Demande de lecture d'un descripteur
     *
     * @param descriptor sur lequel lire
     */
    public void readDescriptor(BluetoothGattDescriptor descriptor) {
        synchronized(m_BluetoothGattMutex) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized");
                return;
            }
        }
        // Job 2 : lecture de descripteur
        addGATTJob(new GATTJob(GATTJob.GATT_JOB_READ_DESC,null,descriptor,0));
    }

    /**
     * Demande de mesure du RSSI
     */
    public void readRSSI(){
        synchronized (m_BluetoothGattMutex) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized");
                return;
            }
        }
        // Job 4 : lecture du RSSI
        addGATTJob(new GATTJob(GATTJob.GATT_JOB_READ_RSSI,null,null,0));
    }

    /**
     * Ecriture d'une caracteristique
     *
     * @param characteristic sur laquelle ecrire
     */
    public void persistCharacteristic(BluetoothGattCharacteristic characteristic) {
        synchronized(m_BluetoothGattMutex) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized");
                return;
            }
        }
        // getValue() must not be null here, or this log line throws before the job is queued.
        Logger.getInstance().logDebug(TAG, "persistCharacteristic add job write "
                +characteristic.getUuid().toString()+" : "
                + Converter.byteArrayToHex(characteristic.getValue(),characteristic.getValue().length));
        // Job 1 : ecriture de caracteristique
        addGATTJob(new GATTJob(GATTJob.GATT_JOB_WRITE_CHAR,characteristic,null,0));
    }

    /**
     * Ecriture d'un descripteur
     *
     * @param descriptor sur lequel ecrire
     */
    public void persistDescriptor(BluetoothGattDescriptor descriptor) {
        synchronized(m_BluetoothGattMutex) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized");
                return;
            }
        }
        // Job 3 : ecriture de descripteur
        addGATTJob(new GATTJob(GATTJob.GATT_JOB_WRITE_DESC,null,descriptor,0));
    }

    /**
     * Changement de MTU
     */
    public boolean requestMTUChange(int mtu){
        synchronized (m_BluetoothGattMutex) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized");
                return false;
            }
        }
        // Job 5 : changement de MTU
        return addGATTJob(new GATTJob(GATTJob.GATT_JOB_SET_MTU,null,null,mtu));
    }

    /**
     * Active ou desactive la notification pour une caracteristique donnee
     * @param characteristic que l'app veut notification
     * @param enabled true si notification attendue, false autrement
     * @return true ou false si enregistrement reussi
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,OnNotificationListener listener, boolean enabled) {
        // The platform is told to enable notifications first. If that fails, no descriptor write
        // is queued and no listener is changed.
        boolean result;
        synchronized(m_BluetoothGattMutex) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized");
                return false;
            }
            result = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        }
        if (result == false)
            return result;
        // Enregistrement de la notification auprès de la configuration GATT
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GATTAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        // Without a Client Characteristic Configuration descriptor the method still returns true,
        // but nothing is written and no listener is registered.
        if (descriptor != null) {
            if (enabled){
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);}
            else
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The descriptor write is only queued. The listener is registered right away, before
            // the write completes.
            persistDescriptor(descriptor);
            if (enabled)
                m_notificationListeners.put(characteristic.getUuid(),listener);
            else
                m_notificationListeners.remove(characteristic.getUuid());
        }
        return result;
    }

    /**
     * Register an object to do a given job after a read operation is completed
     *
     * @param characteristic
     * @param descriptor
     * @param listener
     */
    public void registerReadListener(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, OnReadListener listener) {
        //Characteristic ?
        if (characteristic != null) {
            // Characteristic and descriptor listeners share one map keyed by UUID, so a descriptor
            // with the same UUID as a characteristic replaces its listener.
            if (listener != null)
                m_readListeners.put(characteristic.getUuid(), listener);
            else
                m_readListeners.remove(characteristic.getUuid());
        }
        //Descriptor ?
        else if (descriptor != null){
            if (listener != null)
                m_readListeners.put(descriptor.getUuid(), listener);
            else
                m_readListeners.remove(descriptor.getUuid());
        }
        else
            Logger.getInstance().logWarning(TAG, "Neither characteristic nor descriptor is provided");
    }

    /**
     * Register an object to do a given job after a write operation is completed
     *
     * @param characteristic
     * @param descriptor
     * @param listener
     */
    public void registerWriteListener(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, OnWriteListener listener) {
        //Characteristic ?
        if (characteristic != null) {
            if (listener != null)
                m_writeListeners.put(characteristic.getUuid(), listener);
            else
                m_writeListeners.remove(characteristic.getUuid());
        }
        //Descriptor ?
        else if (descriptor != null){
            if (listener != null)
                m_writeListeners.put(descriptor.getUuid(), listener);
            else
                m_writeListeners.remove(descriptor.getUuid());
        }
        else
            Logger.getInstance().logWarning(TAG, "Neither characteristic nor descriptor is provided");
    }

    /**
     * Donne la liste des services supportes par la connection GATT locale
     * @return une liste de BluetoothGattService
     */
    public ArrayList<BluetoothGattService> getSupportedGattServices() {
        synchronized(m_BluetoothGattMutex) {
            if (mBluetoothGatt == null)
                return null;
            // The cast assumes the list returned by getServices() is an ArrayList. Any other list
            // type throws ClassCastException.
            return (ArrayList<BluetoothGattService>) mBluetoothGatt.getServices();
        }
    }

    /**
     * Donne le service supporte par la connection GATT locale
     * @param svcUuid l'UUID du service recherche
     * @return le service BluetoothGattService correspond si trouve, null autrement
     */
    public BluetoothGattService getSupportedGattService(UUID svcUuid) {
        synchronized(m_BluetoothGattMutex) {
            if (mBluetoothGatt == null)
                return null;
            return mBluetoothGatt.getService(svcUuid);
        }
    }

    /**
     * Donne les caracteristiques supportees par la connection GATT locale pour un service
     * @param svcUuid l'UUID du service recherche
     * @return une liste de caracteristiques s'il existe, null autrement
     */
    public ArrayList<BluetoothGattCharacteristic> getSupportedGattCharacteristics(UUID svcUuid) {
        BluetoothGattService svc;
        synchronized(m_BluetoothGattMutex) {
            if (mBluetoothGatt == null)
                return null;
            svc = mBluetoothGatt.getService(svcUuid);
        }
        if (svc == null)
            return null;
        // Same ArrayList assumption as getSupportedGattServices().
        return (ArrayList<BluetoothGattCharacteristic>) svc.getCharacteristics();
    }

    /**
     * Donne la caracteristique supportee par la connection GATT locale
     * @param svcUuid l'UUID du service recherche
     * @param charUuid l'UUID de la caracteristique recherchee
     * @return la caracteristique BluetoothGattCharacteristic correspondante si trouvee, null autrement
     */
    public BluetoothGattCharacteristic getSupportedGattCharacteristic(UUID svcUuid,UUID charUuid) {
        BluetoothGattService svc = null;
        synchronized(m_BluetoothGattMutex) {
            if (mBluetoothGatt != null) {
                svc = mBluetoothGatt.getService(svcUuid);
            }
        }
        if (svc == null)
            return null;
        return svc.getCharacteristic(charUuid);
    }

    //Queue des jobs gatt
    private Queue<GATTJob> m_jobQueue = new ConcurrentLinkedQueue<GATTJob>();
    //Etat en cours d'execution d'un job, change sous m_executingJobLock
    private volatile boolean m_executingJob = false;
    private final Object m_executingJobLock = new Object();
    //Connexion en cours ?
    private volatile int m_connectionState = STATE_DISCONNECTED;
    //La liste des listeners de notification
    private Map<UUID,OnNotificationListener> m_notificationListeners = Collections.synchronizedMap(new HashMap<UUID, OnNotificationListener>());
    //La liste des listeners de read
    private Map<UUID,OnReadListener> m_readListeners = Collections.synchronizedMap(new HashMap<UUID, OnReadListener>());
    //La liste des listeners de write
    private Map<UUID,OnWriteListener> m_writeListeners = Collections.synchronizedMap(new HashMap<UUID, OnWriteListener>());
    private Object m_BluetoothGattMutex = new Object();

    /**
     * Ajoute un job GATT
     * @param job le job gatt a executer
     * @return true ou false selon si le job a ete accepte en queue ou pas
     */
    private boolean addGATTJob(GATTJob job){
        // The queue is unbounded, so add() accepts every job.
        return m_jobQueue.add(job);
    }

    /**
     * Supprime les jobs en cours
     */
    private void clearGATTJobs(){
        m_jobQueue.clear();
    }

    //Thread which execute the GATT jobs
    @SuppressLint("NewApi")
    private class ExecutionTask implements Runnable {
        /**
         * Runs the GATT jobs one at a time. The platform accepts one outstanding GATT operation,
         * so a job is started only when m_executingJob is false. The flag stays true until the
         * matching callback (read, write, RSSI or MTU) clears it, or is cleared here at once when
         * the start call returns false, or by disconnect() once this thread has stopped.
         */
        @Override
        public void run() {
            boolean result = false;
            GATTJob currentJob = null;

            while (m_running) {
                // Jobs are only dispatched while connected, so anything queued earlier waits here.
                // The state becomes connected when the link comes up, before service discovery
                // ends, so a queued job can run before the services are known.
                if (m_connectionState == GATTUpdateService.STATE_CONNECTED) {
                    //Attends qu'un job soit a executer
                    synchronized (m_executingJobLock) {
                        if (m_executingJob == true) {
                        } else if (m_jobQueue.isEmpty() == false && mBluetoothGatt != null) {
                            m_executingJob = true;
                            // The job is removed before it is started, so a job whose start call
                            // fails is dropped, not retried.
                            currentJob = m_jobQueue.poll();
                            result = false;
                            synchronized(m_BluetoothGattMutex) {
                                switch (currentJob.getType()) {
                                    case GATTJob.GATT_JOB_READ_CHAR: { // lecture de caracteristique
                                        result = mBluetoothGatt.readCharacteristic(currentJob.getCharacteristic());
                                        break;
                                    }
                                    case GATTJob.GATT_JOB_WRITE_CHAR: { // ecriture de caracteristique
                                        result = mBluetoothGatt.writeCharacteristic(currentJob.getCharacteristic());
                                        break;
                                    }
                                    case GATTJob.GATT_JOB_READ_DESC: { // lecture de descripteur
                                        result = mBluetoothGatt.readDescriptor(currentJob.getDescriptor());
                                        break;
                                    }
                                    case GATTJob.GATT_JOB_WRITE_DESC: { // ecriture de descripteur
                                        result = mBluetoothGatt.writeDescriptor(currentJob.getDescriptor());
                                        break;
                                    }
                                    case GATTJob.GATT_JOB_READ_RSSI: { // lecture du RSSI
                                        result = mBluetoothGatt.readRemoteRssi();
                                        break;
                                    }
                                    case GATTJob.GATT_JOB_SET_MTU: { // changement de MTU
                                        // Below Lollipop no MTU request is made; result stays
                                        // false, so the flag is released and a warning is logged.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                            result = mBluetoothGatt.requestMtu(currentJob.getParameter());
                                        break;
                                    }
                                }
                            }
                            if (result == false) {
                                m_executingJob = false;
                                Logger.getInstance().logWarning(TAG, "Could not start job " + currentJob.getTypeString());
                            }
                        }
                    }
                }
            }
            // disconnect() spins on this flag, so it must be cleared on every way out of the loop.
            m_executionRunning = false;
        }
    }
}
