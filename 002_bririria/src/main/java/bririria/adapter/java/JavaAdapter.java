package bririria.adapter.java;

import bririria.GatewayConstants;
import bririria.GatewayException;
import bririria.action.ActionContext;
import bririria.action.ServiceMetadata;
import bririria.adapter.ServiceAdapter;
import bririria.sql.PageableResultSet;
import bririria.translator.ASTranslationException;
import bririria.translator.ASTranslator;
import bririria.translator.ClassUtil;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * JavaAdapter exposes the public methods of a Java Class as services; method
 * names are matched ignoring case and arguments are translated from
 * ActionScript types to the method's parameter types.
 */
public class JavaAdapter extends ServiceAdapter
{
	private Map methodCache;

	public JavaAdapter()
	{
		name = "Java Class Adapter";
		methodCache = Collections.synchronizedMap(new HashMap());
	}
	
	/**
	 * Invoke the specific serviceName/functionName with the specified
	 * parameters and return the results. 
	 */
	public Object invokeFunction(ActionContext context,
								 String serviceName,
								 String functionName,
								 List parameters)
		throws Throwable
	{
		this.assertAccess(serviceName);
		try
		{
			Class aClass = ClassUtil.createClass(serviceName);
			Object pojo = ClassUtil.createInstance(aClass);
			Method method = getMethod(parameters, serviceName, functionName, aClass);
			return this.testPageable(context, method.invoke(pojo, parameters.toArray()));
		}
		catch (ASTranslationException e)
		{
			GatewayException ex = new GatewayException(
				e.getMessage(), e.getRootCause());
			ex.setDetails(e.getDetails());
			ex.setCode("Server.Processing");
			throw ex;
		}
	}

	/**
	 * Checks to see if the value being returned is a PageableResultSet and
	 * store that result in the HttpSession.
	 */
	protected Object testPageable(ActionContext context, Object result)
	{
		if (result != null && result instanceof bririria.sql.PageableResultSet)
		{
			this.cachePageableResultSet(
				context.getHttpRequest().getSession(true),
				(bririria.sql.PageableResultSet) result);
		}
		return result;
	}

	/**
	 * Store the PageableResultSet in the HttpSession.
	 */
	protected void cachePageableResultSet(HttpSession session,
										  bririria.sql.PageableResultSet prs)
		throws IllegalStateException
	{
		if (session != null)
		{
			try
			{
				session.setAttribute(prs.getID(), prs);
			}
			catch (IllegalStateException ex)
			{
				throw ex;
			}
		}
	}

	/**
	 * Ensure that the service being accessed is permited to be accessed; that
	 * the user/caller has permission to the specified serviceClass.
	 */
	protected void assertAccess(String serviceClass)
	{
		SecurityManager sm = System.getSecurityManager();
		if (sm == null)
		{
			// loop through GatewayConstants.PROTECTED_PACKAGES and check access
			// access is always granted for serviceClass that doesn't start with
			// the GatewayConstants.PROTECTED_PACKAGES
			for (int i = 0; i < GatewayConstants.PROTECTED_PACKAGES.length; i++)
			{
				if (serviceClass.startsWith(GatewayConstants.PROTECTED_PACKAGES[i]))
				{
					StringBuffer permissionData = new StringBuffer("accessClassInPackage.");
					permissionData.append(GatewayConstants.PROTECTED_PACKAGES[i].substring(
						0,
						GatewayConstants.PROTECTED_PACKAGES[i].length()));
					RuntimePermission perm = new RuntimePermission(permissionData.toString());
					AccessController.checkPermission(perm);
					// if we didn't get an exception then we have access
				}
			}
			return;
		}

		if (serviceClass.indexOf(".") != -1)
		{
			// build a permission to check against
			StringBuffer permissionData = new StringBuffer("accessClassInPackage.");
			permissionData.append(serviceClass.substring(
				0,
				serviceClass.lastIndexOf(".")));
			RuntimePermission perm = new RuntimePermission(permissionData.toString());

			AccessController.checkPermission(perm);
		}
		// a class without a package is never denied
	}

	/**
	 * Returns null because JavaAdapter provides no service description.
	 */
	public ServiceMetadata describeService(ActionContext context,
										   String serviceAddress)
	{
		return null;
	}

