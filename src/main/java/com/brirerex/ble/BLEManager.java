package com.brirerex.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.brirerex.ble.client.GATTClient;
import com.brirerex.ble.client.OnClientStateListener;
import com.brirerex.ble.scan.BLEScanService;
import com.brirerex.ble.scan.DeviceDiscoveryListener;
import com.brirerex.ble.scan.L21BLEScanService;
import com.brirerex.ble.scan.LegacyBLEScanService;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Manager creating BLE services and returning instances of classes necessary to work on BLE protocol : 
 *  - Scanner
 *  - GATT Client
 *
 */
public class BLEManager
{
	/**
	 * Request codes for the activity's result callbacks. Keep them distinct from each other and
	 * from any other request code the same activity uses.
	 */
	public final static int REQUEST_ENABLE_BT = 2846;
    public final static int REQUEST_COARSE_LOCATION = 2847;
    
    /**
     * Values returned by getScanStatus(): ONGOING while the scan runs; after it, COMPLETED if any
     * device was kept, EMPTY if none.
     */
    public final static int SCAN_EMPTY		= 0;
	public final static int SCAN_ONGOING	= 1;
	public final static int SCAN_COMPLETED	= 2;
	
    /**
     * sharedManager is assigned only together with initialized, so getInstance() returns null
     * until getInstance(activity) has run once.
     */
    private static BLEManager sharedManager = null;
    private static boolean initialized = false;

    private Activity m_parentActivity = null;
    private BluetoothAdapter m_bleAdptr = null;
    private ArrayList<GATTClient> m_gattClients = null;
    private BLEScanService m_scanService = null;
    private boolean m_scanServiceBound = false;
    private ServiceConnection m_bleScanServiceConnection = null;

    private DeviceDiscoveryListener m_deviceDiscoveryListener = null;

