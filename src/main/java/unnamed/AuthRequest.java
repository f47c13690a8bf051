/*
 * Builds and reads one login packet in three shapes: empty, cookie only, or screen name with
 * password, client string, client version blocks, language and country. getType derives the shape
 * from which fields are null, and both toBytes and parse branch on it. toBytes first totals the
 * buffer size, then writes a 10-byte header followed by type-length-value blocks at a running
 * offset, so the size sum and the writing sequence must list the same blocks. parse checks the
 * header, walks the blocks into locals, and picks a private constructor from the blocks it saw,
 * passing the sequence read from the packet; the public constructors pass -1.
 */
package unnamed;

/** Login packet on FLAP channel 1: either empty, carrying a cookie (TLV 6),
 * or carrying the screen name, password and client information TLVs.
 */
public final class AuthRequest extends Packet {
   /**
    * Each of these arrays is copied unchanged as the value of one block (tags 22, 23, 24, 25, 26
    * and 20) in a credentials packet, and its length is also counted in toBytes, so resizing one
    * keeps the size and the layout in step.
    */
   public static final byte[] CLIENT_ID = new byte[]{1, 10};
   public static final byte[] CLIENT_MAJOR = new byte[]{0, 5};
   public static final byte[] CLIENT_MINOR = new byte[]{0, 37};
   public static final byte[] CLIENT_LESSER = new byte[]{0, 1};
   public static final byte[] CLIENT_BUILD = new byte[]{14, -112};
   public static final byte[] CLIENT_DISTRIBUTION = new byte[]{0, 0, 0, 85};
   /**
    * getType tests only cookie and name, and the fields are public, so setting or clearing them
    * after construction changes the packet shape toBytes produces.
    */
   public byte[] cookie;
   public String name;
   public String password;
   public String language;
   public String country;

   private AuthRequest(int sequence) {
      this.cookie = null;
      this.name = null;
      this.password = null;
      this.language = null;
      this.country = null;
   }

   public AuthRequest() {
      this(-1);
   }

   private AuthRequest(int sequence, byte[] cookie) {
      // The cookie is copied into a new array, so later changes to the caller's array do not reach
      // this packet.
      this.cookie = new byte[cookie.length];
      System.arraycopy(cookie, 0, this.cookie, 0, cookie.length);
      this.name = null;
      this.password = null;
      this.language = null;
      this.country = null;
   }

   public AuthRequest(byte[] cookie) {
      this(-1, cookie);
   }

   private AuthRequest(int sequence, String name, String password, String language, String country) {
      this.cookie = null;
      // new String throws NullPointerException on a null argument, so all four strings must be
      // supplied.
      this.name = new String(name);
      this.password = new String(password);
      this.language = new String(language);
      this.country = new String(country);
   }

   public AuthRequest(String name, String password, String language, String country) {
      this(-1, name, password, language, country);
   }

   public final int getType() {
      // Name takes precedence: with name set the type is 3 even if cookie is also set; cookie
      // alone gives 2; neither gives 1.
      if (this.cookie == null && this.name == null) {
         return 1;
      } else {
         return this.name != null?3:2;
      }
   }

