package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.MessageBody;

/**
 * Turns a failure of the rest of the chain into a status answer for the
 * message, so the other messages of the packet still run.
 */
public class ErrorFilter extends GatewayFilter
{
	public ErrorFilter(Gateway gateway)
	{
		super(gateway);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		try
		{
			return next.invoke(context);
		}
		catch (Throwable t)
		{
			context.setError(t);
			handleError(context);
			gateway.getLogger().logError(t);
			return context;
		}
	}

	/**
	 * Answers the current message with the context's error on its status
	 * method; with no current message the whole request has failed.
	 */
	public void handleError(ActionContext context)
	{
		MessageBody request = context.getMessageBody();
		if (request == null)
		{
			context.setStatus(STATUS_ERR);
			return;
		}
		MessageBody body = new MessageBody();
		body.setTargetURI(request.getResponseURI() + STATUS_METHOD);
		body.setResponseURI("null");
		body.setData(context.getError());
		context.getResponseMessage().addBody(body);
	}
}