	/**
	 * Attempts to locate the method on the provided POJO by using reflection,
	 * it will try to find the most suitable match by translating the 
	 * parameters from actionscript types to java types and match them.
	 */
	protected Method getMethod(List parameters,
							   String serviceName,
							   String functionName,
							   Class aClass)
		throws Exception
	{
		Method method = null;
		Match bestMatch = new Match(functionName);
		ArrayList paramTypeList = new ArrayList();
		StringBuffer paramKey = new StringBuffer();
		// collect the supplied argument types; a null argument counts as Object
		Iterator iter = parameters.iterator();
		while (iter.hasNext())
		{
			Object po = iter.next();
			Class pclazz = Object.class;
			if (po != null)
			{
				pclazz = po.getClass();
			}
			paramTypeList.add(pclazz);
			paramKey.append(pclazz.getName());
		}

		Class[] functionParamTypes = (Class[]) paramTypeList.toArray(new Class[0]);
		StringBuffer methodKeyBuffer = new StringBuffer(serviceName);
		methodKeyBuffer.append(functionName);
		methodKeyBuffer.append(paramKey);
		String methodKey = methodKeyBuffer.toString();

		if (!methodCache.containsKey(methodKey))
		{
			List originals = new ArrayList(parameters); // each candidate translates the arguments as sent
			Method[] methods = aClass.getMethods();
			for (int methodIndex = 0; methodIndex < methods.length; methodIndex++)
			{
				Method thisMethod = methods[methodIndex];
				boolean matched = false;
				Match currentMatch = new Match(functionName);
				String thisMethodName = thisMethod.getName();

				if (thisMethodName.equalsIgnoreCase(functionName))
				{
					matched = true;
				}

				// if did not match method name skip this interation
				if (matched)
				{
					currentMatch.matchedMethodName = thisMethodName;
					if (bestMatch.matchedMethodName == null)
					{
						bestMatch = currentMatch;
					}

					Class[] methParamTypes = thisMethod.getParameterTypes();
					currentMatch.methodParamTypes = methParamTypes;
					if (methParamTypes.length == functionParamTypes.length)
					{
						currentMatch.matchedByNumberOfParams = true;
						if (!bestMatch.matchedByNumberOfParams && bestMatch.matchedParamCount == 0)
						{
							bestMatch = currentMatch;
						}
					}
					else
					{
						// no hope in matching, skip this iteration if not on the same number of params
						matched = false;
					}

					if (matched)
					{
						// attempt to translate params to java types and see what works...
						Collections.copy(parameters, originals);
						checkAndTranslateParams(parameters,
												methParamTypes,
												currentMatch);

						// something partially matched
						if (currentMatch.matchedParamCount >= bestMatch.matchedParamCount)
						{
							bestMatch = currentMatch;
						}

						matched = (currentMatch.matchedParamCount == methParamTypes.length);
					}

					// take the first best match for now and return it
					if (matched)
					{
						method = thisMethod;
						bestMatch = currentMatch;
						methodCache.put(methodKey, method);
						break;
					}
				} // end if matched
			} // end for methods
		}
		else
		{
			method = (Method) methodCache.get(methodKey);
			String methodName = method.getName();
			bestMatch.matchedMethodName = methodName;

			Class[] methParamTypes = method.getParameterTypes();
			bestMatch.methodParamTypes = methParamTypes;
			checkAndTranslateParams(parameters,
									methParamTypes,
									bestMatch);
		}

		if (method == null)
		{
			StringBuffer message = new StringBuffer();
			StringBuffer details = new StringBuffer();
			String code = null;

			if (bestMatch.matchedMethodName != null) // some sort of match
			{
				message.append("Cannot invoke method '")
					.append(bestMatch.matchedMethodName)
					.append("'.");

				int suppliedParamCount = functionParamTypes.length;
				int expectedParamCount = bestMatch.methodParamTypes != null ? bestMatch.methodParamTypes.length : 0;

				// if supplied param types number different than expected...
				if (suppliedParamCount != expectedParamCount)
				{
					details
						.append(suppliedParamCount)
						.append(" arguments were sent but ")
						.append(expectedParamCount)
						.append(" were expected.");
				}
				// suppied param types is correct but can't be translated
				else
				{
					String suppliedTypes = bestMatch.listTypes(functionParamTypes);
					String convertedTypes = bestMatch.listConvertedTypes();
					String expectedTypes = bestMatch.listExpectedTypes();

					if (expectedTypes != null)
					{
						details
							.append("The expected argument types are (")
							.append(expectedTypes)
							.append(")");

						if (suppliedTypes != null)
						{
							details
								.append(" but the supplied types were (")
								.append(suppliedTypes)
								.append(")");
							if (convertedTypes != null)
							{
								details
									.append(" and converted to (")
									.append(convertedTypes)
									.append(").");
							}
							else
							{
								details.append(" with none successfully converted.");
							}
						}
						else
						{
							details.append(" but no arguments were provided.");
						}
					}
					else
					{
						details.append("No arguments were expected but the following types were sent (");
						details.append(suppliedTypes).append(")");
					}
				}
			}
			else
			{
				message
					.append("Method '")
					.append(functionName)
					.append("' not found.");
				code = "Server.ResourceUnavailable";
			}

			GatewayException ex = new GatewayException(message.toString());
			ex.setDetails(details.toString());
			ex.setCode(code);
			if (bestMatch.paramTypeConversionFailure != null)
			{
				ex.setRootCause(bestMatch.paramTypeConversionFailure);
			}
			throw ex;
		}
		else if (bestMatch.paramTypeConversionFailure != null) // a method matched but an argument failed to convert
		{
			String message = "Error occurred while attempting to convert an input arguments type.";
			GatewayException ex = new GatewayException(message);
			ex.setCode("Server.Processing");
			ex.setRootCause(bestMatch.paramTypeConversionFailure);
			throw ex;
		}

		return method;
	}

