package bririria.translator;

import bririria.translator.decoder.ActionScriptDecoder;
import bririria.translator.decoder.DecoderFactory;

/**
 * Translates values read from ActionScript into the Java types a method expects.
 */
public class ASTranslator
{
	/**
	 * Decodes <code>value</code> into an instance of <code>desired</code> when a decoder
	 * knows how; otherwise the value is returned unchanged.
	 *
	 * @throws ASTranslationException if a decoder fails
	 */
	public static Object fromActionScript(Object value, Class desired)
	{
		try
		{
			ActionScriptDecoder decoder = DecoderFactory.getDecoder(value, desired);
			return decoder.decodeObject(value, desired, new ReferenceTranslation(32));
		}
		catch (ASTranslationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ASTranslationException("Could not translate ActionScript value to " + desired, e);
		}
	}
}
