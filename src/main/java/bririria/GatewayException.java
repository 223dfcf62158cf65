package bririria;

/**
 * Thrown by the gateway and its parts. Carries a status code, details and the
 * root cause, which are written back to the client in the error status object.
 */
public class GatewayException extends RuntimeException
{
	private String code;
	private String details;
	private Throwable rootCause;

	public GatewayException(String message)
	{
		super(message);
	}

	public GatewayException(String message, Throwable rootCause)
	{
		super(message);
		this.rootCause = rootCause;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}

	public Throwable getRootCause()
	{
		return rootCause;
	}

	public void setRootCause(Throwable rootCause)
	{
		this.rootCause = rootCause;
	}
}
