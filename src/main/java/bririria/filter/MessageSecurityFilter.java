/*
 * Logs the caller in through HttpServletRequest.login, using the credentials that
 * PacketSecurityFilter placed on the context. Container security then sees that user for the
 * service calls made later in the chain.
 */
package bririria.filter;

import bririria.Gateway;
import bririria.GatewayException;
import bririria.action.ActionContext;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Logs the caller in to the servlet container with the credentials of the
 * packet, unless server authentication is disabled.
 */
public class MessageSecurityFilter extends GatewayFilter
{
	public MessageSecurityFilter(Gateway gateway)
	{
		super(gateway);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		String userid = context.getUserid();
		HttpServletRequest request = context.getHttpRequest();
		// Login is skipped when no user id was sent, when server authentication is disabled, or
		// when the request is already authenticated as that user. This means later bodies of the
		// same packet do not log in again.
		if (userid != null && !gateway.getConfig().isServerAuthenticationDisabled()
				&& !userid.equals(request.getRemoteUser()))
		{
			try
			{
				request.login(userid, context.getPassword());
			}
			catch (ServletException e)
			{
				GatewayException ex = new GatewayException("Login of " + userid + " failed.", e);
				ex.setCode("Client.Authentication");
				throw ex;
			}
		}
		return next.invoke(context);
	}
}
