package bririria.io;

import bririria.sql.PageableResultSet;
import bririria.translator.ReferenceTranslation;
import bririria.util.AMFTrace;
import bririria.util.RB;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Serializes objects into AMF streams. It can handle regular Java types as
 * well as Date objects and a set of identified objects: java.util.Map,
 * bririria.io.ASObject, ASXML.
 * </p>
 */
public class DataOutput implements DataConstants {
	// two zero bytes followed by the object end marker
	private static final byte[] OBJECT_END_MARKER = { 0, 0, OBJECT_END_TYPE };

	public boolean lowerCaseObjectKeys = true;
	private String serializationMethod = "Classic";
	private boolean showStacktrace = false;
	private static final int INITIAL_OBJECT_COUNT = 255;

	protected DataOutputStream out = null;

	protected ReferenceTranslation _serializedObjects = new ReferenceTranslation(
			INITIAL_OBJECT_COUNT);
	protected ReferenceTranslation _knownObjects = new ReferenceTranslation(
			INITIAL_OBJECT_COUNT);
	protected int _serializedObjectCount = 0;
	private boolean isDebug;
	private AMFTrace debugBuffer;

	public DataOutput(boolean lowerCase, String serialization,
			boolean stacktrace) {
		lowerCaseObjectKeys = lowerCase;
		serializationMethod = serialization;
		showStacktrace = stacktrace;
	}

	/**
	 * Sets the debug buffer with which this instance should collect AMF
	 * serialization debug information. This feature is commonly used for
	 * tracing and debugging purposes only.
	 * 
	 * @param debugBuffer the trace buffer in which serialization information is 
	 * kept
	 */
	public void setDebugBuffer(AMFTrace debugBuffer) {
		this.debugBuffer = debugBuffer;
		isDebug = debugBuffer != null;
	}

	/**
	 * Write any regular Java object or array, or any of the supported object
	 * types: java.util.Map, bririria.io.ASObject, Date, ASXMLString,
	 * java.util.Collection, result sets, throwables and XML documents. Other
	 * objects are written as beans when the serialization method is "Flex",
	 * or as serializable objects otherwise. Note that because Flash has no
	 * character type, characters are written as Strings.
	 */
	public void writeObject(Object obj) throws IOException {
		if (obj != null) {
			if (obj.getClass().isArray()) {
				// Handle arrays
				if (obj.getClass().getComponentType().isPrimitive()) {
					// handle primitive array writing separately for efficiency
					writePrimitiveArray(obj);
				} else {
					writeObjectArray((Object[]) obj);
				}
			} else if (obj instanceof Boolean) {
				writeBoolean(((Boolean) obj).booleanValue());
			} else if (obj instanceof Number) {
				writeDouble(((Number) obj).doubleValue());
			} else if (obj instanceof Character) {
				writeString(((Character) obj).toString()); // Flash does not support characters, need to create String
			} else if (obj instanceof String) {
				writeString((String) obj);
			} else if (obj instanceof Date) {
				writeDate((Date) obj);
			} else if ((obj instanceof PageableResultSet)
					|| (obj instanceof ResultSet)) {
				ResultSetSerializer.writeObject(this, obj, lowerCaseObjectKeys);
			} else if (obj instanceof Throwable) {
				ThrowableSerializer.writeObject(this, obj, showStacktrace);
			} else if (obj instanceof Document) {
				// write out a document
				writeDocument((Document) obj);
			} else if (obj.getClass().getName().equals(
					"coldfusion.xml.XmlNodeList")) {
				// write out a ColdFusion Document
				cfXmlNodeList2Doc(obj);
			} else if (obj instanceof ASObject) {
				writeASObject((ASObject) obj);
			} else if (obj instanceof ASXMLString) {
				writeASXMLObject((ASXMLString) obj);
			} else if (obj instanceof Map) {
				// write out a map as either an ASObject keyed off 
				// _remoteClass if exists else as a normal Map
				Map map = (Map) obj;
				boolean isFlexASObject = writeFlexASObject(map);
				if (!isFlexASObject) {
					writeMap(map);
				}
			} else if (obj instanceof Collection) {
				// write out as an array
				writeObjectArray((Collection) obj);
			} else if (obj instanceof Dictionary) {
				// write out a deprecated Dictionary
				writeDictionary((Dictionary) obj);
			} else {
				//JavaBean and Serializable
				if (serializationMethod.equals("Flex")) {
					JavaBeanSerializer.writeObject(this, obj, _knownObjects);
				} else if (obj instanceof Serializable) {
					SerializableSerializer.writeObject(this, obj,
							lowerCaseObjectKeys);
				} else {
					if (isDebug) {
						debugBuffer.write("UNSUPPORTED");
					}
					out.writeByte(UNSUPPORTED_TYPE);
				}
			}
		} else {
			writeNull();
		}
	}

