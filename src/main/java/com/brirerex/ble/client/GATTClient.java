package com.brirerex.ble.client;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.brirerex.utils.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * <p><code>GATTClient</code> client class manages operations regarding communication with a BLE equipment.
 * it manages interactions like establishing the mutual connection to equipments and caches the properties of those.
 *
 */
public class GATTClient
{
	
	//
	// Constants
	//
	
	public static final int NOT_VALID = 0;
	public static final int VALID = 1;
	public static final int UPDATING = 2;

	private static final String TAG = GATTClient.class.getSimpleName();

	//
	// Members 
	//
	
	// Activity used to manage BLE Service
	private Activity m_parentActivity;
	private BluetoothAdapter m_adptr;
	// BTLE Device this client is connected to
	private BluetoothDevice m_device;
	// Base GATT Service
	private GATTUpdateService m_updateService;
	
	/**
	 * One-shot flag. It is set by forceRefreshServicesAtDiscoverServiceForDFU() and cleared at the
	 * next SERVICES_DISCOVERED.
	 */
	private boolean m_willDoFirmwareUpdate = false;

	
	/**
	 * <code>ConnectionState</code> enumerations provide possible connections states an equipment could have.
	 * It provides information on how the equipment is connected to the application.
	 */
	public enum ConnectionState
	{
		/**
		 * Equipment not connected to the application.
		 */
		STATE_DISCONNECTED,
		/**
		 * Connection between the application and equipment in progress.
		 */
		STATE_CONNECTING,
		/**
		 * Equipment successfully connected to the application.
		 */
    	STATE_CONNECTED,
    	/**
    	 * Equipment is successfully connected and the application is retrieving the available services from equipment.
    	 */
    	STATE_DISCOVERING_SERVICES
    }
	
	// Current connection state
	private ConnectionState m_clientState;
	
	// RSSI of the client
	private int m_clientRSSI;
	
	/**
	 * <code>OnClientStateListener</code> define callback interface to base bluetooth connection events
	 */
	private OnClientStateListener m_clientStateListener;
	
