/*
 * A cursor over a byte array that reads little-endian shorts, signed bytes and length-prefixed
 * strings, each read advancing the position past what it consumed. The array is shared, not
 * copied, so changes to it show up in later reads.
 */
package unnamed;

/**
 * Sequential reader over a byte array
 *
 */
public final class ByteReader {
    private byte[] m_data = null;
    private int m_position = 0;

    /**
     * Constructor.
     * @param buffer the data
     * @param offset the start position
     */
    public ByteReader(byte[] buffer, int offset) {
        super();
        m_data = buffer;
        m_position = offset;
    }
    /**
     * Reads a string preceded by its little-endian 2-byte length
     * @return String starting at the current position
     */
    public final String readString() {
        int len = ByteUtil.readShort(m_data, m_position, false);
        if (len == 0) {
            // Empty string
            m_position += 2;
            return new String();
        }
        // The position moves past the 2-byte prefix and the text before decoding, so bytes 03 00
        // 41 42 43 yield "ABC" and advance by 5. decodeText also strips any trailing zero bytes
        // from the text.
        m_position += 2;
        m_position += len;
        return ByteUtil.decodeText(m_data, m_position - len, len);
    }

    /**
     * Returns value of little-endian short starting at the current position
     * @return the short value
     */
    public final int readShort() {
        m_position += 2;
        // The position is advanced first and the read then looks back 2 bytes, so both bytes at
        // the old position are consumed.
        return ByteUtil.readShort(m_data, m_position - 2, false);
    }
        /**
         * Returns value of byte at the current position
         * @return the signed byte value
         */
    public final int readByte() {
        // The byte is sign-extended, so 0xFF returns -1 rather than 255.
        return m_data[m_position++];
    }
}
