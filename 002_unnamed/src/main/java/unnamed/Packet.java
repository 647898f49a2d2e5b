package unnamed;

/* This class contains data and events that are sent between threads.
 */
 
public final class Packet extends Message
{
	// the event code
	public int code;
	
	public int flags = 0x00;
	
	// a string parameter
	public String extra = null;
	
	public Packet()
	{
		super();
	}
	
	public Packet (int code)
	{
		this.code = code;
	}
}
