package bririria.io;

import bririria.Gateway;
import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.config.GatewayConfiguration;
import bririria.util.AMFTrace;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes an AMF message, with its headers and bodies, to an output stream.
 * Values are written with a DataOutput set up from the gateway's
 * configuration.
 */
public class MessageSerializer {

	private DataOutputStream out;
	private Gateway gateway;
	private boolean isDebug;
	private AMFTrace debugBuffer;

	public MessageSerializer(Gateway gateway) {
		this.gateway = gateway;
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
		this.isDebug = debugBuffer != null;
	}

	/** Sets the instance's underlying output stream */
	public void setOutputStream(OutputStream out) {
		this.out = new DataOutputStream(out);
	}

	/**
	 * <p>
	 * Writes an AMF message, with its headers and bodies, to the output
	 * stream.
	 * </p>
	 */
	public void writeMessage(ActionMessage message) throws IOException {
		GatewayConfiguration config = gateway.getConfig();
		DataOutput amfOut = new DataOutput(config.isLowerCaseKeys(), config
				.getSerializationMethod(), config.isShowStacktraces());
		amfOut.setDebugBuffer(debugBuffer);

		out.writeShort(message.getVersion());

		List headers = message.getHeaders();
		out.writeShort(headers.size());
		for (int i = 0; i < headers.size(); ++i) {
			MessageHeader header = (MessageHeader) headers.get(i);
			out.writeUTF(header.getName());
			out.writeBoolean(header.getMustUnderstand());
			if (isDebug) {
				debugBuffer.startHeader(header.getName(), header
						.getMustUnderstand(), i);
			}
			writeData(amfOut, header.getData());
			if (isDebug) {
				debugBuffer.endHeader();
			}
		}

		List bodies = message.getBodies();
		out.writeShort(bodies.size());
		for (int i = 0; i < bodies.size(); ++i) {
			MessageBody body = (MessageBody) bodies.get(i);
			String targetURI = String.valueOf(body.getTargetURI());
			String responseURI = String.valueOf(body.getResponseURI());
			out.writeUTF(targetURI);
			out.writeUTF(responseURI);
			if (isDebug) {
				debugBuffer.startMessage(targetURI, responseURI, i);
			}
			writeData(amfOut, body.getData());
			if (isDebug) {
				debugBuffer.endMessage();
			}
		}
		out.flush();
	}

	/**
	 * Writes the length of the value and the value, with fresh object
	 * references.
	 */
	private void writeData(DataOutput amfOut, Object data) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(buffer);
		amfOut.setOutputStream(dataOut);
		amfOut.writeObject(data);
		dataOut.flush();
		out.writeInt(buffer.size());
		buffer.writeTo(out);
	}
}
