/*
 * Checks what CylinderBLEActivity does from launch up to its first scan. A splash fragment gives
 * way to the cylinder list after 2 s. Checks run in order: BLE feature, Bluetooth enabled,
 * location on, then coarse location permission, and each one either asks the user or ends the
 * activity. StandInPhone.setUp prepares the phone before each build. As these tests use it, its
 * three flags are the BLE feature, Bluetooth on and location on, and the no-argument form turns
 * all of them on. Scans are watched through the shadow of the adapter's BluetoothLeScanner, the
 * 5.0+ scan path.
 */
package com.brirerex.cylinderble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.brirerex.stubs.StandInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Launch, splash, and the checks made before scanning
 */
@RunWith(RobolectricTestRunner.class)
public class CylinderBLEActivityTest {

    /**
     * The cylinder service UUID that the first scan filter is expected to carry.
     */
    private static final String CYLINDER_UUID = "3628703a-619d-452a-8916-41ca880efc94";

    /**
     * Advances the main looper's clock and runs the posts and delays that fall due; nothing timed
     * moves otherwise.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Resolves a string resource through the application, so toast texts are compared against the
     * app's own wording.
     */
    private static String string(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void launchShowsSplashThenListAndScansForCylinders() {
        StandInPhone.setUp();
        ActivityController<CylinderBLEActivity> controller = Robolectric.buildActivity(CylinderBLEActivity.class).setup();
        CylinderBLEActivity activity = controller.get();
        // Right after setup only the splash is shown; the 2 s idle that follows lets it hand over
        // to the list fragment.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("splash_fragment"));
        idle(2000);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("cylinder_list_fragment"));
        assertNotNull(activity.findViewById(R.id.conf_listview));
        // Exactly one scan runs, and its first filter holds the cylinder service UUID.
        assertEquals(1, shadowOf(StandInPhone.adapter().getBluetoothLeScanner()).getActiveScans().size());
        assertEquals(CYLINDER_UUID, shadowOf(StandInPhone.adapter().getBluetoothLeScanner()).getActiveScans()
                .get(0).scanFilters().get(0).getServiceUuid().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void backDuringTheSplashEndsTheAppWithoutShowingTheList() {
        StandInPhone.setUp();
        ActivityController<CylinderBLEActivity> controller = Robolectric.buildActivity(CylinderBLEActivity.class).setup();
        // Back is pressed while the splash is up. After the activity is destroyed, 3 s of idling,
        // well past the splash's 2 s, must not start any scan.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        idle(3000);
        assertEquals(0, shadowOf(StandInPhone.adapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void noBleFeatureToastsAndFinishes() {
        StandInPhone.setUp(false, true, true);
        ActivityController<CylinderBLEActivity> controller = Robolectric.buildActivity(CylinderBLEActivity.class).setup();
        assertEquals(string(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void bluetoothOffAsksToEnableItAndGoesOnAfterOk() {
        StandInPhone.setUp(true, false, false);
        ActivityController<CylinderBLEActivity> controller = Robolectric.buildActivity(CylinderBLEActivity.class).setup();
        CylinderBLEActivity activity = controller.get();
        // With Bluetooth off, the activity starts the system enable request for a result and stays
        // open while it waits.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertFalse(activity.isFinishing());
        // OK from the user: the location check comes next (location is off here)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        // After OK, the flow resumes at the location check, which fails here and ends the activity
        // with its toast.
        assertEquals(string(R.string.location_service_must_run), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void locationOffToastsAndFinishes() {
        StandInPhone.setUp(true, true, false);
        ActivityController<CylinderBLEActivity> controller = Robolectric.buildActivity(CylinderBLEActivity.class).setup();
        // Location off is caught even when BLE and Bluetooth are fine: a toast, then finish.
        assertEquals(string(R.string.location_service_must_run), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void refusedLocationPermissionFinishes() {
        StandInPhone.setUp();
        // Makes the permission check fail, so the activity asks the user, with coarse location as
        // the first permission in the request.
        StandInPhone.refuseLocationPermission();
        ActivityController<CylinderBLEActivity> controller = Robolectric.buildActivity(CylinderBLEActivity.class).setup();
        CylinderBLEActivity activity = controller.get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
        assertFalse(activity.isFinishing());
        // Replays the user's refusal with the request code the activity used; only then does the
        // activity finish.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
