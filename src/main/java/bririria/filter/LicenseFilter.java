package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;

/**
 * The place of the licence check in the chain. The gateway holds no licence
 * rule, so the context is handed on unchanged.
 */
public class LicenseFilter extends GatewayFilter
{
	public LicenseFilter(Gateway gateway)
	{
		super(gateway);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		return next.invoke(context);
	}
}
