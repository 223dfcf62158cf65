package bririria.io;

import bririria.Gateway;
import bririria.GatewayException;
import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.util.AMFTrace;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MessageDeserializer {

	private DataInputStream in;
	private Gateway gateway;
	private boolean isDebug;
	private AMFTrace debugBuffer;
	private DataInput amfIn;

	public MessageDeserializer(Gateway gateway) {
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

	/**
	 * <p>
	 * Sets the instance's underlying input stream and creates a new
	 * DataInput reading from it.
	 * </p>
	 */
	public void setInputStream(InputStream in) {
		this.in = new DataInputStream(in);
		amfIn = new DataInput(gateway);
		amfIn.setDebugBuffer(debugBuffer);
		amfIn.setInputStream(in);
	}

	/**
	 * <p>
	 * Reads an AMF message, with its headers and bodies, from the input
	 * stream.
	 * </p>
	 */
	public void readMessage(ActionMessage message) throws IOException {
		int version = in.readUnsignedShort();
		message.setVersion(version);

		int headerCount = in.readUnsignedShort();

		for (int i = 0; i < headerCount; ++i) {
			MessageHeader header = new MessageHeader();
			message.addHeader(header);
			readHeader(header, i);
		}

		int bodyCount = in.readUnsignedShort();

		for (int i = 0; i < bodyCount; ++i) {
			MessageBody body = new MessageBody();
			message.addBody(body);
			readBody(body, i);
		}
	}

	private void readHeader(MessageHeader header, int index)
			throws IOException {
		String name = in.readUTF();
		header.setName(name);

		boolean mustUnderstand = in.readBoolean();
		header.setMustUnderstand(mustUnderstand);

		//Skip the header length.
		in.readInt();

		//Read the header data
		amfIn.resetReferences();

		Object data = null;
		if (isDebug) {
			debugBuffer.startHeader(name, mustUnderstand, index);
		}

		try {
			data = amfIn.readObject();
		} catch (GatewayException ex) {
			ex.setCode("Client.Header.Encoding");
			data = ex;
		}
		header.setData(data);
		if (isDebug) {
			debugBuffer.endHeader();
		}
	}

	private void readBody(MessageBody body, int index) throws IOException {
		String targetURI = in.readUTF();
		body.setTargetURI(targetURI);

		String responseURI = in.readUTF();
		body.setResponseURI(responseURI);

		//Skip the body length.
		in.readInt();

		//Read the body data
		amfIn.resetReferences();

		Object data = null;

		if (isDebug) {
			debugBuffer.startMessage(targetURI, responseURI, index);
		}

		try {
			data = amfIn.readObject();
		} catch (GatewayException ex) {
			ex.setCode("Client.Message.Encoding");
			data = ex;
		}

		body.setData(data);

		if (isDebug) {
			debugBuffer.endMessage();
		}
	}
}
