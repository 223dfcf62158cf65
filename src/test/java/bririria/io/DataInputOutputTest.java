/*
 * Round-trips AMF0 values: output writes into the shared byte buffer, input reads a snapshot of
 * it, and the two debug traces must match.
 */
package bririria.io;

import static org.junit.Assert.*;

import bririria.util.AMFTrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * AMF0 values written by DataOutput and read back by DataInput.
 */
public class DataInputOutputTest
{
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private ByteArrayInputStream stream;

	private DataOutput output(String serialization)
	{
		DataOutput out = new DataOutput(false, serialization, false);
		out.setOutputStream(new DataOutputStream(bytes));
		return out;
	}

	private DataInput input()
	{
		DataInput in = new DataInput(null);
		stream = new ByteArrayInputStream(bytes.toByteArray());
		in.setInputStream(stream);
		return in;
	}

	@Test
	public void eachValueKindRoundTrips() throws Exception
	{
		DataOutput out = output("Classic");
		AMFTrace written = new AMFTrace();
		out.setDebugBuffer(written);
		ASObject typed = new ASObject();
		typed.setType("a.Type");
		typed.put("n", 1.0);
		ASObject map = new ASObject();
		map.put("k", "v");
		List list = new ArrayList(Arrays.asList("e"));
		// 70000 characters is above the 65535 that a 16-bit length allows, so the long string form
		// is used.
		String longString = new String(new char[70000]).replace('\0', 'x');
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(doc.createElement("doc"));
		// é and € take two and three bytes in UTF-8.
		Object[] values = { 1.5, true, "s\u00e9\u20ac", longString, typed, new Date(7), null };
		for (int i = 0; i < values.length; i++)
		{
			out.writeObject(values[i]);
		}
		out.writeMapAsECMAArray(map);
		// The list appears twice, so the second must be written as a reference to the first.
		out.writeObject(new Object[] { "ab".toCharArray(), new ASXMLString("<x/>"), list, list });
		out.writeObject(doc);
		// A raw undefined marker after the values, expected to read as null.
		bytes.write(DataConstants.UNDEFINED_TYPE);

		DataInput in = input();
		AMFTrace read = new AMFTrace();
		in.setDebugBuffer(read);
		for (int i = 0; i < values.length; i++)
		{
			Object value = in.readObject();
			assertEquals(values[i], value);
			// Only the typed object may keep a type name; every other value must read without one.
			assertEquals(values[i] instanceof ASObject ? "a.Type" : null, value instanceof ASObject ? ((ASObject) value).getType() : null);
		}
		assertEquals(map, in.readObject());
		List four = (List) in.readObject();
		assertEquals("ab", four.get(0));
		assertEquals(list, four.get(2));
		assertSame(four.get(2), four.get(3)); // a string and XML take no reference number
		assertEquals("doc", ((Document) in.readObject()).getDocumentElement().getNodeName());
		// Writing and reading must have traced the same steps.
		assertEquals(written.toString(), read.toString());
		assertNull(in.readObject());
	}

	@Test
	public void flexObjectWithRemoteClassIsWrittenOnce() throws Exception
	{
		ASObject aso = new ASObject();
		aso.put("_remoteClass", "a.Type");
		output("Flex").writeObject(new Object[] { aso, aso, "after" });
		DataInput in = input();
		List read = (List) in.readObject();
		assertEquals("a.Type", ((ASObject) read.get(0)).getType());
		assertSame(read.get(0), read.get(1));
		assertEquals("after", read.get(2));
		// Nothing is left over, so the repeated object went out as a reference and after followed
		// it.
		assertEquals(0, stream.available());
	}
}
