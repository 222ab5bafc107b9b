package com.brirerex.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * This interface is used to notify the end of an asynchronous read request.
 */
public interface OnReadListener
{
    /**
     * Called when the read of a characteristic or of a descriptor is completed.
     *
     * @param characteristic characteristic read, null for a descriptor
     * @param descriptor descriptor read, null for a characteristic
     * @param status GATT status of the operation
     */
    public void onReadCompleted(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status);
}
