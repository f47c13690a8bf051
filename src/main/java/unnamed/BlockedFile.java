/*
 * Holds a file's name, type and bytes, and serves the bytes as 2048-byte blocks, each placed
 * behind a one-byte marker of 6. The constructor also links the file to its owner contact.
 */
package unnamed;

public final class BlockedFile extends Record 
{ 
    public String fileName, contentType;
    public byte[] data;
    
    public BlockedFile(
    	String text, 
    	Contact owner, 
		int index,
		String fileName, 
		String contentType, 
		byte[] data) 
    {
    	this.text = text;
        this.owner = owner;
        this.code = index;
        this.fileName = fileName;
        this.contentType = contentType;
        this.data = data;
        owner.blockedFile = this;
    }
    
    public final int getSize() 
    {
    	return this.data.length;
    }
    
    public final boolean hasBlock(int blockIndex) 
    {
    	// A 5000-byte file gives 5000 / 2048 = 2, so blocks 0 to 2 exist.
    	return blockIndex <= (data.length / 2048);
    }
    
    public final byte[] getBlock(int blockIndex) 
    {
    	// Get a byte array which is the data at the specified interval.
		byte[] block = new byte[blockIndex < data.length / 2048 ? 2049 : data.length % 2048 + 1];
		ByteUtil.writeByte(block, 0, 6);
		try 
		{
			System.arraycopy(data, blockIndex * 2048, block, 1, block.length - 1);
		} 
		catch (Exception exception) 
		{
			exception.printStackTrace();
		}
		return block;
    }
}
