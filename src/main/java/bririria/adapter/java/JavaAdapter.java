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
 * Java Class adapter.
 */
public class JavaAdapter extends ServiceAdapter
{
	private Map methodCache; // Cache of java.lang.reflect.Method objects corresponding to service invocations

	public JavaAdapter()
	{
		name = "Java Class Adapter";
		methodCache = Collections.synchronizedMap(new HashMap());
	}

	/**
	 * Invokes method specified by <code>functionName</code> on class <code>serviceName</code> with <code>parameters</code>.
	 * If service method returns result set that implements PageableResultSet interface then this result set is cached
	 * in HTTP session with its ID as a key. 
	 */
	public Object invokeFunction(ActionContext context, String serviceName, String functionName, List parameters) throws Throwable 
	{	
		assertAccess(serviceName);
		
		try
		{
			Class aClass = ClassUtil.createClass(serviceName);
			Object pojo = ClassUtil.createInstance(aClass);
			Method method = getMethod(parameters, serviceName, functionName, aClass);
			return testPageable(context, method.invoke(pojo, parameters.toArray()));
		}
		catch(ASTranslationException as)
		{
			GatewayException ex = new GatewayException(as.getMessage(),as.getRootCause());
			ex.setDetails(as.getDetails());
			ex.setCode("Server.Processing");
			throw ex;
		}
	}
	
	/**
	 * Caches result set in HTTP session
	 */
	protected Object testPageable(ActionContext context, Object result)
	{
		if(result!=null && result instanceof PageableResultSet)
		{
			cachePageableResultSet(context.getHttpRequest().getSession(true), (PageableResultSet)result);
		}

		return result;
	}
	
