package com.brirerex.ble.bst;

/**
 * 
 * <p><code>BSTPacket</code> class modelizes a Byte Sequence Transfer basic packet. It includes several constant
 *    and utility methods values defined by BST protocol.
 * </p>
 *
 */

public class BSTPacket {

    /**
     * Single-bit flags of one byte, combined with OR. For example, END_SN | PAD_FLAG gives 0x05.
     */
    public static final byte END_SN   = (1<<0);
    public static final byte ALT_FLAG = (1<<1);
    public static final byte PAD_FLAG = (1<<2);

    /**
     * CMD payload is 20 - 1 = 19 bytes after the type byte. SND and RCV payloads are 18, two bytes
     * less than the packet.
     */
    public static final int PACKET_SIZE = 20;
    public static final int MAX_GET_SNIS = 9;
    public static final int CMD_PAYLOAD_SIZE = 19;
    public static final int SND_PAYLOAD_SIZE = 18;
    public static final int RCV_PAYLOAD_SIZE = 18;

    public static final byte TYPE_UNDEF = (byte) 0xff;
    public static final byte TYPE_RSP_PARAM = (byte) 0x11;
    public static final byte TYPE_RSP_INFO = (byte) 0x12;
    public static final byte TYPE_RSP_NONE = (byte) 0x13;

    public static final byte TYPE_CMD_INIT = (byte) 0x01;
    public static final byte TYPE_CMD_NEXT = (byte) 0x02;
    public static final byte TYPE_CMD_GET  = (byte) 0x04;
    /**
     * DSS types reuse the values 0x01 and 0x02 of CMD types, so the type byte alone does not
     * identify the family.
     */
    public static final byte TYPE_DSS_NEXT = (byte) 0x01;
    public static final byte TYPE_DSS_GET  = (byte) 0x02;

    public static final byte TYPE_CMD_ERR = (byte) 0x0f;
    public static final byte TYPE_DSS_ERR = (byte) 0x0f;

    /**
     * Method creates a <code>CMD</code> sub-type packet byte array according to the BST protocol.
     * <br>
     * @param type The sub-type of <code>CMD</code> packet
     * @param info General information byte array required according to the sub-type requested
     * @return A byte array containing the <code>CMD</code> sub-type packet to transmit over the air.
     */
    public static byte[] buildCMDPacket(byte type, byte[] info)
    {
        boolean correctInfo = true;
        // A fixed 20-byte buffer. Bytes not written stay zero.
        byte[] bstPacket = new byte[PACKET_SIZE];

        bstPacket[0] = type;

        switch (type)
        {
        // INIT and NEXT ignore info, which may be null.
        case TYPE_CMD_INIT:
        case TYPE_CMD_NEXT:
            // No info expected
            break;
        case TYPE_CMD_GET:
            // A GET payload is 0 to 18 bytes copied from index 1. With 18 bytes, indexes 1 to 18
            // are filled and index 19 stays zero.
            if ((info == null)||(info.length > 18))
                correctInfo = false;
            else
                System.arraycopy(info, 0, bstPacket, 1, info.length);
            break;
        case TYPE_CMD_ERR:
            if ((info == null)||(info.length != 1))
                correctInfo = false;
            else
                bstPacket[1] = info[0];
            break;
        default:
            correctInfo = false;
            break;
        }

        // A bad info length, null info, or an unknown type gives null rather than a partial
        // packet. Callers must test for it.
        if (!correctInfo)
        {
            bstPacket = null;
        }

        return bstPacket;
    }

}
