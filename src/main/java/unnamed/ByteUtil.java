/*
 * Packs and unpacks integers at an index of a byte array, cuts length-prefixed blocks out of a
 * buffer, and converts strings to and from bytes. It also formats or parses timestamps, dotted
 * IPv4 text and version numbers. The two-argument readShort, writeShort, readInt and writeInt
 * overloads default to big-endian and delegate to the flagged forms, which readBlock, encodeUtf16,
 * decodeUtf16 and ByteReader build on. String conversion uses DataInputStream/DataOutputStream for
 * modified UTF-8; otherwise Settings flag 133 picks a Cyrillic single-byte mapping over the
 * platform default charset. The only mutable shared state is the sequence counter, updated under
 * the class lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Static methods for working with bytes
 *
 */
public final class ByteUtil {
    /** Key used by xorWithKey */
    public static final byte[] xorKey = {0, 0, 0, 0, 0, 0, 0, 0,
                                         0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Counter behind nextSequence; it starts at 0, so the first call returns 1.
     */
    private static int sequence = 0;


    /**
     * Returns a unique sequence number
     * @return the unique sequence number
     */
    public static synchronized int nextSequence() {
        // The method is synchronized on the class, so concurrent callers each get a distinct
        // pre-incremented value.
        return ++sequence;
    }

    /**
     * Returns a timestamp string for the current time.
     * @param timeOnly if true, only hours and minutes are returned; otherwise the date is prepended.
     * @return the timestamp
     */
    public static String currentTimestamp(boolean timeOnly) {
        // Delegates unchanged to formatTimestamp, so both methods give the same string for the
        // same flag.
        return formatTimestamp(timeOnly);
    }

    /**
     * Returns a timestamp string for the current time.
     * @param timeOnly if true, only hours and minutes are returned; otherwise the date is prepended.
     * @return the timestamp
     */
    public static String formatTimestamp(boolean timeOnly) {
        // A fresh Calendar in the default time zone is set to now, and every field below is read
        // from that one instant, so date and time cannot straddle a minute change.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());

        int day = c.get(Calendar.DAY_OF_MONTH);    // 1-...
        int month = c.get(Calendar.MONTH) + 1;     // 1-12
        int year = c.get(Calendar.YEAR);
        int hour = c.get(Calendar.HOUR_OF_DAY);    // 0-23
        int minute = c.get(Calendar.MINUTE);       // 0-59

        // Hour 9 and minute 5 give "09:05". With timeOnly false, day 3 and month 7 are prepended
        // as "03.07." plus the unpadded year and a space.
        String dateString = padTwoDigits(hour) + ":" + padTwoDigits(minute);
        if (!timeOnly) {
            dateString = padTwoDigits(day) + "." + padTwoDigits(month) +
                                    "." + String.valueOf(year) + " " + dateString;
        }

        return dateString;
    }

    /**
     * Reads an unsigned byte from the given byte array at the specified index.
     * @param buf the byte array
     * @param index the index
     * @return the unsigned byte value (0-255) as an int
     */
    public static int readUnsignedByte(byte[] buf, int index) {
        // Masking with 0xff undoes Java's sign extension, so byte -1 (0xFF) reads as 255.
        return (buf[index] & 0xff);
    }

    /**
     * Writes a byte to the given byte array at the specified index.
     * @param buf the byte array
     * @param index the index
     * @param value the value
     */
    public static void writeByte(byte[] buf, int index, int value) {
        // Only the low 8 bits of value are stored: 0x1234 writes 0x34, and 256 writes 0.
        buf[index] = (byte) ((value) & 0xff);
    }

    /**
     * Reads a short from the given byte array at the specified index.
     * @param buf the byte array
     * @param index the index
     * @param bigEndian true for big-endian byte order, false for little-endian.
     * @return the short value as an int
     */
    public static int readShort(byte[] buf, int index, boolean bigEndian) {
        // Each byte is masked into its own slot, so the result is always 0–65535 and never
        // negative. Bytes 12 34 give 0x1234 = 4660 big-endian and 0x3412 = 13330 little-endian. An
        // index past length minus 2 throws ArrayIndexOutOfBoundsException.
        return bigEndian ? ((buf[index] << 8) & 0xff00) | ((buf[index + 1]) & 0xff)
                         : ((buf[index]) & 0xff) | ((buf[index + 1] << 8) & 0xff00);
    }

    /**
     * Reads a big-endian short from the given byte array at the specified index.
     * @param buf the byte array
     * @param index the index
     * @return the short value as an int
     */
    public static int readShort(byte[] buf, int index) {
        // Big-endian default, used by readBlock, decodeUtf16 and the UTF-8 header in decodeString.
        return readShort(buf, index, true);
    }

    /**
     * Writes a short (two bytes) into the given byte array at the specified index.
     * @param buf the byte array
     * @param index the index
     * @param value the value to write
     * @param bigEndian true for big-endian byte order, false for little-endian.
     */
    public static void writeShort(byte[] buf, int index, int value, boolean bigEndian) {
        // Only the low 16 bits of value are written and higher bits are dropped, so 0x12345 is
        // stored as 23 45 big-endian or 45 23 little-endian.
        if (bigEndian) {
            buf[index++] = (byte) ((value >> 8) & 0xff);
            buf[index] = (byte) ((value) & 0xff);
        }
        else {
            buf[index++] = (byte) ((value) & 0xff);
            buf[index] = (byte) ((value >> 8) & 0xff);
        }
    }

    /**
     * Writes a big-endian short (two bytes) into the given byte array at the specified index.
     * @param buf the byte array
     * @param index the index
     * @param value the value to write
     */
    public static void writeShort(byte[] buf, int index, int value) {
        writeShort(buf, index, value, true);
    }

    /**
     * Reads an int from the given byte array at the specified index.
     * The most significant byte is sign-extended.
     * @param buf the byte array
     * @param index the index
     * @param bigEndian true for big-endian byte order, false for little-endian.
     * @return the int value as a long
     */
    public static long readInt(byte[] buf, int index, boolean bigEndian) {
        // The top byte is masked with ~0xffffffL rather than 0xff000000L, so its sign extension
        // survives and the long holds a signed 32-bit value. Bytes FF FF FF FE give -2 big-endian,
        // not 4294967294. Lower bytes are masked to their own 8-bit slot; index is a local copy,
        // so the caller's value is unchanged.
        return bigEndian ? ((long) buf[index++] << 24) & ~0xffffffL |
                           ((long) buf[index++] << 16) & 0xff0000L |
                           ((long) buf[index++] << 8)  & 0xff00L |
                           ((long) buf[index])         & 0xffL
                            : (long) buf[index++] & 0xff |
                           ((long) buf[index++] << 8)  & 0xff00L |
                           ((long) buf[index++] << 16) & 0xff0000L |
                           ((long) buf[index] << 24)   & ~0xffffffL;
    }

    /**
     * Reads a big-endian int from the given byte array at the specified index.
     * @param buf the byte array
     * @param index the index
     * @return the int value as a long
     */
    public static long readInt(byte[] buf, int index) {
        return readInt(buf, index, true);
    }

    /**
     * Writes an int into the given byte array at the specified index.
     * @param buf the byte array
     * @param index the index
     * @param value the int value to write
     * @param bigEndian true for big-endian byte order, false for little-endian.
     */
    public static void writeInt(byte[] buf, int index, long value, boolean bigEndian) {
        // Only the low 32 bits of the long are written, so 0x100000001L is stored the same as 1
        // (00 00 00 01 big-endian).
        if (bigEndian) {
            buf[index++] = (byte) ((value >> 24) & 0xffL);
            buf[index++] = (byte) ((value >> 16) & 0xffL);
            buf[index++] = (byte) ((value >> 8) & 0xffL);
            buf[index] = (byte) ((value) & 0xffL);
        }
        else {
            buf[index++] = (byte) ((value) & 0xffL);
            buf[index++] = (byte) ((value >> 8) & 0xffL);
            buf[index++] = (byte) ((value >> 16) & 0xffL);
            buf[index] = (byte) ((value >> 24) & 0xffL);
        }
    }

    /**
     * Writes a big-endian int into the given byte array at the specified index.
     * @param buf the byte array
     * @param index the index
     * @param value the int value to write
     */
    public static void writeInt(byte[] buf, int index, long value) {
        writeInt(buf, index, value, true);
    }

    /**
     * Reads a TLV data block from the byte array starting at index.
     * @param buf the byte array
     * @param index the index
     * @return the byte array or null.
     */
    public static byte[] readBlock(byte[] buf, int index) {
        if (index + 4 > buf.length) {
            // no TLV here
            return null;
        }

        // We have TLV type (ignored) and possibly data:
        // <type 2bytes><count 2bytes [<data>]>
        int length = ByteUtil.readShort(buf, index + 2);
        // The length is read unsigned, so it ranges over 0–65535. Bytes 00 05 00 02 41 42 at index
        // 0 give length 2 and a copy {41, 42}, while a declared length of 3 would overrun the
        // 6-byte buffer and return null. A zero length yields an empty array, not null.
        if (index + 4 + length > buf.length) {
            // no TLV data here
            return null;
        }
        byte[] result = new byte[length];
        System.arraycopy(buf, index + 4, result, 0, length);
        return result;
    }

    /**
     * Reads a string from the given byte array at the
     * specified index and with the specified length.
     * @param buf the byte array
     * @param index the index
     * @param len the length
     * @param utf8 If true the given array contains UTF-8 characters.
     * @return the string
     */
    public static String decodeString(byte[] buf, int index, int len, boolean utf8) {
        // The range is checked before any decoding, so a buffer too short for index plus len gives
        // null instead of an exception.
        if (buf.length < index + len) {
            return null;
        }

        //strip trailing zeros
        while (len > 0 && buf[index + len - 1] == 0) {
            --len;
        }

        if (utf8) {
            try {
                // DataInputStream.readUTF expects a 2-byte big-endian length in front of the data,
                // so the bytes are copied after a header written by writeShort; for len 5 the
                // buffer is 7 bytes starting 00 05. Malformed modified UTF-8 makes readUTF throw,
                // which lands in the catch and falls through to the single-byte decoding.
                byte[] newbuf = new byte[len + 2];
                ByteUtil.writeShort(newbuf, 0, len);
                System.arraycopy(buf, index, newbuf, 2, len);
                ByteArrayInputStream stream = new ByteArrayInputStream(newbuf);
                DataInputStream input = new DataInputStream(stream);
                return input.readUTF();
            }
            catch (Exception e) {
                // fall back to the plain decoding below
            }
        }

        // Settings flag 133 selects the Cyrillic byte mapping; without it the platform default
        // charset decodes the range.
        if (Settings.isFlagSet(133)) {
            return decodeCp1251(buf, index, len);
        }
        else {
            return new String(buf, index, len);
        }
    }

    /**
     * Non-UTF-8 shortcut with the same range check and trailing-zero stripping;
     * ByteReader.readString decodes through it.
     */
    public static String decodeText(byte[] buf, int index, int len) {
        return decodeString(buf, index, len, false);
    }

    /**
     * Reads a string from the given byte array.
     * @param buf the byte array
     * @param utf8 If true the given array contains UTF-8 characters.
     * @return the string
     */
    public static String decodeString(byte[] buf, boolean utf8) {
        // Decodes the whole array, so trailing zero bytes anywhere at its end are still stripped.
        return decodeString(buf, 0, buf.length, utf8);
    }

    public static String decodeText(byte[] buf) {
        return decodeString(buf, 0, buf.length, false);
    }

    /**
     * Decodes unsigned int (4 bytes) from the byte array.
     * @param buf the byte array
     * @return the int in a long
     */
    public static long readUnsignedInt(byte[] buf) {
        // Builds a big-endian value by OR-ing each masked byte and shifting left 8. Four bytes FF
        // FF FF FE give 4294967294, which a long holds without going negative, unlike readInt. An
        // array shorter than two bytes throws.
        long result = 0;
        result |= buf[0] & 0xff;
        result <<= 8;
        result |= buf[1] & 0xff;
        result <<= 8;
        if (buf.length > 3) {
            result |= buf[2] & 0xff;
            result <<= 8;
            result |= buf[3] & 0xff;
        }
        return result;
    }

    /**
     * Returns the decimal text of an int read as unsigned 32 bits, so -1 gives "4294967295".
     */
    public static String toUnsignedString(int value) {
        return Long.toString(value & 0xffffffffL);
    }

    /**
     * Converts byte array to hex string
     * @param bytes the byte array
     * @return the string
     */
    public static String toHex(byte[] bytes)
    {
      StringBuffer hexString = new StringBuffer(bytes.length);

      for (int i = 0; i < bytes.length; i++)
      {
          // Integer.toHexString(256 + b) always yields three digits from "100" to "1ff"; dropping
          // the first leaves exactly two lowercase digits with any leading zero kept. Byte 0x0A
          // gives "10a", then "0a", and {1, 255} becomes "01ff".
          String hex = Integer.toHexString(256 + (bytes[i] & 0xff)).substring(1);

          hexString.append((hex.length() < 2 ? "0" : "") + hex);
      }

      return hexString.toString();
    }


    /**
     * Returns a byte array with the given string.
     * @param s the string
     * @param utf8 If true the string is encoded in modified UTF-8.
     * @return the byte array
     */
    public static byte[] encodeString(String s, boolean utf8) {
        // DataOutputStream.writeUTF puts a 2-byte big-endian length before the modified UTF-8
        // bytes, so "hi" becomes 00 02 68 69. This is the same layout decodeString assembles
        // before calling readUTF. If writeUTF throws, for example on a string whose encoding
        // exceeds 65535 bytes, the plain encoding below is used.
        if (utf8) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(baos);
                output.writeUTF(s);
                byte[] result = baos.toByteArray();
                return result;
            }
            catch (Exception e) {
                // fall back to the plain encoding below
            }
        }

