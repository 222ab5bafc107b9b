package com.brirerex.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * This interface is used to notify the end of an asynchronous write request.
 */
public interface OnWriteListener
{
    /**
     * Called when the write of a characteristic or of a descriptor is completed.
     *
     * @param characteristic characteristic write, null for a descriptor
     * @param descriptor descriptor write, null for a characteristic
     * @param status GATT status of the operation
     */
    public void onWriteCompleted(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status);
}
