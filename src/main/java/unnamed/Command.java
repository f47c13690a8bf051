/*
 * Builds and parses a SNAC inside a FLAP frame on channel 2. toBytes writes the 6-byte FLAP header
 * and the 10-byte SNAC header, then the optional extra block and the body. Its sequence comes from
 * ByteUtil.nextSequence when the packet is sent. parse reads the same layout back and rejects
 * frames that are too short with code 134.
 */
package unnamed;

/**
 * A SNAC on FLAP channel 2: family (group), subtype (type), flags (1 = more replies
 * follow, 0x8000 = an extra block comes first), request id, then the extra block
 * (length 2 + bytes) if flagged, and the body.
 */
public class Command extends Packet {
    public int group;
    public int type;
    public int flags;
    public long requestId;
    public byte[] extra;
    public byte[] body;

    public Command(int sequence, int group, int type, int flags, long requestId, byte[] extra, byte[] body) {
        this.group = group;
        this.type = type;
        this.flags = flags;
        this.requestId = requestId;
        this.extra = extra;
        this.body = body;
    }

    /**
     * For outgoing commands: sequence -1 and flags 0.
     */
    public Command(int group, int type, long requestId, byte[] extra, byte[] body) {
        this(-1, group, type, 0, requestId, extra, body);
    }

    public final byte[] getData() {
        return body;
    }

    public byte[] toBytes() {
        // The extra block adds a 2-byte length only when it is non-empty. For example, 3 extra
        // bytes and a 4-byte body give 5 here, a 25-byte packet and a length field of 19, which
        // counts everything after the FLAP header.
        int extraLength = extra.length > 0 ? 2 + extra.length : 0;
        byte[] packet = new byte[16 + extraLength + body.length];
        ByteUtil.writeByte(packet, 0, 42);
        ByteUtil.writeByte(packet, 1, 2);
        ByteUtil.writeShort(packet, 2, ByteUtil.nextSequence());
        ByteUtil.writeShort(packet, 4, 10 + extraLength + body.length);
        ByteUtil.writeShort(packet, 6, group);
        ByteUtil.writeShort(packet, 8, type);
        // 0x8000 is set whenever an extra block is written, so parse knows to read it.
        ByteUtil.writeShort(packet, 10, extra.length > 0 ? flags | 0x8000 : flags);
        ByteUtil.writeInt(packet, 12, requestId);
        if (extra.length > 0) {
            ByteUtil.writeShort(packet, 16, extra.length);
            System.arraycopy(extra, 0, packet, 18, extra.length);
        }
        System.arraycopy(body, 0, packet, 16 + extraLength, body.length);
        return packet;
    }

    public static Packet parse(byte[] data, int offset, int length) throws ProtocolException {
        // 16 is the 6-byte FLAP header plus the 10-byte SNAC header.
        if (length < 16) {
            throw new ProtocolException(134, 0);
        }
        int flags = ByteUtil.readShort(data, offset + 10);
        int start = offset + 16;
        byte[] extra = new byte[0];
        if ((flags & 0x8000) != 0) {
            // The stated extra length must fit in the frame. With a length of 20 and an extra
            // length of 3, 21 bytes are needed, so this throws.
            if (length < 18 || length < 18 + ByteUtil.readShort(data, start)) {
                throw new ProtocolException(134, 1);
            }
            extra = new byte[ByteUtil.readShort(data, start)];
            System.arraycopy(data, start + 2, extra, 0, extra.length);
            start += 2 + extra.length;
        }
        // The body is whatever follows the headers and the extra block.
        byte[] body = new byte[offset + length - start];
        System.arraycopy(data, start, body, 0, body.length);
        return new Command(ByteUtil.readShort(data, offset + 2), ByteUtil.readShort(data, offset + 6),
                           ByteUtil.readShort(data, offset + 8), flags,
                           ByteUtil.readInt(data, offset + 12), extra, body);
    }
}
