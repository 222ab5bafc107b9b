/*
 * Checks CylinderBLESetting's conversions between raw bytes, edited text and displayed text. The
 * characteristic UUID picks which conversion applies. Each test builds settings through setting()
 * and uses them only through setValue, setValueString, getValue and getValueString. The expected
 * strings therefore fix the display format, including the " %" suffix and the empty text for an
 * unknown state.
 */
package com.brirerex.cylinderble.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The conversions between a setting's bytes, its value and the text shown
 */
@RunWith(RobolectricTestRunner.class)
public class CylinderBLESettingTest {

    /**
     * Only the UUID varies between tests, and it alone picks the conversion being checked; the
     * name and the last argument stay fixed.
     */
    private static CylinderBLESetting setting(String uuid) {
        return new CylinderBLESetting(uuid, "name", "");
    }

    @Test
    public void oneAndTwoByteValuesAreLittleEndianAndUnsigned() {
        CylinderBLESetting torque = setting("f7a77304-7b86-4a34-a86b-1033a974aacf");
        // 0xff must read 255, not -1, so the single byte is taken as unsigned, and getValue must
        // hand back the same bytes that were set.
        torque.setValue(new byte[] {(byte) 0xff});
        assertEquals("255", torque.getValueString());
        assertArrayEquals(new byte[] {(byte) 0xff}, torque.getValue());
        CylinderBLESetting turns = setting("f7a77301-7b86-4a34-a86b-1033a974aacf");
        // Low byte first: 0x34, 0x12 is 0x1234, which is 4660.
        turns.setValue(new byte[] {0x34, 0x12});
        assertEquals("4660", turns.getValueString());
        assertArrayEquals(new byte[] {0x34, 0x12}, turns.getValue());
    }

    @Test
    public void editedValuesOutOfRangeOrUnparsableAreRefused() {
        CylinderBLESetting turns = setting("f7a77302-7b86-4a34-a86b-1033a974aacf");
        // 65535 is the largest two-byte value, so one more is refused and the setting then reads
        // 0. An unparsable text, further down, instead leaves the previous 42 in place.
        assertTrue(turns.setValueString("65535"));
        assertEquals("65535", turns.getValueString());
        assertFalse(turns.setValueString("65536"));
        assertEquals("0", turns.getValueString());
        CylinderBLESetting torque = setting("f7a77304-7b86-4a34-a86b-1033a974aacf");
        // A one-byte setting: 255 fits and 256 does not.
        assertTrue(torque.setValueString("255"));
        assertFalse(torque.setValueString("256"));
        assertEquals("0", torque.getValueString());
        assertTrue(torque.setValueString("42"));
        assertFalse(torque.setValueString("forty"));
        assertEquals("42", torque.getValueString());
    }

    @Test
    public void nameIsUtf8() {
        CylinderBLESetting name = setting("00002a00-0000-1000-8000-00805f9b34fb");
        // Non-ASCII letters check that both directions use UTF-8 rather than a single-byte
        // charset.
        name.setValue("Café".getBytes(StandardCharsets.UTF_8));
        assertEquals("Café", name.getValueString());
        name.setValueString("Été");
        assertArrayEquals("Été".getBytes(StandardCharsets.UTF_8), name.getValue());
    }

    @Test
    public void batteryMonthsSignalPercentAndStateTexts() {
        CylinderBLESetting battery = setting("00002a19-0000-1000-8000-00805f9b34fb");
        // The battery byte is shown in months, as the test name says: 100 gives 18 and 5 gives 0.
        battery.setValue(new byte[] {100});
        assertEquals("18", battery.getValueString());
        battery.setValue(new byte[] {5});
        assertEquals("0", battery.getValueString());
        CylinderBLESetting signal = setting("00000000-0000-0000-0000-000000000000");
        // The signal takes an int RSSI in dBm instead of bytes: -128 shows as 30 % and -65 as 79
        // %.
        signal.setValue(-128);
        assertEquals("30 %", signal.getValueString());
        signal.setValue(-65);
        assertEquals("79 %", signal.getValueString());
        CylinderBLESetting state = setting("36283a74-619d-452a-8916-41ca880efc94");
        state.setValue(new byte[] {CylinderBLESetting.STATE_MTR_ERR});
        assertEquals("Motor error", state.getValueString());
        state.setValue(new byte[] {CylinderBLESetting.STATE_INIT});
        assertEquals("Starting", state.getValueString());
        // A byte that matches no state constant, here 42, shows as empty text instead of failing.
        state.setValue(new byte[] {42});
        assertEquals("", state.getValueString());
    }
}
