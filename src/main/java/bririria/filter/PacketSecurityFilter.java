/*
 * Copies the user id and password from the request packet's Credentials header map onto the
 * context, before the later filters run.
 */
package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.MessageHeader;

import java.util.Iterator;
import java.util.Map;

/**
 * Puts the user id and password of the packet's Credentials header on the context.
 */
public class PacketSecurityFilter extends GatewayFilter
{
	public PacketSecurityFilter(Gateway gateway)
	{
		super(gateway);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		for (Iterator it = context.getRequestMessage().getHeaders().iterator(); it.hasNext();)
		{
			MessageHeader header = (MessageHeader) it.next();
			// Headers whose data is not a map are ignored. If several headers match, the last one
			// wins, and a missing key sets null.
			if (SECURITY_HEADER_NAME.equals(header.getName()) && header.getData() instanceof Map)
			{
				Map credentials = (Map) header.getData();
				context.setUserid((String) credentials.get(SECURITY_PRINCIPAL));
				context.setPassword((String) credentials.get(SECURITY_CREDENTIALS));
			}
		}
		return next.invoke(context);
	}
}
