package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.MessageHeader;

import java.util.Iterator;

import javax.servlet.http.HttpSession;

/**
 * When the message started an HTTP session, tells the client the session id
 * to append to the gateway URL, for clients that keep no cookies.
 */
public class SessionFilter extends GatewayFilter
{
	public SessionFilter(Gateway gateway)
	{
		super(gateway);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		context = next.invoke(context);
		HttpSession session = context.getHttpRequest().getSession(false);
		if (session != null && session.isNew())
		{
			for (Iterator it = context.getResponseMessage().getHeaders().iterator(); it.hasNext();)
			{
				if (URL_APPEND_HEADER.equals(((MessageHeader) it.next()).getName()))
				{
					return context;
				}
			}
			MessageHeader header = new MessageHeader();
			header.setName(URL_APPEND_HEADER);
			header.setData(context.getHttpResponse().encodeURL(""));
			context.getResponseMessage().addHeader(header);
		}
		return context;
	}
}
