package bririria.translator;

import bririria.GatewayException;

/**
 * Thrown when an ActionScript value can not be translated into a Java type.
 */
public class ASTranslationException extends GatewayException
{
	public ASTranslationException(String message)
	{
		super(message);
	}

	public ASTranslationException(String message, Throwable rootCause)
	{
		super(message, rootCause);
	}
}
