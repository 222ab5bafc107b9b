/*
 * Holds one cylinder's Bluetooth identity plus its battery level and configured flag, built either
 * from given values or by walking a BLE advertisement scan record field by field. Equality and
 * hashing use only address and name, so two instances with the same address and name compare equal
 * even when battery or flag differ.
 */
package com.brirerex.cylinderble.model;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

public class CylinderInfo {

	private BluetoothDevice m_device = null;
	private String m_address;
	private String m_name;
	private boolean m_isConfigured;
	private int m_batteryLevel;
	
	public CylinderInfo(String address, String name, boolean isConfigured, int batteryLevel){
		this.m_address = address;
		this.m_name = name;
		this.m_isConfigured = isConfigured;
		this.m_batteryLevel = batteryLevel;
	}
	
	/**
	 * Each advertisement field is a length byte, which counts the type byte plus the data,
	 * followed by the type byte. Example: bytes 05 FF 95 03 50 01 give fieldLen 5 and type 0xFF
	 * with matching identifier bytes, so battery is 0x50 = 80 and configured is true.
	 */
	public CylinderInfo(BluetoothDevice device, byte[] scanRecord){
		int i = 0;
		byte[] advData = Arrays.copyOf(scanRecord, scanRecord.length);
		// -1 marks that no manufacturer field was matched; it is replaced by 0 after the loop.
		int batteryLevel = -1;
		boolean isConfigured = false;
		while(i < (advData.length-2))
		{
			// Masked so that lengths above 127 stay positive; a zero length stops parsing.
			int fieldLen = advData[i++] & 0xff;
			if(fieldLen == 0)
				break;
			if(i + fieldLen > advData.length)
				break;	// field does not fit in the record
			byte fieldValue = advData[i++];
			
			switch (fieldValue)
			{
				case 2:
				case 3:
					// UUID Partial/Full List (2 bytes)
					while(fieldLen > 1)
					{
						i+=2; 	// skip
						fieldLen-=2;
					}
					break;
				case 6:
				case 7:
					// UUID Partial/Full List (16 bytes)
					while(fieldLen >= 16)
					{
						i+=16; 	// skip
						fieldLen-=16;
					}
					break;
				case (byte) 0xFF:
					// Manufacturer Specific Data
					if(fieldLen == 5 && advData[i] == (byte) 0x95 && advData[i+1] == 0x03)
					{
						i += 2;	// skip the two identifier bytes
						batteryLevel = advData[i++] & 0xff;
						// The flag byte is compared as a signed byte, so only values 0x01 to 0x7F
						// mark the cylinder configured.
						if(advData[i++] > 0)
							isConfigured = true;
						else
							isConfigured = false;
						break;
					}
					// The three-byte form has no identifier bytes: one type byte, then battery,
					// then flag.
					if(fieldLen == 3)
					{
						batteryLevel = advData[i++] & 0xff;
						if(advData[i++] > 0)
							isConfigured = true;
						else
							isConfigured = false;
						break;
					}
					// other manufacturer data is skipped like any unknown field
				default:
					i += (fieldLen - 1);
					break;
			}
		}
		// With no matched manufacturer field, the cylinder reports battery 0 and not configured.
		if(batteryLevel<0)
		{
			batteryLevel = 0;
			isConfigured = false;
		}
		this.m_device = device;
		this.m_address = device.getAddress();
		this.m_name = device.getName();
		this.m_isConfigured = isConfigured;
		this.m_batteryLevel = batteryLevel;
	}
	
	
	@Override
	public boolean equals(Object o){
			if(o == null || this.getClass() != o.getClass())
				return false;
			CylinderInfo ci = (CylinderInfo)o;
			// The address is dereferenced directly, while the name is compared null-safely;
			// hashCode uses the same two fields, so equal instances hash alike.
			return (this.m_address.equals(ci.m_address) && (this.m_name==null?ci.m_name==null:this.m_name.equals(ci.m_name)));
	}
	
	@Override
	public int hashCode(){
		int result = 7;
		result = 31 * result + ((this.m_address == null) ? 0 : this.m_address.hashCode());
		result = 31 * result + ((this.m_name == null) ? 0 : this.m_name.hashCode());
		return result;
	}
	

	public BluetoothDevice getDevice() {
		return m_device;
	}
	
	public boolean isConfigured() {
		return m_isConfigured;
	}


	public int getBatteryLevel() {
		return m_batteryLevel;
	}
	

	public String getAddress() {
		return m_address;
	}
	

	public String getName() {
		return m_name;
	}
	
	public void setDevice(BluetoothDevice device) {
		this.m_device = device;
	}
	

	public void setConfigured(boolean isConfigured) {
		this.m_isConfigured = isConfigured;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.m_batteryLevel = batteryLevel;
	}


	public void setAddress(String address) {
		this.m_address = address;
	}


	public void setName(String name) {
		this.m_name = name;
	}


}
