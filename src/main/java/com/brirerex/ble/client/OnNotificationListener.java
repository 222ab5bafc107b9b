package com.brirerex.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * This interface is used to notify the reception of a characteristic notification.
 */
public interface OnNotificationListener
{
    /**
     * Called when the equipment notified a new value of a characteristic.
     *
     * @param characteristic characteristic holding the notified value
     */
    public void onNotificationReceived(BluetoothGattCharacteristic characteristic);
}
