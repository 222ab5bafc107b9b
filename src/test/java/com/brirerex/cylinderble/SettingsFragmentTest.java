/*
 * Opens the settings screen of a StandInCylinder and checks reads, writes, reset, notifications
 * and navigation. Tapping a configured row connects a GATT client whose job thread and RSSI timer
 * run on real threads, so settle mixes real sleeps with looper time. A progress dialog shows while
 * that work is pending. shown reads the visible settings lists into an ordered map of label to
 * value, and edit types into the row with a given label. Configure and reset then send values
 * whose stored bytes the tests read back. A bare CylinderInfo opens the screen with fixed values
 * and no connection.
 */
package com.brirerex.cylinderble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings screen of a stand-in cylinder
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class SettingsFragmentTest {

    private StandInCylinder m_cylinder;
    private ActivityController<CylinderBLEActivity> m_controller;
    private CylinderBLEActivity m_activity;

    /**
     * Moves only the main looper's clock; the client's own threads need settle.
     */
    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Lets the job thread of the GATT service answer and the UI follow, for 1.5 s of real time:
     * the client reads the RSSI every second on a java.util.Timer
     */
    static void settle() {
        // Thirty rounds, each a 50 ms real sleep then 50 ms of looper time. The sleep lets the job
        // thread and timer answer, and the idle runs the UI updates they post. Alternating lets a
        // reply that triggers the next request be followed within the same settle.
        for (int i = 0; i < 30; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle(50);
        }
    }

    @Before
    public void setUp() {
        StandInPhone.setUp();
        // Salon is the one configured cylinder, at 85 % battery, and the cylinder every test
        // opens.
        m_cylinder = new StandInCylinder("C0:FF:EE:00:00:01", "Salon", true, 85, true);
        m_cylinder.switchOn();
        m_controller = Robolectric.buildActivity(CylinderBLEActivity.class).setup();
        m_activity = m_controller.get();
        // Past the 2 s splash, so the list with Salon in it is on screen.
        idle(3000);
    }

    @After
    public void tearDown() {
        m_cylinder.switchOff();
        m_controller.pause().stop().destroy();
        // Settling after destroy lets work that teardown started on the client's threads finish
        // before the next test begins.
        settle();
    }

    /**
     * Taps Salon's row, the only configured one, then waits for the connection and its reads.
     */
    private void openSettings() {
        ListView list = m_activity.findViewById(R.id.conf_listview);
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
    }

    /** What the lists on screen show: each setting's name with its value, each description alone */
    private Map<String, String> shown() {
        // Insertion order keeps the screen's order, so toString can be compared with a whole
        // expected screen. A repeated label would overwrite its earlier value.
        Map<String, String> shown = new LinkedHashMap<>();
        for (int id : new int[] {R.id.device_settings_list, R.id.watch_charging_settings_list, R.id.advanced_settings_list}) {
            ListView list = m_activity.findViewById(id);
            // Hidden lists are skipped, so only the panel on screen, basic or advanced, is read.
            for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView desc = row.findViewById(R.id.settingsdesc);
                // Description rows have a settingsdesc view and no value, so they are keyed by
                // their text with an empty value.
                if (desc != null) {
                    shown.put(desc.getText().toString(), "");
                    continue;
                }
                TextView value = row.findViewById(R.id.settingsvalue);
                // Read-only rows carry settingsvalue; editable ones carry settingseditvalue
                // instead.
                if (value == null) {
                    value = row.findViewById(R.id.settingseditvalue);
                }
                shown.put(((TextView) row.findViewById(R.id.settingsname)).getText().toString(), value.getText().toString());
            }
        }
        return shown;
    }

    /**
     * Types into the edit box of the first visible row whose label matches exactly; a label not on
     * screen fails the test.
     */
    private void edit(String name, String value) {
        for (int id : new int[] {R.id.device_settings_list, R.id.watch_charging_settings_list, R.id.advanced_settings_list}) {
            ListView list = m_activity.findViewById(id);
            for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(R.id.settingsname);
                if (label != null && label.getText().toString().equals(name)) {
                    ((EditText) list.getChildAt(i).findViewById(R.id.settingseditvalue)).setText(value);
                    return;
                }
            }
        }
        throw new AssertionError(name + " not on screen");
    }

    private boolean dialogShowing() {
        // getLatestDialog gives null when no dialog has been created yet.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void connectsReadsEverySettingAndFollowsTheCylinder() {
        ListView list = m_activity.findViewById(R.id.conf_listview);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The dialog is up at the tap, before any answer arrives, and settling closes it.
        assertTrue(dialogShowing());
        settle();
        assertFalse(dialogShowing());
        // A battery of 85 reads as 15 months left; the other values are the cylinder's starting
        // ones.
        assertEquals("{Name=SALON, Battery (months left)=15, State=Looking for a watch, Signal quality=83 %, "
                + "Clockwise turns=300, Counterclockwise turns=300, Cycle timeout=180}", shown().toString());
        // The advanced panel lists each setting right after its description.
        m_activity.findViewById(R.id.adv_settings_button).performClick();
        settle();
        assertEquals("{The force the motor turns the watch with.=, Motor torque=60, "
                + "The current above which the motor stops to protect itself.=, Motor protection=900, "
                + "The sensor level above which a watch counts as present.=, Detection threshold=450}", shown().toString());
        // Back from the advanced panel returns to the basic one, where the live values are shown.
        m_activity.onBackPressed();
        // notifications and RSSI, with no new read
        m_cylinder.setBattery(50);
        m_cylinder.setState(6);
        m_cylinder.setRssi(-100);
        // Only notifications and the RSSI timer change the screen here: 50 % shows as 9 months,
        // state 6 as Turning clockwise, and RSSI -100 as 52 %.
        settle();
        Map<String, String> shown = shown();
        assertEquals("9", shown.get("Battery (months left)"));
        assertEquals("Turning clockwise", shown.get("State"));
        assertEquals("52 %", shown.get("Signal quality"));
    }

    @Test
    public void failedReadShowsReadError() {
        // Failing this one read is enough for a Read Error toast, and the dialog still closes.
        m_cylinder.failReadsOf(StandInCylinder.CCW_TURNS);
        openSettings();
        assertEquals("Read Error", ShadowToast.getTextOfLatestToast());
        assertFalse(dialogShowing());
    }

    @Test
    public void configureWritesTheEditedSettings() {
        openSettings();
        edit("Clockwise turns", "420");
        // The name typed in mixed case is stored in upper case, KITCHEN.
        edit("Name", "Kitchen");
        m_activity.findViewById(R.id.configure_button).performClick();
        settle();
        // Clockwise turns are stored as two bytes and read back as 420.
        assertEquals(420, m_cylinder.twoByteValue(StandInCylinder.CW_TURNS));
        assertEquals("KITCHEN", m_cylinder.name());
        m_activity.findViewById(R.id.adv_settings_button).performClick();
        settle();
        edit("Motor torque", "75");
        // The advanced Configure writes torque as a single byte and leaves the basic settings as
        // they were written.
        m_activity.findViewById(R.id.adv_configure_button).performClick();
        settle();
        assertEquals(75, m_cylinder.value(StandInCylinder.TORQUE)[0]);
        assertEquals(420, m_cylinder.twoByteValue(StandInCylinder.CW_TURNS));
        assertFalse(dialogShowing());
    }

    @Test
    public void failedWriteShowsWriteError() {
        openSettings();
        // Writes to counterclockwise turns fail from here on; the reads done while opening were
        // not affected.
        m_cylinder.failWritesOf(StandInCylinder.CCW_TURNS);
        edit("Counterclockwise turns", "500");
        m_activity.findViewById(R.id.configure_button).performClick();
        settle();
        assertEquals("Write Error", ShadowToast.getTextOfLatestToast());
        // The failed write leaves the stored 300 unchanged.
        assertEquals(300, m_cylinder.twoByteValue(StandInCylinder.CCW_TURNS));
    }

    @Test
    public void resetBringsTheFactoryDefaultsBack() {
        openSettings();
        edit("Clockwise turns", "420");
        m_activity.findViewById(R.id.configure_button).performClick();
        settle();
        assertEquals(420, m_cylinder.twoByteValue(StandInCylinder.CW_TURNS));
        // Reset brings the defaults back to the cylinder and to the screen, so both show 300
        // again.
        m_activity.findViewById(R.id.reset_button).performClick();
        settle();
        assertEquals(300, m_cylinder.twoByteValue(StandInCylinder.CW_TURNS));
        assertEquals("300", shown().get("Clockwise turns"));
        assertFalse(dialogShowing());
    }

    @Test
    public void backLeavesTheAdvancedPanelThenTheSettingsThenTheApp() {
        openSettings();
        m_activity.findViewById(R.id.adv_settings_button).performClick();
        // The advanced button swaps the panels, showing advanced and hiding basic.
        assertTrue(m_activity.findViewById(R.id.advanced_settings_layout).isShown());
        assertFalse(m_activity.findViewById(R.id.basic_settings_layout).isShown());
        m_activity.onBackPressed();
        assertTrue(m_activity.findViewById(R.id.basic_settings_layout).isShown());
        assertFalse(m_activity.findViewById(R.id.advanced_settings_layout).isShown());
        m_activity.onBackPressed();
        // The second back leaves the settings and disconnects, and a new scan lists Salon again
        // within 2 s.
        settle();
        assertNotNull(m_activity.getFragmentManager().findFragmentByTag("cylinder_list_fragment"));
        assertFalse(m_cylinder.isConnected());
        assertEquals(1, shadowOf(StandInPhone.adapter().getBluetoothLeScanner()).getActiveScans().size());
        idle(2000);
        assertEquals(1, ((ListView) m_activity.findViewById(R.id.conf_listview)).getCount());
        m_activity.onBackPressed();
        // The third back, from the list, finishes the activity.
        assertTrue(m_activity.isFinishing());
    }

    @Test
    public void droppedLinkToastsAndShowsTheListAgain() {
        openSettings();
        // dropLink ends the link from the cylinder's side; the app then toasts disconnect_msg and
        // shows the list again.
        m_cylinder.dropLink();
        settle();
        assertEquals(m_activity.getString(R.string.disconnect_msg), ShadowToast.getTextOfLatestToast());
        assertNotNull(m_activity.findViewById(R.id.conf_listview));
    }

    @Test
    public void previewShowsTheScanInfoWithTheFixedValues() {
        // A CylinderInfo opens the screen with no connection. The name comes from the info, in
        // upper case, and the rest are fixed values, with battery 50 showing 9 months as a live
        // cylinder does.
        m_activity.showSettingsFragment(new CylinderInfo("C0:FF:EE:00:00:09", "Preview", true, 50));
        idle(10);
        assertTrue(dialogShowing());
        assertEquals("{Name=PREVIEW, Battery (months left)=9, State=Turning counterclockwise, Signal quality=107 %, "
                + "Clockwise turns=200, Counterclockwise turns=200, Cycle timeout=240}", shown().toString());
        idle(1000);
        // The dialog closes within 1 s of looper time, with no GATT answer involved.
        assertFalse(dialogShowing());
        // no connection: nothing to write or reset
        m_activity.findViewById(R.id.configure_button).performClick();
        m_activity.findViewById(R.id.reset_button).performClick();
        // Neither button opened a dialog.
        assertFalse(dialogShowing());
    }

    @Test
    public void aRowScrolledToAnotherSettingTakesItsLayoutAndEditsThatSetting() {
        m_activity.showSettingsFragment(new CylinderInfo("C0:FF:EE:00:00:09", "Preview", true, 50));
        idle(1100);
        m_activity.findViewById(R.id.adv_settings_button).performClick();
        idle(10);
        ListView list = m_activity.findViewById(R.id.advanced_settings_list);
        // as a scrolling list does: a description's row, then the torque's, handed to another setting
        View torque = list.getAdapter().getView(1, list.getChildAt(0), list);
        assertEquals("100", ((EditText) torque.findViewById(R.id.settingseditvalue)).getText().toString());
        // Torque's row, child 1, is handed to position 3, motor protection, and 1200 is typed into
        // it.
        View protection = list.getAdapter().getView(3, list.getChildAt(1), list);
        ((EditText) protection.findViewById(R.id.settingseditvalue)).setText("1200");
        ((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        idle(10);
        // After the redraw torque still reads 100 and protection 1200, so the edit went to the
        // setting the row was last bound to.
        assertEquals("100", shown().get("Motor torque"));
        assertEquals("1200", shown().get("Motor protection"));
    }

    @Test
    public void enteringTwiceWithTheSameCylinderKeepsOneClientAndItCanBeEnteredAgainAfterLeaving() {
        // Two calls for the same device, before anything has settled.
        m_activity.showSettingsFragment(m_cylinder.device());
        m_activity.showSettingsFragment(m_cylinder.device());
        settle();
        // The manager holds one client, not two.
        assertEquals(1, BLEManager.getInstance().getClients().size());
        m_activity.onBackPressed();
        // Gives the new scan 2 s to list Salon again before its row is tapped.
        idle(2000);
        openSettings();
        // Entering again connects anew and reads the name back.
        assertEquals("SALON", shown().get("Name"));
    }
}
