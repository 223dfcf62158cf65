package bririria.io;

import bririria.Gateway;
import bririria.GatewayConstants;
import bririria.GatewayException;
import bririria.util.AMFTrace;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * <p>
 * Deserializes AMF values from a stream: numbers, booleans, strings, dates,
 * anonymous and typed objects (as ASObjects), ECMA arrays (as ASObjects),
 * strict arrays (as ArrayLists), XML (as Documents) and references.
 * </p>
 * <p>
 * With the "Flex" serialization method, typed objects are translated into
 * instances of their Java class.
 * </p>
 */
public class DataInput implements DataConstants {
	private Gateway gateway;
	private DataInputStream in = null;
	private List references = new ArrayList();
	private boolean isDebug;
	private AMFTrace debugBuffer;

	public DataInput(Gateway gateway) {
		this.gateway = gateway;
	}

	/**
	 * Sets the instance's underlying input stream and resets this instance's
	 * object references. The stream is read without buffering.
	 */
	public void setInputStream(InputStream in) {
		this.in = (in instanceof DataInputStream) ? (DataInputStream) in
				: new DataInputStream(in);
		resetReferences();
	}

	/**
	 * Sets the debug buffer with which this instance should collect AMF
	 * deserialization debug information.
	 * 
	 * @param debugBuffer the trace buffer in which deserialization information
	 * is kept
	 */
	public void setDebugBuffer(AMFTrace debugBuffer) {
		this.debugBuffer = debugBuffer;
		isDebug = debugBuffer != null;
	}

	/** Forgets the objects read so far; the next one read is number 0 */
	public void resetReferences() {
		references = new ArrayList();
	}

	/**
	 * Reads the next AMF value.
	 * 
	 * @throws GatewayException on an unknown type marker, a bad reference or
	 * malformed XML
	 */
	public Object readObject() throws IOException {
		return readValue(in.readUnsignedByte());
	}

	/** Reads the value that follows the type marker */
	private Object readValue(int type) throws IOException {
		switch (type) {
		case NUMBER_TYPE:
			double number = in.readDouble();
			if (isDebug) {
				debugBuffer.write(number);
			}
			return new Double(number);
		case BOOLEAN_TYPE:
			boolean bool = in.readBoolean();
			if (isDebug) {
				debugBuffer.write(bool);
			}
			return Boolean.valueOf(bool);
		case STRING_TYPE:
		case LONG_STRING_TYPE:
			String string = readString(type == STRING_TYPE ? in
					.readUnsignedShort() : readLength());
			if (isDebug) {
				debugBuffer.writeString(string);
			}
			return string;
		case OBJECT_TYPE:
			return readASObject(null);
		case TYPED_OBJECT_TYPE:
			return readASObject(readString(in.readUnsignedShort()));
		case ECMA_ARRAY_TYPE:
			readLength(); // the count is not needed, an end marker follows
			ASObject map = new ASObject();
			int mapRef = addReference(map);
			if (isDebug) {
				debugBuffer.startECMAArray(mapRef);
			}
			readAttributes(map);
			if (isDebug) {
				debugBuffer.endArray();
			}
			return map;
		case STRICT_ARRAY_TYPE:
			long count = readLength();
			List list = new ArrayList();
			int listRef = addReference(list);
			if (isDebug) {
				debugBuffer.startArray(listRef);
			}
			for (int i = 0; i < count; i++) {
				if (isDebug) {
					debugBuffer.arrayElement(i);
				}
				list.add(readObject());
			}
			if (isDebug) {
				debugBuffer.endArray();
			}
			return list;
		case DATE_TYPE:
			Date date = new Date((long) in.readDouble());
			in.readShort(); // time zone offset, not needed
			if (isDebug) {
				debugBuffer.write(date);
			}
			return date;
		case XML_TYPE:
			return readXML(readString(readLength()));
		case REFERENCE_TYPE:
			int ref = in.readUnsignedShort();
			if (isDebug) {
				debugBuffer.writeRef(ref);
			}
			if (ref >= references.size()) {
				throw new GatewayException("Unknown AMF object reference "
						+ ref + ".");
			}
			return references.get(ref);
		case NULL_TYPE:
			if (isDebug) {
				debugBuffer.writeNull();
			}
			return null;
		case UNDEFINED_TYPE:
			if (isDebug) {
				debugBuffer.write("UNDEFINED");
			}
			return null;
		case UNSUPPORTED_TYPE:
			if (isDebug) {
				debugBuffer.write("UNSUPPORTED");
			}
			return null;
		default:
			throw new GatewayException("Unknown AMF type marker " + type + ".");
		}
	}

	/**
	 * Reads an anonymous object, or a typed object when type is given, which
	 * with the Flex serialization method becomes an instance of its class.
	 */
	private Object readASObject(String type) throws IOException {
		ASObject aso = new ASObject();
		aso.setType(type);
		int ref = addReference(aso);
		if (isDebug) {
			debugBuffer.startObject(type, ref);
		}
		readAttributes(aso);
		if (isDebug) {
			debugBuffer.endObject();
		}
		if ((type != null)
				&& (gateway != null)
				&& GatewayConstants.SERIALIZATION_FLEX.equals(gateway
						.getConfig().getSerializationMethod())) {
			Object result = JavaBeanDeserializer.readObject(aso, type, gateway);
			references.set(ref, result);
			return result;
		}
		return aso;
	}

	/** Reads named values into the map up to the object end marker */
	private void readAttributes(ASObject map) throws IOException {
		while (true) {
			String name = readString(in.readUnsignedShort());
			int type = in.readUnsignedByte();
			if ((name.length() == 0) && (type == OBJECT_END_TYPE)) {
				return;
			}
			if (isDebug) {
				debugBuffer.namedElement(name);
			}
			map.put(name, readValue(type));
		}
	}

	private Object readXML(String xml) {
		if (isDebug) {
			debugBuffer.writeString(xml);
		}
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			if (xml.length() == 0) {
				return builder.newDocument();
			}
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new GatewayException("Malformed AMF XML: " + e.getMessage(),
					e);
		}
	}

	private int addReference(Object obj) {
		references.add(obj);
		return references.size() - 1;
	}

	/** Reads an unsigned 32 bit length */
	private long readLength() throws IOException {
		return in.readInt() & 0xFFFFFFFFL;
	}

	/** Reads length bytes of UTF-8 text */
	private String readString(long length) throws IOException {
		byte[] bytes = new byte[(int) length];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}
}