	/**
	 * Handles various events fired by the Service.
	 * ACTION_GATT_CONNECTED: connected to a GATT server.
	 * ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	 * ACTION_GATT_SERVICES_DISCOVERING: Base Service Discovery in progress.
	 * ACTION_GATT_SERVICES_DISCOVERED: Base Service Discovery completed.
	 * ACTION_GATT_RSSI_CHANGED: RSSI read completed.
	 * ACTION_GATT_MTU_CHANGED: MTU request completed.
	 *
	 */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // These action strings must match makeGattUpdateIntentFilter(). An action missing
            // there never reaches this receiver.
            if (GATTUpdateService.ACTION_GATT_CONNECTED.equals(action))
            {
            	m_clientState = ConnectionState.STATE_CONNECTED;
            }
            else if (GATTUpdateService.ACTION_GATT_DISCONNECTED.equals(action))
            {
            	m_clientState = ConnectionState.STATE_DISCONNECTED;
            }
            else if (GATTUpdateService.ACTION_GATT_SERVICES_DISCOVERING.equals(action))
            {
            	m_clientState = ConnectionState.STATE_DISCOVERING_SERVICES;
            }
            else if (GATTUpdateService.ACTION_GATT_SERVICES_DISCOVERED.equals(action))
            {
                // The service cache is refreshed only once, on the first discovery after the flag
                // was set.
                if (m_willDoFirmwareUpdate)
                {
                    m_updateService.forceRefreshServicesAtDisconnection(true);
                    m_updateService.refreshDeviceCache();

                    m_willDoFirmwareUpdate = false;
                }

            	m_clientState = ConnectionState.STATE_CONNECTED;
            }
            else if (GATTUpdateService.ACTION_GATT_RSSI_CHANGED.equals(action))
            {
            	// If the reading of the RSSI is a success
            	final int status = intent.getIntExtra(GATTUpdateService.EXTRA_STS, BluetoothGatt.GATT_FAILURE);
                // A missing status defaults to GATT_FAILURE, so only an explicit GATT_SUCCESS
                // updates the RSSI. On failure the previous RSSI is still reported below.
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                	// Retrieve the new RSSI
                	m_clientRSSI = intent.getIntExtra(GATTUpdateService.EXTRA_VALUE, 0);
                }
            }
            else if (GATTUpdateService.ACTION_GATT_MTU_CHANGED.equals(action))
            {
                // MTU results go only to onMTUChanged and return early, so onClientStateChanged is
                // never called for them.
                if (m_clientStateListener == null)
                {
                    return;
                }

                // Check if the MTU request was a success
                final int status = intent.getIntExtra(GATTUpdateService.EXTRA_STS, BluetoothGatt.GATT_FAILURE);
                // A failed request is reported as (false, 0), never with the old MTU.
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    // Get the new MTU
                    int mtu = intent.getIntExtra(GATTUpdateService.EXTRA_VALUE, 0);
                    m_clientStateListener.onMTUChanged(true, mtu);
                }
                else
                {
                    m_clientStateListener.onMTUChanged(false, 0);
                }

                return;
            }


            // All other actions, including an RSSI update, report the current state with the last
            // known RSSI.
            if (m_clientStateListener != null)
            {
            	m_clientStateListener.onClientStateChanged(m_clientState, m_clientRSSI);
            }
        }
    };
    
    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder must be GATTUpdateService.LocalBinder, otherwise the cast throws.
            m_updateService = ((GATTUpdateService.LocalBinder) service).getService();
            // A failed initialize is only logged, and connect is still attempted.
            if (!m_updateService.initialize(m_adptr))
            {
                Logger.getInstance().logError(TAG, "Unable to initialize Bluetooth");
            }
            // Automatically connects to the device upon start-up initialization.
            m_updateService.connect(m_device);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            Logger.getInstance().logWarning(TAG, "onServiceDisonnected()");
            // Reached only when the service is lost unexpectedly. The listener then sees
            // DISCONNECTED with RSSI 0.
            m_updateService.close();
            m_updateService = null;
            m_clientState = ConnectionState.STATE_DISCONNECTED;
            if (m_clientStateListener != null)
            {
            	m_clientStateListener.onClientStateChanged(m_clientState, 0);
            }
        }
    };
    
    //Time to schedule to read the RSSI
    private int m_rssiUpdatePeriod = 1000; // 1 second

    //Timer used to schedule the reading of the RSSI
    private Timer m_rssiUpdateTimer = new Timer();
    
    //Task that reads the RSSI
    private Runnable m_rssiUpdateTask = new Runnable() {
		
		// Runs on the Timer thread every m_rssiUpdatePeriod ms, default 1000. It reads only while
		// the service is bound and connected.
		@Override
		public void run() 
		{
			if (m_updateService != null) // If the connection is established and it is connected, then read the RSSI
			{
				if (m_updateService.getConnectionState() == BluetoothProfile.STATE_CONNECTED)
				{
					m_updateService.readRSSI();
				}
			}
		}
	};
    
	/**
	 * Constructor
	 * 
	 * @param provideParent
	 * 				Activity of the parent creating the client
	 * @param adptr
	 * 				Bluetooth adapter used by the client
	 */
	public GATTClient(Activity provideParent, BluetoothAdapter adptr)
	{
		// Nothing is bound here. start() binds the service and registers the receiver.
		m_parentActivity = provideParent;
		m_adptr = adptr;
		m_clientState = ConnectionState.STATE_DISCONNECTED;
		m_clientStateListener = null;
	}

	/**
	 * Retrieve the Bluetooth device associated to the client
	 *
	 * @return Bluetooth device of the client
	 */
	public BluetoothDevice getDevice()
	{
		return m_device;
	}

    /**
     * Force the refresh of the services of the device at disconnection
     *
     * @param value true to force the refresh
     */
    public void forceRefreshServicesAtDisconnection(boolean value)
    {
        if( m_updateService != null )
        {
            m_updateService.forceRefreshServicesAtDisconnection(value);
        }
    }

    /**
     * Takes effect at the next SERVICES_DISCOVERED broadcast, not immediately.
     */
    public void forceRefreshServicesAtDiscoverServiceForDFU()
    {
        m_willDoFirmwareUpdate = true;
    }

	/**
	 * Launch Broadcast and bind to connect to a specified Bluetooth device.
	 * 
	 * @param device BTLE device to connect on
	 * @param onClientStateListener listener to notify of connection events
	 * @return Operation success. If false, could not connect to the device.
	 */
    public boolean start(BluetoothDevice device, OnClientStateListener onClientStateListener)
    {
    	Logger.getInstance().logDebug(TAG, "start client");

        boolean result = true;
        
        m_device = device;
        // The listener is set before binding, so the first connection events already reach it.
        registerClientStateListener(onClientStateListener);
        
        Intent gattServiceIntent = new Intent(m_parentActivity, GATTUpdateService.class);
        Logger.getInstance().logDebug(TAG, "start(): try to bind GATT connection service");
        // Binding is asynchronous. onServiceConnected connects to m_device itself.
        m_parentActivity.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        m_parentActivity.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        
        // On a fresh start m_updateService is still null, so true only means the bind was
        // requested.
        if(m_updateService != null && m_device != null)
        {
        	result = m_updateService.connect(m_device);
        	Logger.getInstance().logDebug(TAG, "Connect request result=" + result);
        }
        
        return result;
    }
    
    /**
     * Stop the client and release the base service.
     */
    public void stop()
    {
    	// The RSSI timer is cancelled; enableRSSIUpdate makes a new one.
    	Logger.getInstance().logWarning(TAG, "stop()");
    	
    	// cancel timer that reads the RSSI
    	m_rssiUpdateTimer.cancel();
    	
    	// Unregister broadcast receiver
    	try
    	{
    		// unregisterReceiver throws IllegalArgumentException when nothing is registered.
    		// Catching it lets stop() run twice or before start().
    		m_parentActivity.unregisterReceiver(mGattUpdateReceiver);
    	}
    	catch (IllegalArgumentException e)
    	{
        	Logger.getInstance().logWarning(TAG, "Receiver not registered");
    	}
        
    	// The state is set directly, and the listener is not told of this change.
    	m_clientState = ConnectionState.STATE_DISCONNECTED;
    	
    	// Unbind service
    	try
    	{
    		// Unbinding does not call onServiceDisconnected, so the service is closed and dropped
    		// here instead.
    		m_parentActivity.unbindService(mServiceConnection);
    	}
    	catch (IllegalArgumentException e)
    	{
            Logger.getInstance().logWarning(TAG, "Service not registered");
    	}

    	if(m_updateService != null)
    	{
    		m_updateService.close();
    		m_updateService = null;
    	}
    }

    /**
     * Initiate a connection request to the Bluetooth device of the client.
     *
     * @param device BLE device to connect on
     * @return Operation success. If false, could not connect to the device.
     */
    public boolean connectToDevice(BluetoothDevice device)
    {
    	boolean result = false;
    	
        // Connects only from DISCONNECTED with a bound service. The given device becomes the
        // client's device. A refused request leaves the client DISCONNECTED.
        if((m_updateService != null)&&(m_clientState  == ConnectionState.STATE_DISCONNECTED))
        {
        	m_clientState = ConnectionState.STATE_CONNECTING;
        	m_device = device;
        	result = m_updateService.connect(m_device);
        	if (!result)
        	{
        		m_clientState = ConnectionState.STATE_DISCONNECTED;
        	}
        }
        
        return result;
    }

    /**
     * Initiate a MTU request to the Bluetooth device.
     *
     * @param newMTU requested MTU
     * @return Operation success.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean requestMTU(int newMTU)
    {
        // Call only while the service is bound, because m_updateService is not tested here. MTU
        // requests need API 21.
        return m_updateService.requestMTUChange(newMTU);
    }

    /**
     * Retrieve the current state of the client and its device
     *
     * @return Current state
     */
	public ConnectionState getClientState()
	{
		return m_clientState;
	}
    
    /**
     * Retrieves the list of GATT Services available on the Bluetooth device.
     * 
     * @return the list of GATT Services available on the Bluetooth device.
     */
    public ArrayList<BluetoothGattService> getServices()
    {
        // This and the service, characteristic and GATT-service-object getters below require a
        // bound service, or they throw NullPointerException.
        return m_updateService.getSupportedGattServices();
    }

    /**
     * Retrieves the specified GATT Service available on the Bluetooth device.
     *
     * @param svcUUID  UUID of the service to retrieve
     *
     * @return the specified GATT Service available on the Bluetooth device.
     */
    public BluetoothGattService getService(UUID svcUUID)
    {
        return m_updateService.getSupportedGattService(svcUUID);
    }

    /**
     * Retrieves the Service Manager to access the link characteristics of the provided Bluetooth device.
     * 
     * @return The Service Manager that handles all communications between a particular Bluetooth device
     * and its operating code.
     */
    public GATTUpdateService getGATTUpdateService()
    {
    	return m_updateService;
    }
    
    /**
     * Retrieves the characteristics from a specified GATT Service.
     * 
     * @param svcUUID
     * 			ID of the service in UUID format
     * 
     * @return the list of GATT properties characteristics from a specified GATT Service.
     */
    public ArrayList<BluetoothGattCharacteristic> getCharacteristics(UUID svcUUID)
    {
    	return m_updateService.getSupportedGattCharacteristics(svcUUID);
    }

    /**
     * Retrieves the characteristic identified by chrUUID from a specified GATT Service.
     * 
     * @param svcUUID
     * 			ID of the service in UUID format
     * @param chrUUID
     * 			ID of the characteristic in UUID format
     * 
     * @return the specified GATT characteristic from a specified GATT Service.
     */
    public BluetoothGattCharacteristic getCharacteristics(UUID svcUUID, UUID chrUUID)
    {
        return m_updateService.getSupportedGattCharacteristic(svcUUID, chrUUID);
    }

    /**
     * Request the refresh of all the GATT properties of a GATT service. At every read,
     * the value of the property is retrieved from the device.
     * The descriptors of each characteristic are read as well.
     * 
     * @param gattService
     * 			GATT service to refresh
     */
    public void refreshGATTService(BluetoothGattService gattService)
    {
    	// Reads are issued only in STATE_CONNECTED, so nothing is read while services are still
    	// being discovered. Each characteristic is read before its descriptors.
    	if (m_clientState == ConnectionState.STATE_CONNECTED)
    	{
	    	for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics())
	    	{
	    		m_updateService.readCharacteristic(characteristic);
	    		for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors())
	    		{
	    			m_updateService.readDescriptor(descriptor);
	    		}
	    	}
    	}
    }

    /**
     * Request the refresh of a GATT property. At this read, the value of the property is retrieved from the device.
     * 
     * @param characteristic
     * 			GATT characteristic to refresh
     */
	public void refreshGATTCharacteristic(BluetoothGattCharacteristic characteristic)
    {
    	if (m_clientState == ConnectionState.STATE_CONNECTED)
    	{
    		m_updateService.readCharacteristic(characteristic);
    	}
    }

    /**
     * Request the refresh of a GATT property. At this read, the value of the property is retrieved from the device.
     * 
     * @param descriptor
     * 			GATT descriptor to refresh
     */
	public void refreshGATTDescriptor(BluetoothGattDescriptor descriptor)
    {
    	if (m_clientState == ConnectionState.STATE_CONNECTED)
    	{
    		m_updateService.readDescriptor(descriptor);
    	}
    }

    /**
     * Request the write of a GATT property. At this write, the value of the property is sent to the device.
     * 
     * @param characteristic
     * 			GATT characteristic to write
     */
	public void saveGATTCharacteristic(BluetoothGattCharacteristic characteristic)
    {
    	if (m_clientState == ConnectionState.STATE_CONNECTED)
    	{
    		m_updateService.persistCharacteristic(characteristic);
    	}
    }

    /**
     * Request the write of a GATT property. At this write, the value of the property is sent to the device.
     * 
     * @param descriptor
     * 			GATT descriptor to write
     */
	public void saveGATTDescriptor(BluetoothGattDescriptor descriptor)
    {
    	if (m_clientState == ConnectionState.STATE_CONNECTED)
    	{
    		m_updateService.persistDescriptor(descriptor);
    	}
    }

    /**
     * Register the listener that monitor the connection and disconnection of an equipment.
     * 
     * @param newConnectionListener
     * 			listener from an external base bluetooth connection class
     */
    public void registerClientStateListener(OnClientStateListener newConnectionListener)
    {
    	m_clientStateListener = newConnectionListener;
    }

    /**
     * Enable or disable the reception of the notifications sent by the equipment for a characteristic. It will 
     * happen when the equipment will send a notification for a defined property.
     * 
     * @param charac Characteristic to enable/disable
     * @param enable Enable/Disable the asynchronous reception of notification messages from the equipment if they are available for the properties of the characteristic.<br>
     * <b>true</b> to enable reception of notification from the equipment.<br>
     * <b>false</b> to disable reception of notification from the equipment.
     * @param listener Listener to run upon notification event handling. Must be provided to enable the reception of notification messages.
     * @return Operation success.
     */
    public boolean registerNotificationListener(BluetoothGattCharacteristic charac, boolean enable, OnNotificationListener listener)
    {
    	boolean result = false;
    	
    	if (charac != null && m_updateService != null)
    	{
    		// Enabling needs a listener. Disabling accepts null.
    		if (listener == null && enable)
    		{
            	Logger.getInstance().logWarning(TAG, "listener not set for enabling a notification");
    		}
    		else
    		{
    			result = m_updateService.setCharacteristicNotification(charac, listener, enable);
    		}
    	}
    	else
    	{
    		Logger.getInstance().logWarning(TAG, "registerNotificationListener():characteristic or base service not set");
    	}
    	
    	return result;
    }

    /**
     * Register the callback listener to execute on receiving a read response from the equipment (asynchronous read).
     * A read request needs to be send to the equipment using the characteristic and descriptor.
     * 
     * @param characteristic characteristic to read
     * @param descriptor descriptor of the characteristic to read
     * @param onRead callback listener to receive data from the read action
     */
    public void registerReadListener(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, OnReadListener onRead)
    {
    	if (characteristic != null && m_updateService != null)
    	{
    		m_updateService.registerReadListener(characteristic, descriptor, onRead);
    	}
    	else
    	{
    		Logger.getInstance().logWarning(TAG, "registerReadListener():characteristic or base service not set");
    	}
    }

    /**
     * Register the callback listener to execute on receiving a write response from the equipment (asynchronous write). A write request needs to be send to the equipment using the characteristic and descriptor.
     * 
     * @param characteristic characteristic to write
     * @param descriptor descriptor of the characteristic to write
     * @param onWrite callback listener to receive data from the write action
     */
    public void registerWriteListener(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, OnWriteListener onWrite)
    {
    	if (characteristic != null && m_updateService != null)
    	{
    		m_updateService.registerWriteListener(characteristic, descriptor, onWrite);
    	}
    	else
    	{
    		Logger.getInstance().logWarning(TAG, "registerWriteListener():characteristic or base service not set");
    	}
    }

    /**
     *  Enable/Disable the update of the RSSI of the client that it is connected to
     *  
     * @param enable Enable/Disable the update of the RSSI of the client. <br>
     * <b>true</b> to enable the update the RSSI. <br>
     * <b>false</b> to disable the update the RSSI.
     * @param updatePeriod Update period in milliseconds
     */
    public void enableRSSIUpdate(boolean enable, int updatePeriod)
    {
    	if (enable)
    	{
    		m_rssiUpdatePeriod = updatePeriod;
    		// A Timer cannot schedule again once cancelled, nor a TimerTask twice, so each enabling
    		// replaces the timer (ending the one before) and schedules a new task that reads the RSSI.
    		m_rssiUpdateTimer.cancel();
    		m_rssiUpdateTimer = new Timer();
    		m_rssiUpdateTimer.schedule(new TimerTask() {
    			@Override
    			public void run()
    			{
    				m_rssiUpdateTask.run();
    			}
    		}, m_rssiUpdatePeriod, m_rssiUpdatePeriod);
    	}
    	else
    	{
    		// Cancels the whole timer; enabling again makes a new one.
    		m_rssiUpdateTimer.cancel();
    	}
    }
    
    
    /**
     * Intent Filter for the GATTUpdateService broadcasts
     *
     * @return GATTUpdateService intent filter
     */
    private static IntentFilter makeGattUpdateIntentFilter()
    {
        // Must list every action handled in mGattUpdateReceiver, using the same strings.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GATTUpdateService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(GATTUpdateService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(GATTUpdateService.ACTION_GATT_SERVICES_DISCOVERING);
        intentFilter.addAction(GATTUpdateService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(GATTUpdateService.ACTION_GATT_RSSI_CHANGED);
        intentFilter.addAction(GATTUpdateService.ACTION_GATT_MTU_CHANGED);
        
        return intentFilter;
    }
}