	/**
	 * <p>
	 * Sets the instance's underlying DataOutputStream and resets this instance's
	 * Object references.
	 * </p>
	 */
	public void setOutputStream(DataOutputStream out) {
		this.out = out;
		resetReferences();
	}

	/** Reset's this DataOutput's references to underlying Objects */
	public void resetReferences() {
		_serializedObjects = new ReferenceTranslation(INITIAL_OBJECT_COUNT);
		_serializedObjectCount = 0;
	}

	/** Write an AS Number type */
	public void writeDouble(double value) throws IOException {
		if (isDebug) {
			debugBuffer.write(value);
		}
		out.write(NUMBER_TYPE);
		out.writeDouble(value);
	}

	/** Write an AS Boolean type */
	public void writeBoolean(boolean value) throws IOException {
		if (isDebug) {
			debugBuffer.write(value);
		}
		out.write(BOOLEAN_TYPE);
		out.writeBoolean(value);
	}

	public void writeDate(Date date) throws IOException {
		if (isDebug) {
			debugBuffer.write(date);
		}
		out.write(DATE_TYPE);
		out.writeDouble(date.getTime());

		// Write the time zone offset
		int timezoneOffset = TimeZone.getDefault().getRawOffset();
		out.writeShort(timezoneOffset / (60 * 1000));
	}

	/** Writes an AS null value to the underlying OuputStream */
	public void writeNull() throws IOException {
		if (isDebug) {
			debugBuffer.writeNull();
		}
		out.write(NULL_TYPE);
	}

