/*
 * Exercises scanning and the two cylinder lists through a live CylinderBLEActivity. Every test
 * starts with two StandInCylinder devices advertising before the activity is built: Salon,
 * configured, at 85 %, and one named Cylinder, not configured, at 35 %. Scanning runs in passes on
 * the main looper. As these tests time them, the first pass ends at 11 s of looper time and the
 * next starts a second later, so each wait here is counted against that schedule. Rows are read
 * back as the name and battery text of each laid-out row.
 */
package com.brirerex.cylinderble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirerex.ble.BLEManager;
import com.brirerex.cylinderble.model.CylinderInfo;
import com.brirerex.stubs.StandInCylinder;
import com.brirerex.stubs.StandInPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Scanning and the two cylinder lists, through the activity and stand-in cylinders
 */
@RunWith(RobolectricTestRunner.class)
public class CylinderListTest {

    /**
     * The two cylinders every test starts with. Tests switch them off and on to change what the
     * next pass sees.
     */
    private StandInCylinder m_salon;
    private StandInCylinder m_other;
    private ActivityController<CylinderBLEActivity> m_controller;
    private CylinderBLEActivity m_activity;

    /**
     * Moves looper time forward; scan passes and the splash advance only as far as this lets them.
     */
    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() {
        StandInPhone.setUp();
        m_salon = new StandInCylinder("C0:FF:EE:00:00:01", "Salon", true, 85, true);
        m_other = new StandInCylinder("C0:FF:EE:00:03:E9", "Cylinder", false, 35, false);
        m_salon.switchOn();
        m_other.switchOn();
        m_controller = Robolectric.buildActivity(CylinderBLEActivity.class).setup();
        m_activity = m_controller.get();
    }

    @After
    public void tearDown() {
        m_salon.switchOff();
        m_other.switchOff();
        m_controller.pause().stop().destroy();
        // A last 100 ms lets work posted during destruction run before the next test builds a new
        // activity.
        idle(100);
    }

    /**
     * Joins each laid-out row's name and battery into "NAME BATTERY", in list order, so a whole
     * list can be compared as one string.
     */
    private String[] rows(int listId) {
        ListView list = m_activity.findViewById(listId);
        String[] rows = new String[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            rows[i] = ((TextView) row.findViewById(R.id.bledevicename)).getText() + " "
                    + ((TextView) row.findViewById(R.id.bledevicebattery)).getText();
        }
        return rows;
    }

    @Test
    public void scanSortsCylindersIntoConfiguredAndNotConfigured() {
        // 5 s covers the splash and the first seconds of the first pass.
        idle(5000);
        // Names show in upper case. The cylinder that is not configured gets a three-digit suffix
        // from its address: 0x03E9 is 1001, and 1001 modulo 1000 gives 001, the rule the band test
        // checks.
        assertEquals("SALON 85%", String.join("|", rows(R.id.conf_listview)));
        assertEquals("CYLINDER 001 35%", String.join("|", rows(R.id.unconf_listview)));
    }

    @Test
    public void cylinderNoLongerSeenLeavesAtTheEndOfAPassAndComesBack() {
        idle(5000);
        m_other.switchOff();
        // the pass that saw it ends at 11 s and keeps it; the next one, 12 s to 22 s, drops it
        idle(7000);
        // At 12 s the row is still there, kept by the pass that last saw it.
        assertEquals(1, rows(R.id.unconf_listview).length);
        idle(11000);
        // At 23 s the 12 s to 22 s pass has ended without seeing it, so its row is gone while
        // Salon stays.
        assertEquals(0, rows(R.id.unconf_listview).length);
        assertEquals(1, rows(R.id.conf_listview).length);
        m_other.switchOn();
        idle(2000);
        // Switched back on, it is listed again within 2 s, with the same name and battery.
        assertEquals("CYLINDER 001 35%", String.join("|", rows(R.id.unconf_listview)));
    }

