package bririria.adapter.java;

import bririria.action.ActionContext;
import bririria.adapter.ServiceAdapter;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Adapter for components in Java. Works exactly as a JavaAdapter class, only difference is that 
 * it keeps instances of classes in HTTP session 
 */
public class JavaBeanAdapter extends JavaAdapter
{
  /**
   * Creates new instance of JavaBeanAdapter and sets it's name to JavaBeanAdapter
   */
  public JavaBeanAdapter()
  {
    super();
    name = "JavaBeanAdapter";
  }

  /**
   * Invokes method with name <code>functionName</code> on component/service with name in <code>serviceName</code>
   * Checks if service component exists and if it doesn't creates it and caches it in HTTP session.
   */
  public Object invokeFunction(ActionContext context, String serviceName, String functionName, List parameters) throws Throwable 
  {      
    assertAccess(serviceName);
      Class aClass = Class.forName(serviceName);
      
      Object service = null;

      HttpServletRequest req = context.getHttpRequest();
      HttpSession session = req.getSession();
      if( session.getAttribute(aClass.getName()) != null)
      	service = session.getAttribute(aClass.getName());
      else 
      {
				service = aClass.newInstance();
				session.setAttribute(aClass.getName(), service);
      }
      
      Method method = getMethod(parameters, serviceName, functionName, aClass);
      return testPageable(context, method.invoke(service, parameters.toArray()));
  }

	/**
	 * @see bririria.adapter.ServiceAdapter#supportsService(ActionContext, String, String, List, String)
	 */
	public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters, String type) throws Exception
	{		
		boolean supports = false;
		boolean supportedType = true;

		if (type != null && serviceType != null) {
			supportedType = type.equalsIgnoreCase(serviceType);
		}
		
		if (supportedType) {
			// make a key for what we are about to do
			Object currentKey = ServiceAdapter.createInvocationKey(serviceName, functionName, parameters, serviceType);
      Iterator iter = serviceCache.iterator();
			
			while(iter.hasNext())
      {
      	Object cachedServiceKey = iter.next();
        if(cachedServiceKey.equals(currentKey))
        {
          supports = true;
          break;
        }
      }
    
			if(!supports)
      {

				try {
					Class c = Class.forName(serviceName);
					
					if(type != null && serviceType != null)
					{
						supports = true;
					}
					else
					{
						// without an explicit type only serializable classes are supported
						if (Serializable.class.isAssignableFrom(c))
						{
							supports = true;
						}
					}	
	
				} catch (Exception ce) {}
				
      }
      
      // cache it if we can support it
      if (supports) {
        cacheService(serviceName, functionName, parameters, serviceType);
      }
      
			return supports;
		} else {
			return supports;
		}
	}
}
