/*
 * Pins ByteUtil's conversions of text, versions, IP addresses and unsigned numbers to fixed byte
 * arrays and strings, and checks how BlockedFile cuts data into numbered blocks and attaches
 * itself to its owner. One test changes setting 133 and restores it in a finally block, so the
 * tests after it see the default. Another loads thousands of entries into Storage before asking
 * for a free id.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The byte and text rules the protocol rests on, and BlockedFile's blocks. */
public class ByteUtilTest {

    @Test
    public void cyrillicUnderSetting133() {
        Settings.setValue(133, 1);
        try {
            // With setting 133 at 1, 'Б' encodes as byte 193 and 'ё' as byte 184, while ASCII
            // passes through unchanged. The trailing zero given to decodeText does not appear in
            // the decoded text.
            assertArrayEquals(new byte[] {(byte) 193, (byte) 184, 'a'}, ByteUtil.encodeString("Бёa"));
            assertEquals("Бёa", ByteUtil.decodeText(new byte[] {(byte) 193, (byte) 184, 'a', 0}));
            assertEquals("всё!", ByteUtil.decodeText(ByteUtil.encodeString("всё!")));
        } finally {
            // The reset runs even when an assertion fails, so the setting never leaks into other
            // tests.
            Settings.setValue(133, 0);
        }
        // Back at 0, plain ASCII still decodes, and the terminating zero is again dropped.
        assertEquals("ab", ByteUtil.decodeText(new byte[] {'a', 'b', 0}));
    }

    @Test
    public void utf8Check() {
        assertTrue(ByteUtil.isValidUtf8(new byte[] {(byte) 0xC3, (byte) 0xA9}, 0, 2));
        // 0x41 is not a continuation byte. E2 82 is a three-byte lead cut off after two bytes. A
        // lone 0x80 is a continuation byte with no lead.
        assertFalse(ByteUtil.isValidUtf8(new byte[] {(byte) 0xC3, 0x41}, 0, 2));
        assertFalse(ByteUtil.isValidUtf8(new byte[] {(byte) 0xE2, (byte) 0x82}, 0, 2));
        assertFalse(ByteUtil.isValidUtf8(new byte[] {(byte) 0x80}, 0, 1));
        assertEquals("é", ByteUtil.decodeString(new byte[] {(byte) 0xC3, (byte) 0xA9}, true));
    }

    @Test
    public void rangesInsideLargerBuffers() {
        ByteReader reader = new ByteReader(new byte[] {0, 0, 2, 0, 'a', 0}, 0);
        // The reader's lengths are little-endian 16-bit. Bytes 0,0 give an empty string. Then 2,0
        // give length 2, which covers 'a' and its zero, and the zero is dropped.
        assertEquals("", reader.readString());
        assertEquals("a", reader.readString());
        // Only the four bytes asked for are decoded, big-endian, so the trailing 7 is ignored.
        assertEquals("Ab", ByteUtil.decodeUtf16(new byte[] {0, 'A', 0, 'b', 7}, 0, 4));
    }

    @Test
    public void versionAndIpText() {
        // 1300 gives "1.30" and 1012 gives "1.012". Parsing keeps three digits after the point, so
        // "4.0129" becomes 4012.
        assertEquals("1.30", ByteUtil.formatVersion(1300));
        assertEquals("1.012", ByteUtil.formatVersion(1012));
        assertEquals("0.0", ByteUtil.formatVersion(0));
        assertEquals(1012, ByteUtil.parseVersion("1.012"));
        assertEquals(4012, ByteUtil.parseVersion("4.0129"));
        // Bytes are read unsigned, so -1 prints as 255, and toUnsignedString(-1) gives 2^32 - 1.
        assertEquals("127.0.0.255", ByteUtil.ipToString(new byte[] {127, 0, 0, -1}));
        assertArrayEquals(new byte[] {10, 1, 2, -1}, ByteUtil.parseIpAddress("10.1.2.255"));
        assertFalse(ByteUtil.isValidIpAddress("10.1.x.3"));
        assertFalse(ByteUtil.isValidIpAddress("10.1"));
        assertEquals("4294967295", ByteUtil.toUnsignedString(-1));
    }

    @Test
    public void unusedIdAvoidsHeldIds() {
        int free = 0x4321;
        // Every id from 0x1000 to 0x7ffe gets a group entry, except the slot for 0x4321. That slot
        // holds a contact built with 0x7000, a value a group entry already uses. The test expects
        // 0x4321 as the result.
        Item[] items = new Item[0x7fff - 0x1000];
        for (int id = 0x1000; id < 0x7fff; id++) {
            items[id - 0x1000] = id == free ? (Item) new Contact(0x7000, 1, "1", "a", false, true)
                                            : new GroupEntry(id, "g");
        }
        Storage.load(0, 1, items.length, items);
        int id = ByteUtil.allocateUnusedId();
        assertEquals(free, id);
    }

    @Test
    public void blockedFileBlocks() {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Contact owner = new Contact(1, 1, "1", "a", false, true);
        BlockedFile file = new BlockedFile("t", owner, 0, "a.bin", "x", data);
        assertEquals(file, owner.blockedFile);
        assertTrue(file.hasBlock(2));
        assertFalse(file.hasBlock(3));
        byte[] first = file.getBlock(0);
        // The 5000 bytes split into blocks of 2048, 2048 and 904, so block 3 does not exist. Each
        // block gets one leading byte, 6 here. Block 0 is therefore 2049 long, with data[2047] at
        // index 2048. Block 2 is 905 long and starts with data[4096].
        assertEquals(2049, first.length);
        assertEquals(6, first[0]);
        assertEquals(data[2047], first[2048]);
        byte[] last = file.getBlock(2);
        assertEquals(905, last.length);
        assertEquals(data[4096], last[1]);
        assertEquals(data[4999], last[904]);
    }
}