        // Same flag 133 switch as decodeString, so encoding and decoding use the same mapping.
        if (Settings.isFlagSet(133)) {
            return encodeCp1251(s);
        }
        else {
            return s.getBytes();
        }
     }

    /**
     * Returns a byte array with the given string.
     * @param s the string
     * @return the byte array
     */
    public static byte[] encodeString(String s) {
        return encodeString(s, false);
    }

    /**
     * Each UTF-16 code unit becomes two big-endian bytes via writeShort, so "Ab" becomes 00 41 00
     * 62. A surrogate pair is written as its two units.
     */
    public static byte[] encodeUtf16(String s) {
        byte[] ret = new byte[s.length() * 2];
        for (int i = 0; i < s.length(); ++i) {
            writeShort(ret,i * 2, s.charAt(i));
        }
        return ret;
    }

    public static String decodeUtf16(byte[] buf, int index, int len) {
        // Returns null if the range runs past the end or has odd length. Otherwise
        // big-endian pairs are read from index, which reverses encodeUtf16: 00 41 00 62 gives
        // "Ab".
        if (index + len > buf.length || len % 2 != 0) {
            return null;
        }
        StringBuffer s = new StringBuffer();

        int i = index;
        while(i < index + len) {
            s.append((char)readShort(buf, i));
            i+=2;
        }

        return s.toString();
    }

    /**
     * Replaces CR LF pairs by a single CR.
     * @param src the source string
     * @return the result string
     */
    public static String stripCarriageReturns(String src) {
        char[] data = new char[src.length()];
        int pos = 0;
        int stripped = 0;
        // The loop looks one character ahead. A CR followed by LF emits the CR and skips the LF.
        // Otherwise, when the next character is not a CR, both characters are emitted and pos
        // advances twice, so a following CR is always examined as the current character. The final
        // character left after the loop is appended below. For example, "a\r\nb" becomes "a\rb",
        // and an empty string stays empty.
        for (pos = 0; pos < src.length() - 1; ++pos) {
            if (src.charAt(pos) == '\r' && src.charAt(pos + 1) == '\n') {
                data[stripped++] = src.charAt(pos++);
            }
            else {
                if (src.charAt(pos + 1) != '\r') {
                    data[stripped++] = src.charAt(pos++);
                }
                data[stripped++] = src.charAt(pos);
            }
        }
        if (pos < src.length()) {
            data[stripped++] = src.charAt(pos);
        }
        return new String(data, 0, stripped);
    }

    /**
     * Replaces control chars by space.
     * @param src the source string
     * @return the result string
     */
    public static String replaceControlChars(String src) {
        // The output has the same length as the input: each LF, CR or tab becomes one space and
        // every other character is copied, so "a\tb\n" becomes "a b ".
        char[] data = new char[src.length()];
        for (int pos = 0; pos < data.length; ++pos) {
            char c = src.charAt(pos);

            if (c == '\n' || c == '\r' || c == '\t') {
                c = ' ';
            }
            data[pos] = c;
        }
        return new String(data, 0, data.length);
    }

    /**
     * Compares two sequences
     * @param a the first array
     * @param aOffset offset in the first array
     * @param b the second array
     * @param bOffset offset in the second array
     * @param len length
     * @return true in case of matches else false
     */
    public static boolean regionMatches(byte[] a, int aOffset, byte[] b, int bOffset, int len) {
        // A region running past either array gives false rather than throwing, and len 0 with
        // in-range offsets gives true. The loop stops at the first differing byte.
        if (aOffset + len > a.length || bOffset + len > b.length) {
            return false;
        }
        for (int i = 0; i < len; ++i) {
            if (a[aOffset + i] != b[bOffset + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Performs XOR operation on byte[]
     * @param sequence the input bytes
     * @return result
     */
    public static byte[] xorWithKey(byte [] sequence) {
        // Each byte is XORed with xorKey cycling every xorKey.length (16) bytes, so input byte 16
        // uses key byte 0 again. XOR is its own inverse, so applying this twice returns the input.
        // The result is a new array and the input is left untouched.
        byte[] result = new byte[sequence.length];

        for (int i = 0; i < sequence.length; ++i) {
            result[i] = (byte)(sequence[i] ^ xorKey[i % xorKey.length]);
        }

        return result;
    }

    /**
     * Bits are checked in a fixed priority order (2, 0x100, 0x10, 4, 1, 0x20), not numeric order,
     * and the first one set is returned. For mask 0x111, 0x100 wins over 0x10 and 1. A mask of -1
     * passes through unchanged, and a mask with none of these bits gives 0.
     */
    public static long firstSetFlag(long mask) {
        if (mask == -1) {
            return -1;
        }
        if ((mask & 2L) != 0) {
            return 2L;
        }
        if ((mask & 0x100L) != 0) {
            return 0x100L;
        }
        if ((mask & 0x10L) != 0) {
            return 0x10L;
        }
        if ((mask & 4L) != 0) {
            return 4L;
        }
        if ((mask & 1L) != 0) {
            return 1L;
        }
        if ((mask & 0x20L) != 0) {
            return 0x20L;
        }
        return 0;
    }

    /**
     * Maps single flag values to fixed results: 1→1, 32→32, 2→19, 256 and 512→256, 4→5, 16→17. Any
     * other value, including combined masks, gives 0. Every nonzero result of firstSetFlag other
     * than -1 has an entry here.
     */
    public static int mapAccessFlag(long flag) {
        if (flag == 1L) {
            return 1;
        }
        if (flag == 32L) {
            return 32;
        }
        if (flag == 2L) {
            return 19;
        }
        if (flag == 256L) {
            return 256;
        }
        if (flag == 512L) {
            return 256;
        }
        if (flag == 4L) {
            return 5;
        }
        if (flag == 16L) {
            return 17;
        }
        return 0;
    }

    /**
     * Used for hour, minute, day and month, so 7 gives "07" and 12 stays "12".
     */
    private static String padTwoDigits(int number) {
        if (number < 10) {
            return "0" + String.valueOf(number);
        }
        else {
            return String.valueOf(number);
        }
    }

    /**
     * Returns a display String for an IP address.
     * @param addr the address.
     */
    public static String ipToString(byte[] addr) {
        // Only addr[0] to addr[3] are read, each masked to 0–255 so byte -1 prints as 255; extra
        // bytes are ignored and fewer than four throw.
        String ip = new String();
        for (int i = 0; i < 3; ++i) {
            int x = addr[i] & 0xff;
            ip += String.valueOf(x) + '.';
        }
        int x = addr[3] & 0xff;
        ip += String.valueOf(x);
        return ip;
    }

    /**
     * Returns a byte array for an IP address.
     * @param val the String representation of the address.
     */
    public static byte[] parseIpAddress(String val) {
        // Each of the first three parts is found by scanning at most three characters for '.', so
        // those parts hold at most three digits. The text after the dot becomes the next part, and
        // what is left after three rounds is the fourth. Values are cast to byte, so 255 is stored
        // as -1, and non-numeric text throws NumberFormatException.
        byte[] ip = new byte[4];

        int k = 0;
        for (int i = 0; i < 3; ++i) {
            while (k < 3 && val.charAt(k) != '.') {
                ++k;
            }

            ip[i] = (byte)Integer.parseInt(val.substring(0, k));
            val = val.substring(k + 1);
            k = 0;
        }
        ip[3] = (byte)Integer.parseInt(val);
        return ip;
    }

    /**
     * Returns true if given string represents valid IP address (nnn.nnn.nnn.nnn)
     * @param val the string to check
     * @return true if all four parts are numbers
     */
    public static boolean isValidIpAddress(String val) {
        // Uses the same three-character scan as parseIpAddress and returns true when all four
        // parts parse as integers. A part that is no number, or a missing part, gives false.
        try {
            int k = 0;
            for (int i = 0; i < 3; i++) {
                k = 0;
                while (k < 3 && val.charAt(k) != '.') {
                    k++;
                }
                Integer.parseInt(val.substring(0, k));
                val = val.substring(k+1);
                k = 0;
            }
            Integer.parseInt(val);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }


    /**
     * Returns an ID not used by any group entry or contact
     * @return the ID
     */
    public static int allocateUnusedId() {
        // The first candidate is |nextInt| % 0x6fff + 0x1000; a draw of 0x7000 gives 1 + 0x1000 =
        // 0x1001. After any clash with a group entry id or a contact's getMask(64) value, a new
        // candidate is drawn in the same range and both lists are scanned again from the start,
        // until one full pass finds no match.
        GroupEntry[] entries = Storage.getGroupEntries();
        Contact[] contacts = Storage.getContacts();
        int result;
        Random rnd = new Random(System.currentTimeMillis());

        result = rnd.nextInt();
        if (result < 0) {
            result *= -1;
        }
        result %= 0x6fff;
        result += 0x1000; //0x1000 - 0x7ffe

        boolean found;
        do {
            found = false;
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].id == result) {
                    result = Math.abs(rnd.nextInt() % 0x6fff) + 0x1000;
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (int i = 0; i < contacts.length; i++) {
                    if (contacts[i].getMask(64) == result) {
                        result = Math.abs(rnd.nextInt() % 0x6fff) + 0x1000;
                        found = true;
                        break;
                    }
                }
            }
        }
        while (found);

        return result;
    }


    /**
     * Returns true if byte array contains UTF-8 string
     * @param buf byte array
     * @param index start index
     * @param len number of bytes to check
     * @return true if the bytes form valid UTF-8 sequences
     */
    public static boolean isValidUtf8(byte[] buf, int index, int len) {
        // An empty range or one past the end gives false. A lead byte's high bits announce 1 to 5
        // continuation bytes (110xxxxx→1, 1110xxxx→2, up to 1111110x→5), and each continuation
        // must match 10xxxxxx; a high-bit byte that is no lead, such as a lone 0x80, fails. For
        // example, C3 A9 passes, C3 41 fails on its second byte, and E2 82 fails for lack of a
        // third.
        if (len == 0) {
            return false;
        }

        if (buf.length < len + index) {
            return false;
        }

        int off = index;
        int remLength = len;

        while(remLength > 0) {
           byte dataByte = buf[off++];
           remLength--;

           int numAdditional = 0;
           if ((dataByte & 0xe0) == 0xc0) {
               numAdditional = 1;
           }
           else if ((dataByte & 0xf0) == 0xe0) {
               numAdditional = 2;
           }
           else if ((dataByte & 0xf8) == 0xf0) {
               numAdditional = 3;
           }
           else if ((dataByte & 0xfc) == 0xf8) {
               numAdditional = 4;
           }
           else if ((dataByte & 0xfe) == 0xfc) {
               numAdditional = 5;
           }

           if (numAdditional == 0) {
               if ((dataByte & 0x80) == 0x80) {
                   return false;
               }
               else {
                   continue;
               }
           }

           for (int i = 0; i < numAdditional; ++i) {
               if (remLength == 0) {
                   return false;
               }

               dataByte = buf[off++];
               if ((dataByte & 0xC0) != 0x80) {
                   return false;
               }
               remLength--;
           }
           if (remLength == 0) {
               break;
           }
       }
       return true;
    }

    /**
     * Converts int version to a string (major.fraction)
     * @param version the version as major * 1000 + fraction
     * @return converted value
     */
    public static String formatVersion(int version) {
        // Splits major*1000+fraction and pads the fraction to three digits, then trims trailing
        // zeros down to two digits. So 1300 gives "1.30", 1012 gives "1.012", 2000 gives "2.00",
        // and 0 or any exception gives "0.0".
        String strVersion = null;
        String fract = null;

        try {
            if (version != 0) {
                fract = Integer.toString(version / 1000); // 1
                strVersion = fract + ".";

                version %= 1000; // 300
                fract = Integer.toString(version);

                while (fract.length() != 3) {
                    fract = "0" + fract; // 003, 012, 100
                }
                // remove trailing zeroes, keeping at least two digits
                while (fract.endsWith("0") && fract.length() > 2) {
                    fract = fract.substring(0, fract.length() - 1);
                }
                strVersion += fract;
            } else {
                strVersion = new String("0.0");
            }
        } catch (Exception e) {
            strVersion = new String("0.0");
        }
        return strVersion;
    }


    /**
     * Converts a version string to int (major * 1000 + three fraction digits)
     * @param strVersion the version string
     * @return converted value or 0 on error
     */
    public static int parseVersion(String strVersion) {
        // Reverses formatVersion's output: "1.30" gives 1000 + 300 = 1300 and "1.012" gives 1012.
        // A fraction longer than three characters is truncated rather than rounded, so "4.0129"
        // gives 4012, and any parse or index exception returns 0.
        int retVal = 0;
        int dotPos = 0;
        char dot = '.';

        try {
            while(dotPos < strVersion.length() && dot != strVersion.charAt(dotPos)) {
                dotPos += 1;
            }

            // A string without a dot such as "5" takes this branch and gives 5000.
            if (dotPos == strVersion.length()) {
                retVal = Integer.parseInt(strVersion);
                retVal *= 1000;

                return retVal;
            }

            while(dot != strVersion.charAt(dotPos)) {
                dotPos += 1;
            }

            //  4.012  -> 4  -> 4000
            //  6.07   -> 6  -> 6000
            //  6.7    -> 6  -> 6000
            retVal = Integer.parseInt(strVersion.substring(0, dotPos));
            retVal *= 1000;

            ++dotPos;
            strVersion = strVersion.substring(dotPos, strVersion.length());

            // keep at most three characters, dropping them from the end
            while(strVersion.length() > 3) {
                strVersion = strVersion.substring(0, strVersion.length() - 1);
            }

            // 6.1    -> 100 -> 100
            // 6.0    -> 000 -> 0
            while(strVersion.length() < 3) {
                strVersion += "0";
            }

            //  018 -> 18
            //  094 -> 94
            retVal += Integer.parseInt(strVersion.substring(0, strVersion.length()));
        } catch (Exception e) {
            return 0;
        }

        return retVal;
    }


    /**
     * Ids 1 and 2 map to the localized "female" and "male" keys via StringUtil.localize; any other
     * id, including 0, gives an empty string.
     */
    public static String genderName(int genderid) {
        switch (genderid) {
            case 1: {
                return StringUtil.localize("female");
            }
            case 2: {
                return StringUtil.localize("male");
            }
            default: return new String();
        }
    }

    /* ------------------------------------------------------------------------------- */

    private static byte[] encodeCp1251(String data) {
        // Writes one byte for each character: Ё maps to 168 and ё to 184, and the
        // contiguous range А..я (U+0410–U+044F) maps to 192–255, so 'Б' becomes 193. Other
        // characters keep the first byte of their default-charset encoding.
        byte[] buf = new byte[data.length()];
        for (int i = 0; i < data.length(); ++i) {
            char ch = data.charAt(i);
            buf[i] = String.valueOf(ch).getBytes()[0];
            switch (ch) {
                case 'Ё':
                    buf[i] = (byte)168;
                    break;
                case 'ё':
                    buf[i] = (byte)184;
                    break;
                default:
                    if (ch >= 'А' && ch <= 'я') {
                        buf[i] = (byte)(192 + (ch - 'А'));
                    }
                }
        }
        return buf;
    }

    /**
     * Reverses encodeCp1251: 168→Ё, 184→ё, and 192–255 → А..я, so 193 gives 'Б'. Any other byte
     * is decoded alone in the default charset.
     */
    private static String decodeCp1251(byte[] buf, int off, int len) {
        StringBuffer result = new StringBuffer(len);
        for (int i = 0; i < len; ++i) {
            int ch = buf[i + off] & 0xFF;
            switch (ch) {
                case 168:
                    result.append('Ё');
                    break;
                case 184:
                    result.append('ё');
                    break;
                default:
                    if (ch >= 192 && ch <= 255) {
                        result.append((char)('А' + (ch - 192)));
                    }
                    else {
                        result.append(new String(buf, i + off, 1));
                    }
                    break;
            }
        }
        return result.toString();
    }

}
