/*
 * A mutable AMF packet that the deserializer fills and the serializer writes. SerializationFilter
 * copies the request's version onto the response, and filters append bodies and headers to the
 * response in order.
 */
package bririria.action.message;

import java.util.ArrayList;
import java.util.List;

/**
 * An AMF packet: its version, headers and bodies.
 */
public class ActionMessage
{
	private int version;
	private List headers = new ArrayList();
	private List bodies = new ArrayList();

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public void addHeader(MessageHeader header)
	{
		headers.add(header);
	}

	public void addBody(MessageBody body)
	{
		bodies.add(body);
	}

	public List getHeaders()
	{
		return headers;
	}

	public List getBodies()
	{
		return bodies;
	}
}