	/**
	 * Translates values being sent from actionscript to java...  
	 */
	private void checkAndTranslateParams(List parameters,
										 Class[] methParamTypes,
										 Match currentMatch)
	{
		int matchCount = 0;
		currentMatch.matchedParamCount = 0;
		currentMatch.convertedSuppliedTypes = new Class[methParamTypes.length];

		for (int i = 0; i < methParamTypes.length; i++)
		{
			Object param = parameters.get(i);
			if (param != null)
			{
				Object obj = null;
				try
				{
					obj = ASTranslator.fromActionScript(param, methParamTypes[i]);
				}
				catch (ASTranslationException ex)
				{
					currentMatch.paramTypeConversionFailure = ex;
					break;
				}

				if (!methParamTypes[i].isAssignableFrom(obj.getClass()))
				{
					if ((methParamTypes[i] != int.class ||
							!Integer.class.isAssignableFrom(obj.getClass())) &&
						(methParamTypes[i] != double.class ||
							!Double.class.isAssignableFrom(obj.getClass())) &&
						(methParamTypes[i] != long.class ||
							!Long.class.isAssignableFrom(obj.getClass())) &&
						(methParamTypes[i] != boolean.class ||
							!Boolean.class.isAssignableFrom(obj.getClass())) &&
						(methParamTypes[i] != char.class ||
							!Character.class.isAssignableFrom(obj.getClass())) &&
						(methParamTypes[i] != float.class ||
							!Float.class.isAssignableFrom(obj.getClass())) &&
						(methParamTypes[i] != short.class ||
							!Short.class.isAssignableFrom(obj.getClass())) &&
						(methParamTypes[i] != byte.class ||
							!Byte.class.isAssignableFrom(obj.getClass())))
					{
						break;
					}
				}

				parameters.set(i, obj);
				currentMatch.convertedSuppliedTypes[i] = (obj != null ? obj.getClass() : null);
			}
			else if (methParamTypes[i].isPrimitive())
			{
				// a null can not be passed for a primitive
				break;
			}
			matchCount++;
		}
		currentMatch.matchedParamCount = matchCount;
	}

	/**
	 * Overridden to provide JavaAdapters own type-specific handling when
	 * determining if the service can be used.
	 */
	public boolean supportsService(ActionContext context,
								   String serviceName,
								   String functionName,
								   List parameters,
								   String type)
		throws Exception
	{
		boolean supports = false;
		boolean supportedType = true;
		// when both the requested and the configured type are known they must match
		if (type != null && this.serviceType != null)
		{
			supportedType = type.equalsIgnoreCase(this.serviceType);
		}

		if (supportedType)
		{
			supports = super.supportsService(context, serviceName, functionName, parameters, this.serviceType);
			// if not supported yet, try to load the service name as a class
			// if successful, we support this service
			if (!supports)
			{
				try
				{
					Class.forName(serviceName);
					supports = true;
				}
				catch (Exception ce)
				{
					// not a loadable class, so not supported
				}
			}
			if (supports)
			{
				cacheService(
					serviceName,
					functionName,
					parameters,
					this.serviceType);
			}
		}
		return supports;
	}

	/**
	 * Maintains the most significant aspects of a match including the param
	 * types, match type, etc. to be used for generating an error message.
	 */
	class Match
	{
		final String functionName;
		String matchedMethodName;
		boolean matchedByNumberOfParams;
		int matchedParamCount;
		Class[] methodParamTypes;
		Class[] convertedSuppliedTypes;
		Exception paramTypeConversionFailure;

		/**
		 * Create a partial match for the specified functionName.
		 */
		Match(String functionName)
		{
			this.functionName = functionName;
		}

		/**
		 * True if the matchedMethodName exactly equals the function name.
		 */
		boolean matchedExactlyByName()
		{
			return matchedMethodName != null ?
			   matchedMethodName.equals(functionName) :
			   false;
		}

		/**
		 * True if the matchedMethodName is a loose match for the function name,
		 * ie. ignores case matching.
		 */
		boolean matchedLooselyByName()
		{
			return matchedMethodName != null ?
			   !matchedExactlyByName() && matchedMethodName.equalsIgnoreCase(functionName) :
			   false;
		}

		/**
		 * List the expected types based on the matching methods types.
		 */
		String listExpectedTypes()
		{
			return listTypes(methodParamTypes);
		}

		/**
		 * List the converted types based on what the methods types and each
		 * objects own class.
		 */
		String listConvertedTypes()
		{
			return listTypes(convertedSuppliedTypes);
		}

		/**
		 * List a comma-delimited list of the class names of the 
		 * specified types.
		 */
		String listTypes(Class[] types)
		{
			if (types != null && types.length > 0)
			{
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < types.length; i++)
				{
					if (i > 0)
					{
						sb.append(", ");
					}
					Class c = types[i];
					if (c != null)
					{
						if (c.isArray())
						{
							c = c.getComponentType();
							sb.append(c.getName()).append("[]");
						}
						else
						{
							sb.append(c.getName());
						}
					}
					else
					{
						sb.append("null");
					}
				}
				return sb.toString();
			}
			return null;
		}
	}
}
