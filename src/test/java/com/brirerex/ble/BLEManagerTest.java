/*
 * Checks that BLEManager.open returns false while Bluetooth is disabled and true once the adapter
 * is enabled. It then checks that a scan can be started and run past its timeout before close.
 */
package com.brirerex.ble;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brirerex.stubs.StandInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.UUID;

/**
 * BLEManager's open and close around the scan service
 */
@RunWith(RobolectricTestRunner.class)
public class BLEManagerTest {

    @Test
    public void openWithBluetoothOffBindsNothingAndOpensOnceItIsOn() {
        StandInPhone.setUp(true, false, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BLEManager manager = BLEManager.getInstance(activity);
        // the singleton may still hold the scan listener of an earlier test's activity
        manager.registerCallbackOnDeviceDiscovery(null);
        assertFalse(manager.open());
        // Enabling Bluetooth through the adapter's shadow is what makes the second open succeed.
        shadowOf(StandInPhone.adapter()).setEnabled(true);
        assertTrue(manager.open());
        // Runs the main looper's queued tasks before the scan is requested.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.initBLEScan(new UUID[0], 100));
        // Advancing the looper 200 ms lets the 100 ms scan timeout elapse before close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        manager.close();
    }
}
