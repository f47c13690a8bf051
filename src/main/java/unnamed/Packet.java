package unnamed;

/**
 * A FLAP frame: marker 0x2A, channel, sequence (2), data length (2), data.
 * Each subclass has a static parse(byte[], int offset, int length) that takes one whole frame.
 */
public abstract class Packet {

    public abstract byte[] toBytes();

    /**
     * Picks the subclass by the frame's channel and parses the frame with it.
     * @return the packet, or null for a channel the client does not use
     */
    public static Packet parse(byte[] data, int offset, int length) throws ProtocolException {
        switch (data[offset + 1]) {
            case 1:
                return AuthRequest.parse(data, offset, length);
            case 2:
                if (length >= 10 && ByteUtil.readShort(data, offset + 6) == 21 && ByteUtil.readShort(data, offset + 8) == 3) {
                    return Response.parse(data, offset, length);
                }
                return Command.parse(data, offset, length);
            case 4:
                return LoginReply.parse(data, offset, length);
            case 5:
                return HelloMessage.parse(data, offset, length);
            default:
                return null;
        }
    }
}
