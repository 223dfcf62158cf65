/*
 * Wraps the rest of the chain. It checks the HTTP content type and deserializes the request packet
 * into the context. It then creates an empty response packet with the same version, runs the next
 * filter, and serializes whatever bodies and headers were added. A request that is not AMF ends at
 * once with STATUS_NOTAMF.
 */
package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.ActionMessage;
import bririria.io.MessageDeserializer;
import bririria.io.MessageSerializer;
import bririria.util.AMFTrace;

/**
 * Reads the request packet, passes it down the chain and writes the response
 * packet. A request that is not AMF is marked and goes no further.
 */
public class SerializationFilter extends GatewayFilter
{
	public SerializationFilter(Gateway gateway)
	{
		super(gateway);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		if (!CONTENT_TYPE.equals(context.getHttpRequest().getContentType()))
		{
			context.setStatus(STATUS_NOTAMF);
			return context;
		}
		// The debug level is read once, so both traces of this request are either created or
		// skipped together.
		boolean debug = gateway.getConfig().getLogger().isDebug();

		MessageDeserializer deserializer = new MessageDeserializer(gateway);
		if (debug)
		{
			context.setDebugTrace(new AMFTrace());
			deserializer.setDebugBuffer(context.getDebugTrace());
		}
		deserializer.setInputStream(context.getHttpRequest().getInputStream());
		ActionMessage request = new ActionMessage();
		deserializer.readMessage(request);
		context.setRequestMessage(request);
		ActionMessage response = new ActionMessage();
		response.setVersion(request.getVersion());
		context.setResponseMessage(response);

		context = next.invoke(context);

		// The content type is set before the output stream is taken and written, because a header
		// cannot change once the response is committed.
		context.getHttpResponse().setContentType(CONTENT_TYPE);
		MessageSerializer serializer = new MessageSerializer(gateway);
		AMFTrace trace = debug ? new AMFTrace() : null;
		serializer.setDebugBuffer(trace);
		serializer.setOutputStream(context.getHttpResponse().getOutputStream());
		serializer.writeMessage(context.getResponseMessage());
		if (debug)
		{
			gateway.getLogger().logDebug(trace.toString());
		}
		return context;
	}
}