	/**
	 * <p>
	 * Writes a String in UTF as an AS String, or as a long String if its
	 * encoded length exceeds 65535 bytes.
	 * </p>
	 */
	public void writeString(String value) throws IOException {
		if (isDebug) {
			debugBuffer.writeString(value);
		}
		int strlen = value.length();
		int utflen = 0;
		char[] charr = new char[strlen];
		int c, count = 0;

		value.getChars(0, strlen, charr, 0);

		for (int i = 0; i < strlen; i++) {
			c = charr[i];
			if ((c >= 0x0001) && (c <= 0x007F)) {
				utflen++;
			} else if (c > 0x07FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}

		// type marker plus a 2 or 4 byte length
		byte[] bytes = new byte[utflen + (utflen <= 65535 ? 3 : 5)];

		bytes[count++] = (utflen <= 65535) ? (byte) STRING_TYPE
				: (byte) LONG_STRING_TYPE;
		if (utflen > 65535) {
			bytes[count++] = (byte) ((utflen >>> 24) & 0xFF);
			bytes[count++] = (byte) ((utflen >>> 16) & 0xFF);
		}
		bytes[count++] = (byte) ((utflen >>> 8) & 0xFF);
		bytes[count++] = (byte) ((utflen >>> 0) & 0xFF);

		for (int i = 0; i < strlen; i++) {
			c = charr[i];
			if ((c >= 0x0001) && (c <= 0x007F)) {
				bytes[count++] = (byte) c;
			} else if (c > 0x07FF) {
				bytes[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				bytes[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				bytes[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			} else {
				bytes[count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
				bytes[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			}
		}

		out.write(bytes);
	}

	/**
	 * <p>
	 * Writes an ASObject as a typed object, or as an anonymous object if it
	 * has no type.
	 * </p>
	 * <p>
	 * Adds the object to the reference lookup, writes its type and then
	 * serilizes its content attributes.
	 * </p>
	 */
	public void writeASObject(ASObject obj) throws IOException {
		if (obj != null) {
			// write out a new map with 
			// _remoteClass attribute
			if (obj.getType() == null && writeFlexASObject(obj)) {
				return;
			}

			// don't serialize duplicate object references
			if (serializeAsReference(obj)) {
				return;
			}

			if (isDebug) {
				debugBuffer.startObject(obj.getType(),
						(_serializedObjectCount - 1));
			}

			// write out class name, if any
			if (obj.getType() == null) {
				out.write(OBJECT_TYPE);
			} else {
				out.write(TYPED_OBJECT_TYPE);
				out.writeUTF(obj.getType());
			}

			// write out object attributes
			for (Iterator it = obj.keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				if (isDebug) {
					debugBuffer.namedElement(key.toString());
				}
				out.writeUTF(key.toString());
				Object value = obj.get(key);
				writeObject(value);
			}

			// write end of object
			writeObjectEnd();

			if (isDebug) {
				debugBuffer.endObject();
			}
		} else {
			out.write(NULL_TYPE);
		}
	}

	/**
	 * Writes ASXMLString
	 */
	public void writeASXMLObject(ASXMLString obj) throws IOException {
		if (obj != null) {
			// XML takes no reference number, as in writeDocument
			out.write(XML_TYPE);
			writeLongUTF(obj.getValue());
		} else {
			out.write(NULL_TYPE);
		}
	}

	/**
	 * Writes XML Document
	 */
	public void writeDocument(Document doc) throws IOException {
		if (doc != null) {
			out.write(XML_TYPE);
			String rawXML = "";
			Node n = doc.getDocumentElement();
			if (n != null) {
				rawXML = documentToString(n);
			}
			writeLongUTF(rawXML);
		} else {
			out.write(NULL_TYPE);
		}
	}

	/**
	 * Dumps out a XML Document to a string
	 */
	public static String documentToString(Node n) {
		StringBuffer sb = new StringBuffer();
		if (n.getNodeType() == Node.TEXT_NODE) {
			sb.append(escapeXML(n.getNodeValue()));
		} else if (n.getNodeType() == Node.COMMENT_NODE) {
			sb.append("<!--").append(n.getNodeValue()).append("-->");
		} else if (n.getNodeType() == Node.CDATA_SECTION_NODE) {
			sb.append("<![CDATA[").append(n.getNodeValue()).append("]]>");
		} else {
			sb.append("<");
			String tagName = n.getNodeName();
			sb.append(tagName);

			NamedNodeMap attributes = n.getAttributes();
			if (attributes != null) {
				for (int i = 0; i < attributes.getLength(); i++) {
					sb.append(" ");
					sb.append(attributes.item(i).getNodeName());
					sb.append("=\"");
					sb.append(escapeXML(attributes.item(i).getNodeValue()));
					sb.append("\"");
				}
			}

			sb.append(">");

			if (n.getNodeValue() != null) {
				sb.append(n.getNodeValue());
			}

			NodeList children = n.getChildNodes();
			if (children != null) {
				for (int j = 0; j < children.getLength(); j++) {
					sb.append(documentToString(children.item(j)));
				}
			}

			sb.append("</");
			sb.append(tagName);
			sb.append(">");
		}

		return sb.toString();
	}

	/**
	 * Escapes the characters that XML text and attribute values can not hold
	 */
	private static String escapeXML(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	/**
	 * Writes an ECMAArray mapped to a Map
	 */
	public void writeMapAsECMAArray(Map obj) throws IOException {
		if (obj != null) {
			// don't serialize duplicate object references
			if (serializeAsReference(obj)) {
				return;
			}

			if (isDebug) {
				debugBuffer.startECMAArray(_serializedObjectCount - 1);
			}
			out.write(ECMA_ARRAY_TYPE);
			// the array count is always written as 0
			out.writeInt(0);

			// write out map attributes
			for (Iterator it = obj.keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				if (isDebug) {
					debugBuffer.namedElement(key.toString());
				}
				out.writeUTF(key.toString());
				Object value = obj.get(key);
				writeObject(value);
			}

			// write end of object
			writeObjectEnd();

			if (isDebug) {
				debugBuffer.endArray();
			}
		} else {
			out.write(NULL_TYPE);
		}
	}

	/**
	 * Writes a Map as an anonymous object. Adds the object to the
	 * reference lookup, writes its type as "Object" and then serilizes its
	 * content attributes.
	 */
	public void writeMap(Map obj) throws IOException {
		if (obj != null) {
			// don't serialize duplicate object references
			if (serializeAsReference(obj)) {
				return;
			}

			if (isDebug) {
				debugBuffer.startObject(null, (_serializedObjectCount - 1));
			}
			out.write(OBJECT_TYPE);

			// write out map attributes
			for (Iterator it = obj.keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				if (isDebug) {
					debugBuffer.namedElement(key.toString());
				}
				out.writeUTF(key.toString());
				Object value = obj.get(key);
				writeObject(value);
			}

			// write end of object
			writeObjectEnd();

			if (isDebug) {
				debugBuffer.endObject();
			}
		} else {
			out.write(NULL_TYPE);
		}
	}

	/**
	 * Writes a Dictionary as an anonymous object. Adds the object to the
	 * reference lookup, writes its type as "Object" and then serilizes its
	 * content attributes.
	 */
	public void writeDictionary(Dictionary obj) throws IOException {
		if (obj != null) {
			// don't serialize duplicate object references
			if (serializeAsReference(obj)) {
				return;
			}

			if (isDebug) {
				debugBuffer.startObject(null, (_serializedObjectCount - 1));
			}
			out.write(OBJECT_TYPE);

			// write out object attributes
			Enumeration keys = obj.keys();
			Enumeration values = obj.elements();
			while (keys.hasMoreElements() && values.hasMoreElements()) {
				try {
					Object value = values.nextElement();
					String name = keys.nextElement().toString();

					if (isDebug) {
						debugBuffer.namedElement(name);
					}

					out.writeUTF(name);
					writeObject(value);
				} catch (NoSuchElementException e) {
					throw new IOException(RB.getString(getClass(),
							"DataOutput.dictionaryError"));
				}
			}

			// write end of object
			writeObjectEnd();

			if (isDebug) {
				debugBuffer.endObject();
			}
		} else {
			out.write(NULL_TYPE);
		}
	}

	/**
	 * Serializes an object array to AMF as a fragment of the array from
	 * startIndex and for length of size
	 */
	public void writeObjectArray(Object[] obj, int startIndex, int size)
			throws IOException {
		if (obj != null) {
			// don't serialize duplicate object references
			if (serializeAsReference(obj)) {
				return;
			}

			if (isDebug) {
				debugBuffer.startArray(_serializedObjectCount - 1);
			}

			out.write(STRICT_ARRAY_TYPE);
			out.writeInt(size);
			for (int i = startIndex; i < startIndex + size; ++i) {
				if (isDebug) {
					debugBuffer.arrayElement(i);
				}
				writeObject(obj[i]);
			}

			if (isDebug) {
				debugBuffer.endArray();
			}
		} else {
			out.write(NULL_TYPE);
		}
	}

	/**
	 * Serializes a whole object array to AMF
	 */
	public void writeObjectArray(Object[] obj) throws IOException {
		writeObjectArray(obj, 0, obj == null ? 0 : obj.length);
	}

	/**
	 * Serializes a Collection as an object array to AMF
	 */
	public void writeObjectArray(Collection obj) throws IOException {
		if (obj != null) {
			// don't serialize duplicate object references
			if (serializeAsReference(obj)) {
				return;
			}
			if (isDebug) {
				debugBuffer.startArray(_serializedObjectCount - 1);
			}
			try {
				out.write(STRICT_ARRAY_TYPE);
				out.writeInt(obj.size());
				int index = 0;
				for (Iterator it = obj.iterator(); it.hasNext();) {
					if (isDebug) {
						debugBuffer.arrayElement(index);
					}
					writeObject(it.next());
					index++;
				}
			} finally {
				if (isDebug) {
					debugBuffer.endArray();
				}
			}
		} else {
			writeNull(); //null object
		}
	}

	/** 
	 * Check for flex ASObjects
	 */
	private boolean writeFlexASObject(Map obj) throws IOException {
		boolean isASObject = false;
		String classField = (String) obj.get("_remoteClass");
		if ((classField != null)
				&& (serializationMethod.equals("Flex"))) {
			ASObject o = null;
			Object ref = _knownObjects.get(obj);
			if ((ref != null) && (ref instanceof ASObject)) {
				o = (ASObject) ref;
			} else {
				o = new ASObject(lowerCaseObjectKeys);
				_knownObjects.put(obj, o);
			}
			o.setType(classField);
			o.putAll(obj);
			writeASObject(o);
			isASObject = true;
		}
		return isASObject;
	}

	/**
	 * Try to serialize ColdFusion xml objects
	 */
	private void cfXmlNodeList2Doc(Object obj) {
		try {
			Class cls = obj.getClass();
			Method firstNode = cls.getMethod("getFirstNode", (Class[]) null);
			Object doc = firstNode.invoke(obj, (Object[]) null);

			if (doc instanceof Document) {
				writeDocument((Document) doc);
			} else {
				writeNull();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes a primitive array to AMF
	 */
	private void writePrimitiveArray(Object obj) throws IOException {
		// don't serialize duplicate object references; a char array is a
		// string, which takes no reference number
		if (!(obj instanceof char[]) && serializeAsReference(obj)) {
			return;
		}

		Class compType = obj.getClass().getComponentType();
		if (compType.equals(Boolean.TYPE)) {
			out.write(STRICT_ARRAY_TYPE);
			boolean[] arr = (boolean[]) obj;

			out.writeInt(arr.length);

			if (isDebug) {
				debugBuffer.startArray(_serializedObjectCount - 1);
				for (int i = 0; i < arr.length; i++) {
					debugBuffer.arrayElement(i);
					writeBoolean(arr[i]);
				}
				debugBuffer.endArray();
			} else {
				for (int i = 0; i < arr.length; i++) {
					writeBoolean(arr[i]);
				}
			}

		} else if (compType.equals(Character.TYPE)) {
			// handle as string
			char[] arr = (char[]) obj;
			writeString(new String(arr));
		} else {
			out.write(STRICT_ARRAY_TYPE);
			int length = Array.getLength(obj);

			out.writeInt(length);

			if (isDebug) {
				debugBuffer.startArray(_serializedObjectCount - 1);
				for (int i = 0; i < length; i++) {
					debugBuffer.arrayElement(i);
					double value = Array.getDouble(obj, i);
					writeDouble(value);
				}
				debugBuffer.endArray();
			} else {
				for (int i = 0; i < length; i++) {
					double value = Array.getDouble(obj, i);
					writeDouble(value);
				}
			}
		}
	}

	private void writeObjectEnd() throws IOException {
		out.write(OBJECT_END_MARKER, 0, OBJECT_END_MARKER.length);
	}

	private void rememberObjectReference(Object obj) {
		_serializedObjects.put(obj, new Integer(_serializedObjectCount++));
	}

	/**
	 * Writes a reference if the object was already serialized, otherwise
	 * remembers it for later references.
	 * 
	 * @return true if Object is serialized as a reference
	 */
	private boolean serializeAsReference(Object obj) throws IOException {
		Object ref = _serializedObjects.get(obj);
		if (ref != null) {
			try {
				int refNum = ((Integer) ref).intValue();
				out.write(REFERENCE_TYPE);
				out.writeShort(refNum);
				if (isDebug) {
					debugBuffer.writeRef(refNum);
				}
			} catch (ClassCastException e) {
				throw new IOException(RB.getString(getClass(),
						"DataOutput.referenceFailed"));
			}
		} else {
			rememberObjectReference(obj);
		}

		return (ref != null);
	}

	private void writeLongUTF(String value) throws IOException {
		if (isDebug) {
			debugBuffer.writeString(value);
		}
		int strlen = value.length();
		int utflen = 0;
		char[] charr = new char[strlen];
		int c, count = 0;

		value.getChars(0, strlen, charr, 0);

		for (int i = 0; i < strlen; i++) {
			c = charr[i];
			if ((c >= 0x0001) && (c <= 0x007F)) {
				utflen++;
			} else if (c > 0x07FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}

		// 4 byte length followed by the encoded characters
		byte[] bytes = new byte[utflen + 4];

		bytes[count++] = (byte) ((utflen >>> 24) & 0xFF);
		bytes[count++] = (byte) ((utflen >>> 16) & 0xFF);
		bytes[count++] = (byte) ((utflen >>> 8) & 0xFF);
		bytes[count++] = (byte) ((utflen >>> 0) & 0xFF);

		for (int i = 0; i < strlen; i++) {
			c = charr[i];
			if ((c >= 0x0001) && (c <= 0x007F)) {
				bytes[count++] = (byte) c;
			} else if (c > 0x07FF) {
				bytes[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				bytes[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				bytes[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			} else {
				bytes[count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
				bytes[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			}
		}

		out.write(bytes);
	}
}
