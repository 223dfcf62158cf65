/*
 * Ends the filter chain. It asks each adapter in list order whether it supports the current
 * service, function and parameter count, invokes the first one that does, and appends a result
 * body to the response packet. When no adapter accepts, it throws a GatewayException with the code
 * Server.ResourceUnavailable.
 */
package bririria.filter;

import bririria.Gateway;
import bririria.GatewayException;
import bririria.action.ActionContext;
import bririria.action.message.MessageBody;
import bririria.adapter.ServiceAdapter;
import bririria.adapter.java.JavaAdapter;
import bririria.adapter.java.JavaBeanAdapter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ends the chain: the first adapter that supports the service calls it, and
 * the result answers the message on its result method.
 */
public class AdapterFilter extends GatewayFilter
{
	/**
	 * This list stays empty when Java adapters are disabled, so every call then fails as not
	 * found.
	 */
	private List adapters = new ArrayList();

	public AdapterFilter(Gateway gateway)
	{
		super(gateway);
		if (!gateway.getConfig().isJavaAdaptersDisabled())
		{
			// the bean adapter first, or it is never reached
			adapters.add(new JavaBeanAdapter());
			adapters.add(new JavaAdapter());
		}
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		String service = context.getServiceName();
		for (Iterator it = adapters.iterator(); it.hasNext();)
		{
			ServiceAdapter adapter = (ServiceAdapter) it.next();
			// The type argument is null, so the key only matches entries that were cached with a
			// null service type.
			if (adapter.supportsService(context, service, context.getFunctionName(), context.getParameters(), null))
			{
				MessageBody body = new MessageBody();
				// The answer targets the request's response URI plus RESULT_METHOD, which lets the
				// client pair it with its call.
				body.setTargetURI(context.getMessageBody().getResponseURI() + RESULT_METHOD);
				body.setResponseURI("null");
				try
				{
					body.setData(adapter.invokeFunction(context, service, context.getFunctionName(), context.getParameters()));
				}
				catch (InvocationTargetException e)
				{
					// Unwrapping the reflection wrapper lets the service's own exception reach the
					// error handling.
					throw e.getTargetException();
				}
				context.getResponseMessage().addBody(body);
				return context;
			}
		}
		GatewayException ex = new GatewayException("Service " + service + " not found.");
		ex.setCode("Server.ResourceUnavailable");
		throw ex;
	}
}
