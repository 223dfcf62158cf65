/*
 * Does all conversion in decodeShell with Number's narrowing methods, so 3.7 toward int becomes 3
 * and 300 toward byte wraps to 44; decodeObject only returns the shell.
 */
package bririria.translator.decoder;

import bririria.translator.ReferenceTranslation;

/**
 * Converts a number into the desired numeric primitive or wrapper type.
 * Fractions are truncated when converting to an integral type.
 * @see ActionScriptDecoder
 */
public class NumberDecoder extends ActionScriptDecoder
{
    public Object decodeShell(Object encodedObject, Class desiredClass)
    {
        Number number = (Number)encodedObject;

        // Primitive and wrapper requests both get a wrapper object, which reflection unboxes when
        // a setter is invoked.
        if (desiredClass == int.class || desiredClass == Integer.class)
            return Integer.valueOf(number.intValue());
        if (desiredClass == long.class || desiredClass == Long.class)
            return Long.valueOf(number.longValue());
        if (desiredClass == double.class || desiredClass == Double.class)
            return Double.valueOf(number.doubleValue());
        if (desiredClass == float.class || desiredClass == Float.class)
            return Float.valueOf(number.floatValue());
        if (desiredClass == short.class || desiredClass == Short.class)
            return Short.valueOf(number.shortValue());
        if (desiredClass == byte.class || desiredClass == Byte.class)
            return Byte.valueOf(number.byteValue());

        // No check matches only for a non-numeric desired class, which DecoderFactory never sends
        // here, since it picks this decoder for the twelve numeric types alone.
        return number;
    }

    public Object decodeObject(Object shell, Object encodedObject, Class desiredClass, ReferenceTranslation knownObjects)
    {
        return shell;
    }
}
