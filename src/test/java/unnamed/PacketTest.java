/*
 * Builds each frame type with the client's packet classes, serializes it with toBytes and parses
 * it back with Packet.parse, checking that the fields survive. Fixed offsets are checked against
 * the layout the server side reads. Hand-edited frames check that malformed input raises
 * ProtocolException with the expected code and detail.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Frames built by the client and parsed back as the other side reads them. */
public class PacketTest {

    static Packet roundTrip(Packet packet) throws ProtocolException {
        byte[] frame = packet.toBytes();
        // Every frame starts with a six-byte header whose 16-bit field at offset 4 counts the
        // bytes after the header.
        assertEquals(frame.length - 6, ByteUtil.readShort(frame, 4));
        return Packet.parse(frame, 0, frame.length);
    }

    static void assertParseError(byte[] frame, int code, int detail) {
        try {
            Packet.parse(frame, 0, frame.length);
            fail("parsed");
        } catch (ProtocolException e) {
            assertEquals(code, e.code);
            assertEquals(detail, e.detail);
        }
    }

    @Test
    public void authRequestRoundTrips() throws Exception {
        AuthRequest hello = (AuthRequest) roundTrip(new AuthRequest());
        assertEquals(1, hello.getType());
        AuthRequest cookie = (AuthRequest) roundTrip(new AuthRequest(new byte[] {9, 8, 7}));
        assertEquals(2, cookie.getType());
        assertArrayEquals(new byte[] {9, 8, 7}, cookie.cookie);
        AuthRequest login = (AuthRequest) roundTrip(new AuthRequest("100001", "secret", "en", "us"));
        assertEquals(3, login.getType());
        assertEquals("100001", login.name);
        assertEquals("secret", login.password);
        assertEquals("en", login.language);
        assertEquals("us", login.country);
    }

    @Test
    public void authRequestParseErrors() {
        byte[] frame = new AuthRequest().toBytes();
        // Byte 9 is the last byte of the four-byte version that follows the header. Changing it
        // gives detail 0.
        frame[9] = 2;
        assertParseError(frame, 132, 0);
        frame = new AuthRequest(new byte[] {1, 2}).toBytes();
        // Byte 13 is the low byte of the cookie TLV's length. A length of 3 claims more than the
        // two cookie bytes present, which gives detail 1.
        frame[13] = 3;
        assertParseError(frame, 132, 1);
        // Byte 11 turns the TLV's type into 7 while its length is back at 2, which gives detail 2.
        frame[11] = 7;
        frame[13] = 2;
        assertParseError(frame, 132, 2);
        frame = new AuthRequest("1", "2", "3", "4").toBytes();
        // The header (6), version (4), name TLV header (4) and the name "1" (1) make 15 bytes.
        // With the length field set to 9 the frame ends right after the name, which gives detail
        // 3.
        byte[] nameOnly = new byte[15];
        System.arraycopy(frame, 0, nameOnly, 0, 15);
        ByteUtil.writeShort(nameOnly, 4, 9);
        assertParseError(nameOnly, 132, 3);
    }

    @Test
    public void commandWithAndWithoutExtraBlock() throws Exception {
        Command plain = (Command) roundTrip(new Command(19, 5, 7L, new byte[0], new byte[] {1, 2, 3}));
        assertEquals(19, plain.group);
        assertEquals(5, plain.type);
        assertEquals(0, plain.flags);
        assertEquals(7L, plain.requestId);
        assertArrayEquals(new byte[] {1, 2, 3}, plain.getData());
        Command extra = (Command) roundTrip(new Command(-1, 3, 11, 1, 9L, new byte[] {5, 6}, new byte[] {4}));
        // Flags 0x8001 mark a frame that carries the extra block ahead of the data.
        assertEquals(0x8001, extra.flags);
        assertArrayEquals(new byte[] {5, 6}, extra.extra);
        assertArrayEquals(new byte[] {4}, extra.getData());
        byte[] frame = extra.toBytes();
        // Offset 16 comes after the header (6), group (2), type (2), flags (2) and request id (4),
        // so it holds the extra block's length. A value of 40 runs past the frame end, which gives
        // code 134, detail 1.
        ByteUtil.writeShort(frame, 16, 40);
        assertParseError(frame, 134, 1);
    }

    @Test
    public void metaRequestAndReplyAtTheirOffsets() throws Exception {
        byte[] frame = new MetaRequest(0, "100001", 2000, new byte[0], new byte[] {(byte) 0xB2, 4}).toBytes();
        // A meta request goes out as group 21, type 2. TLV 1 of 12 bytes sits at offset 16. Inside
        // it are a little-endian chunk length of 10, the UIN, type 2000, a sequence at offset 28
        // and the bytes B2 04, which read little-endian as 1202. The total is 6 + 10 + 4 + 12 = 32
        // bytes.
        assertEquals(21, ByteUtil.readShort(frame, 6));
        assertEquals(2, ByteUtil.readShort(frame, 8));
        assertEquals(1, ByteUtil.readShort(frame, 16));
        assertEquals(12, ByteUtil.readShort(frame, 18));
        assertEquals(10, ByteUtil.readShort(frame, 20, false));
        assertEquals(100001L, ByteUtil.readInt(frame, 22, false));
        assertEquals(2000, ByteUtil.readShort(frame, 26, false));
        assertEquals(1202, ByteUtil.readShort(frame, 30, false));
        assertEquals(32, frame.length);

        byte[] extra = {7, 7};
        byte[] body = new byte[10];
        body[0] = 1;
        Response reply = (Response) roundTrip(new Response(-1, 0, 0, 3, "100001", 2010, extra, body));
        assertEquals(21, reply.group);
        assertEquals(3, reply.type);
        assertEquals(2010, reply.code);
        assertEquals(3, reply.index);
        assertEquals("100001", reply.userId);
        assertArrayEquals(extra, reply.extra);
        assertArrayEquals(body, reply.getData());
        // A reply with code 66 and no data still parses as a Response.
        assertTrue(roundTrip(new Response(-1, 0, 0, 1, "5", 66, new byte[0], new byte[0])) instanceof Response);
    }

    @Test
    public void loginReplyCookieAddressAndError() throws Exception {
        // TLV 5 carries the address text and TLV 6 the two session-key bytes, and together they
        // give status 1.
        byte[] frame = {42, 4, 0, 1, 0, 23, 0, 5, 0, 9, '1', '.', '2', '.', '3', '.', '4', ':', '5', 0, 6, 0, 2, 8, 9};
        LoginReply reply = (LoginReply) Packet.parse(frame, 0, frame.length);
        assertEquals(1, reply.getStatus());
        assertEquals("1.2.3.4:5", reply.getAddress());
        assertArrayEquals(new byte[] {8, 9}, reply.getSessionKey());
        // A TLV 8 whose value is 5 gives status 2 with reason 5.
        byte[] error = {42, 4, 0, 1, 0, 6, 0, 8, 0, 2, 0, 5};
        reply = (LoginReply) Packet.parse(error, 0, error.length);
        assertEquals(2, reply.getStatus());
        assertEquals(5, reply.getReason());
        // A reply built with no fields serializes to a frame that parses as status 0.
        byte[] close = new LoginReply().toBytes();
        assertEquals(0, ((LoginReply) Packet.parse(close, 0, close.length)).getStatus());
    }
}
