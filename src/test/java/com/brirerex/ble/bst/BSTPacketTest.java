/*
 * Checks BSTPacket.buildCMDPacket. Each packet it builds is 20 bytes long, with the command type
 * in byte 0 and the information starting at byte 1. It returns null when the information does not
 * suit the type.
 */
package com.brirerex.ble.bst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The checks of BSTPacket.buildCMDPacket on the command type and its information
 */
public class BSTPacketTest {

    @Test
    public void commandsTakeTheInformationTheirTypeExpects() {
        byte[] init = BSTPacket.buildCMDPacket(BSTPacket.TYPE_CMD_INIT, null);
        assertEquals(20, init.length);
        assertEquals(BSTPacket.TYPE_CMD_INIT, init[0]);
        // The four information bytes are copied unchanged into bytes 1 to 4.
        byte[] get = BSTPacket.buildCMDPacket(BSTPacket.TYPE_CMD_GET, new byte[] {3, 5, (byte) 0xff, 0});
        assertArrayEquals(new byte[] {BSTPacket.TYPE_CMD_GET, 3, 5, (byte) 0xff, 0}, java.util.Arrays.copyOf(get, 5));
        // Up to 18 information bytes fit a GET. Nineteen give null, as does a GET with no
        // information.
        assertEquals(20, BSTPacket.buildCMDPacket(BSTPacket.TYPE_CMD_GET, new byte[18]).length);
        assertNull(BSTPacket.buildCMDPacket(BSTPacket.TYPE_CMD_GET, new byte[19]));
        assertNull(BSTPacket.buildCMDPacket(BSTPacket.TYPE_CMD_GET, null));
        // ERR takes a single byte, copied into byte 1; two bytes give null.
        assertEquals(7, BSTPacket.buildCMDPacket(BSTPacket.TYPE_CMD_ERR, new byte[] {7})[1]);
        assertNull(BSTPacket.buildCMDPacket(BSTPacket.TYPE_CMD_ERR, new byte[2]));
        // A response type is refused as a command.
        assertNull(BSTPacket.buildCMDPacket(BSTPacket.TYPE_RSP_PARAM, null));
    }
}
