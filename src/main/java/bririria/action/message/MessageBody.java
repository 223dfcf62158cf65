package bririria.action.message;

/**
 * A body of an AMF packet: one call, or the answer to one.
 */
public class MessageBody
{
	private String targetURI;
	private String responseURI;
	private Object data;

	public String getTargetURI()
	{
		return targetURI;
	}

	public void setTargetURI(String targetURI)
	{
		this.targetURI = targetURI;
	}

	public String getResponseURI()
	{
		return responseURI;
	}

	public void setResponseURI(String responseURI)
	{
		this.responseURI = responseURI;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}
}
