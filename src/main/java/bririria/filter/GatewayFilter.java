package bririria.filter;

import bririria.Gateway;
import bririria.GatewayConstants;
import bririria.action.ActionContext;

/**
 * A link of the gateway's filter chain. Each filter does its part of the
 * request and hands the context on to the next link.
 */
public abstract class GatewayFilter implements GatewayConstants
{
	protected Gateway gateway;
	protected GatewayFilter next;

	public GatewayFilter(Gateway gateway)
	{
		this.gateway = gateway;
	}

	public void setNext(GatewayFilter next)
	{
		this.next = next;
	}

	public abstract ActionContext invoke(ActionContext context) throws Throwable;
}
