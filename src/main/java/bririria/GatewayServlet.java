package bririria;

import bririria.action.ActionContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet the container calls: it hands each request to the gateway.
 * A request that is not AMF is sent to the index page, and a packet that
 * failed as a whole is answered with HTTP 500.
 */
public class GatewayServlet extends HttpServlet implements GatewayConstants
{
	private Gateway gateway;

	public void init() throws ServletException
	{
		gateway = new Gateway(getServletConfig());
	}

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		Gateway.setThreadLocalObjects(req, resp, getServletConfig());
		try
		{
			ActionContext context = gateway.invoke(new ActionContext(req, resp));
			if (context.getStatus() == STATUS_NOTAMF)
			{
				resp.sendRedirect(req.getContextPath() + INDEX_PAGE_NAME);
			}
			else if (context.getStatus() == STATUS_ERR && !resp.isCommitted())
			{
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, context.getError().getMessage());
			}
		}
		finally
		{
			Gateway.setThreadLocalObjects(null, null, null);
		}
	}
}
