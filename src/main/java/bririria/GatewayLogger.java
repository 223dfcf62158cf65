/*
 * Wraps a Logger so every message gets a platform-dependent prefix before it is written at info,
 * debug, warning or error level. The overloads that take a Throwable build the text as the
 * message, a colon, then the throwable's message, and only logError forwards the throwable itself.
 * If the wrapped logger throws anything, or is null, the text goes to standard output instead. In
 * that case the Throwable overloads also print the stack trace and any GatewayException root cause
 * there.
 */
package bririria;

import bririria.log.Logger;
import bririria.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;

//Basically formats the parameters before calling the logger.
public class GatewayLogger implements GatewayConstants, Serializable
{
   private String logPrefix;
   private Logger logger;

   public GatewayLogger(Logger logger,String serverPlatform)
   {
      // serverPlatform must not be null, since equalsIgnoreCase is called on it. The Flex platform
      // gets no prefix; any other value gets the text from the resource bundle.
      if (serverPlatform.equalsIgnoreCase(SERVER_FLEX))
      {
         logPrefix = "";
      }
      else
      {
         logPrefix = RB.getString(this,"GatewayLogger.logPrefix");
      }
      this.logger = logger;
   }

   public void logInfo(String message)
   {
      String buffer = formatMessage(message);
      try
      {
         logger.logInfo(buffer);
      }
      catch (Throwable t)
      {
         System.out.println(buffer);
      }
   }

   public void logInfo(String message, Throwable t)
   {
      String buffer = null;
      if (message != null)
      {
         // t must be non-null in every Throwable overload. Example: message "Load failed" and a
         // throwable whose message is "timeout" give "Load failed: timeout" before the prefix; a
         // throwable with no message adds the text null.
         buffer = message + ": " + t.getMessage();
         buffer = formatMessage(buffer);
      }
      else
      {
         buffer = formatMessage(t.getMessage());
      }
      try
      {
         logger.logInfo(buffer);
      }
      catch (Throwable t2)
      {
         System.out.println(buffer);
	      System.out.println(getErrorDetail(t));
      }
   }

   public void logDebug(String message)
   {
      String buffer = formatMessage(message);
      try
      {
         logger.logDebug(buffer);
      }
      catch (Throwable t)
      {
         System.out.println(buffer);
      }
   }

   public void logDebug(String message, Throwable t)
   {
      String buffer = null;
      if (message != null)
      {
         buffer = message + ": " + t.getMessage();
         buffer = formatMessage(buffer);
      }
      else
      {
         buffer = formatMessage(t.getMessage());
      }
      try
      {
         logger.logDebug(buffer);
      }
      catch (Throwable t2)
      {
         System.out.println(buffer);
	      System.out.println(getErrorDetail(t));
      }
   }

   public void logWarning(String message)
   {
      String buffer = formatMessage(message);
      try
      {
         logger.logWarning(buffer);
      }
      catch (Throwable t)
      {
         System.out.println(buffer);
      }
   }

   public void logWarning(String message, Throwable t)
   {
      String buffer = null;
      if (message != null)
      {
         buffer = message + ": " + t.getMessage();
         buffer = formatMessage(buffer);
      }
      else
      {
         buffer = formatMessage(t.getMessage());
      }
      try
      {
         logger.logWarning(buffer);
      }
      catch (Throwable t2)
      {
         System.out.println(buffer);
	      System.out.println(getErrorDetail(t));
      }
   }

   public void logError(Throwable t)
   {
      // Passes a null message, so the logged text is just the prefix followed by the throwable's
      // message.
      logError(null, t);
   }

   public void logError(String message, Throwable t)
   {
      String buffer = null;
      if (message != null)
      {
         buffer = message + ": " + t.getMessage();
         buffer = formatMessage(buffer);
      }
      else
      {
         buffer = formatMessage(t.getMessage());
      }
      try
      {
         // Unlike the other levels, the throwable is passed on with the text, so the logger can
         // record it.
         logger.logError(buffer,t);
      }
      catch (Throwable t2)
      {
         System.out.println(buffer);
	      System.out.println(getErrorDetail(t));
      }
   }

   private String formatMessage(String message)
   {
      // The prefix is copied first and the message appended after it; a null message is appended
      // as the text null.
      StringBuffer buffer = new StringBuffer(logPrefix);
      buffer.append(message);
      return buffer.toString();
   }

   private String getErrorDetail(Throwable t)
   {
      StringBuffer sb = new StringBuffer();
      sb.append(getTrace(t));
      // Only a GatewayException that has a root cause adds a line naming GatewayException and the
      // cause's toString after the trace.
      if( t instanceof GatewayException)
      {
         GatewayException g = (GatewayException)t;
         if( g.getRootCause() != null )
         {
            sb.append(GatewayException.class.getName());
            sb.append(": ");
            sb.append(g.getRootCause().toString());
         }
      }
	  return sb.toString();
   }

   private String getTrace(Throwable t) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PrintWriter pr = new PrintWriter(outputStream);
        // The writer buffers output, so it must be flushed before the stream is read or the trace
        // may be missing. The returned text starts with t.toString(), and the printed trace
        // repeats it on its first line.
        t.printStackTrace(pr);
        pr.flush();
        return t.toString() + ":" + outputStream.toString();
   }
}
