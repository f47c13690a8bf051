/*
 * Builds a fixed 6-byte packet: bytes 0x2A and 5, then a short from ByteUtil.nextSequence(), then
 * a zero short. parse() reads the short at offset 2 of the given data.
 */
package unnamed;

public final class HelloMessage extends Packet {
    
    private HelloMessage(int sequence) {}
    
    public HelloMessage() {
        this(-1);
    }
    
    public final byte[] toBytes() {
        byte[] data = new byte[6];
        ByteUtil.writeByte(data, 0, 0x2A);
        ByteUtil.writeByte(data, 1, 5);
        ByteUtil.writeShort(data, 2, ByteUtil.nextSequence());
        ByteUtil.writeShort(data, 4, 0);
        return data;
    }
    
    public static Packet parse(byte[] data, int offset, int length) throws ProtocolException {
        int sequence = ByteUtil.readShort(data, offset + 2);
        return new HelloMessage(sequence);
    }
    
}
