/*
 * STAND-IN for a cylinder that winds watches: a stand-in BLE peripheral that advertises the cylinder
 * service with its battery and configured flag, and serves the cylinder's GATT table: generic access
 * (name), battery (notifying), monitoring (state, notifying) and configuration (CW turns, CCW turns,
 * cycle timeout, torque, protection, detection threshold; writing the reset characteristic puts its
 * factory defaults back).
 */
package com.brirerex.stubs;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class StandInCylinder extends StandInPeripheral {

    public static final UUID ADVERTISED_SERVICE = UUID.fromString("3628703a-619d-452a-8916-41ca880efc94");
    public static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID MONITOR_SERVICE = UUID.fromString("36283a70-619d-452a-8916-41ca880efc94");
    public static final UUID STATE = UUID.fromString("36283a74-619d-452a-8916-41ca880efc94");
    public static final UUID CONFIG_SERVICE = UUID.fromString("f7a77300-7b86-4a34-a86b-1033a974aacf");
    public static final UUID CW_TURNS = UUID.fromString("f7a77301-7b86-4a34-a86b-1033a974aacf");
    public static final UUID CCW_TURNS = UUID.fromString("f7a77302-7b86-4a34-a86b-1033a974aacf");
    public static final UUID CYCLE_TIMEOUT = UUID.fromString("f7a77303-7b86-4a34-a86b-1033a974aacf");
    public static final UUID TORQUE = UUID.fromString("f7a77304-7b86-4a34-a86b-1033a974aacf");
    public static final UUID PROTECTION = UUID.fromString("f7a77305-7b86-4a34-a86b-1033a974aacf");
    public static final UUID THRESHOLD = UUID.fromString("f7a77306-7b86-4a34-a86b-1033a974aacf");
    public static final UUID RESET = UUID.fromString("f7a77307-7b86-4a34-a86b-1033a974aacf");

    private static final int RW = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int RN = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    /**
     * @param address Bluetooth address
     * @param name advertised and GATT name
     * @param configured the configured flag it advertises
     * @param battery battery level in %
     * @param longForm manufacturer data with the 95 03 identifier, else battery and flag only
     */
    public StandInCylinder(String address, String name, boolean configured, int battery, boolean longForm) {
        super(address, name, scanRecord(ADVERTISED_SERVICE, longForm
                ? new byte[] {(byte) 0x95, 0x03, (byte) battery, (byte) (configured ? 1 : 0)}
                : new byte[] {(byte) battery, (byte) (configured ? 1 : 0)}));
        addCharacteristic(GENERIC_ACCESS, NAME, RW, name.getBytes(StandardCharsets.UTF_8));
        addCharacteristic(BATTERY_SERVICE, BATTERY, RN, new byte[] {(byte) battery});
        addCharacteristic(MONITOR_SERVICE, STATE, RN, new byte[] {3});
        for (UUID chr : new UUID[] {CW_TURNS, CCW_TURNS, CYCLE_TIMEOUT, TORQUE, PROTECTION, THRESHOLD}) {
            addCharacteristic(CONFIG_SERVICE, chr, RW, null);
        }
        addCharacteristic(CONFIG_SERVICE, RESET, BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[] {0});
        factoryDefaults();
    }

    private void factoryDefaults() {
        setValue(CW_TURNS, twoBytes(300));
        setValue(CCW_TURNS, twoBytes(300));
        setValue(CYCLE_TIMEOUT, twoBytes(180));
        setValue(TORQUE, new byte[] {60});
        setValue(PROTECTION, twoBytes(900));
        setValue(THRESHOLD, twoBytes(450));
    }

    /** Little-endian, as the cylinder holds its two-byte settings */
    public static byte[] twoBytes(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8)};
    }

    /** A two-byte setting as the cylinder holds it */
    public int twoByteValue(UUID characteristic) {
        byte[] value = value(characteristic);
        return (value[0] & 0xff) | (value[1] & 0xff) << 8;
    }

    public String name() {
        return new String(value(NAME), StandardCharsets.UTF_8);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (RESET.equals(characteristic)) {
            factoryDefaults();
        } else {
            super.onWrite(characteristic, value);
        }
    }

    public void setBattery(int percent) {
        notifyValue(BATTERY, new byte[] {(byte) percent});
    }

    public void setState(int state) {
        notifyValue(STATE, new byte[] {(byte) state});
    }
}
