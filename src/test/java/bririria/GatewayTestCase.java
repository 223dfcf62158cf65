/*
 * Starts one embedded Jetty per JVM, with sessions, security, the gateway servlet from web.xml and
 * four variants of it. It then talks to the server the way a client would. post serializes the
 * headers and bodies with MessageSerializer, and postBytes sends them over HTTP, keeping the
 * session cookie between calls. MessageDeserializer decodes the answer, and call wraps a single
 * body on the default path. startServer must have run before any post.
 */
package bririria;

import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.io.MessageDeserializer;
import bririria.io.MessageSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.util.security.Password;
import org.junit.BeforeClass;
import org.w3c.dom.Document;

/**
 * Runs the gateway servlet in an embedded Jetty, with sessions and a BASIC
 * login service, and posts AMF packets to it.
 */
public abstract class GatewayTestCase implements GatewayConstants
{
	protected static String base;
	private static Server server;
	/**
	 * Only drives the client-side serializer and deserializer.
	 */
	protected static final Gateway gateway = new Gateway();
	/**
	 * JUnit makes a new instance per test method, so each test starts without a cookie and
	 * therefore in a new session.
	 */
	protected String cookie; // the session cookie of the last answer
	/**
	 * Status of the last postBytes, for tests that check failures below the AMF level.
	 */
	protected int httpStatus;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Static, so later test classes in the same JVM reuse the running server.
		if (server != null)
		{
			return;
		}
		// Port 0 takes any free port; the real one is read back after start.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
		context.setBaseResource(new ResourceCollection(new String[] { "src/main/webapp", "src/test/webapp" }));
		// the gateway as the deployment descriptor declares it
		Document web = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"));
		// Takes the first servlet-class and the first url-pattern, so the descriptor must declare
		// its gateway first.
		context.addServlet(web.getElementsByTagName("servlet-class").item(0).getTextContent(),
				web.getElementsByTagName("url-pattern").item(0).getTextContent());
		// Each variant sets one init parameter on the same servlet class under its own path.
		context.addServlet(GatewayServlet.class, "/debug").setInitParameter(LOG_LEVEL_INIT_PARAM, "debug");
		context.addServlet(GatewayServlet.class, "/flex").setInitParameter(CONFIG_INIT_PARAM, "/WEB-INF/flex-config.xml");
		context.addServlet(GatewayServlet.class, "/off").setInitParameter(DISABLE_JAVA_ADAPTERS_INIT_PARAM, "true");
		context.addServlet(GatewayServlet.class, "/noauth").setInitParameter(DISABLE_SERVER_AUTHENTICATION_INIT_PARAM, "true");
		context.addServlet(DefaultServlet.class, "/");
		UserStore users = new UserStore();
		// The only user is ann, password secret, role admin; no constraints are mapped, so no path
		// demands a login.
		users.addUser("ann", new Password("secret"), new String[] { "admin" });
		HashLoginService login = new HashLoginService("test");
		login.setUserStore(users);
		ConstraintSecurityHandler security = (ConstraintSecurityHandler) context.getSecurityHandler();
		security.setLoginService(login);
		security.setAuthenticator(new BasicAuthenticator());
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	protected static MessageBody body(String target, Object... args)
	{
		MessageBody body = new MessageBody();
		body.setTargetURI(target);
		// A target a.b gives /3, so tests can predict the answer's target.
		body.setResponseURI("/" + target.length());
		// No arguments give an empty list; a lone (Object) null gives a list holding one null.
		body.setData(new ArrayList(Arrays.asList(args)));
		return body;
	}

	protected static MessageHeader header(String name, Object data)
	{
		MessageHeader header = new MessageHeader();
		header.setName(name);
		header.setData(data);
		return header;
	}

	/** Posts a packet of the headers and bodies given and reads the answer. */
	protected ActionMessage post(String path, Object... headersAndBodies) throws Exception
	{
		ActionMessage request = new ActionMessage();
		for (int i = 0; i < headersAndBodies.length; i++)
		{
			// Anything that is not a header is cast to a body, so any other object fails here.
			if (headersAndBodies[i] instanceof MessageHeader)
			{
				request.addHeader((MessageHeader) headersAndBodies[i]);
			}
			else
			{
				request.addBody((MessageBody) headersAndBodies[i]);
			}
		}
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		MessageSerializer serializer = new MessageSerializer(gateway);
		serializer.setOutputStream(packet);
		serializer.writeMessage(request);
		ActionMessage response = new ActionMessage();
		MessageDeserializer deserializer = new MessageDeserializer(gateway);
		deserializer.setInputStream(new ByteArrayInputStream(postBytes(path, packet.toByteArray())));
		deserializer.readMessage(response);
		return response;
	}

	/** Calls one method on the default gateway and gives the answer's body. */
	protected MessageBody call(String target, Object... args) throws Exception
	{
		return (MessageBody) post("/flashservices/gateway", new Object[] { body(target, args) }).getBodies().get(0);
	}

	protected byte[] postBytes(String path, byte[] packet) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", CONTENT_TYPE);
		// Sending the kept cookie keeps the session across calls.
		if (cookie != null)
		{
			c.setRequestProperty("Cookie", cookie);
		}
		c.getOutputStream().write(packet);
		httpStatus = c.getResponseCode();
		if (c.getHeaderField("Set-Cookie") != null)
		{
			// Keeps only the name=value part before the first semicolon, so JSESSIONID=x;Path=/
			// gives JSESSIONID=x.
			cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// From 400 up, the body is on the error stream, which may be null; the loop then yields an
		// empty answer.
		java.io.InputStream in = httpStatus < 400 ? c.getInputStream() : c.getErrorStream();
		for (int b; in != null && (b = in.read()) != -1;)
		{
			answer.write(b);
		}
		return answer.toByteArray();
	}
}
