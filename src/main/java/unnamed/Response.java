/*
 * Encodes and decodes a packet made of a 6-byte head, 10 header bytes, an optional length-prefixed
 * extra block, and a 14-byte trailer with the user id, response type and index, followed by the
 * payload. toBytes and parse use the same offsets, so a packet written by one reads back through
 * the other. The extra block is present exactly when the flags word is 32768.
 */
package unnamed;

public class Response 
	extends Command
{
	public int index, code;
	public String userId;
	
	Response(
		int packetId, 
		long requestId, 
		int flags, 
		int index, 
		String userId, 
		int responseType, 
		byte[] extra,
		byte[] payload) 
	{
		super(packetId, 21, 3, flags, requestId, extra, payload);
		this.index = index;
		this.userId = new String(userId);
		this.code = responseType;
	}

	public final byte[] toBytes() 
	{		
		// The extra block costs its own bytes plus a 2-byte length, or nothing when it is empty.
		int extraLength = (super.extra.length > 0) ? 
			2 + super.extra.length :
			0;
		byte[] packetData = new byte[30 + super.body.length + extraLength];
		ByteUtil.writeByte(packetData, 0, 42);
		ByteUtil.writeByte(packetData, 1, 2);
		ByteUtil.writeShort(packetData, 2, ByteUtil.nextSequence());
		// The length counts everything after the 6-byte head: with a 10-byte body and no extra
		// block, the array is 40 bytes and this value is 34.
		ByteUtil.writeShort(packetData, 4, 24 + super.body.length + extraLength);		
		ByteUtil.writeShort(packetData, 6, super.group);
		ByteUtil.writeShort(packetData, 8, super.type);
		ByteUtil.writeShort(packetData, 10, super.extra.length > 0 ? 32768 : 0);
		ByteUtil.writeInt(packetData, 12, super.requestId);
		ByteUtil.writeShort(packetData, 12, this.index - 1);
		
		if (super.extra.length > 0) 
		{
			ByteUtil.writeShort(packetData, 16, super.extra.length);
			System.arraycopy(super.extra, 0, packetData, 18, super.extra.length);
			ByteUtil.writeShort(packetData, 18 + super.extra.length, 1);
			ByteUtil.writeShort(packetData, 20 + super.extra.length, 10 + super.body.length);
			ByteUtil.writeShort(packetData, 22 + super.extra.length, 8 + super.body.length, false);
			// The user id must be decimal digits, because it is parsed into a long before it is
			// written.
			ByteUtil.writeInt(packetData, 24 + super.extra.length, Long.parseLong(this.userId), false);
			ByteUtil.writeShort(packetData, 28 + super.extra.length, this.code, false);
			ByteUtil.writeShort(packetData, 30 + super.extra.length, this.index, false);
			System.arraycopy(super.body, 0, packetData, 32 + super.extra.length, super.body.length);
		} 
		else 
		{
			ByteUtil.writeShort(packetData, 16, 1);
			ByteUtil.writeShort(packetData, 18, 10 + super.body.length);
			// The trailer shorts hold the body length plus 10 and plus 8; these and the values
			// after them use the false flag, and parse reads them back with the same flag.
			ByteUtil.writeShort(packetData, 20, 8 + super.body.length, false);
			ByteUtil.writeInt(packetData, 22, Long.parseLong(this.userId), false);
			ByteUtil.writeShort(packetData, 26, this.code, false);
			ByteUtil.writeShort(packetData, 28, this.index, false);
			System.arraycopy(super.body, 0, packetData, 30, super.body.length);
		}
		return packetData;
	}
	
	public static Packet parse(byte[] packetData, int packetOffset, int packetSize) 
		throws ProtocolException
	{
		int extraLen, packetId = ByteUtil.readShort(packetData, packetOffset + 2);	
		// The packet length at offset 4 must cover at least the 24 header and trailer bytes, and
		// it must fit in the bytes left after the head.
		if ((packetSize = ByteUtil.readShort(packetData, packetOffset + 4)) < 24) 
		{
			throw new ProtocolException(137, 0);
		}
		
		if (packetSize > packetData.length - packetOffset - 6) 
		{
			throw new ProtocolException(137, 0);
		}
		
		int flags = ByteUtil.readShort(packetData, packetOffset + 10);		
		long requestId = ByteUtil.readInt(packetData, packetOffset + 12);
		// Get user and index.
		String userId;
		int responseType, trailerStart, index;			
		byte[] extra, payload;
		// Only the exact value 32768 selects the layout with an extra block; any other flags value
		// is read as the plain layout.
		if (flags == 32768) 
		{
			if (packetSize < 24 + 12) 
			{
				throw new ProtocolException(137, 1);
			}
			
			if (packetSize < 24 + 12 + (extraLen = ByteUtil.readShort(packetData, packetOffset + 16))) 
			{
				throw new ProtocolException(137, 2);
			}
			
			extra = new byte[extraLen];
			System.arraycopy(packetData, packetOffset + 6 + 10 + 2, extra, 0, extraLen);
			// Each trailer offset is shifted by the extra block and its 2-byte length, so the user
			// id sits at 24 plus the extra length.
			userId = String.valueOf(ByteUtil.readInt(packetData, packetOffset + 6 + 10 + 6 + 2 + extraLen, false));	
			responseType = ByteUtil.readShort(packetData, packetOffset + 6 + 10 + 10 + 2 + extraLen, false);
			index = ByteUtil.readShort(packetData, packetOffset + 6 + 10 + 12 + 2 + extraLen, false);
			payload = new byte[(packetSize - 10 - 14) - 2 - extraLen];
			trailerStart = packetOffset + 6 + 10 + 14 + 2 + extraLen;
		} 
		else 
		{
			userId = String.valueOf(ByteUtil.readInt(packetData, packetOffset + 6 + 10 + 6, false));
			responseType = ByteUtil.readShort(packetData, packetOffset + 6 + 10 + 10, false);
			index = ByteUtil.readShort(packetData, packetOffset + 6 + 10 + 12, false);
			extra = new byte[0];
			// The payload length is the packet length minus the 24 header and trailer bytes, which
			// matches the body length toBytes wrote.
			payload = new byte[packetSize - 10 - 14];
			trailerStart = packetOffset + 6 + 10 + 14;
		}
		System.arraycopy(packetData, trailerStart, payload, 0, payload.length);
		return new Response(packetId, requestId, flags, index, userId, responseType, extra, payload);
	}
}
