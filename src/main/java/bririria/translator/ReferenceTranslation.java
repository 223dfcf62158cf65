package bririria.translator;

import java.util.IdentityHashMap;

/**
 * Maps objects, by identity, to what they were translated or serialized into.
 */
public class ReferenceTranslation extends IdentityHashMap
{
	public ReferenceTranslation(int expectedSize)
	{
		super(expectedSize);
	}
}