    @Test
    public void noScanWhilePausedAfterAPassThenScanningAgainOnResume() {
        // the first pass ends at 11 s and queues the next launch for 12 s
        idle(11500);
        // The pause falls between the end of the first pass at 11 s and the launch queued for 12
        // s.
        m_controller.pause();
        idle(3000);
        // At 14.5 s the queued launch has come due, yet no scan runs while paused.
        assertEquals(0, shadowOf(StandInPhone.adapter().getBluetoothLeScanner()).getActiveScans().size());
        m_controller.resume();
        // Resume starts a scan at once, without waiting for another timer.
        assertEquals(1, shadowOf(StandInPhone.adapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void scanStatusAndDeviceLookUpByAddress() {
        idle(5000);
        // The test reads the same BLEManager instance the list fragment scans through.
        BLEManager manager = BLEManager.getInstance();
        assertEquals(BLEManager.SCAN_ONGOING, manager.getScanStatus());
        // Lookup by address returns the same device object the scan found; an address never
        // advertised gives null.
        assertSame(m_salon.device(), manager.getBLEDevice("C0:FF:EE:00:00:01"));
        assertNull(manager.getBLEDevice("C0:FF:EE:00:00:02"));
        // Interrupting marks the scan completed and keeps the two devices already found.
        manager.interruptBLEScan();
        assertEquals(BLEManager.SCAN_COMPLETED, manager.getScanStatus());
        assertEquals(2, manager.getBLEDevices().size());
        // a scan that finds nothing
        m_salon.switchOff();
        m_other.switchOff();
        // Starts a new 500 ms scan with the app's cylinder filters; true means it started.
        assertTrue(manager.initBLEScan(Globals.getCylinderUUIDFilters(), 500));
        idle(600);
        // 600 ms passes the 500 ms timeout with nothing found, which the manager reports as
        // SCAN_EMPTY rather than SCAN_COMPLETED.
        assertEquals(BLEManager.SCAN_EMPTY, manager.getScanStatus());
    }

    @Test
    public void tappingARowStopsTheScanAndOpensSettings() {
        idle(5000);
        ListView list = m_activity.findViewById(R.id.conf_listview);
        // Tapping the first configured row stops the running scan at once and shows the settings
        // fragment.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(0, shadowOf(StandInPhone.adapter().getBluetoothLeScanner()).getActiveScans().size());
        assertNotNull(m_activity.getFragmentManager().findFragmentByTag("settings_fragment"));
        idle(1000);
        // no new pass while the settings are shown
        idle(12000);
        // 13 s in all is longer than an 11 s pass plus its 1 s gap, so a pass would have started
        // had the list still been scanning.
        assertEquals(0, shadowOf(StandInPhone.adapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void notConfiguredSuffixAndBatteryIconBands() {
        // With both cylinders off, only the rows added below appear in the list of cylinders not
        // configured.
        m_salon.switchOff();
        m_other.switchOff();
        idle(2000);
        CylinderListFragment fragment =
                (CylinderListFragment) m_activity.getFragmentManager().findFragmentByTag("cylinder_list_fragment");
        // Each pair is a battery percentage and the icon it should get. Neighbouring values probe
        // the band edges: 96 gives batt_100, 95 and 81 give batt_80, 80 already gives batt_60, and
        // 20 gives batt_0.
        int[][] bands = {{96, R.drawable.batt_100}, {95, R.drawable.batt_80}, {81, R.drawable.batt_80},
                {80, R.drawable.batt_60}, {41, R.drawable.batt_40}, {21, R.drawable.batt_20}, {20, R.drawable.batt_0}};
        for (int i = 0; i < bands.length; i++) {
            // Rows go straight in through displayDiscoveredDevice with no scan involved, each with
            // its own address.
            fragment.displayDiscoveredDevice(new CylinderInfo("AA:BB:CC:00:0" + i + ":FF", "Cyl", false, bands[i][0]));
        }
        idle(10);
        ListView list = m_activity.findViewById(R.id.unconf_listview);
        for (int i = 0; i < bands.length; i++) {
            // getView with no view to reuse builds each row fresh, even rows not laid out. For i =
            // 3 the suffix is (255 + 768) % 1000 = 23, shown as CYL 023.
            View row = list.getAdapter().getView(i, null, list);
            // 0x0000FF + i * 0x100 modulo 1000 gives the three digits
            assertEquals("CYL " + String.format("%03d", (0xFF + i * 0x100) % 1000),
                    ((TextView) row.findViewById(R.id.bledevicename)).getText().toString());
            ImageView icon = row.findViewById(R.id.bledevicebatteryimage);
            // The icon is checked by the drawable resource its background was created from.
            assertEquals("battery " + bands[i][0], bands[i][1], shadowOf(icon.getBackground()).getCreatedFromResId());
        }
        // All seven rows are in the adapter.
        assertEquals(bands.length, list.getCount());
    }
}
