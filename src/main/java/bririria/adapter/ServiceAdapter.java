package bririria.adapter;

import bririria.action.ActionContext;
import bririria.action.ServiceMetadata;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the adapters that call services. An adapter remembers the
 * invocations it has supported, by key, in its service cache.
 */
public abstract class ServiceAdapter
{
	protected String name;
	protected String serviceType;
	protected Set serviceCache = Collections.synchronizedSet(new HashSet());

	/**
	 * @return the key of a call: the service, function, number of parameters and service type
	 */
	public static String createInvocationKey(String serviceName, String functionName, List parameters, String serviceType)
	{
		return serviceName + "." + functionName + "(" + (parameters == null ? 0 : parameters.size()) + ")" + serviceType;
	}

	protected void cacheService(String serviceName, String functionName, List parameters, String serviceType)
	{
		serviceCache.add(createInvocationKey(serviceName, functionName, parameters, serviceType));
	}

	/**
	 * @return true when this adapter has already supported the same invocation
	 */
	public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters, String type) throws Exception
	{
		return serviceCache.contains(createInvocationKey(serviceName, functionName, parameters, type));
	}

	public abstract Object invokeFunction(ActionContext context, String serviceName, String functionName, List parameters) throws Throwable;

	public abstract ServiceMetadata describeService(ActionContext context, String serviceAddress);
}
