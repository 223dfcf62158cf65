/*
 * Builds an AMF gateway: it detects the servlet container by probing for classes, creates the
 * configuration and a logger from it, then links a fixed, singly linked chain of filters. Each
 * request context enters at the serialization filter and is passed along each filter's next link
 * down to the adapter filter. A throwable that escapes the chain is recorded on the context and
 * handed to the error filter. Static thread-local slots let code on the request thread reach the
 * current servlet request, response and config once setThreadLocalObjects has been called.
 */
package bririria;

import bririria.action.ActionContext;
import bririria.config.GatewayConfiguration;
import bririria.filter.AdapterFilter;
import bririria.filter.BatchProcessFilter;
import bririria.filter.DebugFilter;
import bririria.filter.EnvelopeFilter;
import bririria.filter.ErrorFilter;
import bririria.filter.GatewayFilter;
import bririria.filter.LicenseFilter;
import bririria.filter.LogFilter;
import bririria.filter.MessageSecurityFilter;
import bririria.filter.PacketSecurityFilter;
import bririria.filter.SerializationFilter;
import bririria.filter.ServiceNameFilter;
import bririria.filter.SessionFilter;
import bririria.util.RB;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//Amf gateway class. Takes the configuration and creates the gateway elements and chains them.
//Passes each request context through the filter chain and hands failures to the error filter.

public class Gateway implements GatewayConstants
{
    /**
     * The initializer runs before either constructor body, so the constructor can pass the
     * detected platform to the configuration and to the logger.
     */
    private String serverPlatform = findPlatform(); //Platform being used.
    private GatewayFilter serialFilter; //First filter of the chain.
    /**
     * Held in a field as well as sitting in the chain, so invoke can call handleError on it
     * directly.
     */
    private ErrorFilter errorFilter;
    private GatewayLogger gatewayLogger; //Formats access to logger.

    private GatewayConfiguration config;

    /**
     * Public and typed as AdapterFilter, unlike the other filter fields; createFilters never gives
     * it a next link, so it ends the chain.
     */
    public AdapterFilter adapterFilter; //Last filter of the chain.

    /**
     * Each thread gets its own value. A slot keeps its value until setThreadLocalObjects is called
     * again on the same thread, and a read on a thread that never set it returns null.
     */
    private static ThreadLocal responses = new ThreadLocal();
    private static ThreadLocal requests  = new ThreadLocal();
    private static ThreadLocal servletConfigs = new ThreadLocal();

    public static void main(String args[])
    {
        // Building the instance runs the whole setup with no servlet config; the program then only
        // prints a usage message and exits with status 1.
        new Gateway();
        System.out.println(RB.getString(Gateway.class,"Gateway.usageMessage"));
        System.exit(1);
    }

    public Gateway()
    {
        this(null);
    }
    //Creates the configuration and logger, and starts the filter chain construction.
    public Gateway(ServletConfig config)
    {
	    // With no servlet config the server info is an empty string. The configuration must exist
	    // before the logger, which takes its Logger from it. The filters are created last, so any
	    // filter constructor that reads getConfig or getLogger finds both already set.
	    String serverInfo = (config == null) ? "" : config.getServletContext().getServerInfo();
      this.config = new GatewayConfiguration(config,this.serverPlatform,serverInfo);
      gatewayLogger = new GatewayLogger(this.config.getLogger(),this.serverPlatform);
      createFilters();
    }


    // --------------------------------------------------------------------------------------------
    // Getters
    // --------------------------------------------------------------------------------------------