    /**
     * Do not create a BLEManager using constructor. Instead, use BLEManager.getInstance(activity) method to create a singleton of class.
     *
     * @param activity Parent activity. It is used to retrieve the system Bluetooth service and to bind the scan service.
     */
    private BLEManager(Activity activity)
    {
        m_parentActivity = activity;
        m_bleAdptr = null;
        m_gattClients = new ArrayList<GATTClient>();

        // Bound asynchronously after open() calls bindService. Until onServiceConnected runs,
        // m_scanService is null and initBLEScan() returns false.
        m_bleScanServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) 
            {
            	// This SDK test must match the one in open(). The binder is cast to the class of
            	// the service that was bound, so a mismatch throws ClassCastException.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) // Android 5.0 or higher
            	{ 
	                // We've bound to the scan service, cast the IBinder and get the service instance
	                L21BLEScanService.BLEScanBinder binder = (L21BLEScanService.BLEScanBinder) service;
	                m_scanService = binder.getService();
            	}
            	else // If the version is lower than Android 5.0 
            	{
            		LegacyBLEScanService.BLEScanBinder binder = (LegacyBLEScanService.BLEScanBinder)service;
            		m_scanService = binder.getService();
            	}
            	
            	m_scanServiceBound = true;
            	// m_bleAdptr was set in open() before bindService, so the scan service gets the
            	// adapter that was checked to be enabled.
            	m_scanService.init(m_bleAdptr); // BLE scanning prepare
            	
            	// Only the listener stored at this moment is passed on.
            	// registerCallbackOnDeviceDiscovery() only stores it, so register before open()
            	// for it to reach the service.
            	if( m_deviceDiscoveryListener != null ) 
            	{
            		m_scanService.setDeviceDiscoveryListener(m_deviceDiscoveryListener);
            	}
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) 
            {
            	// m_scanService is kept. initBLEScan() also tests this flag, so no scan starts on
            	// a lost service.
            	m_scanServiceBound = false;
            }
        };
    }

    /**
     * Retrieve the main instance of the BLEManager
     *
     * @return BLEManager instance, null if not created yet
     */
    public static BLEManager getInstance()
    {
        BLEManager toReturn = null;
        if(!initialized)
        {
            return null;
        }
        else
        {
            toReturn = sharedManager;
        }

        return toReturn;
    }

    /**
     * Retrieve the main instance of the BLEManager or create if not already done 
     *
     * @param activity Parent activity
     * @return BLEManager instance 
     */
    public static BLEManager getInstance(Activity activity)
    {
        if(!initialized)
        {
            sharedManager = new BLEManager(activity);
            initialized = true;
        }
        else
        {
        	// Later calls only swap the parent activity. New GATT clients use the most recent
        	// activity; the scan service is bound through the application context.
        	sharedManager.m_parentActivity = activity;
        }

        return sharedManager;
    }

    public Activity getParentActivity()
    {
    	return m_parentActivity;
    }
    
    /**
     * Open all BLE services associated to this Bluetooth adapter
     *
     * @return true if the service has been opened or it is already opened, false if Bluetooth is not available or not enabled
     */
    public boolean open()
    {
    	boolean result = true;
    	
    	// While an adapter is held, open() does nothing and returns true. close() clears it so the
    	// next open() binds again.
    	if( m_bleAdptr == null )
    	{
	        BluetoothManager btManager = (BluetoothManager) m_parentActivity.getSystemService(Context.BLUETOOTH_SERVICE);
	        m_bleAdptr = btManager.getAdapter();
	        // With no adapter, or with Bluetooth disabled, open() returns false and binds nothing.
	        if ((m_bleAdptr == null)||(!m_bleAdptr.isEnabled()))
	        {
	            result = false;
	            // Not kept, so the next open() checks it again and binds once Bluetooth is on.
	            m_bleAdptr = null;
	        }
	        else
	        {
	            Intent bleScanServiceIntent;
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Android 5.0 or higher
	            	bleScanServiceIntent = new Intent(m_parentActivity, L21BLEScanService.class);
	            } else { 
	            	bleScanServiceIntent = new Intent(m_parentActivity, LegacyBLEScanService.class);
	            }
	            
	            // True only means the bind was accepted. The service instance arrives later in
	            // onServiceConnected. The application context holds the binding, so close() can
	            // unbind it whichever activity is the parent by then.
	            result = m_parentActivity.getApplicationContext().bindService(bleScanServiceIntent, m_bleScanServiceConnection, Context.BIND_AUTO_CREATE);
	        }
    	}

        return result;
    }

    /**
     * Close all BLE services associated to this Bluetooth adapter
     *
     */
    public void close()
    {
    	// An adapter is held only after open() bound the scan service, so it is unbound here even
    	// before onServiceConnected or after onServiceDisconnected. The flag is cleared here
    	// because unbinding does not call onServiceDisconnected.
    	if( m_bleAdptr != null )
    	{
	        //unbind Scan BLE service
	    	m_parentActivity.getApplicationContext().unbindService(m_bleScanServiceConnection);
	    	m_scanServiceBound = false;
    	}
    	
    	// Close all opened GATTClients
    	for( GATTClient client : m_gattClients )
    	{
    		// Only clients not already disconnected are stopped. Every client is still dropped
    		// from the list just after.
    		if( client.getClientState() != GATTClient.ConnectionState.STATE_DISCONNECTED )
    		{
    			client.stop();
    		}
    	}
    	
    	m_gattClients.clear();
    	// Clearing the adapter lets the next open() fetch it again and rebind the scan service.
    	m_bleAdptr = null;
    }

    /**
     * Launch the scan of BLE Devices around.
     *
     * @param serviceFilterUuids List of GATT Service UUIDs that must match to retrieve a device
     * @param timeoutInMs Timeout for the scan in milliseconds
     * @return Scan successfully launched. <b>false</b> if BLE service is not opened.
     */
	public boolean initBLEScan(UUID[] serviceFilterUuids, int timeoutInMs)
	{
		boolean result = false;
		// test if the service is open
        if(m_scanService != null && m_scanServiceBound)
        {	
        	m_scanService.scanDevices(serviceFilterUuids,timeoutInMs);
        	result = true;
        }
		
		return result;
	}

    /**
     * Interrupt immediately the scan of BLE Devices
     *
     */
	public void interruptBLEScan()
	{
		if( m_scanService != null )
		{
			m_scanService.interruptScanDevices();
		}
	}

    /**
     * Get the current status of the BLE scan
     *
     * @return Current scan status
     */
	public int getScanStatus()
	{
		int result = SCAN_EMPTY;
		
		// Call only after the scan service is connected, because m_scanService is dereferenced
		// without a test.
		if (m_scanService.isScanning())
		{
			result = SCAN_ONGOING;
		}
		else
		{
			if (m_scanService.getBleDevices().size() > 0)
			{
				result = SCAN_COMPLETED;
			}
			else
			{
				result = SCAN_EMPTY;
			}
		}
		
		return result;
	}

    /**
     * Register the device discovery listener
     *
     * @param deviceListener Listener notified during scan
     */
    public void registerCallbackOnDeviceDiscovery(DeviceDiscoveryListener deviceListener)
    {
    	m_deviceDiscoveryListener = deviceListener;
    }
    
    /**
     * Retrieve the list of BLE devices found during the last scan. This list is filled by the scan.
     *
     * @return List of found devices, empty if the scan service is not available.
     */
	public ArrayList<BluetoothDevice> getBLEDevices()
	{
		ArrayList<BluetoothDevice> result = null;

		if( m_scanService == null )
		{
			result = new ArrayList<BluetoothDevice>();
		} else {
			result = m_scanService.getBleDevices();
		}

		return result;
	}

    /**
     * Retrieve the BLE device with a specified MAC address from the current list of known devices
     *
     * @param macAddress MAC Address of the device
     * @return Corresponding device, null if not found
     */
	public BluetoothDevice getBLEDevice(String macAddress)
	{
		// Same precondition as getScanStatus(). The first device whose address equals macAddress
		// exactly (case-sensitive) is returned.
		ArrayList<BluetoothDevice> btDevices = m_scanService.getBleDevices();
		BluetoothDevice result = null;
		
		for (BluetoothDevice device : btDevices)
		{
			if (device.getAddress().equals(macAddress))
			{
				result = device;
				break;
			}
		}
		
		return result;
	}
	
    /**
     * Create a {@link GATTClient} instance associated to a specified BLE device that can be connected to the device.
     * 
     *
     * @param device BLE Device
     * @param clientStateListener Listener notified on state updates of the {@link GATTClient}
     * @return Client instance
     */
	public GATTClient createClientForDevice(BluetoothDevice device, OnClientStateListener clientStateListener)
	{
		// m_bleAdptr is null if open() has not succeeded or close() has run. The client is started
		// and tracked at once.
		GATTClient result = new GATTClient(m_parentActivity, m_bleAdptr);

		result.start(device, clientStateListener);
		m_gattClients.add(result);

		return result;
	}

    /**
     * Create a {@link GATTClient} instance associated to the device with a specified MAC address that can be connected to the device.
     * 
     *
     * @param macAddress MAC Address of the device
     * @param clientStateListener Listener notified on state updates of the {@link GATTClient}
     * @return Client instance or null if the device could not be retrieved
     */
	public GATTClient createClientForDevice(String macAddress, OnClientStateListener clientStateListener)
	{
		// BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed
		// address. When no device is returned, the client built here is discarded unstarted.
		GATTClient result = new GATTClient(m_parentActivity, m_bleAdptr);
		
		// retrieves a BTDevice from the macaddress
		BluetoothDevice btDevice = m_bleAdptr.getRemoteDevice(macAddress);
				
		// creates a GATT client using our gatt client wrapper with the selected BTDevice 
		if (btDevice == null)
		{
			result = null;
		}
		else
		{
			result.start(btDevice, clientStateListener);
			m_gattClients.add(result);
		}
				
		return result;
	}

    /**
     * Remove from the internal list the GATT client associated to a specified device
     *
     * @param client Client to remove from the list
     */
	public void removeClientForDevice(GATTClient client)
	{
        // Only removes the client from tracking. It is not stopped, so close() will no longer stop
        // it.
        m_gattClients.remove(client);
	}
	
    /**
     * Retrieve all the {@link GATTClient} instances created for devices
     *
     * @return List of all instances
     */
	public ArrayList<GATTClient> getClients()
	{
		// Returns the manager's own list. Changes made by the caller affect what close() stops.
		return m_gattClients;
	}

    public ArrayList<GATTClient> getConnectedClients()
    {
        ArrayList<GATTClient> result = new ArrayList<GATTClient>();

        for( GATTClient client : m_gattClients )
        {
            // Only STATE_CONNECTED counts. Clients that are connecting or still discovering
            // services are left out.
            if( client.getClientState() == GATTClient.ConnectionState.STATE_CONNECTED )
            {
                result.add(client);
            }
        }

        return result;
    }

}
