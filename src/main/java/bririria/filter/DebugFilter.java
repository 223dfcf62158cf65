package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;

/**
 * At the debug log level, logs the AMF trace of the request packet.
 */
public class DebugFilter extends GatewayFilter
{
	public DebugFilter(Gateway gateway)
	{
		super(gateway);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		if (context.getDebugTrace() != null)
		{
			gateway.getLogger().logDebug(context.getDebugTrace().toString());
		}
		return next.invoke(context);
	}
}