	/**
	 * Caches pageable result set in HTTP session with its ID as a key.
	 * 
	 * @param session HTTP session
	 * @param prs pageable result set that should be cached under its ID 
	 * @exception IllegalStateException session is invalid
	 */
	protected void cachePageableResultSet(HttpSession session, PageableResultSet prs) throws IllegalStateException
	{
    if(session != null)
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
	 * If a security manager is installed, checks the permission to access the
	 * package of the service class. Without a security manager, only services
	 * in protected packages are checked.
	 * <br>
	 * This method will fail if the call to checkPermission causes a security exception.
	 */
	protected void assertAccess(String serviceClass)
	{	
		SecurityManager sm = System.getSecurityManager();
		if (sm == null)
		{
			//even with no security manager we should be able to make decent kind of checks
			for(int i=0;i<GatewayConstants.PROTECTED_PACKAGES.length; i++)
			{
				if (serviceClass.startsWith(GatewayConstants.PROTECTED_PACKAGES[i]) )
				{
					StringBuffer permissionData = new StringBuffer("accessClassInPackage.");
					permissionData.append(GatewayConstants.PROTECTED_PACKAGES[i].substring(0, GatewayConstants.PROTECTED_PACKAGES[i].length()));
					RuntimePermission perm = new RuntimePermission(permissionData.toString());
					
					AccessController.checkPermission(perm);
				}
			}
			return;
		}
		
		if (serviceClass.indexOf(".") != -1)
		{
			StringBuffer permissionData = new StringBuffer("accessClassInPackage.");
			permissionData.append(serviceClass.substring(0, serviceClass.lastIndexOf(".")));
			RuntimePermission perm = new RuntimePermission(permissionData.toString());
			AccessController.checkPermission(perm);
		}

	}

	/**
	 * @see bririria.adapter.ServiceAdapter#describeService(ActionContext, String)
	 */
	public ServiceMetadata describeService(ActionContext context, String serviceAddress)
	{
		return null;
	}

	/**
	 * Gets a Java method for invocation. This will try to get the 'best match' 
	 * for the invocation of the specified method using the supplied arguments. If 
	 * a method cannot be found then we will throw an exception with details of the 
	 * 'best match' method (if found) and why it could not be invoked, or details that 
	 * the method wasn't found.
	 */
	protected Method getMethod(List parameters, String serviceName, String functionName, Class aClass) throws Exception 
	{
		Method method = null;
		Match bestMatch = new Match(functionName);
		ArrayList paramTypeList  = new ArrayList();
		StringBuffer paramKey = new StringBuffer();
		
		// Try and get the method from the cache - compute a unique signature of
		// the java params for better than just the name or size lookup
		Iterator iter = parameters.iterator();
		while(iter.hasNext())
		{
			Object po = iter.next();
			Class pclazz = Object.class;
			if(po!=null)
				pclazz = po.getClass();
				           
			paramTypeList.add(pclazz);
			paramKey.append(pclazz.getName());
		}
		Class functionParamTypes[] = (Class[]) paramTypeList.toArray(new Class[]{ });
		StringBuffer methodKeyBuffer = new StringBuffer(serviceName);
		methodKeyBuffer.append(functionName);
		methodKeyBuffer.append(paramKey.toString());
		String methodKey = methodKeyBuffer.toString();
		
		if (!methodCache.containsKey(methodKey))
		{
			List originals = new ArrayList(parameters); // each candidate translates the arguments as sent
			ASTranslationException nullFailure = null;
			// Try and get a method from the class that matches the specified name.
			Method[] methods = aClass.getMethods();
			for (int methodIndex = 0; methodIndex < methods.length; methodIndex++) 
			{
				Method thisMethod = methods[methodIndex];
				
				// Test each method for it's 'suitability' for invocation based on it's
				// name and it's arguments.
				boolean matched = false;
				Match currentMatch = new Match(functionName);
				
				// Test the each method name for the correct name - do not yet use case-sensitive check.
				String thisMethodName = thisMethod.getName();
				if (thisMethodName.equalsIgnoreCase(functionName)) {
					matched = true;
				}
				
				if(matched) 
				{
					currentMatch.matchedMethodName = thisMethodName;
					
					// Set the best match method name in case it needs to be used
					// to report an error of why it could not be invoked. Default to
					// setting it to the first method name that matched so that a not
					// found exception will still report this value.
					if (bestMatch.matchedMethodName == null) {
						bestMatch = currentMatch;
					}
					
					// Establish if the method can be invoked using the supplied parameters
					// and which is the 'closest match'.
					Class[] methParamTypes = thisMethod.getParameterTypes();
					currentMatch.methodParamTypes = methParamTypes;
					if (methParamTypes.length == functionParamTypes.length) 
					{
						currentMatch.matchedByNumberOfParams = true;
						//set it because now it's matched by at least the number of params
						if (!bestMatch.matchedByNumberOfParams && bestMatch.matchedParamCount == 0) {
							bestMatch = currentMatch;
						}
					}
					else
						matched = false;
					
					// Check the each of the method parameter types with the supplied parameter
					// so that we can tell if we have a good match and whether we can successfully 
					// invoke it.
					if (matched)
					{
						//does each parameter match and count how many actually do; a null for a
						//primitive refuses this method only, and the others are still tried
						Collections.copy(parameters, originals);
						try {
							checkAndTranslateParams(parameters, methParamTypes, currentMatch);
						} catch (ASTranslationException ex) {
							nullFailure = ex;
						}

						//set it because it's at least matched by as many as the current best match
						//if there is a tie, the later prevails
						if (currentMatch.matchedParamCount >= bestMatch.matchedParamCount) {
							bestMatch = currentMatch;
						}
						
						//have all of them?
						matched = currentMatch.matchedParamCount == methParamTypes.length;
					}

					// If we matched all of the the parameters then this method is used
					// and cached for later invocations.
					if (matched)
					{
						method = thisMethod;
						bestMatch = currentMatch;
						methodCache.put(methodKey,method);
						// This is a good match!						
						break;
					}
				}
			}
			// no method takes the arguments and one refused a null for a primitive: that is the reason given
			if (method == null && nullFailure != null) {
				throw nullFailure;
			}
		}
		else
		{
			method  = (Method)methodCache.get(methodKey);
			String methodName = method.getName();
			bestMatch.matchedMethodName = methodName;
			Class[] methParamTypes = method.getParameterTypes();
			bestMatch.methodParamTypes = methParamTypes;
			
			//the parameters still have to be translated for the cached method
			checkAndTranslateParams(parameters, methParamTypes, bestMatch);
		}
		
		// Return the method if we got one, if no match was found then 
		// we throw an exception that details the method name that we couldn't
		// locate.
		if (method == null)
		{
			StringBuffer message = new StringBuffer();
			StringBuffer details = new StringBuffer();
			
			String code = null;
			
			if (bestMatch.matchedMethodName != null) {
				// We found a method by name so we want to report WHY we couldn't
				// invoke it instead of the plain 'not found' message.
				message.append("Cannot invoke method '")
				 			 .append(bestMatch.matchedMethodName).append("'.");
				
				// Now work out why..
				int suppliedParamCount = functionParamTypes.length;
				int expectedParamCount = bestMatch.methodParamTypes != null ? bestMatch.methodParamTypes.length : 0;
				if (suppliedParamCount != expectedParamCount) 
				{
					// The number of parameters does not match. We can report this.
					details.append(suppliedParamCount)
								 .append(" arguments were sent but ")
								 .append(expectedParamCount)
								 .append(" were expected.");
				} 
				else 
				{					
					// Try and harvest some information about why
					// we can't invoke the best method (or any methods that matched by name).
					String suppliedTypes = bestMatch.listTypes(functionParamTypes);
					String convertedTypes = bestMatch.listConvertedTypes();
					String expectedTypes = bestMatch.listExpectedTypes();
					
					// List out the types that are the best match for this method
					// along with the supplied types. Even if the supplied types have
					// been converted by the gateway we want to report what was actually 
					// supplied.
					if (expectedTypes != null) 
					{
						details.append("The expected argument types are (")
									 .append(expectedTypes).append(")");
						if (suppliedTypes != null) 
						{
							details.append(" but the supplied types were (")
										 .append(suppliedTypes).append(")");						
							if (convertedTypes != null) 
							{
								details.append(" and converted to (")
											 .append(convertedTypes).append(").");
							}
							else
							{
								details.append(" with none successfully converted.");
							}
						}
						else
						{
							// We are missing all of the supplied types so we just report 
							// that we were not supplied with any arguments.
							details.append(" but no arguments were provided.");
						}
					}
					else
					{
						// We report that we were not expecting any input arguments 
						// along with the types of the supplied arguments.
						details.append("No arguments were expected but the following types were sent (");
						details.append(suppliedTypes).append(")");
					}
				}
			}			
			else
			{
				message.append("Method '").append(functionName).append("' not found.");
				code = "Server.ResourceUnavailable";
			}
			
			// Setup the exception with this detail and thrown it.
			GatewayException ex = new GatewayException(message.toString());			
			ex.setDetails(details.toString());
			ex.setCode(code);
			if (bestMatch.paramTypeConversionFailure != null) {
				ex.setRootCause(bestMatch.paramTypeConversionFailure);
			}
	
			throw ex;
		}
		
		// If a translation error has occurred then throw it now.
    if (bestMatch.paramTypeConversionFailure != null)
    {
    	// Let's assume that we have a method that matches - just that
    	// one of the input arguments were not convertible.
			String message = "Error occurred while attempting to convert an input arguments type.";
			
			// Setup the exception with this detail and thrown it.
			GatewayException ex = new GatewayException(message);			
			ex.setCode("Server.Processing");
			ex.setRootCause(bestMatch.paramTypeConversionFailure);
	
			throw ex;
    }
    
		return method;
	}

	/**
	 * Does the translation and validation of input parameters and method params.
	 */
	private void checkAndTranslateParams(List parameters, Class[] methParamTypes, Match currentMatch)
  {
    int matchCount = 0;
    currentMatch.matchedParamCount = 0;
    currentMatch.convertedSuppliedTypes = new Class[methParamTypes.length];

    //collect the matches!
    for(int i=0;i<methParamTypes.length;i++)
    {
      Object param = parameters.get(i);
      if(param != null)//check null before calling getClass to avoid a NullPointerException
      {
        Object obj = null;
        try
        {
          obj = ASTranslator.fromActionScript(param, methParamTypes[i]);
        }
        catch(ASTranslationException ex)
        {
          currentMatch.paramTypeConversionFailure = ex;
          break;
        }

        //stop unless the type is assignable or a primitive whose wrapper class is assignable
        if(!methParamTypes[i].isAssignableFrom(obj.getClass())
          && !(methParamTypes[i] == int.class && Integer.class.isAssignableFrom(obj.getClass()))
          && !(methParamTypes[i] == double.class && Double.class.isAssignableFrom(obj.getClass()))
          && !(methParamTypes[i] == long.class && Long.class.isAssignableFrom(obj.getClass()))
          && !(methParamTypes[i] == boolean.class && Boolean.class.isAssignableFrom(obj.getClass()))
          && !(methParamTypes[i] == char.class && Character.class.isAssignableFrom(obj.getClass()))
          && !(methParamTypes[i] == float.class && Float.class.isAssignableFrom(obj.getClass()))
          && !(methParamTypes[i] == short.class && Short.class.isAssignableFrom(obj.getClass()))
          && !(methParamTypes[i] == byte.class && Byte.class.isAssignableFrom(obj.getClass())))
        {
          break;
        }

        //set it back since the type checks succeeded
        parameters.set(i,obj);
        currentMatch.convertedSuppliedTypes[i] = obj!=null?obj.getClass():null;
        matchCount++;
      }
      else
      {
        //skip it but count - the null object matches the method's parameter!
        //if primitive, fail
        if(methParamTypes[i].isPrimitive())
        {
          throw new ASTranslationException(
            new StringBuffer("Parameter ")
              .append(i)
              .append(" can not be translated into a primitive, because it is null.").toString());
        }
        matchCount++;
      }
    }

    currentMatch.matchedParamCount = matchCount;
  }


	/**
	 * @see bririria.adapter.ServiceAdapter#supportsService(ActionContext, String, String, List, String)
	 *      this method has been customized to account for packageless invocation
	 *      by testing first in the super() and then in Class.forName() of the service pojo
	 */
	public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters, String type) throws Exception
	{
		boolean supports = false;
		boolean supportedType = true;
		
		if (type != null && serviceType != null) { 
			supportedType = type.equalsIgnoreCase(serviceType);
		}
		
		if (supportedType) {
			supports = super.supportsService(context, serviceName, functionName, parameters, serviceType);
			
			// if the class can't be loaded by name this will return false
			if (!supports)
			{
				try {
					Class.forName(serviceName);
					supports = true;
				} catch (Exception ce) {}
			}
			
			if (supports)
				cacheService(serviceName, functionName, parameters, serviceType);
		}
		
		return supports;
	}
	
