/*
 * Describes one GATT operation as a type code from the GATT_JOB constants plus the characteristic,
 * descriptor and integer parameter it uses. The fields are set only by the constructor and read
 * back through getters. getTypeString turns the code into the name of its constant.
 */
package com.brirerex.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class GATTJob {
	
	//
	// Constants
	//
	public static final int GATT_JOB_READ_CHAR = 0;
	public static final int GATT_JOB_WRITE_CHAR = 1;
	public static final int GATT_JOB_READ_DESC = 2;
	public static final int GATT_JOB_WRITE_DESC = 3;
	public static final int GATT_JOB_READ_RSSI = 4;
	public static final int GATT_JOB_SET_MTU = 5;

	//
	// Attributes
	//
	private int m_type;
	private BluetoothGattCharacteristic m_characteristic;
	private BluetoothGattDescriptor m_descriptor;
	private int m_param;
	
	//
	// Methods
	//
	
	// Constructor
	public GATTJob(int type, BluetoothGattCharacteristic charac, BluetoothGattDescriptor descr, int param)
	{
		// Nothing is checked here. A type outside 0 to 5 is kept as it is and later reported as
		// UNKNOWN by getTypeString, and charac and descr are stored even when null.
		m_type = type;
		m_characteristic = charac;
		m_descriptor = descr;
		m_param = param;
	}

	// Getter
	public int getType()
	{
		return m_type;
	}

    // Getter
    public String getTypeString()
    {
        String res = "";

        switch(m_type)
        {
            case GATT_JOB_READ_CHAR:
                res = "GATT_JOB_READ_CHAR";
                break;
            case GATT_JOB_WRITE_CHAR:
                res = "GATT_JOB_WRITE_CHAR";
                break;
            case GATT_JOB_READ_DESC:
                res = "GATT_JOB_READ_DESC";
                break;
            case GATT_JOB_WRITE_DESC:
                res =  "GATT_JOB_WRITE_DESC";
                break;
            case GATT_JOB_READ_RSSI:
                res = "GATT_JOB_READ_RSSI";
                break;
            case GATT_JOB_SET_MTU:
                res = "GATT_JOB_SET_MTU";
                break;
            // Reached for any code without a constant, for example -1 or 6.
            default:
                res = "UNKNOWN";
                break;
        }

        return res;
    }

    // Getter
	public BluetoothGattCharacteristic getCharacteristic()
	{
		return m_characteristic;
	}

    // Getter
	public BluetoothGattDescriptor getDescriptor()
	{
		return m_descriptor;
	}

    // Getter
	public int getParameter()
	{
		return m_param;
	}

}
