package bririria.translator.decoder;

import bririria.translator.ReferenceTranslation;

import java.util.Date;

/**
 * Decodes an ActionScript value into a Java object of a desired class. Decoding is
 * done in two steps: decodeShell creates the returned object and decodeObject fills it.
 */
public abstract class ActionScriptDecoder
{
    /**
     * Creates the object that will be returned for the encoded value.
     */
    public abstract Object decodeShell(Object encodedObject, Class desiredClass);

    /**
     * Fills the shell from the encoded value and returns the decoded object.
     */
    public abstract Object decodeObject(Object shell, Object encodedObject, Class desiredClass, ReferenceTranslation knownObjects);

    /**
     * Decodes the encoded value into a new shell. The shell is remembered in
     * knownObjects so that the encoded value refers to it while it is filled.
     */
    public Object decodeObject(Object encodedObject, Class desiredClass, ReferenceTranslation knownObjects)
    {
        Object shell = decodeShell(encodedObject, desiredClass);

        if (canUseByReference(encodedObject) && canUseByReference(shell))
        {
            knownObjects.put(encodedObject, shell);
        }

        return decodeObject(shell, encodedObject, desiredClass, knownObjects);
    }

    /**
     * @return false for values that are not shared by reference: null, strings,
     * numbers, booleans, characters and dates
     */
    protected boolean canUseByReference(Object o)
    {
        return !(o == null || o instanceof String || o instanceof Number
            || o instanceof Boolean || o instanceof Character || o instanceof Date);
    }
}
