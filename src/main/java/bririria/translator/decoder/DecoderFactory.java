/*
 * Chooses a decoder by testing the encoded value and the desired class in a fixed order, and the
 * first match wins. An array or collection value is matched to the array or collection decoder
 * before maps, numbers, single characters and beans are considered. Every call creates a fresh
 * decoder.
 */
package bririria.translator.decoder;

import bririria.translator.TranslationFilter;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Picks the decoder for an encoded value and the desired class. Values that no
 * decoder can convert get the NativeDecoder, which returns them unchanged.
 * @see ActionScriptDecoder
 */
public class DecoderFactory
{
    public static ActionScriptDecoder getDecoder(Object encodedObject, Class desiredClass)
    {
        if (encodedObject == null || desiredClass == null)
        {
            return new NativeDecoder();
        }

        boolean encodedList = encodedObject.getClass().isArray() || encodedObject instanceof Collection;

        if (desiredClass.isArray() && encodedList)
        {
            return new ArrayDecoder();
        }
        if (Collection.class.isAssignableFrom(desiredClass) && encodedList)
        {
            return new CollectionDecoder();
        }
        // A map decoded toward Object becomes a map, not a bean, because this test comes before
        // the bean test.
        if (encodedObject instanceof Map && (Map.class.isAssignableFrom(desiredClass) || desiredClass == Object.class))
        {
            return new MapDecoder();
        }
        if (encodedObject instanceof Number && isNumberClass(desiredClass))
        {
            return new NumberDecoder();
        }
        // An empty string is excluded because CharacterDecoder reads the first character, so ""
        // toward char falls through to NativeDecoder.
        if (encodedObject instanceof String && ((String)encodedObject).length() > 0
            && (desiredClass == char.class || desiredClass == Character.class))
        {
            return new CharacterDecoder();
        }
        if (encodedObject instanceof Map && isBeanClass(desiredClass))
        {
            return new BeanDecoder();
        }

        return new NativeDecoder();
    }

    private static boolean isNumberClass(Class c)
    {
        return c == int.class || c == Integer.class || c == long.class || c == Long.class
            || c == double.class || c == Double.class || c == float.class || c == Float.class
            || c == short.class || c == Short.class || c == byte.class || c == Byte.class;
    }

    /**
     * A bean class is a concrete class outside the java packages and the protected packages.
     */
    private static boolean isBeanClass(Class c)
    {
        // Interfaces, abstract classes, arrays, primitives, java.* classes, collections, dates and
        // filtered classes are never beans, so a map toward java.util.Date, for example, is
        // returned unchanged.
        return !c.isInterface() && !Modifier.isAbstract(c.getModifiers()) && !c.isArray() && !c.isPrimitive()
            && !c.getName().startsWith("java.") && !Collection.class.isAssignableFrom(c)
            && !Date.class.isAssignableFrom(c) && !TranslationFilter.doIgnoreClass(c);
    }
}
