package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;

/**
 * Splits the message's target at its last dot into service and function names.
 */
public class ServiceNameFilter extends GatewayFilter
{
	public ServiceNameFilter(Gateway gateway)
	{
		super(gateway);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		String target = context.getMessageBody().getTargetURI();
		int dot = target.lastIndexOf('.');
		context.setServiceName(target.substring(0, Math.max(dot, 0)));
		context.setFunctionName(target.substring(dot + 1));
		return next.invoke(context);
	}
}