   public final byte[] toBytes() {
      int length;

      if (this.getType() == 2) {
         // Size is the 10-byte header plus, for each block, 4 header bytes and the value; for a
         // 256-byte cookie that is 10 + 4 + 256 = 270 bytes.
         length = 10;
         length += 4 + this.cookie.length;
      } else if (this.getType() == 3) {
         length = 10;
         length += 4 + this.name.length();
         length += 4 + this.password.length();
         length += 4 + "ICQ Inc. - Product of ICQ (TM).2003a.5.47.1.3800.85".length();
         length += 4 + CLIENT_ID.length;
         length += 4 + CLIENT_MAJOR.length;
         length += 4 + CLIENT_MINOR.length;
         length += 4 + CLIENT_LESSER.length;
         length += 4 + CLIENT_BUILD.length;
         length += 4 + CLIENT_DISTRIBUTION.length;
         length += 4 + this.language.length();
         length += 4 + this.country.length();
      } else {
         length = 10;
      }

      byte[] packet = new byte[length];
      // FLAP header: marker, channel, sequence number, payload length, protocol version
      ByteUtil.writeByte(packet, 0, 42);
      ByteUtil.writeByte(packet, 1, 1);
      ByteUtil.writeShort(packet, 2, ByteUtil.nextSequence());
      // The length field excludes the first six bytes, so the 270-byte cookie packet carries 264
      // and an empty 10-byte packet carries 4, the smallest value parse accepts.
      ByteUtil.writeShort(packet, 4, length - 6);
      ByteUtil.writeInt(packet, 6, 1L);
      int offset;
      byte[] value;

      if (this.getType() == 2) {
         // Each block is a 2-byte tag, a 2-byte length and the value; the cookie block is the only
         // one and starts right after the header at byte 10.
         ByteUtil.writeShort(packet, 10, 6);
         ByteUtil.writeShort(packet, 12, this.cookie.length);
         System.arraycopy(this.cookie, 0, packet, 14, this.cookie.length);
      } else if (this.getType() == 3) {
         ByteUtil.writeShort(packet, 10, 1);
         ByteUtil.writeShort(packet, 12, this.name.length());
         System.arraycopy(value = ByteUtil.encodeString(this.name), 0, packet, 14, value.length);
         // offset marks where the next block starts: after the name block it is 10 + 4 + the
         // encoded name length.
         offset = 10 + 4 + value.length;
         ByteUtil.writeShort(packet, offset, 2);
         ByteUtil.writeShort(packet, offset + 2, this.password.length());
         // The encoded password goes through ByteUtil.xorWithKey before copying; parse applies the
         // same call to the received bytes before decoding the text.
         System.arraycopy(value = ByteUtil.xorWithKey(ByteUtil.encodeString(this.password)), 0, packet, offset + 4, value.length);
         offset += 4 + value.length;
         ByteUtil.writeShort(packet, offset, 3);
         ByteUtil.writeShort(packet, offset + 2, "ICQ Inc. - Product of ICQ (TM).2003a.5.47.1.3800.85".length());
         System.arraycopy(value = ByteUtil.encodeString("ICQ Inc. - Product of ICQ (TM).2003a.5.47.1.3800.85"), 0, packet, offset + 4, value.length);
         offset += 4 + value.length;
         // Blocks are written in the order 1, 2, 3, 22, 23, 24, 25, 26, 20, 15, 14; parse accepts
         // them in any order.
         ByteUtil.writeShort(packet, offset, 22);
         ByteUtil.writeShort(packet, offset + 2, CLIENT_ID.length);
         System.arraycopy(CLIENT_ID, 0, packet, offset + 4, CLIENT_ID.length);
         offset += 4 + CLIENT_ID.length;
         ByteUtil.writeShort(packet, offset, 23);
         ByteUtil.writeShort(packet, offset + 2, CLIENT_MAJOR.length);
         System.arraycopy(CLIENT_MAJOR, 0, packet, offset + 4, CLIENT_MAJOR.length);
         offset += 4 + CLIENT_MAJOR.length;
         ByteUtil.writeShort(packet, offset, 24);
         ByteUtil.writeShort(packet, offset + 2, CLIENT_MINOR.length);
         System.arraycopy(CLIENT_MINOR, 0, packet, offset + 4, CLIENT_MINOR.length);
         offset += 4 + CLIENT_MINOR.length;
         ByteUtil.writeShort(packet, offset, 25);
         ByteUtil.writeShort(packet, offset + 2, CLIENT_LESSER.length);
         System.arraycopy(CLIENT_LESSER, 0, packet, offset + 4, CLIENT_LESSER.length);
         offset += 4 + CLIENT_LESSER.length;
         ByteUtil.writeShort(packet, offset, 26);
         ByteUtil.writeShort(packet, offset + 2, CLIENT_BUILD.length);
         System.arraycopy(CLIENT_BUILD, 0, packet, offset + 4, CLIENT_BUILD.length);
         offset += 4 + CLIENT_BUILD.length;
         ByteUtil.writeShort(packet, offset, 20);
         ByteUtil.writeShort(packet, offset + 2, CLIENT_DISTRIBUTION.length);
         System.arraycopy(CLIENT_DISTRIBUTION, 0, packet, offset + 4, CLIENT_DISTRIBUTION.length);
         offset += 4 + CLIENT_DISTRIBUTION.length;
         ByteUtil.writeShort(packet, offset, 15);
         ByteUtil.writeShort(packet, offset + 2, this.language.length());
         System.arraycopy(value = ByteUtil.encodeString(this.language), 0, packet, offset + 4, value.length);
         offset += 4 + value.length;
         ByteUtil.writeShort(packet, offset, 14);
         ByteUtil.writeShort(packet, offset + 2, this.country.length());
         // The country block ends the packet, so offset is not advanced afterwards.
         System.arraycopy(value = ByteUtil.encodeString(this.country), 0, packet, offset + 4, value.length);
      }

      return packet;
   }

