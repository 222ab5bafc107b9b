/*
 * STAND-IN for the phone. Robolectric plays the Android system but leaves to a real device what a
 * phone has: Bluetooth LE hardware, an adapter switched on, the location mode, the user's answer to
 * the location permission, and the binding of the app's services. This sets them up.
 */
package com.brirerex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.brirerex.ble.client.GATTUpdateService;
import com.brirerex.ble.scan.L21BLEScanService;
import com.brirerex.ble.scan.LegacyBLEScanService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class StandInPhone {

    private StandInPhone() {
    }

    /** A phone with BLE, Bluetooth and location on, and the location permission granted. */
    public static void setUp() {
        setUp(true, true, true);
    }

    /**
     * @param bleFeature the phone has Bluetooth LE
     * @param bluetoothOn the adapter is switched on
     * @param locationOn the location mode is not off
     */
    public static void setUp(boolean bleFeature, boolean bluetoothOn, boolean locationOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bleFeature);
        shadowOf(adapter()).setEnabled(bluetoothOn);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                locationOn ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // bindService is answered with the binder of the real service, created once as Android does;
        // unbinding does not call onServiceDisconnected on Android
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        bind(app, L21BLEScanService.class);
        bind(app, LegacyBLEScanService.class);
        bind(app, GATTUpdateService.class);
    }

    /** The user refuses the location permission: the app has to ask for it. */
    public static void refuseLocationPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private static void bind(Application app, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        Service service = Robolectric.setupService(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }
}
