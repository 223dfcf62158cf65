/*
 * Both steps hand back the encoded object itself, so nothing is converted and the value registered
 * in knownObjects is the input itself.
 */
package bririria.translator.decoder;

import bririria.translator.ReferenceTranslation;

/**
 * Returns the encoded value unchanged.
 * @see ActionScriptDecoder
 */
public class NativeDecoder extends ActionScriptDecoder
{
    public Object decodeShell(Object encodedObject, Class desiredClass)
    {
        return encodedObject;
    }

    public Object decodeObject(Object shell, Object encodedObject, Class desiredClass, ReferenceTranslation knownObjects)
    {
        return shell;
    }
}
