package bririria.util;

/**
 * Collects a readable trace of the values read from or written to an AMF
 * stream, one line per value, object or array start and end, header and
 * message, indented by nesting depth.
 */
public class AMFTrace {
	private StringBuffer buffer = new StringBuffer();
	private int depth = 0;
	private String label = null;

	public void write(double value) {
		line("Number: " + value);
	}

	public void write(boolean value) {
		line("Boolean: " + value);
	}

	/** Writes a Date, or any other value by its text (e.g. "UNSUPPORTED") */
	public void write(Object value) {
		line((value instanceof java.util.Date) ? "Date: " + value : String
				.valueOf(value));
	}

	public void writeNull() {
		line("null");
	}

	public void writeString(String value) {
		line("String: \"" + value + "\"");
	}

	public void writeRef(int ref) {
		line("Reference: #" + ref);
	}

	public void startObject(String type, int ref) {
		start((type == null ? "Object" : "Object " + type) + " #" + ref + " {");
	}

	public void endObject() {
		end("}");
	}

	public void startECMAArray(int ref) {
		start("ECMA Array #" + ref + " [");
	}

	public void startArray(int ref) {
		start("Array #" + ref + " [");
	}

	public void endArray() {
		end("]");
	}

	/** Labels the next value with the name of the object attribute */
	public void namedElement(String name) {
		label = name;
	}

	/** Labels the next value with its array index */
	public void arrayElement(int index) {
		label = "[" + index + "]";
	}

	public void startHeader(String name, boolean mustUnderstand, int index) {
		start("Header #" + index + " " + name + " (mustUnderstand: "
				+ mustUnderstand + ")");
	}

	public void endHeader() {
		depth = Math.max(0, depth - 1);
	}

	public void startMessage(String targetURI, String responseURI, int index) {
		start("Message #" + index + " target: " + targetURI + ", response: "
				+ responseURI);
	}

	public void endMessage() {
		depth = Math.max(0, depth - 1);
	}

	/** Returns the whole trace */
	public String toString() {
		return buffer.toString();
	}

	private void start(String text) {
		line(text);
		depth++;
	}

	private void end(String text) {
		depth = Math.max(0, depth - 1);
		line(text);
	}

	private void line(String text) {
		for (int i = 0; i < depth; i++) {
			buffer.append("  ");
		}
		if (label != null) {
			buffer.append(label).append(": ");
			label = null;
		}
		buffer.append(text).append('\n');
	}
}
