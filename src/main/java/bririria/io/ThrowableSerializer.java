package bririria.io;

import bririria.GatewayException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * <p>
 * Serializes a Throwable to AMF as an error status object with the keys
 * code, level, description, details, type and, when there is one,
 * rootcause (itself a status object).
 * </p>
 */
public class ThrowableSerializer {
	private ThrowableSerializer() {
	}

	public static void writeObject(DataOutput out, Object obj,
			boolean showStacktrace) throws IOException {
		Throwable t = (Throwable) obj;
		String code = null;
		String details = null;
		Throwable rootCause;
		if (t instanceof GatewayException) {
			GatewayException ge = (GatewayException) t;
			code = ge.getCode();
			details = ge.getDetails();
			rootCause = ge.getRootCause();
		} else {
			rootCause = t.getCause();
		}
		if ((details == null) && showStacktrace) {
			StringWriter trace = new StringWriter();
			t.printStackTrace(new PrintWriter(trace));
			details = trace.toString();
		}

		ASObject status = new ASObject();
		status.put("code", (code != null) ? code : "Server.Processing");
		status.put("level", "error");
		status.put("description", t.getMessage());
		status.put("details", details);
		status.put("type", t.getClass().getName());
		if ((rootCause != null) && (rootCause != t)) {
			status.put("rootcause", rootCause);
		}
		out.writeASObject(status);
	}
}