	/**
	 * Internal class that stores information about this 
	 * invocation - specifically matched method name, if
	 * there was a name match etc and whether the parameters
	 * were compatible or could be translated..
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
		
		Match(String functionName)
		{
			this.functionName = functionName;
		}
		
		/**
		 * @return TRUE if we exactly matched the method name.
		 */
		boolean matchedExactlyByName()
		{
			if (matchedMethodName != null) {
				return matchedMethodName.equals(functionName);
			}
			return false;
		}
		
		/**
		 * @return TRUE if we loosely matched by name, ie ignoring case.
		 */
		boolean matchedLooselyByName()
		{
			if (matchedMethodName != null) {
				return !matchedExactlyByName() && matchedMethodName.equalsIgnoreCase(functionName);
			}
			return false;
		}
		
		String listExpectedTypes()
		{
			return listTypes(methodParamTypes);
		}

		String listConvertedTypes()
		{
			return listTypes(convertedSuppliedTypes);
		}

		/**
		 * @return The class names of the types in a comma separated list.
		 */
		String listTypes(Class[] types)
		{
			if (types != null && types.length > 0) {
				StringBuffer sb = new StringBuffer();
				
				for (int i = 0; i < types.length; i++)
				{	
					if (i > 0) {
						sb.append(", ");
					}
					
					Class c = types[i];
					if (c != null) {
						if (c.isArray()) {
							c = c.getComponentType();
							sb.append(c.getName()).append("[]");
						} else {
							sb.append(c.getName());
						}
					} else {
						// Argument value was null.
						sb.append("null");
					}
				}
								
				return sb.toString();
			}
			
			return null;
		}
		
	}

}
