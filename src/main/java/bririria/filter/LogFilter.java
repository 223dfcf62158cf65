package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;

/**
 * Logs the target of each message at the info level.
 */
public class LogFilter extends GatewayFilter
{
	public LogFilter(Gateway gateway)
	{
		super(gateway);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		gateway.getLogger().logInfo("Service request: " + context.getMessageBody().getTargetURI());
		return next.invoke(context);
	}
}
