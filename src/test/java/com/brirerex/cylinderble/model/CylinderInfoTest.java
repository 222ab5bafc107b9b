/*
 * Checks how CylinderInfo takes the battery level and the configured flag out of a raw
 * advertisement. read() turns a hex string into record bytes and pairs them with a device from
 * StandInPhone's adapter. Each test adds manufacturer-data structures after a fixed
 * flags-and-service prefix, then checks what CylinderInfo found. The cases include both
 * manufacturer forms, foreign structures and a record cut off partway through a field.
 */
package com.brirerex.cylinderble.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.brirerex.stubs.StandInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How CylinderInfo reads a cylinder's advertisement
 */
@RunWith(RobolectricTestRunner.class)
public class CylinderInfoTest {

    /**
     * A flags structure (length 2, type 0x01), then a 17-byte structure of type 0x07, the complete
     * list of 128-bit service UUIDs.
     */
    private static final String FLAGS_AND_SERVICE =
            "020106" + "1107" + "94fc0e88ca4116894a459d613a702836";

    private static CylinderInfo read(String hex) {
        byte[] record = new byte[hex.length() / 2];
        for (int i = 0; i < record.length; i++) {
            // Two hex digits per byte; casting the base-16 value keeps anything above 0x7f as its
            // byte pattern.
            record[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        BluetoothDevice device = StandInPhone.adapter().getRemoteDevice("C0:FF:EE:00:00:01");
        return new CylinderInfo(device, record);
    }

    @Test
    public void bothManufacturerForms() {
        // Long form: length 5, type 0xff, then 95 03, battery 0x52 and flag 01. Short form: length
        // 3, type 0xff, then battery and flag.
        CylinderInfo longForm = read(FLAGS_AND_SERVICE + "05ff9503" + "5201");
        assertEquals(0x52, longForm.getBatteryLevel());
        assertTrue(longForm.isConfigured());
        CylinderInfo shortForm = read(FLAGS_AND_SERVICE + "03ff" + "5200");
        assertEquals(0x52, shortForm.getBatteryLevel());
        assertFalse(shortForm.isConfigured());
        assertEquals("C0:FF:EE:00:00:01", shortForm.getAddress());
    }

    @Test
    public void otherManufacturerDataIsSkipped() {
        // The first 0xff structure starts with other bytes and is passed over; the second, in
        // short form, supplies battery 0x40.
        CylinderInfo info = read(FLAGS_AND_SERVICE + "05ff4c001001" + "03ff4001");
        assertEquals(0x40, info.getBatteryLevel());
        assertTrue(info.isConfigured());
    }

    @Test
    public void noBatteryFieldGivesZeroAndNotConfigured() {
        CylinderInfo info = read(FLAGS_AND_SERVICE + "05ff4c001001");
        assertEquals(0, info.getBatteryLevel());
        assertFalse(info.isConfigured());
    }

    @Test
    public void flagOf0x80OrMoreIsNotConfigured() {
        // Flag bytes 0x80 and 0x81 count as not configured, in both the short and the long form.
        assertFalse(read(FLAGS_AND_SERVICE + "03ff5280").isConfigured());
        assertFalse(read(FLAGS_AND_SERVICE + "05ff95035281").isConfigured());
    }

    @Test
    public void fieldLongerThanTheRecordStopsTheReading() {
        // There is no service structure, and the 0xff structure claims 5 bytes where only 4
        // remain, so nothing is read: battery 0, not configured.
        CylinderInfo info = read("020106" + "05ff9503" + "52");
        assertEquals(0, info.getBatteryLevel());
        assertFalse(info.isConfigured());
    }
}
