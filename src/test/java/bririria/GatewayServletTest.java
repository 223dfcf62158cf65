/*
 * Checks the gateway end to end by posting AMF packets to the embedded container that
 * GatewayTestCase starts, then asserting on the decoded answers. Svc is the main target service,
 * and Rows backs its result set with dynamic proxies. Overloads and Base test how an overload is
 * chosen, while Counter and Plain contrast a Serializable service with a plain one. A target is a
 * class name, a dot and a method name. Each answer body is checked either for its data or, through
 * assertStatus, for the error status the gateway put in its place.
 */
package bririria;

import static org.junit.Assert.*;

import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.io.ASObject;
import bririria.io.ASXMLString;
import bririria.sql.PageableResultSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.*;

import javax.servlet.http.HttpServletRequest;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * What the gateway does for its clients, each through GatewayServlet in the embedded container.
 */
public class GatewayServletTest extends GatewayTestCase
{
	/**
	 * Prefix for targets on Svc; as a nested class its name has the form
	 * bririria.GatewayServletTest$Svc, so what follows the last dot is the method.
	 */
	private static final String SVC = Svc.class.getName() + ".";

	public static class Point implements Serializable
	{
		private int x, y;
		/**
		 * Has no getter or setter, yet the classic serialization test expects it in the answer
		 * under the lowercased key somelabel.
		 */
		private String someLabel = "p";

		public int getX() { return x; }
		public void setX(int x) { this.x = x; }
		public int getY() { return y; }
		public void setY(int y) { this.y = y; }
	}

	public static class Svc
	{
		/**
		 * Joins every argument with bars so one string shows how each was converted; the callers
		 * send numbers as doubles and collections as lists.
		 */
		public String all(int i, double d, char c, String s, boolean b, int[] a, List l, SortedSet set, Map m, Point p, Date date, Object n)
		{
			return i + "|" + d + "|" + c + "|" + s + "|" + b + "|" + Arrays.toString(a) + "|" + l + "|" + set + "|" + m.get("k") + "|" + p.x + "," + p.y + "|" + date.getTime() + "|" + n;
		}
		public String nums(long l, float f, short s, byte b, Integer i, Double d, Character c, String[] a, Set set, Collection col, Long[] w)
		{
			return l + "|" + f + "|" + s + "|" + b + "|" + i + "|" + d + "|" + c + "|" + Arrays.toString(a) + "|" + set + "|" + col + "|" + Arrays.toString(w);
		}
		public Object echo(Object o) { return o; }
		public int add(int a, int b) { return a + b; }
		public int twice(int a) { return 2 * a; }
		public void fail() { throw new IllegalStateException("boom"); }
		public Point move(Point p) { p.x++; return p; }
		/**
		 * Returns one value of each kind the classic serializer is tested on: bean, map,
		 * Hashtable, set, int array, date, DOM document, XML string and character.
		 */
		public Object[] kinds() throws Exception
		{
			Map map = new HashMap();
			map.put("Key", "v");
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// The text holds both XML special characters, and a comment and a CDATA section
			// follow, so the test can check escaping and that only the CDATA adds text.
			doc.appendChild(doc.createElement("doc")).appendChild(doc.createTextNode("1 < 2 & 3"));
			doc.getDocumentElement().setAttribute("q", "\"&<");
			doc.getDocumentElement().appendChild(doc.createComment("c"));
			doc.getDocumentElement().appendChild(doc.createCDATASection("<y>"));
			return new Object[] { new Point(), map, new Hashtable(map), new HashSet(Arrays.asList("s")), new int[] { 1, 2 }, new Date(5), doc, new ASXMLString("<x/>"), Character.valueOf('c') };
		}
		/**
		 * Each call makes a new Rows, so its row counter starts at zero.
		 */
		public ResultSet rows() { return (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { PageableResultSet.class }, new Rows()); }
		/**
		 * True when the session holds an attribute under the id; the record set test expects the
		 * result set kept under rs1.
		 */
		public boolean kept(String id) { return Gateway.getHttpRequest().getSession().getAttribute(id) != null; }
		public String user() { HttpServletRequest r = Gateway.getHttpRequest(); return r.getRemoteUser() + " " + r.isUserInRole("admin"); }
		/**
		 * Joins the request URI, the servlet name and whether the response is committed, to show
		 * all three are reachable while a service runs.
		 */
		public String where() { return Gateway.getHttpRequest().getRequestURI() + " " + Gateway.getServletConfig().getServletName() + " " + Gateway.getHttpResponse().isCommitted(); }
	}

