package unnamed;

/**
 * The auth server's answer on FLAP channel 4: TLV 1 UIN, 5 the BOS address "host:port",
 * 6 the cookie, or TLV 8 an error code. Empty, it is the frame that closes a connection.
 */
public final class LoginReply extends Packet {
    private String address;
    private byte[] cookie;
    private int reason = -1;

    public LoginReply() {
    }

    /** @return 1 when a cookie was given, 2 on an error, 0 for an empty frame */
    public final int getStatus() {
        if (cookie != null) {
            return 1;
        }
        return reason != -1 ? 2 : 0;
    }

    public final int getReason() {
        return reason;
    }

    public final byte[] getSessionKey() {
        return cookie;
    }

    public final String getAddress() {
        return address;
    }

    public final byte[] toBytes() {
        byte[] packet = new byte[6];
        ByteUtil.writeByte(packet, 0, 42);
        ByteUtil.writeByte(packet, 1, 4);
        ByteUtil.writeShort(packet, 2, ByteUtil.nextSequence());
        ByteUtil.writeShort(packet, 4, 0);
        return packet;
    }

    public static Packet parse(byte[] data, int offset, int length) throws ProtocolException {
        LoginReply reply = new LoginReply();
        int position = offset + 6;
        while (position < offset + length) {
            byte[] value = ByteUtil.readBlock(data, position);
            if (value == null) {
                throw new ProtocolException(136, 0);
            }
            switch (ByteUtil.readShort(data, position)) {
                case 5:
                    reply.address = ByteUtil.decodeText(value);
                    break;
                case 6:
                    reply.cookie = value;
                    break;
                case 8:
                    if (value.length < 2) {
                        throw new ProtocolException(136, 1);
                    }
                    reply.reason = ByteUtil.readShort(value, 0);
                    break;
            }
            position += 4 + value.length;
        }
        return reply;
    }
}
