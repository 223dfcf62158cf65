/*
 * Turns a string into a Character. DecoderFactory picks this decoder only for non-empty strings,
 * so charAt(0) always has a character, and "abc" becomes 'a'.
 */
package bririria.translator.decoder;

import bririria.translator.ReferenceTranslation;

/**
 * Decodes a string into its first character.
 * @see ActionScriptDecoder
 */
public class CharacterDecoder extends ActionScriptDecoder
{
    public Object decodeShell(Object encodedObject, Class desiredClass)
    {
        return Character.valueOf(((String)encodedObject).charAt(0));
    }

    public Object decodeObject(Object shell, Object encodedObject, Class desiredClass, ReferenceTranslation knownObjects)
    {
        return shell;
    }
}
