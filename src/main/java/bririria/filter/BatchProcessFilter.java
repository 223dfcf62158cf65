package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.MessageBody;

import java.util.Iterator;

/**
 * Runs the rest of the chain once for each body of the request packet, in order.
 */
public class BatchProcessFilter extends GatewayFilter
{
	public BatchProcessFilter(Gateway gateway)
	{
		super(gateway);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		for (Iterator it = context.getRequestMessage().getBodies().iterator(); it.hasNext();)
		{
			context.setMessageBody((MessageBody) it.next());
			context = next.invoke(context);
		}
		context.setMessageBody(null);
		return context;
	}
}
