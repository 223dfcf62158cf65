package bririria.io;

/**
 * XML text returned by a service, to be sent to the client as an AMF XML
 * value rather than as a String.
 */
public class ASXMLString {
	private String value;

	public ASXMLString(String value) {
		this.value = value;
	}

	/** Returns the XML text */
	public String getValue() {
		return value;
	}
}