   /**
    * length is the whole packet size counted from offset, header included; blocks are read from
    * offset + 10 up to offset + length.
    */
   public static Packet parse(byte[] data, int offset, int length) throws ProtocolException {
      byte[] cookie = null;
      String screenName = null;
      String password = null;
      String clientString = null;
      byte[] clientId = null;
      byte[] clientMajor = null;
      byte[] clientMinor = null;
      byte[] clientLesser = null;
      byte[] clientBuild = null;
      byte[] clientDistribution = null;
      String language = null;
      String country = null;
      int position = offset + 10;
      int end = offset + length;
      byte[] value = null;
      int sequence = ByteUtil.readShort(data, offset + 2);
      int word;

      // Rejects a payload length below 4, or a version field other than 1, before any block is
      // read.
      if ((word = ByteUtil.readShort(data, offset + 4)) < 4) {
         throw new ProtocolException(132, 0);
      } else if (ByteUtil.readInt(data, offset + 6) != 1L) {
         throw new ProtocolException(132, 0);
      } else {
         while(position < end) {
            // A null result from ByteUtil.readBlock stops parsing with an exception.
            if ((value = ByteUtil.readBlock(data, position)) == null) {
               throw new ProtocolException(132, 1);
            }

            word = ByteUtil.readShort(data, position);
            // The tag comes from the block's first two bytes, then position skips the 4-byte block
            // header and the value.
            position += 4 + value.length;
            // A repeated tag overwrites the earlier value, so the last one wins; a tag outside
            // this list throws.
            switch(word) {
            case 1:
               screenName = ByteUtil.decodeText(value);
               break;
            case 2:
               password = ByteUtil.decodeText(ByteUtil.xorWithKey(value));
               break;
            case 3:
               clientString = ByteUtil.decodeText(value);
               break;
            case 6:
               cookie = value;
               break;
            case 14:
               country = ByteUtil.decodeText(value);
               break;
            case 15:
               language = ByteUtil.decodeText(value);
               break;
            case 20:
               clientDistribution = value;
               break;
            case 22:
               clientId = value;
               break;
            case 23:
               clientMajor = value;
               break;
            case 24:
               clientMinor = value;
               break;
            case 25:
               clientLesser = value;
               break;
            case 26:
               clientBuild = value;
               break;
            default:
               throw new ProtocolException(132, 2);
            }
         }

         // No blocks at all gives the empty request.
         if (cookie == null && screenName == null && password == null && clientString == null && clientId == null && clientMajor == null && clientMinor == null && clientLesser == null && clientBuild == null && clientDistribution == null && language == null && country == null) {
            return new AuthRequest(sequence);
         } else if (cookie != null && screenName == null && password == null && clientString == null && clientId == null && clientMajor == null && clientMinor == null && clientLesser == null && clientBuild == null && clientDistribution == null && language == null && country == null) {
            return new AuthRequest(sequence, cookie);
         } else if (cookie != null || screenName == null || password == null || clientString == null || clientId == null || clientMajor == null || clientMinor == null || clientLesser == null || clientBuild == null || clientDistribution == null || language == null || country == null) {
            throw new ProtocolException(132, 3);
         } else {
            return new AuthRequest(sequence, screenName, password, language, country);
         }
      }
   }
}
