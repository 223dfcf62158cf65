/*
 * Holds the per-request state that the gateway's filters read and write as one context object
 * passes down the chain. The servlet builds it from the HTTP request and response. Later filters
 * fill in the request and response packets, the current body, the service and function names and
 * parameters taken from that body, and the caller's credentials. After the chain returns,
 * GatewayServlet reads the status and error to choose between a redirect and HTTP 500.
 */
package bririria.action;

import bririria.GatewayConstants;
import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.util.AMFTrace;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The state of one HTTP request as it passes down the filter chain: the
 * request and response packets, the message being processed and what the
 * filters learn of it, the caller's credentials, the status and the error.
 */
public class ActionContext
{
	private HttpServletRequest httpRequest;
	private HttpServletResponse httpResponse;
	private Throwable error;
	/**
	 * SerializationFilter sets STATUS_NOTAMF, and ErrorFilter sets STATUS_ERR only for a failure
	 * that happens while no body is current.
	 */
	private int status = GatewayConstants.STATUS_OK;
	private ActionMessage requestMessage;
	private ActionMessage responseMessage;
	/**
	 * BatchProcessFilter sets this to each request body in turn and resets it to null after the
	 * loop, which is how ErrorFilter tells a failed body from a failed packet.
	 */
	private MessageBody messageBody;
	private String serviceName;
	private String functionName;
	/**
	 * EnvelopeFilter sets a new list for each body. With an empty list, createInvocationKey counts
	 * 0 parameters.
	 */
	private List parameters;
	/**
	 * PacketSecurityFilter copies this from the Credentials header. It stays null when that header
	 * is absent, and MessageSecurityFilter then skips the login.
	 */
	private String userid;
	private String password;
	/**
	 * SerializationFilter creates this only at the debug log level, and DebugFilter logs it only
	 * when it is non-null.
	 */
	private AMFTrace debugTrace;

	public ActionContext(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
	{
		this.httpRequest = httpRequest;
		this.httpResponse = httpResponse;
	}

	public HttpServletRequest getHttpRequest()
	{
		return httpRequest;
	}

	public HttpServletResponse getHttpResponse()
	{
		return httpResponse;
	}

	public Throwable getError()
	{
		return error;
	}

	public void setError(Throwable error)
	{
		this.error = error;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public ActionMessage getRequestMessage()
	{
		return requestMessage;
	}

	public void setRequestMessage(ActionMessage requestMessage)
	{
		this.requestMessage = requestMessage;
	}

	public ActionMessage getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(ActionMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	/**
	 * @return the request body being processed, null outside the batch
	 */
	public MessageBody getMessageBody()
	{
		return messageBody;
	}

	public void setMessageBody(MessageBody messageBody)
	{
		this.messageBody = messageBody;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	public String getFunctionName()
	{
		return functionName;
	}

	public void setFunctionName(String functionName)
	{
		this.functionName = functionName;
	}

	public List getParameters()
	{
		return parameters;
	}

	public void setParameters(List parameters)
	{
		this.parameters = parameters;
	}

	public String getUserid()
	{
		return userid;
	}

	public void setUserid(String userid)
	{
		this.userid = userid;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public AMFTrace getDebugTrace()
	{
		return debugTrace;
	}

	public void setDebugTrace(AMFTrace debugTrace)
	{
		this.debugTrace = debugTrace;
	}
}