    public GatewayConfiguration getConfig()
    {
        return config;
    }
    /**
     * Tries each probe class in turn with Class.forName. A missing class throws and is ignored,
     * and a later hit overrides an earlier one, so the last class found wins. SERVER_J2EE is the
     * result when none loads.
     */
    private static String findPlatform()
    {
        String platform = SERVER_J2EE;
        try
        {
            Class.forName("com.ibm.servlet.engine.webapp.WebApp");
            platform = SERVER_WEBSPHERE;
        }
        catch (Exception ignore)
        {
        }


        try
        {
          Class.forName("weblogic.Server");
          platform = SERVER_WEBLOGIC;
        }
        catch (Exception ignore)
        {
        }


        try
        {
          Class.forName("com.iplanet.server.http.servlet.NSServletRequest");
          platform = SERVER_IPLANET;
        }
        catch (Exception ignore)
        {
        }


        try
        {
            Class.forName("jrunx.kernel.JRun");
            platform = SERVER_JRUN;
         }
         catch (Exception ignore)
        {
        }


         try
         {
             Class.forName("coldfusion.flash.FlashProxy");
             platform = SERVER_CF;
          }
          catch (Exception ignore)
          {
          }

          // This probe returns at once instead of assigning. When its class is present, the Flex
          // probe below is never reached, and SERVER_CF_J2EE wins over every earlier hit.
          try
          {
              Class.forName("coldfusion.server.j2ee.CFServiceImpl");
              return SERVER_CF_J2EE;
           }
           catch (Exception ignore)
           {
           }
           try
           {
               Class.forName("flex.bootstrap.BootstrapClassLoader");
               platform = SERVER_FLEX;
            }
            catch (Exception ignore)
            {
            }


        return platform;
    }
    /**
     * The chain order is serialization, debug, packet security, batch, log, error, license,
     * session, envelope, service name, message security, adapter. Besides the adapter, only the
     * head and the error filter are kept in fields.
     */
    private void createFilters()
    {
        serialFilter = new SerializationFilter(this);
        GatewayFilter debugFilter = new DebugFilter(this);
        GatewayFilter packetSecurityFilter = new PacketSecurityFilter(this);
        GatewayFilter batchFilter = new BatchProcessFilter(this);
        GatewayFilter logFilter = new LogFilter(this);
        errorFilter = new ErrorFilter(this);
        GatewayFilter licenseFilter = new LicenseFilter(this);
        GatewayFilter sessionFilter = new SessionFilter(this);
        GatewayFilter envelopeFilter = new EnvelopeFilter(this);
        GatewayFilter serviceNameFilter = new ServiceNameFilter(this);
        GatewayFilter messageSecurityFilter = new MessageSecurityFilter(this);
        adapterFilter = new AdapterFilter(this);
        serialFilter.setNext(debugFilter);
        debugFilter.setNext(packetSecurityFilter);
        packetSecurityFilter.setNext(batchFilter);
        batchFilter.setNext(logFilter);
        logFilter.setNext(errorFilter);
        errorFilter.setNext(licenseFilter);
        licenseFilter.setNext(sessionFilter);
        sessionFilter.setNext(envelopeFilter);
        envelopeFilter.setNext(serviceNameFilter);
        serviceNameFilter.setNext(messageSecurityFilter);
        messageSecurityFilter.setNext(adapterFilter);
    }

    public String getServerPlatform()
    {
        return serverPlatform;
    }

    public GatewayLogger getLogger()
    {
        return gatewayLogger;
    }

    //Just passes the context into the filter chain, then sends it to the error filter if there is an
    //exception and the context does not already carry an error.
    public ActionContext invoke(ActionContext context)
    {
        try
        {
           // The chain may return a different context object. If it throws, context still holds
           // the one passed in, and the catch block marks that one.
           context = serialFilter.invoke(context);
        }
        catch(Throwable t)
        {
          // A context that already carries an error is returned unchanged, and the throwable is
          // neither handled nor logged, so an error recorded inside the chain is not overwritten.
          if(context.getError()==null){
            context.setError(t);
            errorFilter.handleError(context);
            gatewayLogger.logError(t);
          }
        }
        return context;
    }




    /**
    * Sets servlet request, response and config objects in ThreadLocal storage
    * for other classes in this package and elsewhere to get access to.
    */
    public static void setThreadLocalObjects(HttpServletRequest request,HttpServletResponse response,ServletConfig servletConfig)
    {
        // All three are set together; passing null for any of them clears that slot for the
        // current thread.
        requests.set(request);
        responses.set(response);
	    servletConfigs.set(servletConfig);
    }


    public static HttpServletRequest getHttpRequest()
    {
        return (HttpServletRequest) requests.get();
    }

    public static HttpServletResponse getHttpResponse()
    {
        return (HttpServletResponse) responses.get();
    }

    public static ServletConfig getServletConfig()
    {
        return (ServletConfig) servletConfigs.get();
    }
}
