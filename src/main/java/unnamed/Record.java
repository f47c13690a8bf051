/*
 * Shared fields of a listed record. The getters return copies of the text and timestamp, and the
 * label falls back to owner attribute 0 when no name is set.
 */
package unnamed;

import java.util.Date;

public abstract class Record 
{
	public int code;
	public boolean hidden;
	public String text, name;
	public Contact owner;
	public Date timestamp;

	public Record() 
	{
	}
	
	public final String getText() 
	{
		return new String(this.text);
	}
	
	public final String getLabel() 
	{
		return this.name != null ? new String(this.name) : this.owner.getAttribute(0);
	}
	
	public final Date getTimestamp() 
	{
		return new Date(this.timestamp.getTime());
	}
}
