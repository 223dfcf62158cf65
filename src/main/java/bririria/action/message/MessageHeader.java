/*
 * One named header of an AMF packet. PacketSecurityFilter reads the map data of the request's
 * Credentials header, and SessionFilter adds a header whose data is a URL suffix string.
 */
package bririria.action.message;

/**
 * A header of an AMF packet.
 */
public class MessageHeader
{
	private String name;
	private boolean mustUnderstand;
	private Object data;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean getMustUnderstand()
	{
		return mustUnderstand;
	}

	public void setMustUnderstand(boolean mustUnderstand)
	{
		this.mustUnderstand = mustUnderstand;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}
}