	/** Two rows of two columns, as a pageable result set and its metadata. */
	public static class Rows implements InvocationHandler
	{
		/**
		 * Shared by the result set proxy and every metadata proxy it hands out, since all use this
		 * handler; starts at 0 and counts calls to next.
		 */
		private int row;

		public Object invoke(Object proxy, Method m, Object[] a)
		{
			Class type = m.getReturnType();
			if (type == boolean.class)
			{
				// Only next answers true, and only twice: row goes 1, 2, then 3, which fails the
				// test; every other boolean method answers false.
				return Boolean.valueOf(m.getName().equals("next") && ++row <= 2);
			}
			if (type == int.class)
			{
				return Integer.valueOf(2); // the column count
			}
			if (type == String.class)
			{
				// getColumnLabel(1) gives Col1; any other String method gives rs1, which the
				// record set test expects as the id.
				return m.getName().equals("getColumnLabel") ? "Col" + a[0] : "rs1";
			}
			// getObject(column) gives row times ten plus the column, so row 2 column 1 is 21; any
			// other method gets a ResultSetMetaData proxy served by this same handler.
			return m.getName().equals("getObject") ? (Object) Integer.valueOf(row * 10 + (Integer) a[0])
					: Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ResultSetMetaData.class }, this);
		}
	}

	public static class Base
	{
		/**
		 * Reached once the Overloads version is refused: with [1.5] and 2.0 it gives 1.5 + 2.0 =
		 * 3.5.
		 */
		public double pick(double[] a, double d) { return a[0] + d; }
		/**
		 * Takes the null that maybe(int) refuses, giving Integer null.
		 */
		public String maybe(Integer a) { return "Integer " + a; }
	}

	/** Its own overloads come first in getMethods, so they are tried before those of Base. */
	public static class Overloads extends Base
	{
		public String pick(int[] a, String s) { return "int[]"; }
		public String maybe(int a) { return "int"; }
	}

	/**
	 * Serializable, so the session test expects one instance kept across calls: 1, then 2.
	 */
	public static class Counter implements Serializable
	{
		private int n;
		public int next() { return ++n; }
	}

	/**
	 * Not Serializable; the session test expects a fresh instance per call, so next answers 1 each
	 * time.
	 */
	public static class Plain
	{
		private int n;
		public int next() { return ++n; }
	}

	/**
	 * Its target ends with STATUS_METHOD and its data map carries the code, level error and a
	 * description containing the text; an empty text matches any description.
	 */
	private static void assertStatus(MessageBody body, String code, String description)
	{
		assertTrue(body.getTargetURI(), body.getTargetURI().endsWith(STATUS_METHOD));
		Map status = (Map) body.getData();
		assertEquals(code, status.get("code"));
		assertEquals("error", status.get("level"));
		assertTrue(status.get("description") + " lacks " + description, ((String) status.get("description")).contains(description));
	}

	@Test
	public void startServesTheGatewayDeclaredInWebXml() throws Exception
	{
		MessageBody answer = call(SVC + "add", 2.0, 3.0);
		// body() sets the response URI to / plus the target length, and the answer target adds
		// RESULT_METHOD; numbers travel as doubles, so add(2, 3) returns 5.0.
		assertEquals("/" + (SVC.length() + 3) + RESULT_METHOD, answer.getTargetURI());
		assertEquals(5.0, answer.getData());
	}

	@Test
	public void browserIsRedirectedToTheIndexPage() throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/flashservices/gateway").openConnection();
		// Redirects are not followed, so the 302 and its Location can be read.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").endsWith(INDEX_PAGE_NAME));
		c = (HttpURLConnection) new URL(c.getHeaderField("Location")).openConnection();
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void commandLinePrintsUsageAndExitsWithOne() throws Exception
	{
		// Runs Gateway's main with no arguments in a new JVM on the same class path, with stderr
		// merged into stdout so the usage text is captured either way.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Gateway.class.getName())
				.redirectErrorStream(true).start();
		// The \A delimiter matches only at the start of input, so next returns the whole output as
		// one token.
		String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
		assertEquals(1, p.waitFor());
		assertTrue(out, out.contains(GatewayServlet.class.getName()));
	}

	@Test
	public void callTranslatesArgumentsAndAnswersBodiesInOrder() throws Exception
	{
		ASObject map = new ASObject();
		map.put("k", "v");
		ASObject point = new ASObject();
		point.put("X", 1.0);
		point.put("y", 2.0);
		// The first body tests conversion of each argument and a target in the wrong case; the
		// second tests that answers keep request order.
		ActionMessage answer = post("/flashservices/gateway",
				body(SVC + "ALL", 7.0, 1.5, "q", "s", true, new ArrayList(Arrays.asList(1.0, 2.0)), new ArrayList(Arrays.asList("a")),
						new ArrayList(Arrays.asList("z", "b")), map, point, new Date(9), null),
				body(SVC + "echo", "second"));
		// 7.0 becomes int 7, [1.0, 2.0] int[] [1, 2], [z, b] the SortedSet [b, z], the map's k
		// gives v, the point's X and y fill x and y, and the date gives 9.
		assertEquals("7|1.5|q|s|true|[1, 2]|[a]|[b, z]|v|1,2|9|null", ((MessageBody) answer.getBodies().get(0)).getData());
		assertEquals("second", ((MessageBody) answer.getBodies().get(1)).getData());
	}

	@Test
	public void argumentsConvertToEachParameterType() throws Exception
	{
		// 3.0 becomes long 3, 4.0 and 5.0 become short and byte, 6.0 becomes Integer 6, c becomes
		// a Character, and [8.0] becomes Long[] [8].
		assertEquals("3|1.5|4|5|6|7.0|c|[a, b]|[x]|[y]|[8]", call(SVC + "nums", 3.0, 1.5, 4.0, 5.0, 6.0, 7.0, "c", new ArrayList(Arrays.asList("a", "b")),
				new ArrayList(Arrays.asList("x")), new ArrayList(Arrays.asList("y")), new ArrayList(Arrays.asList(8.0))).getData());
		// an overload that is refused leaves the arguments as sent for the next, and a null for a primitive refuses only its own
		assertEquals(3.5, call(Overloads.class.getName() + ".pick", new ArrayList(Arrays.asList(1.5)), 2.0).getData());
		assertEquals("Integer null", call(Overloads.class.getName() + ".maybe", (Object) null).getData());
	}

	@Test
	public void serializableServiceLivesInTheSession() throws Exception
	{
		// Both calls share a session through the cookie postBytes keeps, so Counter counts on:
		// 1.0, then 2.0.
		assertEquals(1.0, call(Counter.class.getName() + ".next").getData());
		assertEquals(2.0, call(Counter.class.getName() + ".next").getData());
		// Dropping the cookie starts a new session, whose first answer must carry a
		// URL_APPEND_HEADER header.
		cookie = null;
		ActionMessage first = post("/flashservices/gateway", body(Counter.class.getName() + ".next"));
		MessageHeader append = (MessageHeader) first.getHeaders().get(0);
		assertEquals(URL_APPEND_HEADER, append.getName());
		// Cleared again because the answer just read set a cookie; the next post reaches the
		// session only through the appended path, and counts 2.
		cookie = null;
		MessageBody second = (MessageBody) post("/flashservices/gateway" + append.getData(), body(Counter.class.getName() + ".next")).getBodies().get(0);
		assertEquals(2.0, second.getData());
		assertEquals(1.0, call(Plain.class.getName() + ".next").getData());
		assertEquals(1.0, call(Plain.class.getName() + ".next").getData());
	}

	@Test
	public void errorsComeBackAsStatusWhileOtherBodiesRun() throws Exception
	{
		// a class in a protected package, made as the test runs
		String hidden = PROTECTED_PACKAGES[0] + "Hidden";
		// Written into the test class output directory; compiling with no options puts the class
		// file beside its source, on the test class path.
		File source = new File("target/test-classes/" + hidden + ".java");
		FileWriter w = new FileWriter(source);
		w.write("public class " + hidden + " implements java.io.Serializable { public int f() { return 1; } }");
		w.close();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));

		// Nine bodies, eight of which fail in different ways; the last must still answer normally.
		List answers = post("/flashservices/gateway", body("no.Such.call"), body(SVC + "nothing"), body(SVC + "echo"),
				body(SVC + "twice", "abc"), body(SVC + "twice", (Object) null), body(hidden + ".f"), body(SVC + "fail"),
				body(SVC + "echo", new ASXMLString("<unclosed")), body(SVC + "twice", 4.0)).getBodies();
		// no.Such.call splits into service no.Such and method call.
		assertStatus((MessageBody) answers.get(0), "Server.ResourceUnavailable", "Service no.Such not found");
		assertStatus((MessageBody) answers.get(1), "Server.ResourceUnavailable", "Method 'nothing' not found");
		assertStatus((MessageBody) answers.get(2), "Server.Processing", "Cannot invoke method 'echo'");
		assertEquals("0 arguments were sent but 1 were expected.", ((Map) ((MessageBody) answers.get(2)).getData()).get("details"));
		assertStatus((MessageBody) answers.get(3), "Server.Processing", "Cannot invoke method 'twice'");
		assertTrue(((String) ((Map) ((MessageBody) answers.get(3)).getData()).get("details")).startsWith("The expected argument types are (int) but the supplied types were (java.lang.String)"));
		// A null cannot fill the int parameter of twice.
		assertStatus((MessageBody) answers.get(4), "Server.Processing", "can not be translated into a primitive");
		// The class compiled above lies in a protected package, so the call is refused.
		assertStatus((MessageBody) answers.get(5), "Server.Processing", "access denied");
		assertStatus((MessageBody) answers.get(6), "Server.Processing", "boom");
		assertEquals(IllegalStateException.class.getName(), ((Map) ((MessageBody) answers.get(6)).getData()).get("type"));
		// The unclosed XML fails while the request is read, so only the code is checked.
		assertStatus((MessageBody) answers.get(7), "Client.Message.Encoding", "");
		assertEquals(8.0, ((MessageBody) answers.get(8)).getData());

		// Three zero bytes are no readable packet, so the servlet must answer HTTP 500 instead of
		// an AMF status.
		postBytes("/flashservices/gateway", new byte[] { 0, 0, 0 });
		assertEquals(500, httpStatus);
	}

	@Test
	public void resultSetIsARecordSetKeptInTheSession() throws Exception
	{
		ASObject recordSet = (ASObject) call(SVC + "rows").getData();
		assertEquals("RecordSet", recordSet.getType());
		Map info = (Map) recordSet.get("serverInfo");
		assertEquals(2.0, info.get("totalCount"));
		// Row times ten plus column: 11, 12, then 21, 22.
		assertEquals(Arrays.asList(Arrays.asList(11.0, 12.0), Arrays.asList(21.0, 22.0)), info.get("initialData"));
		// The labels Col1 and Col2 are expected lowercased.
		assertEquals(Arrays.asList("col1", "col2"), info.get("columnNames"));
		assertEquals(PAGEABLE_RESULTSET_SERVICE_NAME, info.get("serviceName"));
		assertEquals("rs1", info.get("id"));
		assertEquals(Boolean.TRUE, call(SVC + "kept", "rs1").getData());
	}

	@Test
	public void classicSerializationWritesEachKind() throws Exception
	{
		// The Object[] arrives as a list with its elements in the same order.
		List kinds = (List) call(SVC + "kinds").getData();
		ASObject point = (ASObject) kinds.get(0);
		assertEquals(Point.class.getName(), point.getType());
		assertEquals("p", point.get("somelabel"));
		assertEquals("v", ((Map) kinds.get(1)).get("Key"));
		assertEquals("v", ((Map) kinds.get(2)).get("Key"));
		assertEquals(Arrays.asList("s"), kinds.get(3));
		// The int array comes back as a list of doubles.
		assertEquals(Arrays.asList(1.0, 2.0), kinds.get(4));
		assertEquals(new Date(5), kinds.get(5));
		assertEquals("doc", ((Document) kinds.get(6)).getDocumentElement().getNodeName());
		// The comment adds no text and the CDATA adds <y>, so 1 < 2 & 3 must have survived
		// escaping.
		assertEquals("1 < 2 & 3<y>", ((Document) kinds.get(6)).getDocumentElement().getTextContent());
		assertEquals("\"&<", ((Document) kinds.get(6)).getDocumentElement().getAttribute("q"));
		// An ASXMLString is read back as a Document.
		assertEquals("x", ((Document) kinds.get(7)).getDocumentElement().getNodeName());
		// A Character arrives as a one-letter string.
		assertEquals("c", kinds.get(8));
	}

	@Test
	public void flexSerializationMakesBeansOfTypedObjectsInTheWhitelist() throws Exception
	{
		ASObject point = new ASObject();
		point.setType(Point.class.getName());
		point.put("x", 1.0);
		point.put("y", 2.0);
		ASObject outside = new ASObject();
		// Swapping GatewayServletTest for Other gives bririria.Other$Counter, a type the test
		// expects the whitelist to refuse.
		outside.setType(Counter.class.getName().replace("GatewayServletTest", "Other"));
		List answers = post("/flex", body(SVC + "move", point), body(SVC + "echo", outside)).getBodies();
		ASObject moved = (ASObject) ((MessageBody) answers.get(0)).getData();
		assertEquals(Point.class.getName(), moved.getType());
		assertEquals(Point.class.getName(), moved.get(FLEX_CLASS_FIELD));
		// move raised x from 1 to 2, so the typed object became a Point and was sent back typed.
		assertEquals(2.0, moved.get("x"));
		assertStatus((MessageBody) answers.get(1), "Client.Message.Encoding", "whitelist");
	}

	@Test
	public void credentialsLogTheCallerIn() throws Exception
	{
		ASObject good = new ASObject();
		good.put(SECURITY_PRINCIPAL, "ann");
		good.put(SECURITY_CREDENTIALS, "secret");
		ASObject bad = new ASObject();
		bad.put(SECURITY_PRINCIPAL, "ann");
		bad.put(SECURITY_CREDENTIALS, "wrong");
		MessageBody in = (MessageBody) post("/flashservices/gateway", header(SECURITY_HEADER_NAME, good), body(SVC + "user")).getBodies().get(0);
		assertEquals("ann true", in.getData());
		MessageBody refused = (MessageBody) post("/flashservices/gateway", header(SECURITY_HEADER_NAME, bad), body(SVC + "user")).getBodies().get(0);
		// A wrong password gives a Client.Authentication status naming the user.
		assertStatus(refused, "Client.Authentication", "ann");
		MessageBody skipped = (MessageBody) post("/noauth", header(SECURITY_HEADER_NAME, bad), body(SVC + "user")).getBodies().get(0);
		// /noauth ignores the header, so the caller stays anonymous and is not admin.
		assertEquals("null false", skipped.getData());
	}

	@Test
	public void debugLevelLogsCallsAndTraces() throws Exception
	{
		// Restored in finally so a failed post does not leave later tests writing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try
		{
			post("/debug", body(SVC + "echo", "traced-value"));
			// The default servlet has no debug level, so this value must not appear.
			call(SVC + "echo", "quiet-value");
		}
		finally
		{
			System.setOut(out);
		}
		String text = log.toString();
		// Gateway is in package bririria, so RB reads the prefix from bririria.Resources.
		String prefix = bririria.util.RB.getString(Gateway.class, "GatewayLogger.logPrefix");
		assertTrue(text, text.contains(prefix + "Service request: " + SVC + "echo"));
		assertTrue(text, text.contains("traced-value"));
		assertFalse(text, text.contains("quiet-value"));
	}

	@Test
	public void servicesReachRequestResponseAndConfig() throws Exception
	{
		String where = (String) call(SVC + "where").getData();
		// The servlet name is matched as a prefix; the response must still be uncommitted while
		// the service runs.
		assertTrue(where, where.startsWith("/flashservices/gateway " + GatewayServlet.class.getName()) && where.endsWith(" false"));
	}

	@Test
	public void disabledJavaAdaptersFindNoService() throws Exception
	{
		// /off has Java adapters disabled, so even an existing Svc method is reported not found.
		assertStatus((MessageBody) post("/off", body(SVC + "echo", 1.0)).getBodies().get(0), "Server.ResourceUnavailable", "not found");
	}

	@Test
	public void envelopeArgumentsAreUnwrapped() throws Exception
	{
		ASObject envelope = new ASObject();
		envelope.put(ENVELOPE_FLAG_KEY, ENVELOPE_FLAG_VALUE);
		envelope.put("data", new ArrayList(Arrays.asList(2.0, 5.0)));
		// The envelope flag makes the gateway take the arguments from data, so add(2, 5) answers
		// 7.0.
		assertEquals(7.0, call(SVC + "add", envelope).getData());
	}
}
