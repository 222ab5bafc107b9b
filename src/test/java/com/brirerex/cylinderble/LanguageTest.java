/*
 * Switches the app between English and French through the flag spinners and checks the texts that
 * follow. Each test launches the activity and idles past the splash, then picks spinner positions
 * and reads TextViews back by id; as the assertions show, position 0 is English and position 1 is
 * French. The language chosen on the list screen carries into the settings screen, whose own
 * spinner opens on it. setLocale changes the JVM-wide default locale, so the test that calls it
 * puts English back at the end.
 */
package com.brirerex.cylinderble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirerex.cylinderble.model.CylinderInfo;
import com.brirerex.stubs.StandInPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The flag spinner switches the screens between English and French
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class LanguageTest {

    private ActivityController<CylinderBLEActivity> m_controller;
    private CylinderBLEActivity m_activity;

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads a TextView's current text from the activity by id.
     */
    private String text(int id) {
        return ((TextView) m_activity.findViewById(id)).getText().toString();
    }

    /**
     * The idle lets whatever the selection posts to the main looper run before any text is read.
     */
    private void pick(int spinnerId, int position) {
        ((Spinner) m_activity.findViewById(spinnerId)).setSelection(position);
        idle(100);
    }

    @Before
    public void setUp() {
        StandInPhone.setUp();
        m_controller = Robolectric.buildActivity(CylinderBLEActivity.class).setup();
        m_activity = m_controller.get();
        // 3 s is past the 2 s splash, so the list screen is up.
        idle(3000);
    }

    @After
    public void tearDown() {
        m_controller.pause().stop().destroy();
        // Lets work posted while the activity is destroyed run before the next test.
        idle(100);
    }

    @Test
    public void setLocaleTakesALanguageWithItsCountry() {
        // "fr_FR" is split into language and country, giving Locale.FRANCE, and the application
        // context's resources follow it.
        m_activity.setLocale("fr_FR");
        assertEquals(java.util.Locale.FRANCE, java.util.Locale.getDefault());
        assertEquals("Cylindres configurés", m_activity.getApplicationContext().getString(R.string.configured_devices));
        // Locale.getDefault is shared by every test in the JVM, so English is put back.
        m_activity.setLocale("en_US");
    }

    @Test
    public void listScreenSwitchesLanguage() {
        assertEquals("Configured cylinders", text(R.id.conf_listview_title));
        // Position 1 turns both list titles French, and position 0 brings English back.
        pick(R.id.cylinder_list_lang_spinner, 1);
        assertEquals("Cylindres configurés", text(R.id.conf_listview_title));
        assertEquals("Cylindres non configurés", text(R.id.unconf_listview_title));
        pick(R.id.cylinder_list_lang_spinner, 0);
        assertEquals("Configured cylinders", text(R.id.conf_listview_title));
        assertEquals("Cylinders not configured", text(R.id.unconf_listview_title));
    }

    @Test
    public void settingsScreenSwitchesLanguageAndOpensOnTheChosenOne() {
        pick(R.id.cylinder_list_lang_spinner, 1);
        // The settings screen opens on a CylinderInfo with no connection; the 1.1 s idle lets its
        // dialog close.
        m_activity.showSettingsFragment(new CylinderInfo("C0:FF:EE:00:00:09", "Preview", true, 50));
        idle(1100);
        // The settings spinner starts on French, the language picked on the list screen.
        assertEquals(1, ((Spinner) m_activity.findViewById(R.id.settings_lang_spinner)).getSelectedItemPosition());
        pick(R.id.settings_lang_spinner, 0);
        assertEquals("Cylinder", text(R.id.devices_settings_title));
        assertEquals("Configure", text(R.id.configure_button));
        pick(R.id.settings_lang_spinner, 1);
        // Every section title and button on the settings screen follows the switch, not just one
        // view.
        assertEquals("Cylindre", text(R.id.devices_settings_title));
        assertEquals("Remontage de la montre", text(R.id.watch_charging_settings_title));
        assertEquals("Réglages avancés", text(R.id.advanced_settings_title));
        assertEquals("Configurer", text(R.id.configure_button));
        assertEquals("Configurer", text(R.id.adv_configure_button));
        assertEquals("Rétablir les réglages d'usine", text(R.id.reset_button));
        // Row labels in the device list are translated too, so the first row's name reads Nom.
        ListView device = m_activity.findViewById(R.id.device_settings_list);
        assertEquals("Nom", ((TextView) device.getChildAt(0).findViewById(R.id.settingsname)).getText().toString());
        // Rows on the advanced panel alternate between a description and a setting, so child 0 is
        // torque's description and child 1 is its name.
        m_activity.findViewById(R.id.adv_settings_button).performClick();
        idle(100);
        ListView advanced = m_activity.findViewById(R.id.advanced_settings_list);
        assertEquals("La force avec laquelle le moteur tourne la montre.",
                ((TextView) advanced.getChildAt(0).findViewById(R.id.settingsdesc)).getText().toString());
        assertEquals("Couple du moteur",
                ((TextView) advanced.getChildAt(1).findViewById(R.id.settingsname)).getText().toString());
    }
}
