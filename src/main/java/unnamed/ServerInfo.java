/*
 * Collects 24 text fields about one user id. connect sends a request carrying the id, and each
 * later Response of type 2010 fills a group of fields chosen by the subtype in its first payload
 * short. The synchronized methods share the field array, and isComplete reports whether every
 * field is filled. isExpired turns true 20 seconds after connect, so connect must run first to set
 * the time.
 */
package unnamed;

import java.util.Date;

public final class ServerInfo 
	extends BaseSession 
{
	// Field values by index.
	private String[] fields = new String[24];
	private Date fetchedAt;
	public ServerInfo(String username) 
	{
		// Field 0 holds the user id, which connect parses as a decimal long.
		fields[0] = username;
	}
	
	public final String getField(int field) 
	{
		return fields[field];
	}
	
	public final boolean isConnected() 
	{
		return Network.isOpen();
	}
	
	public final boolean isRetryable() 
	{
		return false;
	}
	
	public final void connect() 
		throws ProtocolException 
	{
		byte[] payload = new byte[6];
		// The request payload is the short 1202 followed by the user id as a 4-byte int.
		ByteUtil.writeShort(payload, 0, 1202, false);
		ByteUtil.writeInt(payload, 2, Long.parseLong(fields[0]), false);
		
		MetaRequest request = new MetaRequest(
			0L, 
			Settings.getValue(0), 
			2000, 
			new byte[0], 
			payload);
		Network.connection.send(request);
		fetchedAt = new Date();
	}
	
	public final synchronized boolean handleMessage(Packet matched) 
		throws ProtocolException 
	{
		if (!(matched instanceof Response)) 
		{
    		return false;
    	}
    	
    	Response response = (Response) matched;
    	byte[] payload;
    	ByteReader data;    	
    	if (response.code != 2010) 
    	{
    		return false;
    	}
    	
    	switch (ByteUtil.readShort(payload = response.getData(), 0, false)) 
    	{
    		case 200:
    			// Each reader starts at offset 3, past the 2-byte subtype and one more byte.
    			data = new ByteReader(payload, 3);
    			fields[1] = data.readString();
    			// Field 2 joins two consecutive strings with a space.
    			fields[2] = data.readString() + " " + data.readString();
    			fields[3] = data.readString();
    			fields[4] = data.readString();
    			fields[5] = data.readString();
    			fields[6] = data.readString();
    			fields[7] = data.readString();
    			fields[8] = data.readString();
    			fields[9] = data.readString();
    			return true;
    		case 210:
    			data = new ByteReader(payload, 3);
    			for (int i = 14; i <= 18; i++) 
    			{
    				fields[i] = data.readString();
    			}
    			// Skipped values.
    			data.readString();
    			data.readByte();
    			fields[19] = data.readString();
    			fields[20] = data.readString();
    			fields[21] = data.readString();
    			return true;
    		case 220:
    			data = new ByteReader(payload, 3);
    			
    			int value = data.readByte();
    			// A zero byte leaves the field empty rather than "0".
    			fields[10] = value != 0 ? Integer.toString(value) : new String();
    			
    			fields[11] = ByteUtil.toUnsignedString(data.readShort());
    			
    			fields[12] = data.readString();
    			
    			int major = data.readByte(), minor = data.readShort(), 
    				revision = data.readShort();
    			// The version reads as major.minor.revision, so 1, 2 and 3 give "1.2.3"; a zero
    			// major leaves the field empty.
    			fields[13] = major != 0 ? major + "." + minor + "." + revision : new String();
    			
    			return true;
    		case 230:
    			data = new ByteReader(payload, 3);
    			fields[22] = data.readString();
    			return true;
    		case 240:
    			data = new ByteReader(payload, 3);
    			StringBuffer buffer = new StringBuffer();
    			// An entry count comes first, then for each entry a skipped byte and a string.
    			// Three entries give "a, b, c", and zero entries leave the field empty.
    			int length = data.readShort();
    			for (int i = 0; i < length; i++) 
    			{
    				data.readByte();
    				buffer.append(data.readString());
    				if (i != length - 1) 
    				{
    					// Separate entries by comma.
    					buffer.append(", ");
    				}
    			}
    			fields[23] = buffer.toString();
    			return true;
    	}
    	return false;
	}
	
	public final synchronized boolean isComplete() 
	{
		for (int i = 0; i < 24; i++) 
		{
			if (fields[i] == null) 
			{
				return false;
			}
		}
		return true;
	}
	
	public final synchronized boolean isExpired() 
	{
		return fetchedAt.getTime() + 20000 < System.currentTimeMillis();
	}
}
